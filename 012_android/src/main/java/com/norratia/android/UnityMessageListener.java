/*
 * Each NorratiaListener callback becomes one reflective call of the stored Unity method, always
 * targeting "NorratiaPrefab" with the callback name prefixed by an underscore as the method name.
 * Callback arguments are put in a map and serialized with JSONObject, so the JSON keys are the map
 * keys. Any reflection failure clears both stored fields, and every later event is dropped without
 * a log line.
 */
package com.norratia.android;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Forwards Norratia events to Unity as (object, method, message) string calls. Payloads are JSON
 * text, or "" for the view events.
 */
public final class UnityMessageListener implements NorratiaListener {
   /**
    * Both fields must be non-null for a message to go out; they are set once in the constructor
    * and only ever cleared afterwards.
    */
   private Class<?> unityClass;
   private Method unityMethod;

   /**
    * unityMethod is invoked with a null receiver, so it must be a static method taking three
    * String parameters.
    */
   UnityMessageListener(Class<?> unityClass, Method unityMethod) {
      this.unityClass = unityClass;
      this.unityMethod = unityMethod;
   }

   private void sendUnityMessage(String objectName, String methodName, String message) {
      // Once either field is null, sending is a silent no-op for the rest of this listener's life.
      if(this.unityClass != null && this.unityMethod != null) {
         Object[] args = new Object[]{objectName, methodName, message};

         try {
            // The array supplies the three arguments in order: target object, method name,
            // payload.
            this.unityMethod.invoke(null, args);
         } catch (IllegalArgumentException e) {
            Norratia.Logger.error("Illegal argument to unity message.");
            e.printStackTrace();
            // Clearing both fields after one failure stops the same failing call from repeating on
            // every later event.
            this.unityClass = null;
            this.unityMethod = null;
         } catch (IllegalAccessException e) {
            Norratia.Logger.error("Illegal access by unity message.");
            e.printStackTrace();
            this.unityClass = null;
            this.unityMethod = null;
         } catch (InvocationTargetException e) {
            Norratia.Logger.error("Invocation target invalid for unity message.");
            e.printStackTrace();
            this.unityClass = null;
            this.unityMethod = null;
         }
      }

   }

   @Override
   public final void NorratiaViewDidAppear() {
      this.sendUnityMessage("NorratiaPrefab", "_NorratiaViewDidAppear", "");
   }

   @Override
   public final void NorratiaViewDidDisappear() {
      this.sendUnityMessage("NorratiaPrefab", "_NorratiaViewDidDisappear", "");
   }

   @Override
   public final void NorratiaVideoWillBeginUploading(String videoId, String url) {
      Map map;
      (map = new HashMap()).put("videoID", videoId);
      map.put("URL", url);
      JSONObject json = new JSONObject(map);
      this.sendUnityMessage("NorratiaPrefab", "_NorratiaVideoWillBeginUploading", json.toString());
   }

   @Override
   public final void NorratiaVideoUploadProgressed(String videoId, float progress) {
      Map map;
      (map = new HashMap()).put("videoID", videoId);
      // The boxed Float is written as a JSON number, for example 0.5 becomes "progress":0.5.
      map.put("progress", Float.valueOf(progress));
      JSONObject json = new JSONObject(map);
      this.sendUnityMessage("NorratiaPrefab", "_NorratiaVideoUploadProgressed", json.toString());
   }

   @Override
   public final void NorratiaVideoFinishedUploading(String videoId, boolean success) {
      Map map;
      (map = new HashMap()).put("videoID", videoId);
      // Written as the JSON literal true or false, not as a string.
      map.put("success", Boolean.valueOf(success));
      JSONObject json = new JSONObject(map);
      this.sendUnityMessage("NorratiaPrefab", "_NorratiaVideoFinishedUploading", json.toString());
   }

   @Override
   public final void NorratiaVideoSharedTo(String videoId, String networkName, boolean success) {
      Map map;
      (map = new HashMap()).put("videoID", videoId);
      // This event carries the network name as well, alongside the id and success flag.
      map.put("networkName", networkName);
      map.put("success", Boolean.valueOf(success));
      JSONObject json = new JSONObject(map);
      this.sendUnityMessage("NorratiaPrefab", "_NorratiaVideoSharedTo", json.toString());
   }

   @Override
   public final void NorratiaVideoSharedToFacebook(String videoId, boolean success) {
      Map map;
      (map = new HashMap()).put("videoID", videoId);
      map.put("success", Boolean.valueOf(success));
      JSONObject json = new JSONObject(map);
      this.sendUnityMessage("NorratiaPrefab", "_NorratiaVideoSharedToFacebook", json.toString());
   }

   @Override
   public final void NorratiaVideoSharedToTwitter(String videoId, boolean success) {
      Map map;
      (map = new HashMap()).put("videoID", videoId);
      map.put("success", Boolean.valueOf(success));
      JSONObject json = new JSONObject(map);
      this.sendUnityMessage("NorratiaPrefab", "_NorratiaVideoSharedToTwitter", json.toString());
   }

   @Override
   public final void NorratiaVideoSharedToYoutube(String videoId, boolean success) {
      Map map;
      (map = new HashMap()).put("videoID", videoId);
      map.put("success", Boolean.valueOf(success));
      JSONObject json = new JSONObject(map);
      this.sendUnityMessage("NorratiaPrefab", "_NorratiaVideoSharedToYoutube", json.toString());
   }

   @Override
   public final void NorratiaVideoThumbnailReadyAtFilePath(String url) {
      HashMap map = new HashMap();
      // Unlike the other payloads, this one has no videoID key; it carries only the "url" key.
      map.put("url", url);
      JSONObject json = new JSONObject(map);
      this.sendUnityMessage("NorratiaPrefab", "_NorratiaVideoThumbnailReadyAtFilePath", json.toString());
   }
}

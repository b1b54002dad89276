/*
 * Turns each listener callback into a call of one static method, found by reflection and passed in
 * at construction. The call gets the game object name NorratiaPrefab, the callback's name with a
 * leading underscore, and a message string. Callbacks with data pack it into a JSON object built
 * from a HashMap, and the rest send an empty string. The first failed invocation clears both
 * reflection fields, and every later message is dropped without logging.
 */
package com.norratia.android;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A listener implementation which routes callbacks as messages to the Unity engine
 **/
public final class UnityMessageListener implements NorratiaListener
{
	// Keep classes and methods for sending messages to Unity
	private Class<?> targetClass;
	private Method targetMethod;


	/**
	 * If either argument is null, every message is skipped.
	 */
	UnityMessageListener(Class<?> targetClass, Method targetMethod)
	{
		this.targetClass = targetClass;
		this.targetMethod = targetMethod;
	}

	private void sendUnityMessage(String gameObjectName, String methodName, String message)
	{
		if (targetClass != null && targetMethod != null)
		{
			// Static call with the game object name, the method name and the message
			Object[] params = new Object[3];
			params[0] = gameObjectName;
			params[1] = methodName;
			params[2] = message;

			try
			{
				// A null receiver makes this a static call, so the method must be static and take
				// three parameters that accept strings, or invoke throws.
				targetMethod.invoke(null, params);
			}
			catch (IllegalArgumentException e)
			{
				Norratia.NorratiaLog.error("Illegal argument to unity message.");
				e.printStackTrace();
				// Clearing the fields here and in the two catches below switches messaging off for
				// this listener, so a failing target is logged once instead of on every callback.
				targetClass = null;
				targetMethod = null;
			}
			catch (IllegalAccessException e)
			{
				Norratia.NorratiaLog.error("Illegal access by unity message.");
				e.printStackTrace();
				targetClass = null;
				targetMethod = null;
			}
			catch (InvocationTargetException e)
			{
				Norratia.NorratiaLog.error("Invocation target invalid for unity message.");
				e.printStackTrace();
				targetClass = null;
				targetMethod = null;
			}
		}
	}

	@Override
	public final void NorratiaViewDidAppear()
	{
		sendUnityMessage("NorratiaPrefab", "_NorratiaViewDidAppear", "");
	}

	@Override
	public final void NorratiaViewDidDisappear()
	{
		sendUnityMessage("NorratiaPrefab", "_NorratiaViewDidDisappear", "");
	}

	@Override
	public final void NorratiaVideoWillBeginUploading(String videoID, String videoURL)
	{
		Map<String, String> metadata = new HashMap<String, String>();
		metadata.put("videoID", videoID);
		metadata.put("URL", videoURL);
		// For video v1 and URL u the message is an object with videoID v1 and URL u; the key order
		// in the string follows the HashMap and is not fixed.
		String message = new JSONObject(metadata).toString();
		sendUnityMessage("NorratiaPrefab", "_NorratiaVideoWillBeginUploading", message);
	}

	@Override
	public final void NorratiaVideoUploadProgressed(String videoID, float progress)
	{
		Map<String, Object> metadata = new HashMap<String, Object>();
		metadata.put("videoID", videoID);
		metadata.put("progress", progress);
		String message = new JSONObject(metadata).toString();
		sendUnityMessage("NorratiaPrefab", "_NorratiaVideoUploadProgressed", message);
	}

	@Override
	public final void NorratiaVideoFinishedUploading(String videoID, boolean success)
	{
		Map<String, Object> metadata = new HashMap<String, Object>();
		metadata.put("videoID", videoID);
		metadata.put("success", success);
		String message = new JSONObject(metadata).toString();
		sendUnityMessage("NorratiaPrefab", "_NorratiaVideoFinishedUploading", message);
	}

	@Override
	public final void NorratiaVideoSharedTo(String videoID, String networkName, boolean success)
	{
		Map<String, Object> metadata = new HashMap<String, Object>();
		metadata.put("videoID", videoID);
		metadata.put("networkName", networkName);
		metadata.put("success", success);
		String message = new JSONObject(metadata).toString();
		sendUnityMessage("NorratiaPrefab", "_NorratiaVideoSharedTo", message);
	}

	@Override
	public final void NorratiaVideoSharedToFacebook(String videoID, boolean success)
	{
		Map<String, Object> metadata = new HashMap<String, Object>();
		metadata.put("videoID", videoID);
		metadata.put("success", success);
		String message = new JSONObject(metadata).toString();
		sendUnityMessage("NorratiaPrefab", "_NorratiaVideoSharedToFacebook", message);
	}

	@Override
	public final void NorratiaVideoSharedToTwitter(String videoID, boolean success)
	{
		Map<String, Object> metadata = new HashMap<String, Object>();
		metadata.put("videoID", videoID);
		metadata.put("success", success);
		String message = new JSONObject(metadata).toString();
		sendUnityMessage("NorratiaPrefab", "_NorratiaVideoSharedToTwitter", message);
	}

	@Override
	public final void NorratiaVideoSharedToYoutube(String videoID, boolean success)
	{
		Map<String, Object> metadata = new HashMap<String, Object>();
		metadata.put("videoID", videoID);
		metadata.put("success", success);
		String message = new JSONObject(metadata).toString();
		sendUnityMessage("NorratiaPrefab", "_NorratiaVideoSharedToYoutube", message);
	}

	@Override
	public final void NorratiaVideoThumbnailReadyAtFilePath(String thumbnailFilePath)
	{
		Map<String, String> metadata = new HashMap<String, String>();
		// The thumbnail's file path is sent under the key url.
		metadata.put("url", thumbnailFilePath);
		String message = new JSONObject(metadata).toString();
		sendUnityMessage("NorratiaPrefab", "_NorratiaVideoThumbnailReadyAtFilePath", message);
	}

	@Override
	public final void NorratiaIsEnabledChanged(boolean isEnabled)
	{
		Map<String, Boolean> metadata = new HashMap<String, Boolean>();
		// For false the message is an object whose only key, isEnabled, holds the JSON boolean
		// false.
		metadata.put("isEnabled", isEnabled);
		String message = new JSONObject(metadata).toString();
		sendUnityMessage("NorratiaPrefab", "_NorratiaIsEnabledChanged", message);
	}

	@Override
	public final void NorratiaWhitelistFinalized()
	{
		sendUnityMessage("NorratiaPrefab", "_NorratiaWhitelistFinalized", "");
	}
}

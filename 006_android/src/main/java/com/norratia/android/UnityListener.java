/*
 * Forwards each listener callback as a reflective static call with three strings: the object name
 * "NorratiaPrefab", a method name that starts with an underscore, and a payload. The payload is
 * either empty or the text of a JSON object built from the callback's arguments. If any reflective
 * failure occurs, both target fields are cleared, so every later callback is dropped without a
 * call.
 */
package com.norratia.android;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UnityListener implements NorratiaListener {
	private Class<?> targetClass;
	/**
	 * Invoked with a null receiver, so it must be static. It takes three parameters, in order:
	 * object name, method name and payload.
	 */
	private Method targetMethod;
	
	UnityListener(Class<?> targetClass, Method targetMethod) {
		this.targetClass = targetClass;
		this.targetMethod = targetMethod;
	}
	
	private void sendMessage(String gameObject, String methodName, String str) {
		// A null target turns forwarding off. This is how the failure handlers below disable later
		// calls.
		if (targetClass != null && targetMethod != null) {
			Object[] args = new Object[3];
			args[0] = gameObject;
			args[1] = methodName;
			args[2] = str;
			try {
				// The Object[] array fills the three parameters; a mismatch in count or type shows
				// up as IllegalArgumentException.
				targetMethod.invoke(null, args);
			} catch (IllegalArgumentException e) {
				Norratia.Log.e("Illegal argument to unity message.");
				e.printStackTrace();
				// Clearing both fields after an error means a failing target is called only once.
				targetClass = null;
				targetMethod = null;
			} catch (IllegalAccessException e) {
				Norratia.Log.e("Illegal access by unity message.");
				e.printStackTrace();
				targetClass = null;
				targetMethod = null;
			} catch (InvocationTargetException e) {
				Norratia.Log.e("Invocation target invalid for unity message.");
				e.printStackTrace();
				targetClass = null;
				targetMethod = null;
			}
		}
	}

	@Override
	public void NorratiaViewDidAppear() {
		sendMessage("NorratiaPrefab", "_NorratiaViewDidAppear", "");
	}
	
	@Override
	public void NorratiaViewDidDisappear() {
		sendMessage("NorratiaPrefab", "_NorratiaViewDidDisappear", "");
	}

	@Override
	public void NorratiaVideoWillBeginUploading(String videoID, String title) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("videoID", videoID);
		// The title is stored under the key "URL", so ("v1", "Intro") produces a JSON object with
		// videoID "v1" and URL "Intro".
		map.put("URL", title);
		sendMessage("NorratiaPrefab", "_NorratiaVideoWillBeginUploading", new JSONObject(map).toString());
	}

	@Override
	public void NorratiaVideoUploadProgressed(String videoID, float progress) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("videoID", videoID);
		// The float becomes a JSON number; for example, 0.5f gives progress 0.5.
		map.put("progress", progress);
		sendMessage("NorratiaPrefab", "_NorratiaVideoUploadProgressed", new JSONObject(map).toString());
	}

	@Override
	public void NorratiaVideoFinishedUploading(String videoID, boolean success) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("videoID", videoID);
		map.put("success", success);
		sendMessage("NorratiaPrefab", "_NorratiaVideoFinishedUploading", new JSONObject(map).toString());
	}

	@Override
	public void NorratiaVideoSharedTo(String videoID, String serviceName,
			boolean success) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("videoID", videoID);
		// The service name is stored under "networkName", not under "serviceName".
		map.put("networkName",  serviceName);
		map.put("success", success);
		sendMessage("NorratiaPrefab", "_NorratiaVideoSharedTo", new JSONObject(map).toString());
	}

	@Override
	public void NorratiaVideoSharedToFacebook(String videoID, boolean success) {
		// The payload has the same two keys as the Twitter and Youtube variants; only the method
		// name differs.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("videoID", videoID);
		map.put("success", success);
		sendMessage("NorratiaPrefab", "_NorratiaVideoSharedToFacebook", new JSONObject(map).toString());
	}

	@Override
	public void NorratiaVideoSharedToTwitter(String videoID, boolean success) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("videoID", videoID);
		map.put("success", success);
		sendMessage("NorratiaPrefab", "_NorratiaVideoSharedToTwitter", new JSONObject(map).toString());
	}
	
	@Override
	public void NorratiaVideoSharedToYoutube(String videoID, boolean success) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("videoID", videoID);
		map.put("success", success);
		sendMessage("NorratiaPrefab", "_NorratiaVideoSharedToYoutube", new JSONObject(map).toString());
	}
}

/*
 * Turns each NorratiaListener callback into a message for the "NorratiaPrefab" object, named after
 * the callback with a leading underscore. View events carry an empty string; upload, share,
 * thumbnail and enabled events pack their arguments into a JSONObject string. Every call goes
 * through sendUnityMessage, which stops sending for good after the first reflective failure.
 */
package com.norratia.android;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Sends Norratia events to Unity by calling a static method reflectively with (object name, method
 * name, message); payloads are JSON strings or "".
 */
public final class UnityListener implements NorratiaListener {
	/**
	 * Both fields are cleared together on any invocation failure, after which every later message
	 * is skipped.
	 */
	private Method unityMethod;
	private Class<?> unityClass;

	UnityListener(Class<?> c, Method m) {
		unityClass = c;
		unityMethod = m;
	}

	/**
	 * Does nothing when either reflective handle is null, whether it was never set or was cleared
	 * after an earlier failure.
	 */
	private void sendUnityMessage(String name, String method, String message) {
		if (unityClass != null && unityMethod != null) {
			Object[] params = new Object[3];
			params[0] = name;
			params[1] = method;
			params[2] = message;
			try {
				// The receiver is null because the target is invoked as a static method; the array
				// supplies its three arguments in order.
				unityMethod.invoke(null, params);
			} catch (IllegalArgumentException e) {
				Norratia.Logger.error("Illegal argument to unity message.");
				e.printStackTrace();
				unityClass = null;
				unityMethod = null;
			} catch (IllegalAccessException e) {
				Norratia.Logger.error("Illegal access by unity message.");
				e.printStackTrace();
				unityClass = null;
				unityMethod = null;
			} catch (InvocationTargetException e) {
				Norratia.Logger.error("Invocation target invalid for unity message.");
				e.printStackTrace();
				unityClass = null;
				unityMethod = null;
			}
		}
	}

    @Override
    public void NorratiaViewDidAppear() {
        sendUnityMessage("NorratiaPrefab", "_NorratiaViewDidAppear", "");
    }

    @Override
    public void NorratiaViewDidDisappear() {
        sendUnityMessage("NorratiaPrefab", "_NorratiaViewDidDisappear", "");
    }

	@Override
	public void NorratiaViewDidNotAppear() {
		sendUnityMessage("NorratiaPrefab", "_NorratiaViewDidNotAppear", "");
	}

	@Override
	public void NorratiaVideoWillBeginUploading(String videoID, String clientTrackingID) {
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("videoID", videoID);
		// Under "URL" this event sends clientTrackingID.
		data.put("URL", clientTrackingID);
		sendUnityMessage("NorratiaPrefab", "_NorratiaVideoWillBeginUploading", new JSONObject(data).toString());
	}

	@Override
	public void NorratiaVideoUploadProgressed(String clientTrackingID, float progress) {
		Map<String, Object> data = new HashMap<String, Object>();
		// In the progress and finished events, "videoID" holds the client tracking ID rather than
		// a server video ID.
		data.put("videoID", clientTrackingID);
		// The float is boxed and written by JSONObject as a JSON number.
		data.put("progress", progress);
		sendUnityMessage("NorratiaPrefab", "_NorratiaVideoUploadProgressed", new JSONObject(data).toString());
	}

	@Override
	public void NorratiaVideoFinishedUploading(String clientTrackingID, boolean wasSuccessful) {
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("videoID", clientTrackingID);
		// Booleans are written as JSON true or false.
		data.put("success", wasSuccessful);
		sendUnityMessage("NorratiaPrefab", "_NorratiaVideoFinishedUploading", new JSONObject(data).toString());
	}

	@Override
	public void NorratiaVideoSharedTo(String videoID, String networkName, boolean wasSuccessful) {
		Map<String, Object> data = new HashMap<String, Object>();
		// Shares to any network use this generic event; the three named-network events below send
		// only videoID and success.
		data.put("videoID", videoID);
		data.put("networkName", networkName);
		data.put("success", wasSuccessful);
		sendUnityMessage("NorratiaPrefab", "_NorratiaVideoSharedTo", new JSONObject(data).toString());
	}

	@Override
	public void NorratiaVideoSharedToFacebook(String videoID, boolean wasSuccessful) {
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("videoID", videoID);
		data.put("success", wasSuccessful);
		sendUnityMessage("NorratiaPrefab", "_NorratiaVideoSharedToFacebook", new JSONObject(data).toString());
	}

	@Override
	public void NorratiaVideoSharedToTwitter(String videoID, boolean wasSuccessful) {
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("videoID", videoID);
		data.put("success", wasSuccessful);
		sendUnityMessage("NorratiaPrefab", "_NorratiaVideoSharedToTwitter", new JSONObject(data).toString());
	}

	@Override
	public void NorratiaVideoSharedToYoutube(String videoID, boolean wasSuccessful) {
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("videoID", videoID);
		data.put("success", wasSuccessful);
		sendUnityMessage("NorratiaPrefab", "_NorratiaVideoSharedToYoutube", new JSONObject(data).toString());
	}

	@Override
	public void NorratiaVideoThumbnailReadyAtFilePath(String filePath) {
		// The file path is sent under the "url" key.
		Map<String, String> data = new HashMap<String, String>();
		data.put("url", filePath);
		sendUnityMessage("NorratiaPrefab", "_NorratiaVideoThumbnailReadyAtFilePath", new JSONObject(data).toString());
	}

	@Override
	public void NorratiaIsEnabledChanged(boolean isEnabled) {
		Map<String, Boolean> data = new HashMap<String, Boolean>();
		data.put("isEnabled", isEnabled);
		sendUnityMessage("NorratiaPrefab", "_NorratiaIsEnabledChanged", new JSONObject(data).toString());
	}
}

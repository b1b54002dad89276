/*
 * Reports recording, upload and debug settings, with recording gated by an SDK-level and whitelist
 * check that runs once and is then cached. It also proposes candidate video sizes and lists the
 * device's encoders using the Android media APIs. isRecordingEnabled fills enabled and reason on
 * its first call. getDimensionsFor collects sizes from the target screen and the camcorder
 * profiles, then adjusts them in place with matchOrientation followed by alignDimensionsTo16.
 * getEventQueue walks MediaCodecList and returns each encoder's name, MIME types and colour
 * formats as JSON.
 */
package com.norratia.android.device;

import android.media.CamcorderProfile;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;

import com.norratia.android.Norratia;
import com.norratia.android.capability.Settings;
import com.norratia.android.devicewhitelist.WhitelistManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import com.norratia.android.server.model.Dimensions;
import com.norratia.android.core.CodecEntry;

/**
 * Default recording capabilities.
 */
class RecordingCapabilities extends Settings {
	/**
	 * Set at the end of the first isRecordingEnabled call; later calls return the cached enabled
	 * value without reading Build or the whitelist again.
	 */
	private boolean checkDone;
	private boolean enabled;
	private String reason;

	/**
	 * Each call overwrites reason, so when several checks fail, the message from the last failing
	 * check is the one kept.
	 */
	private void markUnsupported(String reason) {
		this.reason = reason;
		enabled = false;
	}

	private static boolean isSdkAtLeast16() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) return true;
		return false;
	}

	@Override
	public final boolean isRecordingEnabled() {
		if(!this.checkDone) {
			boolean androidVersionCompatible = true;
			// Enabled starts true and only markUnsupported clears it, so recording stays enabled
			// only if no check below fails.
			this.enabled = true;

			if(!isSdkAtLeast16()) {
				markUnsupported("Android SDK version 16 required.");
				androidVersionCompatible = false;
			}

			String board = Build.BOARD.toLowerCase(Locale.ENGLISH);
			String device = Build.DEVICE;

			// When the SDK check has already failed, both branches below replace its reason, so
			// the stored reason always describes the whitelist outcome.
			boolean whitelisted = WhitelistManager.isWhitelisted();
			if(!whitelisted) {
				markUnsupported("Device not whitelisted: board = " + board + " device = " + device);
			} else {
				if (androidVersionCompatible) {
					Norratia.Logger.verbose("Testing on board: " + board);
				} else {
					markUnsupported("All boards whitelisted, Norratia recording still disabled, because Android version incompatable.");
				}
			}

			this.checkDone = true;
		}

		return this.enabled;
	}

	@Override
	public final String getAppKey() {
		// Returns the reason set by markUnsupported; it is null while no check has failed or
		// before isRecordingEnabled has run.
		return reason;
	}

	@Override
	public final boolean isUploadEnabled() {
		// True on API 11 and above.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			return true;

		return false;
	}

	@Override
	public boolean isHdEnabled() { return false; }

	@Override
	public boolean isAudioEnabled() { return true; }

	@Override
	public boolean isDebugEnabled() { return true; }

	/**
	 * Clearing the low four bits rounds each side down to a multiple of 16; for example 1080
	 * becomes 1072 and 720 stays 720.
	 */
	private static void alignDimensionsTo16(List<Dimensions> dims) {
		for (Dimensions d : dims) {
			d.width &= ~0xf;
			d.height &= ~0xf;
		}
	}

	// if the device being targeted is in portrait mode, make sure our resolutions are in portrait mode.
	// conversely, if it's being used in landscape, make sure our resolutions are in landscape
	static void matchOrientation(Dimensions targetDims, List<Dimensions> dims) {
		// A square target counts as landscape because the test is strict, so with a square target
		// any portrait entry is swapped to landscape.
		boolean targetVertical = targetDims.height > targetDims.width;
		for (Dimensions dimension : dims) {
			boolean dimensionsVertical = dimension.height > dimension.width;

			// in the case that they have different orientations, swap their dimensions
			if (dimensionsVertical != targetVertical) {
				int temp = dimension.height;
				dimension.height = dimension.width;
				dimension.width = temp;
			}
		}
	}

	@Override
	public List<Dimensions> getDimensionsFor(Dimensions targetDims) {
		List<Dimensions> dims = new ArrayList<Dimensions>();

		if (targetDims != null) {
			// w is the shorter side and h the longer, so ratio is at least 1 in either
			// orientation. For example, 1080x1920 gives size 2,073,600 and ratio 1.78, which adds
			// 768x1280; 768x1024 gives 786,432 and 1.33, which adds 768x1024.
			int w = (targetDims.width > targetDims.height ? targetDims.height : targetDims.width);
			int h = (targetDims.width > targetDims.height ? targetDims.width : targetDims.height);
			float ratio = (float) h / (float) w;
			int size = targetDims.width * targetDims.height;
			// A ratio of exactly 1.5 matches only this branch, so 1.5 with a size of 860,000 or
			// less adds nothing.
			if (size > 860000 && ratio >= 1.5 && ratio < 1.83) {
				dims.add(new Dimensions(768, 1280));
			} else if (size > 700000 && ratio > 1.17 && ratio < 1.5) {
				dims.add(new Dimensions(768, 1024));
			}
		}

		// A null high-quality profile selects the fallback list below instead of the profile
		// sizes.
		CamcorderProfile cp = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
		if (cp == null) {
			// there are no camcorder profiles, so just use the target resolution
			if (targetDims != null) {
				dims.add(new Dimensions(targetDims.width, targetDims.height));
			}

			// always include higher quality streams
			dims.add(new Dimensions(720, 1280));

			// lower quality streams, just in case
			if (targetDims != null) {
				// Integer halving, then alignment later: 1080x1920 becomes 540x960 here and
				// 528x960 after alignDimensionsTo16.
				dims.add(new Dimensions(targetDims.width / 2, targetDims.height / 2));
			}
			dims.add(new Dimensions(480, 640));
		} else {
			// 720p profile
			if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_720P)) {
				CamcorderProfile p = CamcorderProfile.get(CamcorderProfile.QUALITY_720P);
				dims.add(new Dimensions(p.videoFrameWidth, p.videoFrameHeight));
			}

			// 480p profile
			if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_480P)) {
				CamcorderProfile p = CamcorderProfile.get(CamcorderProfile.QUALITY_480P);
				dims.add(new Dimensions(p.videoFrameWidth, p.videoFrameHeight));
			}

			// highest available profile
			if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_HIGH)) {
				CamcorderProfile p = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
				dims.add(new Dimensions(p.videoFrameWidth, p.videoFrameHeight));
			}

			// lowest available profile
			if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_LOW)) {
				CamcorderProfile p = CamcorderProfile.get(CamcorderProfile.QUALITY_LOW);
				dims.add(new Dimensions(p.videoFrameWidth, p.videoFrameHeight));
			}
		}

		// Without a target, each entry keeps the orientation its source gave it; only alignment is
		// applied.
		if (targetDims != null) {
			RecordingCapabilities.matchOrientation(targetDims, dims);
		}
		// Alignment runs after the orientation swap, so the rounding is applied to the final width
		// and height.
		RecordingCapabilities.alignDimensionsTo16(dims);

		return dims;
	}

	@Override
	public CodecEntry getSession() { return null; }

	@Override
	public boolean isPreviewEnabled() { return false; }

	@Override
	public boolean isTestMode() { return true; }

	@Override
	public int getVideoWidth(boolean isLandscape) { return 0; }

	@Override
	public int getVideoHeight(boolean isLandscape) { return 0; }

	@Override
	public int getMaxWidth(boolean isLandscape, int width) { return width; }

	@Override
	public int getMaxHeight(boolean isLandscape, int height) { return height; }

	/**
	 * Integer division rounds down, so 1281 gives 640.
	 */
	@Override
	public int getMinWidth(boolean isLandscape, int width) { return width/2; }

	@Override
	public int getMinHeight(boolean isLandscape, int height) { return height/2; }

	@Override
	public String getBaseUrl() {
		return null;
	}

	@Override
	public final boolean isWifiOnly() {
		// True only on API 17 and above.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			return true;

		return false;
	}

	@Override
	public final JSONArray getEventQueue() {
		JSONArray info = new JSONArray();
		// Any exception, such as a JSONException, stops the scan; encoders already added stay in
		// the array that is returned.
		try {
			// collect all encoders supported by the device
			int numCodecs = MediaCodecList.getCodecCount();
			for (int i = 0; i < numCodecs; ++i) {
				MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
				boolean isEncoder = codecInfo.isEncoder();
				// Decoders are skipped.
				if (isEncoder) {
					JSONObject codec = new JSONObject();
					codec.put("name", codecInfo.getName());

					String[] mimeTypes = codecInfo.getSupportedTypes();
					JSONArray mimeTypeDetails = new JSONArray();
					for (String mimeType : mimeTypes) {
						JSONObject mime = new JSONObject();
						mime.put("type", mimeType);

						MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(mimeType);
						JSONArray supportedColorFormats = new JSONArray();
						// Colour formats are stored as the raw integer constants from
						// CodecCapabilities.
						for (int colorFormat: capabilities.colorFormats) {
							supportedColorFormats.put(colorFormat);
						}
						mime.put("colorFormats", supportedColorFormats);
						mimeTypeDetails.put(mime);
					}
					codec.put("types", mimeTypeDetails);
					info.put(codec);
				}
			}
		} catch (Exception ex) {
			Norratia.Logger.error("Error creating codec info");
		}

		Norratia.Logger.verbose(info.toString());
		return info;
	}

	@Override
	public boolean isValidCredentials(String profileName, String mediaType, String codec) {
		return true;
	}

	@Override
	public boolean isInitialized() { return false; }
}

/*
 * Groups static helpers for font files and voice audio with an OAuth 2.0 service. Fonts are copied
 * from raw resources into a fonts folder and then loaded from there, either as returned typefaces
 * or by replacing a static Typeface field through reflection. mixVoiceTrack joins per-clip WAV
 * recordings into one track. It writes a placeholder header, appends each clip's samples and
 * rewrites the header once the sizes are known. The service half exchanges an authorization code
 * for a token using query parameters and signs requests with an access_token parameter.
 */
package com.norratia.android.font;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Environment;

import org.scribe.builder.api.DefaultApi20;
import org.scribe.model.Token;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Response;
import com.norratia.android.Norratia;
import com.norratia.android.Norratia.Logger;
import com.norratia.android.core.Video;
import org.scribe.model.OAuthConfig;
import org.scribe.model.Verifier;
import org.scribe.oauth.OAuthService;

import app.media.util.FileStorage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import app.util.NorratiaUtils;
import com.norratia.android.audio.WavHeader;

public class FontLoader implements OAuthService {
	
	public static enum FontWeight {
		LIGHT,
		REGULAR,
		SEMIBOLD;
	};

	/**
	 * Copies the raw resource that getResourceId finds for font_name into
	 * dir_name/fonts/font_name.extension in 1024-byte chunks. The result of mkdir is ignored, so
	 * an existing folder is fine, and any failure is only logged.
	 */
	public static void copyRawFont(Context context, String dir_name, String font_name, String extension) {
		try {
			String dir = dir_name + "/fonts";
			new File(dir).mkdir();
	 
			InputStream myInput;
			myInput = context.getResources().openRawResource(NorratiaUtils.getResourceId("raw", font_name));
			
			OutputStream myOutput = new FileOutputStream(dir+ "/" + font_name + "." + extension);
	 
			byte[] buffer = new byte[1024];
			int length;
			while ((length = myInput.read(buffer)) != -1)   {
				myOutput.write(buffer, 0, length);
			}
	 
			myInput.close();
			myOutput.close();
		} catch (Throwable t) {
			Logger.verbose("Unable to move font " + font_name + "." + extension + ", skipping.");
			t.printStackTrace();
		}
	}

	/**
	 * Replaces a static Typeface field, looked up by name through reflection, with a font read
	 * from getNorratiaDir()/fonts, where copyRawFont puts it. A missing field or file is logged and the old
	 * typeface stays.
	 */
	public static void overrideTypeface(String target_typeface, String font) {
		try {
			String font_path = NorratiaUtils.getNorratiaDir() + "/fonts/" + font;
			Logger.verbose("Trying to load font at " + font_path);
			Typeface newTypeface = Typeface.createFromFile(font_path);

			Field myField;
			try {
				myField = Typeface.class.getDeclaredField(target_typeface);
				myField.setAccessible(true);
				myField.set(null, newTypeface);
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		} catch (RuntimeException e) {
			Logger.error("FontsOverride", "Couldn't load font " + font + ", does it exist?");
		}
	}

	@SuppressLint("DefaultLocale")
	public static Typeface loadProximaNova(FontWeight weight) {
		Typeface t = null;
		try {
			String fonts_dir = NorratiaUtils.getNorratiaDir() + "/fonts";
			switch (weight) {
			case LIGHT: {
				t = Typeface.createFromFile(fonts_dir + "/proximanova_light.otf");
				break;
			}
			case REGULAR: {
				t =  Typeface.createFromFile(fonts_dir + "/proximanova_regular.otf");
				break;
			}
			case SEMIBOLD: {
				t =  Typeface.createFromFile(fonts_dir + "/proximanova_semibold.otf");
				break;
			}
			}
		} catch (Throwable th) {
			Logger.warn("Unable to load proxima nova " + weight.toString().toLowerCase());
		}
		return t;
	}
	
	/**
	 * Needs one readable voice clip per session clip; otherwise every clip is deleted and no track
	 * is made. startTimes[i], in microseconds, sets how many bytes of clip i go into the track.
	 */
	public static void mixVoiceTrack(Video session, long[] startTimes) {
		// First ensure all clips exist.
		boolean allExist = true;
		for (int i = 0; i < session.clipCount; i++) {
			File clip = new File(session.getVoiceClipPath(i));
			if (!clip.canRead()) {
				Logger.warn("Missing voice clip " + i + ", disabling voice track");
				allExist = false;
				break;
			}
		}
		
		if (allExist) {
			// Single clip -- just rename.
			if (session.clipCount == 1) {
				new File(session.getVoiceClipPath(0)).renameTo(new File(session.getVoiceTrackPath()));
				return;
			} else {
				// Multi-clip: concatenate the clips behind one header.
				FileOutputStream out = null;
				
				try {
					out = new FileOutputStream(session.getVoiceTrackPath());
					WavHeader wavh = WavHeader.readFromFile(session.getVoiceClipPath(0));
					// Sizes start at zero and are filled in after every clip has been written.
					wavh.dataChunkSize = 0;
					wavh.fileSize = 0;
					writeWavHeader(out, wavh);

					for (int i = 0; i < session.clipCount; i++) {
						WavHeader clip_wavh = WavHeader.readFromFile(session.getVoiceClipPath(i));
						// Converts microseconds to bytes: at a byteRate of 88200, 2,000,000 µs
						// gives 176400 bytes.
						int offset = (int) (startTimes[i] * (clip_wavh.byteRate / 1E06));
						// With 16-bit samples, an odd count such as 176401 drops to 176400, so the
						// next clip starts on a whole sample.
						if (offset % (wavh.bitsPerSample / 8) == 1) {
							offset -= offset % (wavh.bitsPerSample / 8);
						}
						wavh.dataChunkSize += offset;
						
						FileInputStream clip_in = new FileInputStream(session.getVoiceClipPath(i));
						long toSkip = 0;
						// Skips the 44-byte header, calling skip until it has reported at least 44
						// bytes.
						while ((toSkip += clip_in.skip(44)) < 44) {}
						
						long sumBytesRead = 0;
						long bytesRead;
						byte[] data = new byte[512000];
						// sumBytesRead counts whole chunks read, so on the last chunk it can pass
						// offset. Only the part up to offset is written.
						while ((bytesRead = clip_in.read(data)) != -1 && sumBytesRead < offset) {
							out.write(data, 0, (int) Math.min((bytesRead), offset - sumBytesRead));
							sumBytesRead += bytesRead;
						}
						clip_in.close();
						
						// padding
						if (sumBytesRead < offset) {
							int toWrite = (int) (offset - sumBytesRead);
							Arrays.fill(data, (byte) 0);
							while (toWrite > 0) {
								out.write(data, 0, Math.min(data.length, toWrite));
								toWrite -= Math.min(data.length, toWrite);
							}
						}
						
						new File(session.getVoiceClipPath(i)).delete();
					}
					
					out.close();

					// After all clips have been written, fix header.
					wavh.fileSize = 36 + wavh.dataChunkSize;
					// The stream is closed first, and then the header is overwritten in place at
					// offset 0.
					writeWavHeader(session.getVoiceTrackPath(), wavh);
				} catch (FileNotFoundException fnf) {
					fnf.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} else {
			// Cleanup.
			for (int i = 0; i < session.clipCount; i++) {
				new File(session.getVoiceClipPath(i)).delete();
			}
		}

	}
	
	public static void writeWavHeader(FileOutputStream out, int payloadLength) throws IOException{
        writeWavHeader(out,WavHeader.create(0, payloadLength));
    }

    public static void writeWavHeader(FileOutputStream out, WavHeader wavh) throws IOException{
        byte[] headerData = wavh.toBytes();
        out.write(headerData, 0, headerData.length);
    }
	
	public static void writeWavHeader(String tmpWavPath, int payloadLength, int sampleRate) throws IOException{
        writeWavHeader(tmpWavPath,WavHeader.create(sampleRate, payloadLength));
    }

    /**
     * Overwrites only the header bytes at the start of the file and keeps the rest. Mode rw
     * creates the file if it is missing.
     */
    public static void writeWavHeader(String tmpWavPath, WavHeader wavh) throws IOException{
        byte[] headerData = wavh.toBytes();
        RandomAccessFile file = new RandomAccessFile(tmpWavPath, "rw");
        file.seek(0);
        file.write(headerData);
        file.close();
    }

	private final OAuthConfig config;
	private final DefaultApi20 service;

	public FontLoader(DefaultApi20 service, OAuthConfig config) {
		this.service = service;
		this.config = config;
	}

	/**
	 * Sends the API key, API secret, verifier code, callback and optional scope as query
	 * parameters, using the API's verb and endpoint. It then parses the token from the response
	 * body with the API's extractor. The token argument is not read.
	 */
	@Override
	public Token getAccessToken(Token token,
			Verifier verifier) {
		OAuthRequest request = new OAuthRequest(service.getAccessTokenVerb(),
				service.getAccessTokenEndpoint());
		request.addQuerystringParameter("client_id", config.getApiKey());
		request.addQuerystringParameter("client_secret", config.getApiSecret());
		request.addQuerystringParameter("code", verifier.getValue());
		request.addQuerystringParameter("redirect_uri", config.getCallback());
		if (config.hasScope()) {
			request.addQuerystringParameter("scope", config.getScope());
		}
		Response response = request.send();
		return service.getAccessTokenExtractor().extract(response.getBody());
	}

	@Override
	public Token getRequestToken() {
		// OAuth 2.0 has no request-token step; authorization starts from getAuthorizationUrl.
		throw new UnsupportedOperationException(
				"Unsupported operation, please use 'getAuthorizationUrl' and redirect your users there");
	}

	@Override
	public String getVersion() {
		return "2.0";
	}

	@Override
	public void signRequest(Token token, OAuthRequest request) {
		// Signs by adding the token as an access_token query parameter, not as a header.
		request.addQuerystringParameter("access_token", token.getToken());
	}

	public String getAuthorizationHeaderPrefix() {
		return "";
	}

	public HashMap<String, String> getExtraHeaders(Token token) {
		return null;
	}

	@Override
	public String getAuthorizationUrl(Token token) {
		// The token is not read; the URL comes from the config alone.
		return service.getAuthorizationUrl(config);
	}

	public String getDefaultScope() {
		return "";
	}

	public String extractErrorMessage(Response response) {
		return "";
	}

	public Token parseAccessToken(Verifier verifier) {
		return null;
	}

	public void close() {
		return;
    }
}

/*
 * Builds the JSON POST requests for account, validation, video and codec calls. Every constructor
 * picks an endpoint path and fills a request model, or takes the body as a plain Object, then sets
 * the entity and URI. The SDK-host constructors then add the common headers and a JSON content
 * type, and call signRequest last, when body, URI and headers are all in place. Overloads are
 * resolved purely by parameter types: (String, String) is change email and (String, Object) is the
 * generic path-and-body form, so a String body passed to the generic form would select change
 * email instead.
 */
package com.norratia.android.server.request;

import android.net.Uri;

import com.google.gson.Gson;
import com.norratia.android.Norratia;
import com.norratia.android.NorratiaSettings;
import com.norratia.android.server.model.data.BaseCodecRequestEntityModel;
import com.norratia.android.server.model.data.VideoCodecRequestEntityModel;
import com.norratia.android.server.model.sdk.ChangeEmailRequestEntityModel;
import com.norratia.android.server.model.sdk.CreateProfileRequestEntityModel;
import com.norratia.android.server.model.sdk.ReserveVideoRequestEntityModel;
import com.norratia.android.server.model.sdk.ShareModel;
import com.norratia.android.server.model.sdk.ValidateEmailRequestEntityModel;
import com.norratia.android.server.model.sdk.ValidatePasswordRequestEntityModel;
import com.norratia.android.server.model.sdk.ValidateUsernameRequestEntityModel;
import com.norratia.android.server.model.sdk.VideoMetadataModel;
import com.norratia.android.server.model.sdk.VideoUploadedRequestEntityModel;

import java.net.URI;
import java.nio.charset.UnsupportedCharsetException;
import java.util.List;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import app.media.util.FileStorage;

/**
 * Each constructor serializes a model to JSON with Gson and sends it as a UTF-8 StringEntity.
 */
public class PostRequest extends HttpPost {
    /**
     * The three Strings go to CreateProfileRequestEntityModel as username, password, email; a
     * swapped argument goes unnoticed here because all three share one type.
     */
    public PostRequest(String username, String password, String email) {
        super();
        Uri uri = new Uri.Builder()
                .scheme("https")
                .encodedAuthority("sdk.recorder.example")
                .path("/sdk/v1/account/")
                .build();
        CreateProfileRequestEntityModel profile = new CreateProfileRequestEntityModel(username, password, email);
        Gson gson = new Gson();
        // Gson with default settings leaves out null fields, so a null email removes that key from
        // the JSON instead of sending null.
        String entityString = gson.toJson(profile);
        try {
            StringEntity ent = new StringEntity(entityString, "UTF-8");
            this.setEntity(ent);
        } catch (UnsupportedCharsetException e) {
        }
        this.setURI(URI.create(NorratiaSettings.getServerUrl(uri.toString())));
        RequestHeaders.addHeaders(this);
        // HTTP header names are case-insensitive, so this lowercase content-type and the
        // Content-Type on the data-host requests are the same header. addHeader appends rather
        // than replaces, so adding it a second time would send two.
        this.addHeader("content-type","application/json");
        FileStorage.signRequest(this);
    }
    
    /**
     * Posts codec info for this device to the data host. Unlike the SDK requests, it adds only
     * Content-Type and not the common headers, and it skips FileStorage.signRequest.
     */
    public PostRequest() {
        super();
        Uri uri = new Uri.Builder()
                .scheme("https")
                .encodedAuthority("data.recorder.example")
                .path("/v1/codecinfo/")
                .build();
        this.addHeader("Content-Type","application/json");
        // Only the value from getDevice() is given to the model; the model decides which of its
        // fields reach the JSON.
        BaseCodecRequestEntityModel codecinfo = new BaseCodecRequestEntityModel(Norratia.getDevice());
        Gson gson = new Gson();
        String entityString = gson.toJson(codecinfo);
        StringEntity ent = null;
        try {
            ent = new StringEntity(entityString, "utf-8");
        } catch (UnsupportedCharsetException e) {
            Norratia.Logger.error("Error encoding entity for post.");
            e.printStackTrace();
        }
        this.setEntity(ent);
        this.setURI(URI.create(NorratiaSettings.getServerUrl(uri.toString())));
    }
    
    public PostRequest(FieldType type, String value) {
        super();
        // If type matches none of the cases below, url stays empty and the body stays the literal
        // {}.
        String url = "";
        String json = "{}";
        // The first switch picks the last path segment; for example, USERNAME gives
        // /sdk/v1/validate/username. A null type throws NullPointerException here, because
        // switching on an enum reads its ordinal.
        switch(type) {
            case USERNAME:
                url = "username";
                break;
            case EMAIL:
                url = "email";
                break;
            case PASSWORD:
                url = "password";
                break;
        }
        Uri uri = new Uri.Builder()
                .scheme("https")
                .encodedAuthority("sdk.recorder.example")
                .path("/sdk/v1/validate")
                .appendPath(url)
                .build();
        // The second switch wraps value in the model for the same case, so the path and the body
        // always name the same field.
        switch(type) {
            case USERNAME:
                json = new Gson().toJson(new ValidateUsernameRequestEntityModel(value));
                break;
            case EMAIL:
                json = new Gson().toJson(new ValidateEmailRequestEntityModel(value));
                break;
            case PASSWORD:
                json = new Gson().toJson(new ValidatePasswordRequestEntityModel(value));
                break;
        }
        try {
            StringEntity ent = new StringEntity(json, "UTF-8");
            this.setEntity(ent);
        } catch (UnsupportedCharsetException e) {
        }
        this.setURI(URI.create(NorratiaSettings.getServerUrl(uri.toString())));
        RequestHeaders.addHeaders(this);
        
        this.addHeader("content-type","application/json");
        FileStorage.signRequest(this);
    }
    
    public PostRequest(String description, List<VideoMetadataModel> metadataList, List<String> keywords, String default_title, String user_title) {
        super();
        Uri uri = new Uri.Builder()
                .scheme("https")
                .encodedAuthority("sdk.recorder.example")
                .path("/sdk/v1/account/video/reserve")
                .build();
        // Fields are assigned after construction; any left null, such as a null keywords list, are
        // omitted from the JSON by default Gson.
        ReserveVideoRequestEntityModel reserve = new ReserveVideoRequestEntityModel();
        reserve.description = description;
        reserve.metadata = metadataList;
        reserve.keywords = keywords;
        reserve.default_title = default_title;
        reserve.user_title = user_title;
        Gson gson = new Gson();
        String entityString = gson.toJson(reserve);
        try {
            StringEntity ent = new StringEntity(entityString, "UTF-8");
            this.setEntity(ent);
        } catch (UnsupportedCharsetException e) {
        }
        this.setURI(URI.create(NorratiaSettings.getServerUrl(uri.toString())));
        RequestHeaders.addHeaders(this);
        this.addHeader("content-type","application/json");
        FileStorage.signRequest(this);
    }
    
    public PostRequest(String videoId, boolean uploaded, List<ShareModel> share_clients) {
        super();
        Uri uri = new Uri.Builder()
                .scheme("https")
                .encodedAuthority("sdk.recorder.example")
                .path("/sdk/v1/account/video/uploaded")
                .build();
        // share_clients is put into the model as given, so its ShareModel entries are serialized
        // as a JSON array of objects.
        VideoUploadedRequestEntityModel uploadedEntity = new VideoUploadedRequestEntityModel(videoId, uploaded, share_clients);
        Gson gson = new Gson();
        String entityString = gson.toJson(uploadedEntity);
        
        Norratia.Logger.verbose("FindMe", "entityString: " + entityString);
        
        try {
            StringEntity ent = new StringEntity(entityString, "UTF-8");
            this.setEntity(ent);
        } catch (UnsupportedCharsetException e) {
        }
        this.setURI(URI.create(NorratiaSettings.getServerUrl(uri.toString())));
        RequestHeaders.addHeaders(this);
        this.addHeader("content-type","application/json");
        FileStorage.signRequest(this);
    }

    /**
     * Posts the device id and a codec name to the data host, without the common headers and
     * without calling FileStorage.signRequest.
     */
    public PostRequest(String codecName) {
        super();
        Uri uri = new Uri.Builder()
                .scheme("https")
                .encodedAuthority("data.recorder.example")
                .path("/v1/videocodecinfo/")
                .build();
        this.addHeader("Content-Type","application/json");
        // codecName sits beside the device value in the model, so each call reports one codec.
        VideoCodecRequestEntityModel codecinfo = new VideoCodecRequestEntityModel(Norratia.getDevice(), codecName);
        Gson gson = new Gson();
        String entityString = gson.toJson(codecinfo);
        StringEntity ent = null;
        try {
            ent = new StringEntity(entityString, "utf-8");
        } catch (UnsupportedCharsetException e) {
            Norratia.Logger.error("Error encoding entity for post.");
            e.printStackTrace();
        }
        this.setEntity(ent);
        this.setURI(URI.create(NorratiaSettings.getServerUrl(uri.toString())));
    }

    public PostRequest(String email, String password) {
        super();
        Uri uri = new Uri.Builder()
                .scheme("https")
                .encodedAuthority("sdk.recorder.example")
                .path("/sdk/v1/account/changeemail")
                .build();
        // Arguments go to ChangeEmailRequestEntityModel in email, password order.
        ChangeEmailRequestEntityModel request = new ChangeEmailRequestEntityModel(email, password);
        Gson gson = new Gson();
        String entityString = gson.toJson(request);
        try {
            StringEntity ent = new StringEntity(entityString, "UTF-8");
            this.setEntity(ent);
        } catch (UnsupportedCharsetException e) {
        }
        this.setURI(URI.create(NorratiaSettings.getServerUrl(uri.toString())));
        RequestHeaders.addHeaders(this);
        this.addHeader("content-type","application/json");
        FileStorage.signRequest(this);
    }

    /**
     * Posts any body model, serialized to JSON, to the given path of the SDK host, for example
     * /sdk/v1/account/login.
     */
    public PostRequest(String path, Object body) {
        super();
        Uri uri = new Uri.Builder()
                .scheme("https")
                .encodedAuthority("sdk.recorder.example")
                .encodedPath(path)
                .build();
        Gson gson = new Gson();
        // body can be any object Gson can serialize. ApiClient passes a LinkedHashMap, which Gson
        // writes as a JSON object with its keys in insertion order. A null body becomes the text
        // null.
        String entityString = gson.toJson(body);
        try {
            StringEntity ent = new StringEntity(entityString, "UTF-8");
            this.setEntity(ent);
        } catch (UnsupportedCharsetException e) {
        }
        this.setURI(URI.create(NorratiaSettings.getServerUrl(uri.toString())));
        RequestHeaders.addHeaders(this);
        this.addHeader("content-type","application/json");
        FileStorage.signRequest(this);
    }

}

/*
 * Acts as a local HTTP server that answers the SDK's REST, form and data hosts and an S3-style
 * object store, all from in-memory maps. handle is synchronized, so each request runs alone
 * against that shared state. A request path is split into a host segment and a path, and is then
 * routed by host to sdk, storage, event or form. Reserving a video issues temporary credentials
 * that storage later checks against the upload signature. Completing an upload is refused until
 * the video's object is in storage. Tests seed state with the public methods, then read it back
 * through requests(), events() and object().
 */
package com.norratia.android.testing;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.norratia.android.server.model.Status;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stands in for the SDK's web API and the storage it uploads to: the 1.6 REST API
 * (sdk.recorder.example: accounts, device config, videos, feeds, comments, likes, follows), the
 * 1.5.4 device-config host, the data hosts (codec info, test-config report, analytics events), the
 * form API of the 1.2.7–1.3.x screens (any host's /api/ paths, including STS and the WebView
 * pages), and S3 (*.s3.amazonaws.com: multipart and plain uploads). A plain HTTP server on
 * 127.0.0.1 with in-memory state; requests arrive as /HOST/PATH (NorratiaSettings.getServerUrl with
 * -Dnorratia.server.url=url()). It checks what the client signs (the 1.6 HMAC-SHA256 signature,
 * the form API's authentication_hash, the S3 HMAC-SHA1 Authorization) against the developer secret
 * and the credentials it issued, and answers with the status codes of server.model.Status.
 */
public final class WebApiStandIn {
    public static final class Account {
        public final String id, username;
        public String email, password;
        public final Set<String> followees = new LinkedHashSet<>();
        Account(String id, String username, String password, String email) {
            this.id = id; this.username = username; this.password = password; this.email = email;
        }
    }

    public static final class Video {
        public final String id;
        /** The owner's account id; null while the video is unclaimed (reserved without sign-in). */
        public String ownerId;
        public final String deviceToken;
        public String title, description, bucket, key, voiceBucket, voiceKey;
        public boolean uploaded, isPrivate, featured, voice;
        public int views;
        public long uploadTime;
        public double duration;
        public final Set<String> likes = new LinkedHashSet<>();
        public final List<Comment> comments = new ArrayList<>();
        /** What the client sent when it reserved the video and when it said it was uploaded. */
        public JsonObject reserved, completed;
        Video(String id, String ownerId, String deviceToken) { this.id = id; this.ownerId = ownerId; this.deviceToken = deviceToken; }
    }

    public static final class Comment {
        public final String id, userId, text;
        public final long time;
        Comment(String id, String userId, String text) { this.id = id; this.userId = userId; this.text = text; this.time = System.currentTimeMillis(); }
    }

    private static final int PAGE_SIZE = 10;
    private static final Status OK = Status.ERROR_CODE_OK;
    // no Status constant stands for these: the code takes them as a plain failure
    private static final Status NOT_FOUND = new Status(404, "Not found");
    private static final Status BAD_REQUEST = new Status(400, "Bad request");

    private final String developerKey, developerSecret;
    private HttpServer server;
    private int counter;
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Account> sessions = new LinkedHashMap<>();
    private final Map<String, Video> videos = new LinkedHashMap<>();
    private final Map<String, JsonObject> deviceConfigs = new LinkedHashMap<>();
    private final Map<String, String[]> credentials = new LinkedHashMap<>(); // access key -> {secret, session token}
    private final Map<String, TreeMap<Integer, byte[]>> multiparts = new LinkedHashMap<>(); // upload id -> parts
    private final Map<String, String> multipartTargets = new LinkedHashMap<>(); // upload id -> bucket/key
    private final Map<String, byte[]> objects = new LinkedHashMap<>(); // bucket/key -> bytes
    private final Map<String, List<JsonObject>> events = new LinkedHashMap<>();
    private final List<String> requests = new ArrayList<>();

    /** A server for one developer: requests must carry this key and be signed with this secret. */
    public WebApiStandIn(String developerKey, String developerSecret) {
        this.developerKey = developerKey;
        this.developerSecret = developerSecret;
        setDeviceConfig("*", obj("name", "generic",
                "video_codec", obj("dimensions", obj("w", 1280, "h", 720), "name", "OMX.google.h264.encoder", "mime", "video/avc", "color_format", 21),
                "audio_codec", obj("name", "OMX.google.aac.encoder"), "circular_buffer_size", 3, "target_frame_time", 1 / 30.0));
    }

    public WebApiStandIn start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    /** The value for -Dnorratia.server.url. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    // ---- seeding and reading, for tests and the example

    /** The config answered for a device (Build.DEVICE, lowercased); "*" is the one for every other device. */
    public synchronized void setDeviceConfig(String device, JsonObject config) {
        deviceConfigs.put(device, config);
    }

    public synchronized JsonObject deviceConfig(String device) {
        return deviceConfigs.containsKey(device) ? deviceConfigs.get(device) : deviceConfigs.get("*");
    }

    public synchronized Account addAccount(String username, String password, String email) {
        Account account = new Account("u" + (++counter), username, password, email);
        accounts.put(account.id, account);
        return account;
    }

    /** A new session token for the account, as a sign-in gives it. */
    public synchronized String signIn(Account account) {
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, account);
        return token;
    }

    public synchronized Account account(String idOrName) {
        for (Account a : accounts.values()) {
            if (a.id.equals(idOrName) || a.username.equalsIgnoreCase(idOrName) || idOrName.equalsIgnoreCase(a.email)) {
                return a;
            }
        }
        return null;
    }

    public synchronized void follow(Account follower, Account followee) {
        follower.followees.add(followee.id);
    }

    /** An uploaded, public video of the owner, with its bytes in storage. */
    public synchronized Video addVideo(Account owner, String title, boolean featured, byte[] bytes) {
        Video v = newVideo(owner == null ? null : owner.id, null);
        v.title = title;
        v.featured = featured;
        v.uploaded = true;
        v.uploadTime = System.currentTimeMillis();
        objects.put(v.bucket + "/" + v.key, bytes);
        return v;
    }

    /** The video's thumbnail image, stored where its model's thumbnails.regular points. */
    public synchronized void addThumbnail(Video v, byte[] image) {
        objects.put("thumbnails/" + v.id + "-thumbnail", image);
    }

    public synchronized List<Video> videos() {
        return new ArrayList<>(videos.values());
    }

    public synchronized Video video(String id) {
        return videos.get(id);
    }

    /** Stored bytes of a storage object (after a completed multipart upload or a plain PUT). */
    public synchronized byte[] object(String bucket, String key) {
        return objects.get(bucket + "/" + key);
    }

    /**
     * The bodies the client posted, by kind: "trackevent", "analyticsdata", "codecinfo",
     * "videocodecinfo", "testconfig", "forgotpassword".
     */
    public synchronized List<JsonObject> events(String kind) {
        return events.containsKey(kind) ? new ArrayList<>(events.get(kind)) : Collections.<JsonObject>emptyList();
    }

    /** Every request as "METHOD /host/path -> code". */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    // ---- dispatch

    private final class Call {
        final HttpExchange x;
        final String method, host, path, rawQuery;
        final Map<String, String> query = new LinkedHashMap<>();
        final byte[] body;
        Call(HttpExchange x) throws IOException {
            this.x = x;
            method = x.getRequestMethod();
            String full = x.getRequestURI().getPath();
            int slash = full.indexOf('/', 1);
            host = slash < 0 ? full.substring(1) : full.substring(1, slash);
            path = slash < 0 ? "/" : full.substring(slash);
            rawQuery = x.getRequestURI().getRawQuery();
            parsePairs(rawQuery, query);
            body = x.getRequestBody().readAllBytes();
        }
        String header(String name) { return x.getRequestHeaders().getFirst(name); }
        String text() { return new String(body, StandardCharsets.UTF_8); }
        JsonObject json() {
            try {
                JsonElement e = JsonParser.parseString(text());
                return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
            } catch (RuntimeException e) {
                return new JsonObject();
            }
        }
        /** Form fields, or the top-level fields of a JSON body, as strings. */
        Map<String, String> params() {
            Map<String, String> p = new LinkedHashMap<>();
            String t = text().trim();
            if (t.startsWith("{")) {
                for (Map.Entry<String, JsonElement> e : json().entrySet()) {
                    p.put(e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString());
                }
            } else {
                parsePairs(t, p);
            }
            return p;
        }
        void reply(int code, String type, byte[] bytes, String... headers) throws IOException {
            requests.add(method + " /" + host + path + (rawQuery == null ? "" : "?" + rawQuery) + " -> " + code);
            if (type != null) x.getResponseHeaders().add("Content-Type", type);
            for (int i = 0; i + 1 < headers.length; i += 2) x.getResponseHeaders().add(headers[i], headers[i + 1]);
            x.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
            if (bytes.length > 0) x.getResponseBody().write(bytes);
        }
        void json(int code, JsonElement e) throws IOException {
            reply(code, "application/json; charset=utf-8", e.toString().getBytes(StandardCharsets.UTF_8));
        }
        /** The 1.6 envelope: {"status":{status_code, status_reason}, "response": ...}. */
        void answer(Status status, JsonElement response) throws IOException {
            json(200, envelope(status, response));
        }
    }

    private synchronized void handle(HttpExchange x) throws IOException {
        try {
            Call c = new Call(x);
            if (c.host.endsWith(".s3.amazonaws.com")) {
                storage(c, c.host.substring(0, c.host.length() - ".s3.amazonaws.com".length()), c.path.substring(1));
            } else if (c.host.equals("sdk.recorder.example") || c.host.equals("config.gamecapture.example") && c.path.equals("/android/device/config")) {
                sdk(c);
            } else if (c.host.equals("data.recorder.example") && c.path.matches("/v1/(codecinfo|videocodecinfo|testconfig)/")) {
                event(c.path.split("/")[2], c.json());
                c.json(200, new JsonObject());
            } else if (c.host.equals("data.streamco.example") && c.path.equals("/v1/trackevent/")) {
                if (!formAuthentic(c.params())) {
                    c.json(403, formError(13, "authentication failed"));
                    return;
                }
                event("trackevent", c.json());
                c.json(200, new JsonObject());
            } else if (c.path.startsWith("/api/")) {
                form(c, c.path.substring("/api/".length()));
            } else {
                c.json(404, formError(404, "no such path"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            try { x.sendResponseHeaders(500, -1); } catch (IOException ignored) { }
        } finally {
            x.close();
        }
    }

    // ---- the 1.6 REST API (and the 1.5.4 config host, which answers the config as an object)

    private void sdk(Call c) throws IOException {
        String userToken = c.header("user-token"), deviceToken = c.header("device-token");
        String signed = developerKey + nz(userToken) + nz(deviceToken) + c.text().replaceAll("[\r\n]", "");
        if (!developerKey.equals(c.header("developer-key")) || !hmacHex(developerSecret, signed).equals(c.header("signature"))) {
            c.json(403, envelope(Status.ERROR_CODE_USER_NOT_AUTHORIZED, null));
            return;
        }
        Account me = null;
        if (userToken != null) {
            me = sessions.get(userToken);
            if (me == null) {
                c.answer(Status.ERROR_INVALID_USER_TOKEN, null);
                return;
            }
        }
        JsonObject b = c.json();
        String p = c.path;
        boolean post = c.method.equals("POST");
        Matcher m;
        if (p.equals("/android/device/config")) {
            JsonObject config = deviceConfig(nz(c.query.get("device")));
            boolean asString = c.host.equals("sdk.recorder.example");
            c.answer(OK, config == null ? null : asString ? new JsonPrimitive(config.toString()) : config);
        } else if (p.matches("/sdk/v1/account/?") && post) {
            String username = str(b, "username"), password = str(b, "password"), email = str(b, "email");
            Status s = first(checkUsername(username), checkEmail(email, null), checkPassword(password));
            if (s != null) {
                c.answer(s, null);
                return;
            }
            Account a = addAccount(username, password, email);
            c.answer(OK, obj("user", user(a, a), "auth_token", signIn(a)));
        } else if ((m = match(p, "/sdk/v1/validate/(username|email|password)")) != null) {
            String f = m.group(1), v = str(b, f);
            Status s = f.equals("username") ? checkUsername(v) : f.equals("email") ? checkEmail(v, null) : checkPassword(v);
            c.answer(s == null ? OK : s, null);
        } else if (p.equals("/sdk/v1/account/login")) {
            Account a = account(str(b, "username"));
            if (a == null || !a.password.equals(str(b, "password"))) {
                c.answer(Status.ERROR_CODE_INVALID_CREDENTIALS, null);
                return;
            }
            c.answer(OK, obj("user", user(a, a), "auth_token", signIn(a), "has_unclaimed_videos", unclaimed(deviceToken) > 0));
        } else if (p.equals("/sdk/v1/account/forgotpassword")) {
            Account a = account(str(b, "username_or_email"));
            if (a == null) {
                c.answer(Status.ERROR_CODE_INVALID_CREDENTIALS, null);
                return;
            }
            event("forgotpassword", obj("to", a.email, "username", a.username));
            c.answer(OK, null);
        } else if (p.equals("/sdk/v1/account/video/reserve")) {
            Video v = newVideo(me == null ? null : me.id, deviceToken);
            v.title = str(b, "user_title") != null ? str(b, "user_title") : str(b, "default_title");
            v.description = str(b, "description");
            v.reserved = b;
            String access = issueCredentials();
            String[] cred = credentials.get(access);
            c.answer(OK, obj("video_id", v.id, "video_location", obj("bucket", v.bucket, "key", v.key),
                    "voice_location", obj("bucket", v.voiceBucket, "key", v.voiceKey), "added_at", System.currentTimeMillis() / 1000,
                    "credentials", obj("access_key_id", access, "secret_access_key", cred[0], "session_token", cred[1])));
        } else if (p.equals("/sdk/v1/account/video/uploaded")) {
            Video v = videos.get(str(b, "video_id"));
            // the video file must be in storage before the upload counts
            Status refused = v == null ? NOT_FOUND : !mayEdit(me, deviceToken, v) ? Status.ERROR_CODE_USER_NOT_AUTHORIZED
                    : !objects.containsKey(v.bucket + "/" + v.key) ? BAD_REQUEST : null;
            if (refused != null) {
                c.answer(refused, null);
                return;
            }
            v.uploaded = true;
            v.voice = b.has("uploaded") && b.get("uploaded").getAsBoolean() && objects.containsKey(v.voiceBucket + "/" + v.voiceKey);
            v.uploadTime = System.currentTimeMillis();
            v.completed = b;
            c.answer(OK, null);
        } else if (p.equals("/sdk/v1/videos/feed")) {
            c.answer(OK, feed(me, c, null));
        } else if ((m = match(p, "/sdk/v1/users/([^/]+)/feed")) != null) {
            Account a = account(m.group(1));
            if (a == null) c.answer(NOT_FOUND, null); else c.answer(OK, feed(me, c, a));
        } else if ((m = match(p, "/sdk/v1/users/([^/]+)/(followers|followees)")) != null) {
            Account a = account(m.group(1));
            if (a == null) {
                c.answer(NOT_FOUND, null);
                return;
            }
            List<Account> list = new ArrayList<>();
            for (Account o : accounts.values()) {
                if (m.group(2).equals("followers") ? o.followees.contains(a.id) : a.followees.contains(o.id)) list.add(o);
            }
            JsonArray users = new JsonArray();
            for (Account o : slice(list, page(c))) users.add(user(o, me));
            c.answer(OK, obj("last_page", lastPage(list.size()), "registered_user_count", list.size(), "unregistered_user_count", 0, "user_list", users));
        } else if ((m = match(p, "/sdk/v1/users/([^/]+)")) != null && !post) {
            Account a = account(m.group(1));
            if (a == null) c.answer(NOT_FOUND, null); else c.answer(OK, user(a, me));
        } else if ((m = match(p, "/sdk/v1/videos/([^/]+)/comments")) != null && !post) {
            Video v = videos.get(m.group(1));
            if (v == null) {
                c.answer(NOT_FOUND, null);
                return;
            }
            List<Comment> list = new ArrayList<>(v.comments);
            Collections.reverse(list);
            JsonArray comments = new JsonArray();
            for (Comment k : slice(list, page(c))) comments.add(comment(k, me));
            c.answer(OK, obj("last_page", lastPage(list.size()), "total", list.size(), "comment_list", comments));
        } else if (p.equals("/sdk/v1/videos/viewed")) {
            Video v = videos.get(str(b, "video_id"));
            if (v == null) {
                c.answer(NOT_FOUND, null);
                return;
            }
            v.views++;
            c.answer(OK, null);
        } else if (me == null) {
            // everything below acts as the signed-in user
            c.answer(Status.ERROR_CODE_USER_NOT_AUTHORIZED, null);
        } else if (p.equals("/sdk/v1/account/logout")) {
            sessions.remove(userToken);
            c.answer(OK, null);
        } else if (p.equals("/sdk/v1/account/changeemail") || p.equals("/sdk/v1/account/changepassword")) {
            boolean email = p.endsWith("changeemail");
            if (!me.password.equals(str(b, "password"))) {
                c.answer(Status.INVALID_CODE_PASSWORD_INVALID, null);
                return;
            }
            Status s = email ? checkEmail(str(b, "email"), me) : checkPassword(str(b, "new_password"));
            if (s == null && email) me.email = str(b, "email");
            if (s == null && !email) me.password = str(b, "new_password");
            c.answer(s == null ? OK : s, null);
        } else if (p.equals("/sdk/v1/account/videos")) {
            c.answer(OK, feed(me, c, me));
        } else if ((m = match(p, "/sdk/v1/videos/([^/]+)/comments")) != null) {
            Video v = videos.get(m.group(1));
            if (v == null || str(b, "comment") == null || str(b, "comment").trim().isEmpty()) {
                c.answer(v == null ? NOT_FOUND : BAD_REQUEST, null);
                return;
            }
            Comment k = new Comment("c" + (++counter), me.id, str(b, "comment"));
            v.comments.add(k);
            c.answer(OK, obj("comment", comment(k, me)));
        } else if ((m = match(p, "/sdk/v1/users/([^/]+)/follow")) != null || p.equals("/sdk/v1/users/unfollow")) {
            Account a = account(m != null ? m.group(1) : nz(str(b, "user_id")));
            if (a == null || a == me) {
                c.answer(a == null ? NOT_FOUND : BAD_REQUEST, null);
                return;
            }
            if (m != null) me.followees.add(a.id); else me.followees.remove(a.id);
            c.answer(OK, null);
        } else if ((m = match(p, "/sdk/v1/videos/(like|unlike|privacy|delete)")) != null) {
            Video v = videos.get(str(b, "video_id"));
            String action = m.group(1);
            if (v == null || (action.equals("privacy") || action.equals("delete")) && !me.id.equals(v.ownerId)) {
                c.answer(v == null ? NOT_FOUND : Status.ERROR_CODE_USER_NOT_AUTHORIZED, null);
                return;
            }
            if (action.equals("like")) v.likes.add(me.id);
            if (action.equals("unlike")) v.likes.remove(me.id);
            if (action.equals("privacy")) v.isPrivate = b.has("private") && b.get("private").getAsBoolean();
            if (action.equals("delete")) videos.remove(v.id);
            c.answer(OK, null);
        } else if (p.equals("/sdk/v1/comments/delete")) {
            for (Video v : videos.values()) {
                for (Comment k : v.comments) {
                    if (k.id.equals(str(b, "comment_id"))) {
                        boolean allowed = me.id.equals(k.userId) || me.id.equals(v.ownerId);
                        if (allowed) v.comments.remove(k);
                        c.answer(allowed ? OK : Status.ERROR_CODE_USER_NOT_AUTHORIZED, null);
                        return;
                    }
                }
            }
            c.answer(NOT_FOUND, null);
        } else {
            c.json(404, envelope(NOT_FOUND, null));
        }
    }

    /** A page of the game feed (owner null), a user's feed, or the signed-in user's own videos. */
    private JsonObject feed(Account me, Call c, Account owner) {
        boolean featuredOnly = "FEATURED".equals(c.query.get("feed_type"));
        List<Video> list = new ArrayList<>();
        for (Video v : videos.values()) {
            boolean own = owner != null && owner == me && owner.id.equals(v.ownerId);
            if (v.uploaded && (owner == null || owner.id.equals(v.ownerId)) && (!v.isPrivate || own) && (!featuredOnly || v.featured)) {
                list.add(v);
            }
        }
        list.sort((x, y) -> Long.compare(y.uploadTime, x.uploadTime));
        JsonArray array = new JsonArray();
        for (Video v : slice(list, page(c))) array.add(video(v, me));
        return obj("last_page", lastPage(list.size()), "total", list.size(), "video_list", array);
    }

    private JsonObject user(Account a, Account me) {
        return obj("id", a.id, "username", a.username, "email", a == me ? a.email : null, "followers_count", followers(a),
                "following_count", a.followees.size(), "is_user_following", me != null && me.followees.contains(a.id));
    }

    private int followers(Account a) {
        int n = 0;
        for (Account o : accounts.values()) if (o.followees.contains(a.id)) n++;
        return n;
    }

    private JsonObject video(Video v, Account me) {
        Account owner = v.ownerId == null ? null : accounts.get(v.ownerId);
        return obj("video_id", v.id, "title", v.title, "mp4_video_url", url() + "/" + v.bucket + ".s3.amazonaws.com/" + v.key,
                "user", owner == null ? null : user(owner, me), "view_count", v.views, "like_count", v.likes.size(),
                "comment_count", v.comments.size(), "upload_time", v.uploadTime, "duration", v.duration, "user_private", v.isPrivate,
                "voice_overlay", v.voice, "thumbnails", obj("regular", url() + "/thumbnails.s3.amazonaws.com/" + v.id + "-thumbnail"));
    }

    private JsonObject comment(Comment k, Account me) {
        return obj("id", k.id, "comment", k.text, "user", user(accounts.get(k.userId), me), "creation_time", k.time);
    }

    private Video newVideo(String ownerId, String deviceToken) {
        Video v = new Video("v" + (++counter), ownerId, deviceToken);
        v.bucket = "videos";
        v.key = v.id + ".mp4";
        v.voiceBucket = "voices";
        v.voiceKey = v.id + "-voice.mp4";
        videos.put(v.id, v);
        return v;
    }

    /** The videos this device reserved without a signed-in user. */
    private int unclaimed(String deviceToken) {
        int n = 0;
        for (Video v : videos.values()) if (v.ownerId == null && deviceToken != null && deviceToken.equals(v.deviceToken)) n++;
        return n;
    }

    /** The owner, or for an unclaimed video the device that reserved it. */
    private static boolean mayEdit(Account me, String deviceToken, Video v) {
        return me != null && me.id.equals(v.ownerId) || v.ownerId == null && nz(deviceToken).equals(v.deviceToken);
    }

    // the account rules of the create-profile screens: username 5–15 of [A-Za-z0-9_], password 6–30, email ≤ 100
    private Status checkUsername(String u) {
        if (u == null || u.length() < 5) return Status.INVALID_CODE_USERNAME_SHORT;
        if (u.length() > 15) return Status.INVALID_CODE_USERNAME_LONG;
        if (!u.matches("[A-Za-z0-9_]+")) return Status.INVALID_CODE_USERNAME_INALID_CHARS;
        return account(u) != null ? Status.INVALID_CODE_USERNAME_TAKEN : null;
    }

    private Status checkEmail(String e, Account self) {
        if (e == null || !e.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return Status.INVALID_CODE_EMAIL_INVALID;
        if (e.length() > 100) return Status.INVALID_CODE_EMAIL_LONG;
        Account holder = account(e);
        return holder != null && holder != self ? Status.INVALID_CODE_EMAIL_TAKEN : null;
    }

    private static Status checkPassword(String p) {
        if (p == null || p.length() < 6) return Status.INVALID_CODE_PASSWORD_SHORT;
        return p.length() > 30 ? Status.INVALID_CODE_PASSWORD_LONG : null;
    }

    // ---- storage (S3): multipart upload (initiate, parts, complete), plain PUT, GET

    private void storage(Call c, String bucket, String key) throws Exception {
        String target = bucket + "/" + key;
        // GET is answered before any Authorization check, so any object can be read without
        // signing; real S3 refuses an unsigned GET of a private object with 403 AccessDenied.
        if (c.method.equals("GET")) {
            byte[] o = objects.get(target);
            // The Content-Type of a stored object is always application/octet-stream here,
            // whatever the upload sent, because only the bytes are kept; real S3 returns the
            // Content-Type that was given when the object was stored.
            if (o == null) c.reply(404, "application/xml", s3Error("NoSuchKey")); else c.reply(200, "application/octet-stream", o);
            return;
        }
        String auth = nz(c.header("Authorization"));
        String[] cred = auth.startsWith("AWS ") && auth.indexOf(':') > 0 ? credentials.get(auth.substring(4, auth.indexOf(':'))) : null;
        // In real S3 signature version 2, the line after the method carries Content-MD5, every
        // x-amz-* header is canonicalized, and the resource keeps only subresources such as
        // uploads, uploadId and partNumber. Here Content-MD5 is always empty and only
        // x-amz-security-token is signed, written as an empty line when it is absent. The whole
        // raw query is signed, and a client that signs exactly as S3 expects can therefore fail
        // here.
        String toSign = c.method + "\n\n" + nz(c.header("Content-Type")) + "\n" + nz(c.header("Date")) + "\nx-amz-security-token:"
                + nz(c.header("x-amz-security-token")) + "\n/" + bucket + "/" + key + (c.rawQuery == null ? "" : "?" + c.rawQuery);
        if (cred == null || !cred[1].equals(c.header("x-amz-security-token")) || !auth.endsWith(":" + hmacBase64(cred[0], toSign))) {
            c.reply(403, "application/xml", s3Error("SignatureDoesNotMatch"));
            return;
        }
        // Only the Date header is read, with this one format; real S3 also takes x-amz-date in its
        // place. A missing Date makes parse throw, and handle turns that into a bare 500 rather
        // than an S3 error body.
        long date = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US).parse(c.header("Date")).getTime();
        if (Math.abs(System.currentTimeMillis() - date) > 15 * 60 * 1000) {
            c.reply(403, "application/xml", s3Error("RequestTimeTooSkewed"));
            return;
        }
        String uploadId = c.query.get("uploadId");
        if (c.method.equals("POST") && c.query.containsKey("uploads")) {
            uploadId = UUID.randomUUID().toString().replace("-", "");
            multiparts.put(uploadId, new TreeMap<Integer, byte[]>());
            multipartTargets.put(uploadId, target);
            c.reply(200, "application/xml", ("<InitiateMultipartUploadResult><Bucket>" + bucket + "</Bucket><Key>" + key
                    + "</Key><UploadId>" + uploadId + "</UploadId></InitiateMultipartUploadResult>").getBytes(StandardCharsets.UTF_8));
        } else if (uploadId != null && !target.equals(multipartTargets.get(uploadId))) {
            c.reply(404, "application/xml", s3Error("NoSuchUpload"));
        } else if (c.method.equals("PUT") && uploadId != null) {
            // Real S3 accepts part numbers only from 1 to 10000. Here any integer is stored, and a
            // partNumber that is not a number throws, which handle turns into a 500.
            multiparts.get(uploadId).put(Integer.parseInt(c.query.get("partNumber")), c.body);
            c.reply(200, null, new byte[0], "ETag", etag(c.body));
        } else if (c.method.equals("POST") && uploadId != null) {
            TreeMap<Integer, byte[]> parts = multiparts.get(uploadId);
            Matcher m = Pattern.compile("<PartNumber>(\\d+)</PartNumber>\\s*<ETag>(.*?)</ETag>").matcher(c.text());
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            int count = 0, last = 0;
            while (m.find()) {
                int n = Integer.parseInt(m.group(1));
                byte[] part = parts.get(n);
                // Parts must be listed in strictly ascending order and each ETag must match a
                // stored part, as in S3. Unlike S3, no minimum size is checked: real S3 fails the
                // completion with EntityTooSmall when any part but the last is under 5 MB.
                if (n <= last || part == null || !etag(part).equals(m.group(2))) {
                    c.reply(400, "application/xml", s3Error("InvalidPart"));
                    return;
                }
                all.write(part);
                last = n;
                count++;
            }
            if (count == 0) {
                c.reply(400, "application/xml", s3Error("MalformedXML"));
                return;
            }
            // Parts that were uploaded but left out of the completion list are dropped with the
            // upload here, as S3 does.
            objects.put(target, all.toByteArray());
            multiparts.remove(uploadId);
            multipartTargets.remove(uploadId);
            // Real S3 gives a multipart object an ETag that is the MD5 of the parts' concatenated
            // binary MD5s plus "-" and the part count. Here it is the plain MD5 of the joined
            // bytes, the same form a plain PUT gets.
            c.reply(200, "application/xml", ("<CompleteMultipartUploadResult><Bucket>" + bucket + "</Bucket><Key>" + key
                    + "</Key><ETag>" + etag(all.toByteArray()) + "</ETag></CompleteMultipartUploadResult>").getBytes(StandardCharsets.UTF_8));
        } else if (c.method.equals("PUT")) {
            objects.put(target, c.body);
            c.reply(200, null, new byte[0], "ETag", etag(c.body));
        } else {
            c.reply(405, "application/xml", s3Error("MethodNotAllowed"));
        }
    }

    /** New temporary storage credentials; returns the access key. */
    private String issueCredentials() {
        String access = "AK" + (++counter) + Long.toHexString(System.nanoTime()).toUpperCase(Locale.ENGLISH);
        credentials.put(access, new String[] {UUID.randomUUID().toString(), UUID.randomUUID().toString()});
        return access;
    }

    private static byte[] s3Error(String code) {
        return ("<Error><Code>" + code + "</Code></Error>").getBytes(StandardCharsets.UTF_8);
    }

    private static String etag(byte[] bytes) throws Exception {
        return "\"" + hex(MessageDigest.getInstance("MD5").digest(bytes)) + "\"";
    }

    // ---- the form API (1.2.7–1.3.x screens; STS; the WebView pages)

    private void form(Call c, String api) throws IOException {
        Map<String, String> p = c.params();
        if (api.equals("auth/sts/")) {
            // the uploaders post {} here: temporary storage credentials
            String access = issueCredentials();
            c.json(200, obj("access_key", access, "secret_key", credentials.get(access)[0], "session_token", credentials.get(access)[1]));
            return;
        }
        if (!formAuthentic(p)) {
            c.json(403, formError(13, "authentication failed"));
            return;
        }
        String token = !nz(p.get("user_token")).isEmpty() ? p.get("user_token") : c.header("user_token");
        Account me = token == null || token.isEmpty() ? null : sessions.get(token);
        String device = p.containsKey("app_device_id") ? p.get("app_device_id") : p.get("ad_id");
        String base = url() + "/" + c.host + "/api/";
        Status s;
        switch (api) {
            case "user/login/": {
                Account a = account(nz(p.get("email_or_username")));
                if (a == null) c.json(200, formError(11, "no such account"));
                else if (!a.password.equals(p.get("password"))) c.json(200, formError(12, "invalid password"));
                else c.json(200, formAccount(a, signIn(a), unclaimed(device) > 0));
                return;
            }
            case "user/create/":
                s = first(checkUsername(p.get("username")), checkEmail(p.get("email"), null), checkPassword(p.get("password")));
                if (s != null) {
                    c.json(200, formError(s.status_code, s.status_reason));
                } else {
                    Account a = addAccount(p.get("username"), p.get("password"), p.get("email"));
                    c.json(200, formAccount(a, signIn(a), unclaimed(device) > 0));
                }
                return;
            case "user/validateusername/":
            case "user/validateemail/":
                s = api.contains("username") ? checkUsername(p.get("username")) : checkEmail(p.get("email"), null);
                c.json(200, s != null ? formError(s.status_code, s.status_reason) : new JsonObject());
                return;
            case "user/resetpassword/": {
                Account a = account(nz(p.get("email_or_username")));
                if (a == null) {
                    c.json(200, formError(11, "no such account"));
                    return;
                }
                event("forgotpassword", obj("to", a.email, "username", a.username));
                c.json(200, obj("ok", true));
                return;
            }
            case "user/changeemail/":
            case "user/changepassword/": {
                boolean email = api.contains("email");
                if (me == null) {
                    c.json(200, formError(11, "no such account"));
                    return;
                }
                if (!me.password.equals(p.get(email ? "password" : "old_password"))) {
                    c.json(200, formError(10, "incorrect password"));
                    return;
                }
                s = email ? checkEmail(p.get("new_email"), me) : checkPassword(p.get("new_password"));
                if (s != null) {
                    c.json(200, formError(s.status_code, s.status_reason));
                    return;
                }
                if (email) me.email = p.get("new_email"); else me.password = p.get("new_password");
                c.json(200, formAccount(me, token, false));
                return;
            }
            case "user/logout/":
                if (token != null) sessions.remove(token);
                c.json(200, new JsonObject());
                return;
            case "sdk/analyticsdata/": {
                JsonObject counts = new JsonObject();
                for (Map.Entry<String, String> e : p.entrySet()) counts.addProperty(e.getKey(), e.getValue());
                event("analyticsdata", counts);
                c.json(200, new JsonObject());
                return;
            }
            case "video/upload/params/": {
                JsonObject params = c.json().has("video_params") ? c.json().getAsJsonObject("video_params") : new JsonObject();
                Video v = newVideo(me == null ? null : me.id, device);
                v.title = str(params, "title");
                v.description = str(params, "description");
                v.reserved = c.json();
                c.json(200, obj("added_at", System.currentTimeMillis() / 1000, "app_id", developerKey, "video_id", v.id,
                        "video_bucket_name", v.bucket, "thumbnail_url", url() + "/thumbnails.s3.amazonaws.com/" + v.id + "-thumbnail",
                        "thumbnail_bucket_name", "thumbnails", "title", nz(v.title), "video_url", "https://www.videoshare.example/v/" + v.id,
                        "app_name", developerKey));
                return;
            }
            case "video/upload/completed/": {
                Video v = videos.get(p.get("video_id"));
                if (v == null || !objects.containsKey(v.bucket + "/" + v.key)) {
                    c.json(404, formError(404, "no such upload"));
                    return;
                }
                v.uploaded = true;
                v.uploadTime = System.currentTimeMillis();
                v.completed = c.json();
                c.json(200, new JsonObject());
                return;
            }
            default:
                html(c, api, p, me, base);
        }
    }

    /** The WebView pages: profile, follow lists, watch and the intermediate (comments) page; kc-* links as the screens parse them. */
    private void html(Call c, String api, Map<String, String> p, Account me, String base) throws IOException {
        StringBuilder h = new StringBuilder("<html><body>");
        Account target = p.get("target_user") != null && !p.get("target_user").isEmpty() ? account(p.get("target_user")) : me;
        if (api.equals("profile/") || api.startsWith("follow/")) {
            if (target == null) {
                h.append("<a href=\"kc-signin://{}\">sign in</a><a href=\"kc-create://{}\">create profile</a>");
            } else if (api.equals("profile/")) {
                h.append("<h1>").append(target.username).append("</h1>");
                h.append("<a href=\"kc-web://").append(base).append("follow/followinglist/?target_user=").append(target.id).append("\">following ").append(target.followees.size()).append("</a>");
                h.append("<a href=\"kc-web://").append(base).append("follow/followerlist/?target_user=").append(target.id).append("\">followers ").append(followers(target)).append("</a>");
                if (target == me) h.append("<a href=\"kc-settings://{}\">settings</a>");
                for (Video v : videos.values()) {
                    if (v.uploaded && target.id.equals(v.ownerId) && (!v.isPrivate || target == me)) {
                        h.append("<a href=\"kc-player://").append(URLEncoder.encode(playerJson(v).toString(), "UTF-8")).append("\">").append(nz(v.title)).append("</a>");
                    }
                }
            } else {
                boolean followers = api.equals("follow/followerlist/");
                for (Account o : accounts.values()) {
                    if (followers ? o.followees.contains(target.id) : target.followees.contains(o.id)) {
                        h.append("<a href=\"kc-web://").append(base).append("profile/?target_user=").append(o.id).append("\">").append(o.username).append("</a>");
                    }
                }
            }
        } else if (api.startsWith("watchui/watch/")) {
            JsonArray list = new JsonArray();
            for (Video v : videos.values()) if (v.uploaded && !v.isPrivate) list.add(playerJson(v));
            h.append("<a href=\"kc-player://").append(URLEncoder.encode(obj("videos", list, "start_pos", 0).toString(), "UTF-8")).append("\">watch ").append(list.size()).append("</a>");
        } else if (api.equals("watchui/intermediate/") && videos.containsKey(p.get("video_id"))) {
            Video v = videos.get(p.get("video_id"));
            h.append("<h1>").append(nz(v.title)).append("</h1><p>").append(v.views).append(" views, ").append(v.likes.size()).append(" likes</p>");
            if (!"1".equals(p.get("anti_social"))) {
                // the social part: comments, and a sign-in link for a guest
                if (me == null) h.append("<a href=\"kc-require-signin://{}\">sign in to comment</a>");
                for (Comment k : v.comments) h.append("<p>").append(accounts.get(k.userId).username).append(": ").append(k.text).append("</p>");
            }
        } else {
            c.reply(404, "text/html", "<html><body>not found</body></html>".getBytes(StandardCharsets.UTF_8));
            return;
        }
        c.reply(200, "text/html; charset=utf-8", h.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8));
    }

    private JsonObject playerJson(Video v) {
        return obj("title", nz(v.title), "video_url", url() + "/" + v.bucket + ".s3.amazonaws.com/" + v.key, "video_id", v.id);
    }

    /** md5(key + device id + user token + secret); the 0.9.x uploader sends the secret itself, the watch client the ad id and MACs as the device part. */
    private boolean formAuthentic(Map<String, String> p) {
        if (!developerKey.equals(p.get("developer_key"))) return false;
        if (p.containsKey("developer_secret")) return developerSecret.equals(p.get("developer_secret"));
        String device = p.containsKey("app_device_id") ? p.get("app_device_id") : nz(p.get("ad_id")) + nz(p.get("mac_address")) + nz(p.get("old_mac_address"));
        try {
            String hash = hex(MessageDigest.getInstance("MD5").digest((developerKey + device + nz(p.get("user_token")) + developerSecret).getBytes(StandardCharsets.UTF_8)));
            return hash.equals(p.get("authentication_hash"));
        } catch (Exception e) {
            return false;
        }
    }

    private static JsonObject formAccount(Account a, String token, boolean unclaimed) {
        return obj("email", a.email, "username", a.username, "user_token", token, "has_unclaimed_videos", unclaimed);
    }

    private static JsonObject formError(int code, String reason) {
        return obj("error", reason, "error_code", code, "status_reason", reason);
    }

    // ---- helpers

    private void event(String kind, JsonObject body) {
        if (!events.containsKey(kind)) events.put(kind, new ArrayList<JsonObject>());
        events.get(kind).add(body);
    }

    private static JsonObject envelope(Status status, JsonElement response) {
        JsonObject env = obj("status", obj("status_code", status.status_code, "status_reason", status.status_reason));
        env.add("response", response == null ? JsonNull.INSTANCE : response);
        return env;
    }

    /** A JSON object from name, value pairs; null values are left out. */
    private static JsonObject obj(Object... namesAndValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
            String name = (String) namesAndValues[i];
            Object v = namesAndValues[i + 1];
            if (v instanceof JsonElement) o.add(name, (JsonElement) v);
            else if (v instanceof Number) o.addProperty(name, (Number) v);
            else if (v instanceof Boolean) o.addProperty(name, (Boolean) v);
            else if (v != null) o.addProperty(name, v.toString());
        }
        return o;
    }

    private static int page(Call c) {
        try {
            return Math.max(0, Integer.parseInt(nz(c.query.get("page"))));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static int lastPage(int size) {
        return Math.max(0, (size + PAGE_SIZE - 1) / PAGE_SIZE - 1);
    }

    private static <T> List<T> slice(List<T> list, int page) {
        int from = Math.min(list.size(), page * PAGE_SIZE);
        return list.subList(from, Math.min(list.size(), from + PAGE_SIZE));
    }

    private static Matcher match(String path, String regex) {
        Matcher m = Pattern.compile(regex).matcher(path);
        return m.matches() ? m : null;
    }

    private static Status first(Status... statuses) {
        for (Status s : statuses) if (s != null) return s;
        return null;
    }

    private static String str(JsonObject o, String name) {
        return o.has(name) && o.get(name).isJsonPrimitive() ? o.get(name).getAsString() : null;
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    private static void parsePairs(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            try {
                into.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (Exception ignored) {
            }
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder b = new StringBuilder();
        for (byte x : bytes) b.append(String.format(Locale.ENGLISH, "%02x", x));
        return b.toString();
    }

    private static String hmacHex(String key, String text) {
        return hex(mac("HmacSHA256", key, text));
    }

    private static String hmacBase64(String key, String text) {
        return Base64.getEncoder().encodeToString(mac("HmacSHA1", key, text));
    }

    private static byte[] mac(String algorithm, String key, String text) {
        try {
            Mac mac = Mac.getInstance(algorithm);
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), algorithm));
            return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}

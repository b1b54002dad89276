/*
 * Unlike the real providers, the apps, users and tokens live only in this object's maps and are
 * gone after stop. Every host is served over plain HTTP on one loopback port, with the host name
 * as the first path segment.
 */
package com.norratia.android.testing;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.scribe.extractors.BaseStringExtractorImpl;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Verb;
import org.scribe.services.HMACSha1SignatureService;
import org.scribe.utils.OAuthEncoder;

/**
 * Stands in for the OAuth providers and user-info calls the SDK's linked accounts make: Twitter
 * (OAuth 1.0a: api.twitter.com request_token, authorize, access_token,
 * 1.1/account/verify_credentials.json), Facebook (OAuth 2: www.facebook.com/dialog/oauth,
 * graph.facebook.com/oauth/access_token and /me) and NicoNico (OAuth 2: oauth.nicovideo.jp
 * oauth2/authorize and oauth2/token, tool-upload.smilevideo.jp/auth). A plain HTTP server on
 * 127.0.0.1 with in-memory apps, users and issued tokens; requests arrive as /HOST/PATH
 * (OAuthClientBuilder.endpoint with -Dnorratia.oauth.endpoint=url()). OAuth 1 requests are checked
 * against the app's and the token's secrets with scribe's own base string and HMAC-SHA1. The
 * authorize pages are a sign-in form; posting the provider user's name and password answers with
 * the redirect to the app's callback, carrying oauth_verifier (OAuth 1) or code (OAuth 2).
 */
public final class OAuthProvidersStandIn {
    public static final String TWITTER = "api.twitter.com", FACEBOOK = "www.facebook.com", FACEBOOK_GRAPH = "graph.facebook.com",
            NICONICO = "oauth.nicovideo.jp", NICONICO_USER = "tool-upload.smilevideo.jp";

    /** A user of one provider. */
    public static final class User {
        public final String id, name, password;
        User(String id, String name, String password) { this.id = id; this.name = name; this.password = password; }
    }

    /** An issued token: OAuth 1 request or access token, OAuth 2 code, access or refresh token. */
    private static final class Grant {
        final String provider, appKey, secret;
        String callback, verifier;
        User user;
        long expiresAt;
        Grant(String provider, String appKey, String secret) { this.provider = provider; this.appKey = appKey; this.secret = secret; }
    }

    private HttpServer server;
    private int counter;
    private final Map<String, String> apps = new LinkedHashMap<>(); // provider + " " + key -> secret
    private final Map<String, User> users = new LinkedHashMap<>(); // provider + " " + name -> user
    private final Map<String, Grant> requestTokens = new LinkedHashMap<>(), accessTokens = new LinkedHashMap<>(),
            codes = new LinkedHashMap<>(), refreshTokens = new LinkedHashMap<>();
    private final List<String> requests = new ArrayList<>();

    public OAuthProvidersStandIn start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    /** The value for -Dnorratia.oauth.endpoint. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Registers a developer app (consumer key / client id and secret) with a provider: TWITTER, FACEBOOK or NICONICO. */
    public synchronized void addApp(String provider, String key, String secret) {
        apps.put(provider + " " + key, secret);
    }

    public synchronized User addUser(String provider, String name, String password) {
        // User ids here are the provider's first two letters plus the counter that random() also
        // advances, e.g. "ap3" for Twitter, whereas Twitter, Facebook and NicoNico issue numeric
        // ids.
        User u = new User(provider.substring(0, 2) + (++counter), name, password);
        users.put(provider + " " + name, u);
        return u;
    }

    /** The access tokens the provider has issued and not revoked, for a user. */
    public synchronized List<String> accessTokens(User user) {
        List<String> list = new ArrayList<>();
        for (Map.Entry<String, Grant> e : accessTokens.entrySet()) if (e.getValue().user == user) list.add(e.getKey());
        return list;
    }

    /** The secret of an issued OAuth 1 access token. */
    public synchronized String secretOf(String accessToken) {
        return accessTokens.containsKey(accessToken) ? accessTokens.get(accessToken).secret : null;
    }

    /** Every request as "METHOD /host/path -> code". */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    // ---- dispatch

    private synchronized void handle(HttpExchange x) throws IOException {
        try {
            String full = x.getRequestURI().getPath();
            int slash = full.indexOf('/', 1);
            String host = slash < 0 ? full.substring(1) : full.substring(1, slash);
            String path = slash < 0 ? "/" : full.substring(slash);
            String method = x.getRequestMethod();
            Map<String, String> query = pairs(x.getRequestURI().getRawQuery());
            String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> form = pairs(body);
            String[] answer;
            if (host.equals(TWITTER)) answer = twitter(x, method, path, query, form);
            else if (host.equals(FACEBOOK) || host.equals(NICONICO) && path.equals("/oauth2/authorize")) answer = authorize2(host, method, path, method.equals("GET") ? query : form);
            else if (host.equals(FACEBOOK_GRAPH) || host.equals(NICONICO) || host.equals(NICONICO_USER)) answer = oauth2(x, host, method, path, method.equals("GET") ? query : form);
            else answer = new String[] {"404", "text/plain", "no such provider"};
            int code = Integer.parseInt(answer[0]);
            requests.add(method + " /" + host + path + " -> " + code);
            x.getResponseHeaders().add("Content-Type", answer[1]);
            if (answer.length > 3) x.getResponseHeaders().add("Location", answer[3]);
            byte[] bytes = answer[2].getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
            if (bytes.length > 0) x.getResponseBody().write(bytes);
        } catch (Exception e) {
            e.printStackTrace();
            try { x.sendResponseHeaders(500, -1); } catch (IOException ignored) { }
        } finally {
            x.close();
        }
    }

    // ---- Twitter, OAuth 1.0a

    private String[] twitter(HttpExchange x, String method, String path, Map<String, String> query, Map<String, String> form) {
        Map<String, String> oauth = authorizationParams(x.getRequestHeaders().getFirst("Authorization"));
        if (path.equals("/oauth/request_token") && method.equals("POST")) {
            String secret = apps.get(TWITTER + " " + oauth.get("oauth_consumer_key"));
            if (secret == null || !signed(x, oauth, form, secret, "")) return twitterError(32, "Could not authenticate you.");
            Grant g = new Grant(TWITTER, oauth.get("oauth_consumer_key"), random());
            g.callback = oauth.get("oauth_callback");
            String token = random();
            requestTokens.put(token, g);
            return new String[] {"200", "text/html", "oauth_token=" + token + "&oauth_token_secret=" + g.secret + "&oauth_callback_confirmed=true"};
        }
        if (path.equals("/oauth/authorize")) {
            Map<String, String> p = method.equals("GET") ? query : form;
            String token = p.get("oauth_token");
            Grant g = requestTokens.get(token);
            if (g == null || g.verifier != null) return new String[] {"403", "text/html", "<html><body>This page is no longer valid.</body></html>"};
            if (method.equals("GET")) return signInPage("/" + TWITTER + "/oauth/authorize", "oauth_token", token, null);
            if (p.containsKey("cancel")) {
                // the user declined: the app's callback gets denied=<request token>
                requestTokens.remove(token);
                return redirect(g.callback, "denied=" + token);
            }
            User u = user(TWITTER, p.get("session[username_or_email]"), p.get("session[password]"));
            if (u == null) return signInPage("/" + TWITTER + "/oauth/authorize", "oauth_token", token, "The username and password you entered did not match our records.");
            g.user = u;
            g.verifier = random();
            return redirect(g.callback, "oauth_token=" + token + "&oauth_verifier=" + g.verifier);
        }
        if (path.equals("/oauth/access_token") && method.equals("POST")) {
            Grant g = requestTokens.get(oauth.get("oauth_token"));
            if (g == null || !g.appKey.equals(oauth.get("oauth_consumer_key")) || !signed(x, oauth, form, apps.get(TWITTER + " " + g.appKey), g.secret)) {
                return twitterError(32, "Could not authenticate you.");
            }
            if (g.verifier == null || !g.verifier.equals(oauth.get("oauth_verifier"))) return new String[] {"401", "text/plain", "Invalid oauth_verifier parameter"};
            requestTokens.remove(oauth.get("oauth_token"));
            Grant a = new Grant(TWITTER, g.appKey, random());
            a.user = g.user;
            String token = a.user.id + "-" + random();
            accessTokens.put(token, a);
            return new String[] {"200", "text/html", "oauth_token=" + token + "&oauth_token_secret=" + a.secret + "&user_id=" + a.user.id + "&screen_name=" + a.user.name};
        }
        if (path.equals("/1.1/account/verify_credentials.json") && method.equals("GET")) {
            Grant a = accessTokens.get(oauth.get("oauth_token"));
            if (a == null || !a.appKey.equals(oauth.get("oauth_consumer_key")) || !signed(x, oauth, form, apps.get(TWITTER + " " + a.appKey), a.secret)) {
                return twitterError(89, "Invalid or expired token.");
            }
            JsonObject me = new JsonObject();
            me.addProperty("id_str", a.user.id);
            me.addProperty("screen_name", a.user.name);
            // The name field repeats the screen name here; on Twitter the display name is a
            // separate value the user sets.
            me.addProperty("name", a.user.name);
            return new String[] {"200", "application/json", me.toString()};
        }
        return new String[] {"404", "application/json", "{\"errors\":[{\"code\":34,\"message\":\"Sorry, that page does not exist.\"}]}"};
    }

    /** Rebuilds the request as the client signed it and checks oauth_signature with scribe's base string and HMAC-SHA1. */
    private boolean signed(HttpExchange x, Map<String, String> oauth, Map<String, String> form, String appSecret, String tokenSecret) {
        if (appSecret == null || !"HMAC-SHA1".equals(oauth.get("oauth_signature_method"))) return false;
        String raw = x.getRequestURI().getRawQuery();
        OAuthRequest request = new OAuthRequest(Verb.valueOf(x.getRequestMethod()), url() + x.getRequestURI().getRawPath() + (raw == null ? "" : "?" + raw));
        for (Map.Entry<String, String> e : form.entrySet()) request.addBodyParameter(e.getKey(), e.getValue());
        for (Map.Entry<String, String> e : oauth.entrySet()) if (!e.getKey().equals("oauth_signature")) request.addOAuthParameter(e.getKey(), e.getValue());
        // Only the signature is compared. Unlike Twitter, which rejects requests whose timestamp
        // is too far off, this stub neither validates oauth_timestamp nor remembers oauth_nonce,
        // so a request sent twice passes both times.
        String expected = new HMACSha1SignatureService().getSignature(new BaseStringExtractorImpl().extract(request), appSecret, tokenSecret);
        return expected.equals(oauth.get("oauth_signature"));
    }

    private static Map<String, String> authorizationParams(String header) {
        Map<String, String> p = new LinkedHashMap<>();
        if (header == null || !header.startsWith("OAuth ")) return p;
        Matcher m = Pattern.compile("([a-z_]+)=\"([^\"]*)\"").matcher(header);
        while (m.find()) p.put(m.group(1), OAuthEncoder.decode(m.group(2)));
        return p;
    }

    private static String[] twitterError(int code, String message) {
        return new String[] {"401", "application/json", "{\"errors\":[{\"code\":" + code + ",\"message\":\"" + message + "\"}]}"};
    }

    // ---- OAuth 2: the sign-in page (Facebook, NicoNico), the token endpoints and the user-info calls

    private String[] authorize2(String host, String method, String path, Map<String, String> p) {
        String clientId = p.get("client_id"), redirectUri = p.get("redirect_uri");
        if (apps.get(host + " " + clientId) == null || redirectUri == null) {
            return new String[] {"400", "text/html", "<html><body>Invalid app ID or redirect URI.</body></html>"};
        }
        String[] hidden = {"client_id", clientId, "redirect_uri", redirectUri, "scope", p.get("scope") == null ? "" : p.get("scope")};
        if (method.equals("GET")) return signInPage("/" + host + path, null, null, null, hidden);
        User u = user(host, p.get("username"), p.get("password"));
        if (u == null) return signInPage("/" + host + path, null, null, "Incorrect username or password.", hidden);
        // The scope is only echoed into the form's hidden fields and never stored in the grant, so
        // any token answers /me or /auth whatever was asked for. Facebook, by contrast, grants
        // only the permissions the user approves.
        Grant g = new Grant(host, clientId, null);
        g.callback = redirectUri;
        g.user = u;
        String code = random();
        codes.put(code, g);
        return redirect(redirectUri, "code=" + code);
    }

    private String[] oauth2(HttpExchange x, String host, String method, String path, Map<String, String> p) {
        String provider = host.equals(FACEBOOK_GRAPH) ? FACEBOOK : NICONICO;
        boolean tokenCall = host.equals(FACEBOOK_GRAPH) ? path.equals("/oauth/access_token") : host.equals(NICONICO) && path.equals("/oauth2/token") && method.equals("POST");
        if (tokenCall) {
            String clientId = p.get("client_id");
            String secret = apps.get(provider + " " + clientId);
            if (secret == null || !secret.equals(p.get("client_secret"))) return oauth2Error("invalid_client", "Error validating client secret.");
            Grant from;
            if ("refresh_token".equals(p.get("grant_type"))) {
                from = refreshTokens.get(p.get("refresh_token"));
            } else {
                from = codes.remove(p.get("code"));
                if (from != null && !from.callback.equals(p.get("redirect_uri"))) from = null;
            }
            if (from == null || !from.appKey.equals(clientId)) return oauth2Error("invalid_grant", "Invalid verification code format.");
            Grant a = new Grant(provider, clientId, null);
            a.user = from.user;
            a.expiresAt = System.currentTimeMillis() / 1000 + (provider.equals(FACEBOOK) ? 5183999 : 3600);
            String token = random();
            accessTokens.put(token, a);
            long expiresIn = a.expiresAt - System.currentTimeMillis() / 1000;
            if (provider.equals(FACEBOOK)) {
                // the Graph API's form-encoded answer
                return new String[] {"200", "text/plain", "access_token=" + token + "&expires=" + expiresIn};
            }
            String refresh = p.containsKey("refresh_token") ? p.get("refresh_token") : random();
            refreshTokens.put(refresh, a);
            JsonObject o = new JsonObject();
            o.addProperty("access_token", token);
            o.addProperty("token_type", "bearer");
            o.addProperty("expires_in", expiresIn);
            o.addProperty("refresh_token", refresh);
            return new String[] {"200", "application/json", o.toString()};
        }
        String auth = x.getRequestHeaders().getFirst("Authorization");
        Grant a = auth != null && auth.startsWith("Bearer ") ? accessTokens.get(auth.substring(7)) : null;
        if (a == null || !a.provider.equals(provider) || a.expiresAt < System.currentTimeMillis() / 1000) {
            return oauth2Error("invalid_token", "Invalid OAuth access token.");
        }
        JsonObject me = new JsonObject();
        if (host.equals(FACEBOOK_GRAPH) && path.equals("/me")) {
            me.addProperty("id", a.user.id);
            me.addProperty("name", a.user.name);
        } else if (host.equals(NICONICO_USER) && path.equals("/auth")) {
            JsonObject user = new JsonObject();
            user.addProperty("id", a.user.id);
            user.addProperty("nickname", a.user.name);
            me.add("user", user);
        } else {
            return new String[] {"404", "application/json", "{}"};
        }
        return new String[] {"200", "application/json", me.toString()};
    }

    /**
     * Facebook's Graph API reports errors as a nested error object with message and type. This
     * stub answers Facebook and NicoNico alike with the flat error and error_description pair,
     * always with status 400.
     */
    private static String[] oauth2Error(String error, String description) {
        JsonObject o = new JsonObject();
        o.addProperty("error", error);
        o.addProperty("error_description", description);
        return new String[] {"400", "application/json", o.toString()};
    }

    // ---- helpers

    private User user(String provider, String name, String password) {
        User u = users.get(provider + " " + name);
        return u != null && u.password.equals(password) ? u : null;
    }

    /** The provider's sign-in form: posts the user's name and password (and the hidden fields) back to the same page. */
    private static String[] signInPage(String action, String hiddenName, String hiddenValue, String error, String... more) {
        StringBuilder h = new StringBuilder("<html><body>");
        if (error != null) h.append("<p class=\"error\">").append(error).append("</p>");
        h.append("<form method=\"post\" action=\"").append(action).append("\">");
        if (hiddenName != null) h.append(hidden(hiddenName, hiddenValue));
        for (int i = 0; i + 1 < more.length; i += 2) h.append(hidden(more[i], more[i + 1]));
        boolean twitter = action.contains(TWITTER);
        h.append("<input name=\"").append(twitter ? "session[username_or_email]" : "username").append("\">");
        h.append("<input type=\"password\" name=\"").append(twitter ? "session[password]" : "password").append("\">");
        h.append("<input type=\"submit\" value=\"Authorize app\">");
        // Only the Twitter form has a cancel button. The OAuth 2 pages offer no way to decline, so
        // the error=access_denied redirect that Facebook sends when a user declines never happens
        // here.
        if (twitter) h.append("<input type=\"submit\" name=\"cancel\" value=\"Cancel\">");
        h.append("</form></body></html>");
        return new String[] {"200", "text/html; charset=utf-8", h.toString()};
    }

    private static String hidden(String name, String value) {
        return "<input type=\"hidden\" name=\"" + name + "\" value=\"" + value + "\">";
    }

    private static String[] redirect(String callback, String params) {
        String location = callback + (callback.contains("?") ? "&" : "?") + params;
        return new String[] {"302", "text/html", "", location};
    }

    private String random() {
        return Integer.toString(++counter, 36) + UUID.randomUUID().toString().replace("-", "").substring(0, 20);
    }

    private static Map<String, String> pairs(String s) {
        Map<String, String> into = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return into;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            try {
                into.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (Exception ignored) {
            }
        }
        return into;
    }

    /** A form body from name, value pairs, as a browser posts it. */
    public static String form(String... namesAndValues) {
        StringBuilder b = new StringBuilder();
        try {
            for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
                if (b.length() > 0) b.append('&');
                b.append(URLEncoder.encode(namesAndValues[i], "UTF-8")).append('=').append(URLEncoder.encode(namesAndValues[i + 1], "UTF-8"));
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return b.toString();
    }
}

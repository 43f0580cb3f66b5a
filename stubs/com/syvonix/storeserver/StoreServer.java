// Stands in for the applet store server that the SDK's RequestClient calls (applet and framework
// information, package downloads, search, bound and favourite applets, the applets and versions a
// user manages, report settings, licence).
// A small HTTP server on 127.0.0.1 that computes each reply from the request and from a folder:
//   <folder>/sdk-keys.properties        sdkKey=sdkSecret (checks request signatures, encrypts replies)
//   <folder>/applets/<appId>/info.json  the applet's store information, passed on as it stands
//                                       ("file": its package; optional "codeId", "gray": {key, value,
//                                       version, file}, "appClass", "displayStatus", "isForbidden",
//                                       "wxQrCode", "ftpkgFile": its stream package, "whiteListDomains",
//                                       "blackListDomains": the domains it may reach); url and fileMd5
//                                       (ftpkgUrl and ftpkgSha256) are added from the package
//   <folder>/applets/<appId>/<file>     its packages, served under /files/
//   <folder>/framework/<version>.zip    framework packages (the highest version is the latest), and
//   <folder>/framework/<version>.ftpkg  the same version's stream package, where there is one
// Favourites, user keys, report settings, feedback and net-disk uploads are kept in memory; the
// licence request is refused, and so is any package path put in refused.
// Start: java -cp target/classes:<gson jar>:<bcprov jar> com.syvonix.storeserver.StoreServer <port|0> <folder>
package com.syvonix.storeserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public final class StoreServer {

    private final File folder;
    private final HttpServer server;
    private final Gson gson = new Gson();
    /** userId -> appId -> time the favourite was added. */
    private final Map<String, Map<String, Long>> favourites = new ConcurrentHashMap<>();
    /** Report settings as the store sends them (seconds, KB); changed by the reports' replies only. */
    private final JsonObject reportConfig = new JsonObject();
    /** appId/user -> the user's crypto key, made on first request. */
    private final Map<String, String> userKeys = new ConcurrentHashMap<>();
    /** Paths of every request served, in order, and the last body of each path. */
    public final List<String> requests = new ArrayList<>();
    public final Map<String, JsonObject> lastBodies = new ConcurrentHashMap<>();
    /** Files put on the net disk, by the id given them. */
    public final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    /** Package paths (/files/...) the store refuses to serve. */
    public final Set<String> refused = ConcurrentHashMap.newKeySet();

    public StoreServer(int port, File folder) throws IOException {
        this.folder = folder;
        reportConfig.addProperty("reportable", true);
        reportConfig.addProperty("reportCountThreshold", 50);
        reportConfig.addProperty("reportInterval", 3600);
        reportConfig.addProperty("reportMsgSizeThreshold", 20);
        JsonArray types = new JsonArray();
        types.add("applet_start");
        reportConfig.add("reportMsgTypes", types);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        StoreServer s = new StoreServer(Integer.parseInt(args[0]), new File(args[1]));
        s.start();
        System.out.println("Store server at " + s.baseUrl() + " serving " + args[1]);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The folder served (its layout above). */
    public File folder() {
        return folder;
    }

    private static final class Reply {
        final int status;
        final byte[] body;

        Reply(int status, byte[] body) {
            this.status = status;
            this.body = body;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            reply = route(ex);
        } catch (Exception e) {
            reply = error(500, "INTERNAL", String.valueOf(e));
        }
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Reply route(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        synchronized (requests) {
            requests.add(path);
        }
        if (refused.contains(path)) {
            return error(403, "FILE_REFUSED", path);
        }
        if (path.startsWith("/files/")) {
            File file = new File(folder, path.substring("/files/".length()));
            if (!file.getCanonicalPath().startsWith(folder.getCanonicalPath()) || !file.isFile()) {
                return error(404, "FILE_NOT_FOUND", path);
            }
            return new Reply(200, Files.readAllBytes(file.toPath()));
        }
        int mop = path.indexOf("/mop/");
        if (mop < 0) {
            return error(404, "NOT_FOUND", path);
        }
        String call = path.substring(mop + "/mop/".length());
        InputStream in = ex.getRequestBody();
        if ("gzip".equals(header(ex, "Content-Encoding"))) {
            in = new java.util.zip.GZIPInputStream(in);
        }
        byte[] raw = in.readAllBytes();
        if (call.equals("runtime/netdisk/upload")) {
            return upload(header(ex, "mop-sdk-key"), header(ex, "Content-Type"), raw);
        }
        JsonObject body = raw.length == 0 ? new JsonObject() : JsonParser.parseString(new String(raw, StandardCharsets.UTF_8)).getAsJsonObject();
        lastBodies.put(call, body);
        String sdkKey = header(ex, "mop-sdk-key");
        String secret = secrets().getProperty(sdkKey);
        if (secret == null) {
            return error(403, "SDK_KEY_INVALID", "unknown sdk key: " + sdkKey);
        }
        String cryptType = header(ex, "mop-encryption-type");
        if (body.has("sign") && !body.get("sign").getAsString().equals(sign(body, secret, cryptType))
                && !body.get("sign").getAsString().equals(sign(withEmptyUserIds(body), secret, cryptType))) {
            return error(403, "SIGN_INVALID", "signature does not match");
        }
        String base = baseUrl();
        switch (call) {
            case "runtime/applet/info":
                return applet(findApplet(str(body, "codeId")), body, header(ex, "mop-applet-hashcode"), base, false);
            case "runtime/applet/info/encrypted":
                return encrypted(applet(findApplet(str(body, "codeId")), body, header(ex, "mop-applet-hashcode"), base, false), str(body, "uuid"), secret);
            case "runtime/applet/review":
                return applet(findApplet(query.get("appId")), body, header(ex, "mop-applet-hashcode"), base, false);
            case "runtime/applet/review/encrypted":
                return encrypted(applet(findApplet(str(body, "appId")), body, header(ex, "mop-applet-hashcode"), base, false), str(body, "uuid"), secret);
            case "runtime/applet/gray":
                return applet(findApplet(str(body, "appId")), body, header(ex, "mop-applet-hashcode"), base, true);
            case "runtime/applet/gray/encrypted":
                return encrypted(applet(findApplet(str(body, "appId")), body, header(ex, "mop-applet-hashcode"), base, true), str(body, "uuid"), secret);
            case "runtime/latest-basic-pack":
                return query.containsKey("uuid") ? encrypted(framework(base), query.get("uuid"), secret) : framework(base);
            case "runtime/applet/privacy-setting": {
                // The applet's privacy notice, from "privacyContent" in its info.json.
                JsonObject info = findApplet(query.get("appId"));
                if (info == null) {
                    return error(404, "APPLET_NOT_FOUND", query.get("appId"));
                }
                JsonObject setting = new JsonObject();
                setting.addProperty("appId", str(info, "appId"));
                setting.addProperty("content", str(info, "privacyContent"));
                return ok(setting);
            }
            case "runtime/applet/search":
                return search(query.getOrDefault("text", ""));
            case "runtime/applet/bind":
                return bound(query);
            case "runtime/applet/wx-qrcode":
                return qrCode(query.getOrDefault("qrCode", ""), base);
            case "runtime/favorite/state": {
                JsonObject state = new JsonObject();
                state.addProperty("isFavorite", favouritesOf(user(query.get("userId"), query.get("encryptedUserId"))).containsKey(query.get("appId")));
                return ok(state);
            }
            case "runtime/favorite/add":
                favouritesOf(user(str(body, "currentUserId"), str(body, "encryptedUserId"))).put(str(body, "appId"), System.currentTimeMillis());
                return ok(new JsonObject());
            case "runtime/favorite/cancel":
                favouritesOf(user(str(body, "currentUserId"), str(body, "encryptedUserId"))).remove(str(body, "appId"));
                return ok(new JsonObject());
            case "runtime/favorite/list":
                return favouriteList(query, base);
            case "runtime/feedback":
                // Kept in lastBodies; the store answers that it took it.
                return ok(new JsonObject());
            case "runtime/data-report/config":
            case "runtime/data-report/apm/private":
                return ok(reportConfig);
            case "runtime/domain-crts":
                // Certificate lists are sent encoded with the crypto core's own key, which this
                // store does not have: it sends no changes.
                return ok(null);
            case "runtime/crypto/user-key": {
                String user = str(body, "appId") + "/" + user(str(body, "userId"), str(body, "encryptedUserId"));
                JsonObject key = new JsonObject();
                key.addProperty("encryptKey", userKeys.computeIfAbsent(user, k -> hex(randomBytes(16))));
                key.addProperty("iv", userKeys.computeIfAbsent(user + "/iv", k -> hex(randomBytes(16))));
                key.addProperty("version", "1");
                key.addProperty("expireTime", System.currentTimeMillis() + 24 * 3600 * 1000L);
                return ok(key);
            }
            case "runtime/manage/app-list": {
                // The applets a user manages: every applet of the store, with its current version.
                JsonArray list = new JsonArray();
                for (JsonObject info : allApplets()) {
                    JsonObject item = new JsonObject();
                    item.addProperty("appId", str(info, "appId"));
                    item.addProperty("name", str(info, "name"));
                    item.addProperty("version", str(info, "version"));
                    list.add(item);
                }
                JsonObject res = new JsonObject();
                res.add("list", list);
                res.addProperty("total", list.size());
                return ok(res);
            }
            case "runtime/manage/ver-list": {
                // An applet's versions: its release, and its gray version where it has one.
                JsonObject info = findApplet(str(body, "appId"));
                if (info == null) {
                    return error(404, "APPLET_NOT_FOUND", str(body, "appId"));
                }
                JsonArray list = new JsonArray();
                JsonObject release = new JsonObject();
                release.addProperty("version", str(info, "version"));
                release.addProperty("gray", false);
                list.add(release);
                if (info.has("gray")) {
                    JsonObject gray = new JsonObject();
                    gray.addProperty("version", str(info.getAsJsonObject("gray"), "version"));
                    gray.addProperty("gray", true);
                    list.add(gray);
                }
                JsonObject res = new JsonObject();
                res.add("list", list);
                return ok(res);
            }
            case "runtime/license":
                return error(403, "LICENSE_REFUSED", "this store grants no licence");
            default:
                return error(404, "NOT_FOUND", call);
        }
    }

    private Reply qrCode(String qrCode, String base) throws IOException {
        for (JsonObject info : allApplets()) {
            if (!qrCode.isEmpty() && qrCode.equals(str(info, "wxQrCode"))) {
                JsonObject parsed = new JsonObject();
                parsed.addProperty("appId", str(info, "appId"));
                parsed.addProperty("apiServer", base);
                return ok(parsed);
            }
        }
        return error(404, "APPLET_NOT_FOUND", "no applet for this code");
    }

    // ---- applets ----

    private JsonObject findApplet(String idOrCode) throws IOException {
        File[] dirs = new File(folder, "applets").listFiles(File::isDirectory);
        if (idOrCode == null || dirs == null) {
            return null;
        }
        for (File dir : dirs) {
            JsonObject info = info(dir);
            if (dir.getName().equals(idOrCode) || idOrCode.equals(str(info, "codeId"))) {
                return info;
            }
        }
        return null;
    }

    private JsonObject info(File dir) throws IOException {
        JsonObject info = JsonParser.parseString(new String(Files.readAllBytes(new File(dir, "info.json").toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        info.addProperty("appId", dir.getName());
        return info;
    }

    private Reply applet(JsonObject info, JsonObject req, String hashcodeSent, String base, boolean gray) throws Exception {
        if (info == null) {
            return error(404, "APPLET_NOT_FOUND", "no such applet");
        }
        JsonObject app = info.deepCopy();
        app.remove("gray");
        String file = str(info, "file");
        boolean inGray = false;
        if (gray && info.has("gray") && grayMatches(info.getAsJsonObject("gray"), req.getAsJsonArray("version"))) {
            JsonObject g = info.getAsJsonObject("gray");
            file = str(g, "file");
            app.addProperty("version", str(g, "version"));
            inGray = true;
        }
        app.addProperty("inGrayRelease", inGray);
        File pkg = new File(new File(folder, "applets"), str(info, "appId") + "/" + file);
        app.addProperty("url", base + "/files/applets/" + str(info, "appId") + "/" + file);
        app.addProperty("fileMd5", digest("MD5", pkg));
        if (info.has("ftpkgFile")) {
            File ftpkg = new File(pkg.getParentFile(), str(info, "ftpkgFile"));
            app.addProperty("ftpkgUrl", base + "/files/applets/" + str(info, "appId") + "/" + ftpkg.getName());
            app.addProperty("ftpkgSha256", digest("SHA-256", ftpkg));
        }
        // The reply's hashcode names this information; a caller that already holds it gets no data.
        String hashcode = StoreCrypto.digest("MD5", gson.toJson(app));
        Reply reply = ok(hashcode.equals(hashcodeSent) ? null : app);
        JsonObject res = JsonParser.parseString(new String(reply.body, StandardCharsets.UTF_8)).getAsJsonObject();
        res.addProperty("hashcode", hashcode);
        return new Reply(200, gson.toJson(res).getBytes(StandardCharsets.UTF_8));
    }

    private static boolean grayMatches(JsonObject rule, JsonArray params) {
        if (params == null) {
            return false;
        }
        for (JsonElement e : params) {
            JsonObject p = e.getAsJsonObject();
            if (str(rule, "key").equals(str(p, "key")) && str(rule, "value").equals(str(p, "value"))) {
                return true;
            }
        }
        return false;
    }

    private Reply search(String text) throws IOException {
        JsonArray list = new JsonArray();
        for (JsonObject info : allApplets()) {
            if (!text.isEmpty() && (str(info, "name").contains(text) || str(info, "appId").contains(text))) {
                list.add(info);
            }
        }
        JsonObject res = new JsonObject();
        res.add("list", list);
        res.addProperty("total", list.size());
        return ok(res);
    }

    /**
     * The applets bound to this store, in the bound-applet shape: of one class when asked, with the
     * asked display status (the folder's "displayStatus", 0 listed by default), forbidden ones
     * ("isForbidden") only when asked for.
     */
    private Reply bound(Map<String, String> query) throws IOException {
        String appClass = query.getOrDefault("appClass", "");
        String status = query.getOrDefault("appStatus", "0");
        boolean withForbidden = Boolean.parseBoolean(query.get("containForbidden"));
        JsonArray items = new JsonArray();
        for (JsonObject info : allApplets()) {
            boolean forbidden = info.has("isForbidden") && info.get("isForbidden").getAsBoolean();
            String shown = info.has("displayStatus") ? str(info, "displayStatus") : "0";
            if ((appClass.isEmpty() || appClass.equals(str(info, "appClass"))) && status.equals(shown) && (withForbidden || !forbidden)) {
                JsonObject item = new JsonObject();
                item.addProperty("miniAppId", str(info, "appId"));
                item.addProperty("name", str(info, "name"));
                item.addProperty("appClass", str(info, "appClass"));
                item.addProperty("displayStatus", Integer.parseInt(shown));
                item.addProperty("desc", str(info, "description"));
                item.addProperty("detailDesc", str(info, "detailDescription"));
                item.addProperty("logo", str(info, "logo"));
                item.addProperty("isForbidden", forbidden);
                items.add(item);
            }
        }
        JsonObject res = new JsonObject();
        res.add("items", page(items, query.get("pageNo"), query.get("pageSize")));
        res.addProperty("total", items.size());
        return ok(res);
    }

    private List<JsonObject> allApplets() throws IOException {
        List<JsonObject> all = new ArrayList<>();
        File[] dirs = new File(folder, "applets").listFiles(File::isDirectory);
        if (dirs != null) {
            Arrays.sort(dirs);
            for (File dir : dirs) {
                JsonObject info = info(dir);
                info.remove("gray");
                all.add(info);
            }
        }
        return all;
    }

    // ---- favourites ----

    private static String user(String userId, String encryptedUserId) {
        return userId == null || userId.isEmpty() ? "enc:" + encryptedUserId : userId;
    }

    private Map<String, Long> favouritesOf(String user) {
        return favourites.computeIfAbsent(user, u -> new ConcurrentHashMap<>());
    }

    private Reply favouriteList(Map<String, String> query, String base) throws IOException {
        String user = user(query.get("userId"), query.get("encryptedUserId"));
        JsonArray list = new JsonArray();
        for (Map.Entry<String, Long> fav : new TreeMap<>(favouritesOf(user)).entrySet()) {
            JsonObject info = findApplet(fav.getKey());
            JsonObject item = new JsonObject();
            item.addProperty("currentUserId", user);
            item.addProperty("appId", fav.getKey());
            item.addProperty("name", info == null ? "" : str(info, "name"));
            item.addProperty("logo", info == null ? "" : str(info, "logo"));
            item.addProperty("create_time", fav.getValue());
            list.add(item);
        }
        JsonObject res = new JsonObject();
        res.addProperty("apiServer", base);
        res.addProperty("total", list.size());
        res.add("list", page(list, query.getOrDefault("page", query.get("pageNo")), query.get("pageSize")));
        return ok(res);
    }

    private static JsonArray page(JsonArray all, String pageNo, String pageSize) {
        int size = pageSize == null ? all.size() : Integer.parseInt(pageSize);
        int from = pageNo == null ? 0 : (Integer.parseInt(pageNo) - 1) * size;
        JsonArray out = new JsonArray();
        for (int i = Math.max(0, from); i < Math.min(all.size(), from + size); i++) {
            out.add(all.get(i));
        }
        return out;
    }

    // ---- framework ----

    private Reply framework(String base) throws Exception {
        File[] zips = new File(folder, "framework").listFiles((d, n) -> n.endsWith(".zip"));
        if (zips == null || zips.length == 0) {
            return error(404, "FRAMEWORK_NOT_FOUND", "no framework package");
        }
        File latest = zips[0];
        for (File z : zips) {
            if (compareVersions(version(z), version(latest)) > 0) {
                latest = z;
            }
        }
        JsonObject info = new JsonObject();
        info.addProperty("version", version(latest));
        info.addProperty("downUrl", base + "/files/framework/" + latest.getName());
        info.addProperty("downMd5", digest("MD5", latest));
        File ftpkg = new File(latest.getParentFile(), version(latest) + ".ftpkg");
        if (ftpkg.isFile()) {
            info.addProperty("ftpkgUrl", base + "/files/framework/" + ftpkg.getName());
            info.addProperty("ftpkgSha256", digest("SHA-256", ftpkg));
        }
        return ok(info);
    }

    private static String version(File zip) {
        return zip.getName().substring(0, zip.getName().length() - 4);
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    /** The net disk: a multipart upload's file part, kept under a new id (its "originId"). */
    private Reply upload(String sdkKey, String contentType, byte[] raw) throws IOException {
        if (secrets().getProperty(sdkKey) == null) {
            return error(403, "SDK_KEY_INVALID", "unknown sdk key: " + sdkKey);
        }
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (b < 0) {
            return error(400, "NOT_MULTIPART", String.valueOf(contentType));
        }
        String text = new String(raw, StandardCharsets.ISO_8859_1);
        String boundary = "--" + contentType.substring(b + "boundary=".length()).replace("\"", "");
        int start = text.indexOf("\r\n\r\n", text.indexOf("filename="));
        int end = start < 0 ? -1 : text.indexOf("\r\n" + boundary, start + 4);
        if (end < 0) {
            return error(400, "NO_FILE", "no file part");
        }
        String id = "nd-" + (uploads.size() + 1);
        uploads.put(id, Arrays.copyOfRange(raw, start + 4, end));
        JsonObject data = new JsonObject();
        data.addProperty("originId", id);
        data.addProperty("path", "/netdisk/" + id);
        return ok(data);
    }

    // ---- wrappers, signing, encryption ----

    private Reply ok(JsonElement data) {
        JsonObject res = new JsonObject();
        res.add("data", data);
        res.addProperty("errcode", "OK");
        res.addProperty("error", "");
        return new Reply(200, gson.toJson(res).getBytes(StandardCharsets.UTF_8));
    }

    private Reply error(int status, String code, String message) {
        JsonObject res = new JsonObject();
        res.addProperty("errcode", code);
        res.addProperty("error", message);
        return new Reply(status, gson.toJson(res).getBytes(StandardCharsets.UTF_8));
    }

    /** Wraps a successful reply's data, with the request's uuid, into the encrypted-data wrapper. */
    private Reply encrypted(Reply plain, String uuid, String secret) throws Exception {
        if (plain.status != 200) {
            return plain;
        }
        JsonObject res = JsonParser.parseString(new String(plain.body, StandardCharsets.UTF_8)).getAsJsonObject();
        if (res.get("data") == null || res.get("data").isJsonNull()) {
            return plain;
        }
        JsonObject inner = new JsonObject();
        inner.addProperty("uuid", uuid);
        inner.add("data", res.get("data"));
        JsonObject wrapper = new JsonObject();
        wrapper.addProperty("encryptInfo", StoreCrypto.encrypt(secret, gson.toJson(inner)));
        res.add("data", wrapper);
        return new Reply(200, gson.toJson(res).getBytes(StandardCharsets.UTF_8));
    }

    /** The SDK's signing: the request's plain fields but sign, sorted by name, "&secret=" the secret. */
    static String sign(JsonObject body, String secret, String cryptType) throws Exception {
        Set<String> names = new java.util.TreeSet<>(body.keySet());
        StringBuilder content = new StringBuilder();
        for (String name : names) {
            JsonElement v = body.get(name);
            if (!name.equals("sign") && v.isJsonPrimitive()) {
                content.append(content.length() == 0 ? "" : "&").append(name).append('=').append(v.getAsString());
            }
        }
        content.append("&secret=").append(secret);
        return StoreCrypto.digest(cryptType, content.toString()).toUpperCase();
    }

    /** Requests that carry one of the user ids sign the other, left out of the body, as empty. */
    private static JsonObject withEmptyUserIds(JsonObject body) {
        JsonObject copy = body.deepCopy();
        for (String id : new String[]{"userId", "encryptedUserId"}) {
            if (!copy.has(id)) {
                copy.addProperty(id, "");
            }
        }
        return copy;
    }

    private Properties secrets() throws IOException {
        Properties p = new Properties();
        File f = new File(folder, "sdk-keys.properties");
        if (f.isFile()) {
            try (InputStream in = new FileInputStream(f)) {
                p.load(in);
            }
        }
        return p;
    }

    private static byte[] randomBytes(int n) {
        byte[] bytes = new byte[n];
        new java.security.SecureRandom().nextBytes(bytes);
        return bytes;
    }

    static String digest(String algorithm, File file) throws Exception {
        if (!file.isFile()) {
            return "";
        }
        return hex(MessageDigest.getInstance(algorithm).digest(Files.readAllBytes(file.toPath())));
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static String str(JsonObject o, String name) {
        JsonElement e = o == null ? null : o.get(name);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static String header(HttpExchange ex, String name) {
        String v = ex.getRequestHeaders().getFirst(name);
        return v == null ? "" : v;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return map;
    }
}

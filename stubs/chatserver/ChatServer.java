// Stands in for the chat service the SDK talks to (its /api/1.0 HTTP API) and for the agent's console: in memory, on 127.0.0.1.
package chatserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Client side: the endpoints MitanixConnection calls. Agent side: the public methods below; those that create or
 * delete a message return the FCM data map the service would push (the keys Message(Bundle) reads).
 * Users are told apart by the userId (else installationId) in the JWT payload.
 */
public final class ChatServer {
    private static final String API = "/api/1.0";

    private record Blob(String name, String type, byte[] bytes) {}

    private static final class Conv {
        final String uuid, user;
        boolean closed, disableInput, typing;

        Conv(String uuid, String user) {
            this.uuid = uuid;
            this.user = user;
        }
    }

    private static final class Msg {
        final String user;
        final Conv conv;
        final JSONObject json;
        boolean read;

        Msg(String user, Conv conv, JSONObject json) {
            this.user = user;
            this.conv = conv;
            this.json = json;
        }
    }

    /** The "sourceInfo" /register returns; a start or test may set welcomeMessage, companyMessageTitle, ... */
    public final JSONObject sourceInfo = o("enableRemoteDeletion", true, "enableEmbeddedVideo", false);
    public int maxParallelOpenThreads = 1;

    private final HttpServer http;
    private final String base;
    private final Map<String, JSONObject> profiles = new HashMap<>();
    private final Map<String, Conv> convs = new LinkedHashMap<>();
    private final Map<String, Msg> messages = new LinkedHashMap<>();
    private final Map<String, Blob> blobs = new HashMap<>();

    private ChatServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://" + host();
        http.createContext("/", this::handle);
        http.start();
    }

    public static ChatServer start() throws IOException {
        return new ChatServer();
    }

    public void stop() {
        http.stop(0);
    }

    /** The SDK's host name setting: "127.0.0.1:PORT". */
    public String host() {
        return "127.0.0.1:" + http.getAddress().getPort();
    }

    // ---- agent side ----

    /** Stores a file for agent messages (attachments, structured_attachments, creatorAvatar); returns its id. */
    public synchronized String attach(String fileName, String contentType, byte[] bytes) {
        String id = UUID.randomUUID().toString();
        blobs.put(id, new Blob(fileName, contentType, bytes));
        return id;
    }

    public Map<String, String> post(String user, String thread, String sender, String userName, String text) {
        return post(user, thread, o("sender", sender, "userName", userName, "text", text));
    }

    /**
     * Posts into the thread (null: the user's latest) a message in the form the client reads: sender (default
     * "agent"), userName, text, structured_content (kept as given), ratable, and file ids under attachments,
     * structured_attachments and creatorAvatar. Ends the agent's typing.
     */
    public synchronized Map<String, String> post(String user, String thread, JSONObject message) {
        try {
            JSONObject j = new JSONObject(message.toString());
            List<String> files = new ArrayList<>();
            JSONArray ids = j.optJSONArray("attachments");
            for (int i = 0; ids != null && i < ids.length(); i++) files.add(ids.getString(i));
            if (!j.has("sender")) j.put("sender", "agent");
            if ((ids = j.optJSONArray("structured_attachments")) != null) {
                JSONArray a = new JSONArray();
                for (int i = 0; i < ids.length(); i++) a.put(attachment(ids.getString(i)));
                j.put("structured_attachments", a);
            }
            if (j.has("creatorAvatar")) j.put("creatorAvatar", attachment(j.getString("creatorAvatar")));
            Msg m = store(user, conv(user, thread), j, files);
            m.conv.typing = false;
            return push(m);
        } catch (JSONException | IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public synchronized void typing(String thread, boolean typing) {
        convs.get(thread).typing = typing;
    }

    public synchronized void close(String thread, boolean closed) {
        convs.get(thread).closed = closed;
    }

    public synchronized void disableInput(String thread, boolean disabled) {
        convs.get(thread).disableInput = disabled;
    }

    public synchronized Map<String, String> delete(String message) {
        Msg m = messages.get(message);
        put(m.json, "remotelyDeleted", true);
        return push(m);
    }

    /** The user's messages in the thread (null: all threads), oldest first, as stored (context, categories, rating...). */
    public synchronized List<JSONObject> messages(String user, String thread) {
        List<JSONObject> l = new ArrayList<>();
        for (Msg m : list(user, thread == null ? null : convs.get(thread))) l.add(0, m.json);
        return l;
    }

    /** The bytes of a file a user sent (its attachment uuid) or the agent attached. */
    public synchronized byte[] file(String id) {
        return blobs.get(id).bytes;
    }

    /** What the user's app last sent to /register (deviceToken, pushNotificationService, profile). */
    public synchronized JSONObject profile(String user) {
        return profiles.get(user);
    }

    // ---- client side ----

    private void handle(HttpExchange x) throws IOException {
        int code = 200;
        Object out;
        try {
            Map<String, String> q = query(x.getRequestURI().getRawQuery());
            String jwt = x.getRequestHeaders().getFirst("X-DML-JWT");
            String user = userOf(jwt != null ? jwt : q.get("jwt"));
            String path = x.getRequestURI().getPath();
            synchronized (this) {
                out = user == null ? null : route(x.getRequestMethod(), path.startsWith(API) ? path.substring(API.length()) : "", q, user, x.getRequestBody().readAllBytes());
            }
            if (out == null) {
                code = user == null ? 401 : 404;
                out = o("error", path, "localizedError", path, "status", code);
            }
        } catch (Exception e) {
            code = 500;
            out = o("error", String.valueOf(e), "localizedError", String.valueOf(e), "status", code);
        }
        Blob b = out instanceof Blob ? (Blob) out : new Blob(null, "application/json; charset=utf-8", out.toString().getBytes(UTF_8));
        x.getResponseHeaders().set("Content-Type", b.type);
        x.sendResponseHeaders(code, b.bytes.length);
        try (OutputStream os = x.getResponseBody()) {
            os.write(b.bytes);
        }
    }

    private Object route(String method, String path, Map<String, String> q, String user, byte[] body) throws Exception {
        String[] p = path.split("/");
        switch (method + " " + path) {
            case "POST /register":
                profiles.put(user, new JSONObject(new String(body, UTF_8)));
                return o("unreadCount", unread(user, null), "active", true, "maxParallelOpenThreads", maxParallelOpenThreads, "sourceInfo", sourceInfo);
            case "GET /status":
                return o("unreadCount", unread(user, null));
            case "GET /threads":
                return threads(user);
            case "GET /messages":
                return messages(user, q);
            case "POST /messages":
                return send(user, body);
            case "POST /mark_messages":
                JSONArray ids = new JSONObject(new String(body, UTF_8)).getJSONArray("readMessageUUIDs");
                for (int i = 0; i < ids.length(); i++) {
                    Msg m = messages.get(ids.getString(i));
                    if (m != null && m.user.equals(user)) m.read = true;
                }
                return o("unreadCount", unread(user, null));
        }
        if (p.length < 3) return null;
        if (method.equals("GET") && p.length == 3 && p[1].equals("attachments")) return blobs.get(p[2]);
        Msg m = p[1].equals("messages") ? messages.get(p[2]) : null;
        if (m == null || !m.user.equals(user)) return null;
        if (method.equals("DELETE") && p.length == 3 && m.json.getString("sender").equals("user")) {
            m.json.put("remotelyDeleted", true);
            return new JSONObject();
        }
        if (method.equals("POST") && p.length == 4 && p[3].equals("submit_answer_feedback")) {
            JSONObject f = new JSONObject(new String(body, UTF_8));
            m.json.put("rating", f.getString("rating")).put("ratingReason", f.opt("rating_reason"));
            return new JSONObject();
        }
        return null;
    }

    private JSONObject threads(String user) throws JSONException {
        JSONArray a = new JSONArray();
        Set<Conv> seen = new LinkedHashSet<>();
        for (Msg m : list(user, null)) {
            if (!seen.add(m.conv)) continue;
            String agent = "";
            for (Msg n : list(user, m.conv)) {
                if (n.json.getString("sender").equals("agent")) {
                    agent = n.json.getString("userName");
                    break;
                }
            }
            a.put(o("uuid", m.conv.uuid, "last_message", o("sender", m.json.get("sender"), "text", m.json.get("text")),
                    "closed", m.conv.closed, "disable_text_input", m.conv.disableInput, "last_message_at", m.json.get("date"),
                    "agent", o("name", agent), "unread_count", unread(user, m.conv)));
        }
        return o("threads", a);
    }

    /** Newest first, since and until inclusive, at most limit. */
    private JSONObject messages(String user, Map<String, String> q) throws JSONException {
        Conv c = convs.get(q.get("threadUuid"));
        boolean known = c != null && c.user.equals(user);
        long since = num(q.get("since")), until = q.containsKey("until") ? num(q.get("until")) : Long.MAX_VALUE, limit = num(q.get("limit"));
        JSONArray a = new JSONArray();
        int n = 0;
        for (Msg m : q.containsKey("threadUuid") && !known ? List.<Msg>of() : list(user, c)) {
            long d = m.json.getLong("date");
            if (d >= since && d <= until && n++ < limit) a.put(m.json);
        }
        return o("messages", a, "moreMessages", n > limit, "unreadCount", unread(user, null), "threadClosed", known && c.closed,
                "disable_text_input", known && c.disableInput, "bot", known && c.typing);
    }

    /** The SDK's multipart body: "message" (JSON), "threadUuid" (text), one part per attachment named by its uuid. */
    private JSONObject send(String user, byte[] body) throws Exception {
        String raw = new String(body, ISO_8859_1);
        String delim = "\r\n" + raw.substring(0, raw.indexOf("\r\n"));
        Map<String, String[]> parts = new LinkedHashMap<>();
        for (String part : ("\r\n" + raw).split(Pattern.quote(delim))) {
            int h = part.indexOf("\r\n\r\n");
            if (h < 0) continue;
            String head = part.substring(0, h);
            parts.put(group(head, "; name=\"([^\"]*)\""), new String[] {group(head, "filename=\"([^\"]*)\""), group(head, "Content-Type: *([^\r\n]*)"), part.substring(h + 4)});
        }
        JSONObject j = new JSONObject(utf8(parts.remove("message")[2]));
        String[] thread = parts.remove("threadUuid");
        Conv c = conv(user, thread == null ? null : utf8(thread[2]).trim());
        if (c == null) return null;
        if (!messages.containsKey(j.getString("uuid"))) {
            for (Map.Entry<String, String[]> e : parts.entrySet()) {
                blobs.put(e.getKey(), new Blob(e.getValue()[0], e.getValue()[1], e.getValue()[2].getBytes(ISO_8859_1)));
            }
            if (!j.has("sender")) j.put("sender", "user");
            store(user, c, j, new ArrayList<>(parts.keySet()));
            c.closed = false;
        }
        return o("active", true, "unreadCount", unread(user, null));
    }

    // ---- store ----

    private Msg store(String user, Conv c, JSONObject j, List<String> files) throws JSONException, IOException {
        JSONArray a = new JSONArray();
        for (String id : files) a.put(attachment(id));
        j.put("uuid", j.optString("uuid", UUID.randomUUID().toString())).put("threadUuid", c.uuid).put("date", System.currentTimeMillis() / 1000)
                .put("text", j.optString("text")).put("userName", j.optString("userName")).put("attachments", a);
        Msg m = new Msg(user, c, j);
        messages.put(j.getString("uuid"), m);
        return m;
    }

    /** The thread with that uuid (created if new; null if another user's), or with a null uuid the user's latest. */
    private Conv conv(String user, String uuid) {
        if (uuid == null) for (Conv c : convs.values()) if (c.user.equals(user)) uuid = c.uuid;
        Conv c = convs.computeIfAbsent(uuid == null ? UUID.randomUUID().toString() : uuid, k -> new Conv(k, user));
        return c.user.equals(user) ? c : null;
    }

    /** The user's messages, in one thread or (c null) in all, newest first. */
    private List<Msg> list(String user, Conv c) {
        List<Msg> l = new ArrayList<>();
        for (Msg m : messages.values()) if (m.user.equals(user) && (c == null || m.conv == c)) l.add(0, m);
        return l;
    }

    private int unread(String user, Conv c) {
        int n = 0;
        for (Msg m : list(user, c)) if (!m.read && !m.json.optString("sender").equals("user") && !m.json.optBoolean("remotelyDeleted")) n++;
        return n;
    }

    /** Attachment JSON as the client's Attachment(JSONObject) reads it; images preview from their own URL. */
    private JSONObject attachment(String id) throws IOException {
        Blob b = blobs.get(id);
        String url = base + API + "/attachments/" + id, name = b.name == null ? id : b.name;
        BufferedImage img = b.type.startsWith("image/") ? ImageIO.read(new ByteArrayInputStream(b.bytes)) : null;
        return o("uuid", id, "dataURL", url, "previewURL", img == null ? null : url, "contentType", b.type, "fileName", name,
                "attachmentType", name.substring(name.lastIndexOf('.') + 1), "length", b.bytes.length,
                "imageSize", img == null ? null : new JSONArray().put(img.getWidth()).put(img.getHeight()));
    }

    /** Version 2 data map, as Message(Bundle) and UserDatas read it. */
    private Map<String, String> push(Msg m) {
        JSONObject j = m.json;
        Map<String, String> p = new HashMap<>();
        p.put("mitanix", "2");
        p.put("t", "m");
        p.put("uuid", j.optString("uuid"));
        p.put("s", j.optString("sender").substring(0, 1));
        p.put("u", j.optString("userName"));
        p.put("t_uuid", m.conv.uuid);
        p.put("alert", j.optString("text"));
        p.put("d", j.optString("date"));
        p.put("a", String.valueOf(j.optJSONArray("attachments").length() > 0));
        p.put("structured", String.valueOf(j.has("structured_content")));
        p.put("remotely_deleted", String.valueOf(j.optBoolean("remotelyDeleted")));
        p.put("n", String.valueOf(unread(m.user, null)));
        return p;
    }

    // ---- helpers ----

    /** The userId (else installationId) of the JWT payload; the token itself if it has none. */
    private static String userOf(String jwt) {
        if (jwt == null || jwt.isEmpty() || jwt.equals("null")) return null;
        try {
            String[] s = jwt.split("\\.");
            JSONObject payload = new JSONObject(new String(Base64.getUrlDecoder().decode(s[1].replace('+', '-').replace('/', '_')), UTF_8));
            return payload.optString("userId", payload.optString("installationId", jwt));
        } catch (RuntimeException | JSONException e) {
            return jwt;
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), UTF_8));
        }
        return q;
    }

    /** Digits of any script, as String.format(Locale.getDefault(), "%d") may write them. */
    private static long num(String s) {
        long n = 0;
        if (s != null) for (char ch : s.toCharArray()) if (Character.digit(ch, 10) >= 0) n = n * 10 + Character.digit(ch, 10);
        return n;
    }

    private static String utf8(String latin1) {
        return new String(latin1.getBytes(ISO_8859_1), UTF_8);
    }

    private static String group(String s, String regex) {
        Matcher m = Pattern.compile(regex).matcher(s);
        return m.find() ? m.group(1) : null;
    }

    private static void put(JSONObject j, String k, Object v) {
        try {
            j.put(k, v);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static JSONObject o(Object... kv) {
        JSONObject j = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) put(j, (String) kv[i], kv[i + 1]);
        return j;
    }
}

/*
 * Stand-in for Google Drive v3's server: a small working replacement, on loopback (the JDK's
 * com.sun.net.httpserver), for the Drive v3 requests that DriveBackupManager makes through the real
 * Drive client. Files are kept in memory, per account (the bearer token that the
 * GoogleAccountCredential stand-in sends). It answers files list (with q "name = '...'" and spaces),
 * get (metadata, or alt=media for the content, also under /download/), create and update through
 * resumable upload, and delete.
 *
 * Whoever runs a Drive job starts it and points the app at it through the default
 * SharedPreferences key ROOT_URL_PREF ("drive_root_url"); unset, the Drive client keeps its own
 * root URL.
 */
package co.cyrovio.flattimer.stubs;

import com.google.api.client.util.DateTime;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class LocalDriveServer {
    public static final String ROOT_URL_PREF = "drive_root_url";

    private static final Pattern NAME_QUERY = Pattern.compile("^name = '((?:[^'\\\\]|\\\\.)*)'$");

    private final Gson gson = new Gson();
    private final Map<String, Map<String, StoredFile>> accounts = new HashMap<>();
    private final Map<String, Upload> uploads = new HashMap<>();
    private HttpServer server;

    public static class StoredFile {
        public String id;
        public String name;
        public String mimeType;
        public List<String> parents;
        public String modifiedTime;
        public byte[] content = new byte[0];
    }

    private static class Upload {
        String account;
        String fileId;
        JsonObject metadata;
    }

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The root URL to give the Drive client: the loopback address and port it listens on. */
    public String getRootUrl() {
        try {
            return new URI("http", null, server.getAddress().getHostString(), server.getAddress().getPort(), "/", null, null).toString();
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The files an account holds now, by id. */
    public synchronized Map<String, StoredFile> files(String account) {
        return new LinkedHashMap<>(filesOf(account));
    }

    public synchronized String content(String account, String name) {
        for (StoredFile file : filesOf(account).values()) {
            if (file.name.equals(name)) {
                return new String(file.content, StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private Map<String, StoredFile> filesOf(String account) {
        return accounts.computeIfAbsent(account, key -> new LinkedHashMap<>());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.startsWith("Bearer ")) {
                error(exchange, 401, "Login Required");
                return;
            }
            String account = auth.substring("Bearer ".length());
            String method = exchange.getRequestMethod();
            String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            if (override != null) {
                method = override;
            }
            // Media downloads come under /download/ (alt=media).
            String path = exchange.getRequestURI().getPath().replaceFirst("^/download/", "/");
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            byte[] body = readBody(exchange);

            synchronized (this) {
                if (path.equals("/drive/v3/files") && method.equals("GET")) {
                    list(exchange, account, query);
                } else if (path.startsWith("/drive/v3/files/") && method.equals("GET")) {
                    get(exchange, account, path.substring("/drive/v3/files/".length()), query);
                } else if (path.startsWith("/drive/v3/files/") && method.equals("DELETE")) {
                    delete(exchange, account, path.substring("/drive/v3/files/".length()));
                } else if (path.startsWith("/upload/drive/v3/files") && query.containsKey("upload_id")) {
                    finishUpload(exchange, account, query.get("upload_id"), body);
                } else if (path.equals("/upload/drive/v3/files") && method.equals("POST")) {
                    startUpload(exchange, account, null, body);
                } else if (path.startsWith("/upload/drive/v3/files/") && method.equals("PATCH")) {
                    startUpload(exchange, account, path.substring("/upload/drive/v3/files/".length()), body);
                } else {
                    error(exchange, 404, "Not Found");
                }
            }
        } catch (RuntimeException e) {
            error(exchange, 400, String.valueOf(e.getMessage()));
        } finally {
            exchange.close();
        }
    }

    private void list(HttpExchange exchange, String account, Map<String, String> query) throws IOException {
        String name = null;
        String q = query.get("q");
        if (q != null) {
            Matcher matcher = NAME_QUERY.matcher(q.trim());
            if (!matcher.matches()) {
                error(exchange, 400, "Invalid Value");
                return;
            }
            name = matcher.group(1).replaceAll("\\\\(.)", "$1");
        }
        List<JsonObject> found = new ArrayList<>();
        for (StoredFile file : filesOf(account).values()) {
            boolean inSpace = !"appDataFolder".equals(query.get("spaces")) || file.parents.contains("appDataFolder");
            if (inSpace && (name == null || name.equals(file.name))) {
                found.add(metadata(file));
            }
        }
        JsonObject result = new JsonObject();
        result.addProperty("kind", "drive#fileList");
        result.add("files", gson.toJsonTree(found));
        json(exchange, 200, result);
    }

    private void get(HttpExchange exchange, String account, String id, Map<String, String> query) throws IOException {
        StoredFile file = filesOf(account).get(id);
        if (file == null) {
            error(exchange, 404, "File not found: " + id);
        } else if ("media".equals(query.get("alt"))) {
            exchange.getResponseHeaders().set("Content-Type", file.mimeType);
            send(exchange, 200, file.content);
        } else {
            json(exchange, 200, metadata(file));
        }
    }

    private void delete(HttpExchange exchange, String account, String id) throws IOException {
        if (filesOf(account).remove(id) == null) {
            error(exchange, 404, "File not found: " + id);
        } else {
            exchange.sendResponseHeaders(204, -1);
        }
    }

    private void startUpload(HttpExchange exchange, String account, String fileId, byte[] body) throws IOException {
        if (fileId != null && !filesOf(account).containsKey(fileId)) {
            error(exchange, 404, "File not found: " + fileId);
            return;
        }
        Upload upload = new Upload();
        upload.account = account;
        upload.fileId = fileId;
        upload.metadata = body.length == 0 ? new JsonObject()
                : gson.fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class);
        String uploadId = UUID.randomUUID().toString();
        uploads.put(uploadId, upload);
        exchange.getResponseHeaders().set("Location", getRootUrl() + "upload/drive/v3/files"
                + (fileId == null ? "" : "/" + fileId) + "?uploadType=resumable&upload_id=" + uploadId);
        send(exchange, 200, new byte[0]);
    }

    private void finishUpload(HttpExchange exchange, String account, String uploadId, byte[] body) throws IOException {
        Upload upload = uploads.remove(uploadId);
        if (upload == null || !upload.account.equals(account)) {
            error(exchange, 404, "No such upload");
            return;
        }
        StoredFile file;
        if (upload.fileId == null) {
            file = new StoredFile();
            file.id = UUID.randomUUID().toString().replace("-", "");
            file.parents = new ArrayList<>();
            file.mimeType = "application/octet-stream";
            filesOf(account).put(file.id, file);
        } else {
            file = filesOf(account).get(upload.fileId);
        }
        JsonObject meta = upload.metadata;
        if (meta.has("name")) {
            file.name = meta.get("name").getAsString();
        }
        if (meta.has("mimeType")) {
            file.mimeType = meta.get("mimeType").getAsString();
        }
        if (meta.has("parents")) {
            file.parents = new ArrayList<>();
            meta.getAsJsonArray("parents").forEach(parent -> file.parents.add(parent.getAsString()));
        }
        file.modifiedTime = utc(meta.has("modifiedTime") ? DateTime.parseRfc3339(meta.get("modifiedTime").getAsString()).getValue() : System.currentTimeMillis());
        file.content = body;
        json(exchange, 200, metadata(file));
    }

    private JsonObject metadata(StoredFile file) {
        JsonObject object = new JsonObject();
        object.addProperty("kind", "drive#file");
        object.addProperty("id", file.id);
        object.addProperty("name", file.name);
        object.addProperty("mimeType", file.mimeType);
        object.addProperty("modifiedTime", file.modifiedTime);
        return object;
    }

    private static String utc(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    private void error(HttpExchange exchange, int code, String message) throws IOException {
        JsonObject inner = new JsonObject();
        inner.addProperty("code", code);
        inner.addProperty("message", message);
        JsonObject outer = new JsonObject();
        outer.add("error", inner);
        json(exchange, code, outer);
    }

    private void json(HttpExchange exchange, int code, JsonObject object) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        send(exchange, code, gson.toJson(object).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    private static byte[] readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) {
            return query;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            query.put(key, value);
        }
        return query;
    }
}

/*
 * Serves Drive v3-style JSON over HTTP on a local ephemeral port and keeps files only in memory,
 * so they are lost when the server is closed. Any RuntimeException thrown while handling a request
 * becomes a 400 whose message is the exception text.
 */
package com.melnelia.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Stands for Google Drive's server (REST API v3), out of reach here: an HTTP server on loopback
 * (ephemeral port) doing what the app's Drive client asks — files.list by name and type,
 * files.create of folders and files, files.update with content through the resumable upload
 * protocol (one chunk) — and keeping the files it receives. Requests need a token from
 * GoogleSignInStandIn. The app reaches it when the system property drive.rootUrl is set to
 * rootUrl().
 */
public class DriveServer implements AutoCloseable {
    public static class DriveFile {
        public String id;
        public String name;
        public String mimeType;
        public List<String> parents;
        public transient byte[] content;
    }

    private static final String UPLOAD = "/upload/drive/v3/files/";
    /**
     * Unlike Drive, whose q is a full query language, only a name term and a mimeType term are
     * read here; every other term, the fields parameter and paging are ignored, and all matches
     * come back in one response with every field.
     */
    private static final Pattern NAME_QUERY = Pattern.compile("name = '((?:[^'\\\\]|\\\\.)*)'");
    private static final Pattern MIME_QUERY = Pattern.compile("mimeType = '([^']*)'");
    private final Gson mGson = new Gson();
    private final HttpServer mServer;
    private final Map<String, DriveFile> mFiles = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> mSessions = new ConcurrentHashMap<>();
    private final List<DriveFile> mReceived = new CopyOnWriteArrayList<>();

    public DriveServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        mServer.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (RuntimeException e) {
                send(exchange, 400, error(400, e.toString()));
            }
        });
        mServer.start();
    }

    public String rootUrl() {
        return "http://localhost:" + mServer.getAddress().getPort() + "/";
    }

    /** Files whose content arrived, in arrival order. */
    public List<DriveFile> received() {
        return mReceived;
    }

    public DriveFile get(String id) {
        return mFiles.get(id);
    }

    @Override
    public void close() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
        if (method == null) method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        InputStream in = exchange.getRequestBody();
        if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) in = new GZIPInputStream(in);
        byte[] body = in.readAllBytes();
        String auth = exchange.getRequestHeaders().getFirst("Authorization");

        if (auth == null || GoogleSignInStandIn.grantOf(auth.replaceFirst("^Bearer ", "")) == null) {
            send(exchange, 401, error(401, "Invalid Credentials"));
        } else if (path.equals("/drive/v3/files") && method.equals("GET")) {
            List<DriveFile> found = new ArrayList<>();
            Matcher name = NAME_QUERY.matcher(query.getOrDefault("q", ""));
            String wanted = name.find() ? name.group(1).replaceAll("\\\\(.)", "$1") : null;
            Matcher mime = MIME_QUERY.matcher(query.getOrDefault("q", ""));
            String wantedType = mime.find() ? mime.group(1) : null;
            for (DriveFile file : mFiles.values()) {
                if ((wanted == null || wanted.equals(file.name))
                        && (wantedType == null || wantedType.equals(file.mimeType))) found.add(file);
            }
            send(exchange, 200, mGson.toJson(Collections.singletonMap("files", found)));
        } else if (path.equals("/drive/v3/files") && method.equals("POST")) {
            DriveFile file = mGson.fromJson(new String(body, StandardCharsets.UTF_8), DriveFile.class);
            // Ids are sequential ("f1", "f2", …), unlike Drive's opaque ids.
            file.id = "f" + (mFiles.size() + 1);
            mFiles.put(file.id, file);
            send(exchange, 200, mGson.toJson(file));
        } else if (path.startsWith(UPLOAD) && method.equals("PATCH") && mFiles.containsKey(path.substring(UPLOAD.length()))) {
            // starts a resumable session: the metadata now, the content at the Location given back
            JsonObject metadata = body.length == 0 ? new JsonObject() : mGson.fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class);
            metadata.addProperty("id", path.substring(UPLOAD.length()));
            String uploadId = "u" + (mSessions.size() + 1);
            mSessions.put(uploadId, metadata);
            exchange.getResponseHeaders().set("Location", rootUrl() + path.substring(1) + "?uploadType=resumable&upload_id=" + uploadId);
            send(exchange, 200, "");
        } else if (path.startsWith(UPLOAD) && mSessions.containsKey(query.getOrDefault("upload_id", ""))) {
            JsonObject metadata = mSessions.remove(query.get("upload_id"));
            DriveFile file = mFiles.get(metadata.get("id").getAsString());
            if (metadata.has("name")) file.name = metadata.get("name").getAsString();
            file.content = body;
            mReceived.add(file);
            send(exchange, 200, mGson.toJson(file));
        } else {
            send(exchange, 404, error(404, method + " " + path));
        }
    }

    private static String error(int code, String message) {
        return "{\"error\":{\"code\":" + code + ",\"message\":\"" + message.replace("\"", "'") + "\"}}";
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > 0) exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

// Stand-in for the app's servers (effect catalogue update, effect zips, global config, log upload,
// H5 pages): a small HTTP server on 127.0.0.1 that serves files from a data folder and stores what
// is posted to /upload/. Started by the start command and the tests; no run calls a real address.
package com.lemon.faceu.stubs.server;

import com.lemon.faceu.common.config.UrlConfig;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Serves GET and POST requests for a path from the data folder: the file at that path, else the
 * path plus ".json". Text files (.json, .html, .txt) have "${BASE}" replaced by the server's base
 * url. Each folder under effects/ is zipped at start and served as effects/&lt;name&gt;.zip. A POST
 * to /upload/... is stored under the uploads folder and answered {"ret":0}; a POST to /config/global
 * is answered with the config types its "cts" asks for. Every request is kept in
 * requests() for checks.
 */
public class LoopbackServer {
    /** Folder holding the data, by default stubs/server-data of the working folder. */
    public static final String DATA_PROPERTY = "app.server.data";

    private static LoopbackServer instance;

    private final HttpServer server;
    private final File dataDir;
    private final File uploadDir;
    private final String baseUrl;
    private final Map<String, byte[]> zips = new HashMap<>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    private LoopbackServer(File dataDir) throws IOException {
        this.dataDir = dataDir;
        this.uploadDir = new File(System.getProperty("java.io.tmpdir"), "loopback-uploads-" + System.nanoTime());
        buildZips();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** Starts the server once per process (on a free port) and points the url settings at it. */
    public static synchronized LoopbackServer start() throws IOException {
        if (instance == null) {
            String data = System.getProperty(DATA_PROPERTY, "stubs/server-data");
            instance = new LoopbackServer(new File(data).getAbsoluteFile());
            System.setProperty(UrlConfig.BASE_URL_PROPERTY, instance.baseUrl);
            UrlConfig.setBaseUrl(instance.baseUrl);
        }
        return instance;
    }

    public static synchronized String getBaseUrl() {
        return instance == null ? null : instance.baseUrl;
    }

    public static synchronized LoopbackServer getInstance() {
        return instance;
    }

    public static synchronized void stop() {
        if (instance != null) {
            instance.server.stop(0);
            instance = null;
        }
    }

    public File getUploadDir() {
        return uploadDir;
    }

    /** "METHOD /path" of every request so far. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    private void buildZips() throws IOException {
        File[] effects = new File(dataDir, "effects").listFiles();
        if (effects == null) {
            return;
        }
        for (File folder : effects) {
            if (folder.isDirectory()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                ZipOutputStream zip = new ZipOutputStream(bytes);
                addToZip(zip, folder, "");
                zip.close();
                zips.put("effects/" + folder.getName() + ".zip", bytes.toByteArray());
            }
        }
    }

    private static void addToZip(ZipOutputStream zip, File folder, String prefix) throws IOException {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                addToZip(zip, file, prefix + file.getName() + "/");
            } else {
                zip.putNextEntry(new ZipEntry(prefix + file.getName()));
                zip.write(Files.readAllBytes(file.toPath()));
                zip.closeEntry();
            }
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        requests.add(method + " /" + path);
        byte[] body = readAll(exchange.getRequestBody());
        try {
            if (path.contains("..")) {
                send(exchange, 403, "text/plain", "forbidden".getBytes(StandardCharsets.UTF_8));
                return;
            }
            if ("POST".equals(method) && path.startsWith("upload/")) {
                File target = new File(uploadDir, path.substring("upload/".length()) + "_" + System.nanoTime());
                target.getParentFile().mkdirs();
                OutputStream out = new FileOutputStream(target);
                try {
                    out.write(body);
                } finally {
                    out.close();
                }
                send(exchange, 200, "application/json", "{\"ret\":0}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            byte[] zip = zips.get(path);
            if (zip != null) {
                send(exchange, 200, "application/zip", zip);
                return;
            }
            File file = new File(dataDir, path);
            if (!file.isFile()) {
                file = new File(dataDir, path + ".json");
            }
            if (!file.isFile()) {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            byte[] content = readAll(new FileInputStream(file));
            String name = file.getName();
            String type = name.endsWith(".json") ? "application/json"
                    : name.endsWith(".html") ? "text/html" : name.endsWith(".txt") ? "text/plain"
                    : "application/octet-stream";
            if (!type.startsWith("application/octet")) {
                content = new String(content, StandardCharsets.UTF_8).replace("${BASE}", baseUrl)
                        .getBytes(StandardCharsets.UTF_8);
                type += "; charset=utf-8";
            }
            if ("POST".equals(method) && "config/global".equals(path)) {
                content = configTypes(content, body);
            }
            send(exchange, 200, type, content);
        } finally {
            exchange.close();
        }
    }

    /**
     * The global config answer holds the types the request's "cts" asks for ({"ct": name}), taken
     * from the stored config map.
     */
    private static byte[] configTypes(byte[] stored, byte[] request) throws IOException {
        try {
            JSONObject answer = new JSONObject(new String(stored, StandardCharsets.UTF_8));
            JSONObject data = answer.getJSONObject("data");
            JSONObject all = data.getJSONObject("config_map");
            JSONObject asked = new JSONObject();
            JSONArray cts = new JSONObject(new String(request, StandardCharsets.UTF_8)).optJSONArray("cts");
            for (int i = 0; cts != null && i < cts.length(); i++) {
                String ct = cts.getJSONObject(i).optString("ct");
                if (all.has(ct)) {
                    asked.put(ct, all.get(ct));
                }
            }
            data.put("config_map", asked);
            return answer.toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }
}

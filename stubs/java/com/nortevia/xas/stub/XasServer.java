/*
 * Stand-in for the XAS server, which can't be had: the JDK's HTTP server on 127.0.0.1 and a free
 * port. It holds the registered apps ("id|ver" and the genuine v2 signing digest) and the latest
 * native library, answers the check at /xasservice.do and serves the library for download.
 * Request and answer bodies are lines of key=value.
 */
package com.nortevia.xas.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class XasServer implements AutoCloseable {
    public static final int UNKNOWN_APP = -2;
    public static final int SIGNATURE_MISMATCH = -3;
    public static final int BAD_REQUEST = -4;
    static final String LIBRARY_PATH = "lib/libXAS_jni.so";

    private final HttpServer server;
    private final Map<String, byte[]> apps = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> sessions = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private volatile String latestVersion;
    private volatile Path latestLibrary;

    public XasServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/xasservice.do", this::check);
        server.createContext("/" + LIBRARY_PATH, this::download);
        server.start();
    }

    /** What setXASContext takes as its domain: the server's address, ending in a slash. */
    public String domain() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void register(String appIdAndVersion, byte[] signingDigest) {
        apps.put(appIdAndVersion, signingDigest.clone());
    }

    public void publishLibrary(String version, Path library) {
        latestLibrary = library;
        latestVersion = version;
    }

    /** The request that opened the session with this SID (as getSID gives it), or null. */
    public Map<String, String> session(String sid) {
        return sessions.get(sid);
    }

    private void check(HttpExchange exchange) throws IOException {
        Map<String, String> request = new HashMap<>();
        for (String line : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
            int equals = line.indexOf('=');
            if (equals > 0) {
                request.put(line.substring(0, equals), line.substring(equals + 1));
            }
        }
        byte[] digest;
        double clientVersion;
        try {
            String encoded = request.get("digest");
            digest = "base64".equals(request.get("encoding")) ? Base64.getDecoder().decode(encoded) : HexFormat.of().parseHex(encoded);
            clientVersion = Double.parseDouble(request.get("soversion"));
            for (String number : new String[] {"hash", "ssltype", "sslversion"}) {
                Integer.parseInt(request.get(number));
            }
        } catch (RuntimeException e) {
            answer(exchange, "code=" + BAD_REQUEST + "\n");
            return;
        }
        byte[] genuine = apps.get(request.get("app"));
        if (genuine == null) {
            answer(exchange, "code=" + UNKNOWN_APP + "\n");
        } else if (!Arrays.equals(genuine, digest)) {
            answer(exchange, "code=" + SIGNATURE_MISMATCH + "\n");
        } else if (latestLibrary != null && clientVersion < Double.parseDouble(latestVersion)) {
            answer(exchange, "code=-1\nupdate=" + LIBRARY_PATH + "\n");
        } else {
            int sid = random.nextInt(Integer.MAX_VALUE);
            byte[] token = new byte[16];
            random.nextBytes(token);
            request.put("token", HexFormat.of().formatHex(token));
            sessions.put(String.format("%08X", sid), request);
            answer(exchange, "code=0\nsid=" + sid + "\ntoken=" + request.get("token") + "\n");
        }
    }

    private void download(HttpExchange exchange) throws IOException {
        Path library = latestLibrary;
        if (library == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, Files.size(library));
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(library, out);
        }
    }

    private static void answer(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}

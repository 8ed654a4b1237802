// Stand-in for the game's servers: the config server (static.puzzlehost.example) and the share
// server (api.wordgame.example), answered in-process from data under stubs/; nothing leaves
// this machine for those hosts.
package com.evledor.heightwordscross.stubs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

/**
 * Installs a URL handler for http and https that answers the two server hosts and hands every
 * other host to the JDK's own handler. Only java.* types are used once installed, since the
 * handler serves every Robolectric sandbox of the JVM.
 */
public final class ServerStandIn {
    private static final String INSTALLED = "com.evledor.heightwordscross.stubs.ServerStandIn.installed";
    private static final String CONFIG_HOST = "static.puzzlehost.example";
    private static final String SHARE_HOST = "api.wordgame.example";
    private static final String DATA = "com/evledor/heightwordscross/stubs/";

    private ServerStandIn() {
    }

    /**
     * Installs the handler once per JVM. The flag is kept in the system properties, which every
     * class loader shares: URL accepts a handler factory only once.
     */
    public static void install() {
        Properties properties = System.getProperties();
        synchronized (properties) {
            if (properties.getProperty(INSTALLED) != null) return;
            final URL http;
            final URL https;
            try {
                // Made before the factory exists, so they keep the JDK's handlers.
                http = new URL("http://localhost/");
                https = new URL("https://localhost/");
            } catch (MalformedURLException e) {
                throw new IllegalStateException(e);
            }
            URL.setURLStreamHandlerFactory(protocol -> "http".equals(protocol) ? new Handler(http)
                    : "https".equals(protocol) ? new Handler(https) : null);
            properties.setProperty(INSTALLED, "true");
        }
    }

    /** Answers the server hosts; any other URL is rebuilt on the JDK's handler. */
    private static final class Handler extends URLStreamHandler {
        private final URL mJdkBase;

        Handler(URL jdkBase) {
            mJdkBase = jdkBase;
        }

        @Override
        protected URLConnection openConnection(URL u) throws IOException {
            return ours(u) ? new Connection(u) : new URL(mJdkBase, u.toExternalForm()).openConnection();
        }

        @Override
        protected URLConnection openConnection(URL u, Proxy p) throws IOException {
            return ours(u) ? new Connection(u) : new URL(mJdkBase, u.toExternalForm()).openConnection(p);
        }

        @Override
        protected int getDefaultPort() {
            return mJdkBase.getDefaultPort();
        }

        private static boolean ours(URL u) {
            return CONFIG_HOST.equalsIgnoreCase(u.getHost()) || SHARE_HOST.equalsIgnoreCase(u.getHost());
        }
    }

    /** One request to a stand-in server, answered when its response is first read. */
    private static final class Connection extends HttpURLConnection {
        private final ByteArrayOutputStream mRequestBody = new ByteArrayOutputStream();
        private byte[] mAnswer;

        Connection(URL u) {
            super(u);
        }

        @Override
        public void connect() {
            connected = true;
        }

        @Override
        public void disconnect() {
            connected = false;
        }

        @Override
        public boolean usingProxy() {
            return false;
        }

        @Override
        public OutputStream getOutputStream() throws IOException {
            if (!doOutput) throw new ProtocolException("Output is not enabled: call setDoOutput(true).");
            if (mAnswer != null) throw new ProtocolException("The response was already read.");
            if ("GET".equals(method)) method = "POST";
            connected = true;
            return mRequestBody;
        }

        @Override
        public int getResponseCode() throws IOException {
            answer();
            return responseCode;
        }

        @Override
        public InputStream getInputStream() throws IOException {
            answer();
            if (responseCode >= 400) {
                throw new IOException("Server returned HTTP response code: " + responseCode + " for URL: " + url);
            }
            return new ByteArrayInputStream(mAnswer);
        }

        private void answer() throws IOException {
            if (mAnswer != null) return;
            connected = true;
            String path = url.getPath();
            if (CONFIG_HOST.equalsIgnoreCase(url.getHost())) {
                if (!path.equals("/config_1.2.json") && !path.equals("/images_1.2.json")) {
                    respond(404, "Not Found", "{\"error\": \"no such file\"}");
                } else if (!"GET".equals(method)) {
                    respond(405, "Method Not Allowed", "{\"error\": \"GET only\"}");
                } else if (path.equals("/images_1.2.json")) {
                    respond(200, "OK", imageList());
                } else {
                    respond(200, "OK", readData(path.substring(1)));
                }
            } else if (!path.equals("/share")) {
                respond(404, "Not Found", "{\"error\": \"no such service\"}");
            } else if (!"POST".equals(method)) {
                respond(405, "Method Not Allowed", "{\"error\": \"POST only\"}");
            } else {
                share(new String(mRequestBody.toByteArray(), StandardCharsets.UTF_8));
            }
        }

        /** The share link of the request's uuid and index, or 400 when one is missing. */
        private void share(String body) throws IOException {
            String uuid = topLevelValue(body, "uuid");
            String index = topLevelValue(body, "index");
            if (uuid == null || uuid.isEmpty() || index == null || !index.matches("-?\\d+")) {
                respond(400, "Bad Request", "{\"error\": \"uuid and index are required\"}");
            } else {
                String link = "https://share.wordgame.example/" + URLEncoder.encode(uuid, "UTF-8") + "/" + index;
                respond(200, "OK", "{\"share_url\": \"" + link + "\"}");
            }
        }

        private void respond(int code, String message, String body) {
            responseCode = code;
            responseMessage = message;
            mAnswer = body.getBytes(StandardCharsets.UTF_8);
        }
    }

    /**
     * The value of a key of the outer JSON object: a string's raw text or a number's digits;
     * null when absent. Nested objects are skipped.
     */
    static String topLevelValue(String json, String key) {
        int depth = 0;
        for (int i = 0; i < json.length(); i++) {
            char c = json.charAt(i);
            if (c == '{' || c == '[') depth++;
            else if (c == '}' || c == ']') depth--;
            else if (c == '"') {
                int end = stringEnd(json, i);
                int colon = skipSpaces(json, end + 1);
                if (depth == 1 && colon < json.length() && json.charAt(colon) == ':'
                        && json.substring(i + 1, end).equals(key)) {
                    int v = skipSpaces(json, colon + 1);
                    if (v < json.length() && json.charAt(v) == '"') return json.substring(v + 1, stringEnd(json, v));
                    int e = v;
                    while (e < json.length() && "-+.eE0123456789".indexOf(json.charAt(e)) >= 0) e++;
                    return e > v ? json.substring(v, e) : null;
                }
                i = end;
            }
        }
        return null;
    }

    private static int stringEnd(String json, int quote) {
        int i = quote + 1;
        while (i < json.length() && json.charAt(i) != '"') i += json.charAt(i) == '\\' ? 2 : 1;
        return Math.min(i, json.length());
    }

    private static int skipSpaces(String json, int i) {
        while (i < json.length() && Character.isWhitespace(json.charAt(i))) i++;
        return i;
    }

    /**
     * The server publishes the images the app ships (its bundled list) followed by the newer ones
     * of its own data file.
     */
    private static String imageList() throws IOException {
        String bundled = new String(Files.readAllBytes(Paths.get("src/main/assets/config/images.json")), StandardCharsets.UTF_8);
        String own = readData("images_1.2.json");
        String newer = own.substring(own.indexOf('[', own.indexOf("\"images\"")) + 1, own.lastIndexOf(']')).trim();
        int end = bundled.lastIndexOf(']');
        return bundled.substring(0, end) + (newer.isEmpty() ? "" : ",\n" + newer) + bundled.substring(end);
    }

    /** A data file, from stubs/ under the working folder, else from the classpath. */
    private static String readData(String name) throws IOException {
        Path file = Paths.get("stubs", DATA, name);
        if (Files.isRegularFile(file)) return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        try (InputStream in = ServerStandIn.class.getResourceAsStream("/" + DATA + name)) {
            if (in == null) throw new FileNotFoundException("Server stand-in data missing: " + file.toAbsolutePath());
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}

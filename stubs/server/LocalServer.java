package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

/**
 * A local stand-in for the karaoke backend, for trying the app on this machine. It listens on
 * 127.0.0.1 only (port: first argument, else system property server.port, else 8090) and serves
 * the app's four base URLs <base>ott/, <base>ddns/, <base>srv/ and <base>pre_epg/ (one such leading
 * path segment is dropped). Every path takes GET and POST with query, form, JSON, multipart or
 * gzip-compressed bodies; signature headers are accepted and not checked (they are encrypted).
 * Answers are computed in {@link Backend} from catalogue.json ({@link Catalogue}) and from state
 * kept in memory, lost when the server stops.
 *
 * Billing is a stand-in that answers unpaid, always: pay QR codes are issued, verification never
 * reports paid, nobody is VIP. Sign-in is a stand-in too: a login QR counts as scanned only when
 * the person trying the app says so with one local request,
 * {@code curl -X POST 'http://127.0.0.1:8090/admin/scan?uuid=<uuid>&nickName=<name>'}
 * (the uuid is the one in the QR, also shown by {@code GET /admin/codes}); {@code GET /admin/state}
 * shows the devices, users and what the app reported; {@code GET /admin/quiet} the milliseconds since the app's
 * last request was answered (0 while one is being answered).
 *
 * Start: {@code java -cp target/classes:<fastjson jar> server.LocalServer [port]}, or in-process
 * {@code new LocalServer().start(port)} and {@code stop()}.
 */
public final class LocalServer {
    private static final String[] BASES = {"ott/", "ddns/", "srv/", "pre_epg/"};
    private static final boolean LOG = Boolean.getBoolean("server.log");

    /** One request, with query, form, JSON top-level and multipart fields merged into params. */
    static final class Request {
        String method;
        String path;
        String base;
        final Map<String, String> params = new LinkedHashMap<>();
        final Map<String, String> headers = new HashMap<>();
        final Map<String, byte[]> files = new LinkedHashMap<>();
        Object json;

        String param(String name) {
            return params.get(name);
        }

        int intParam(String name, int fallback) {
            try {
                return Integer.parseInt(params.get(name));
            } catch (RuntimeException e) {
                return fallback;
            }
        }

        String header(String name) {
            return headers.get(name.toLowerCase(Locale.ROOT));
        }
    }

    /** A non-JSON answer (media, images, text). */
    static final class Reply {
        final int code;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }

        static Reply text(int code, String text) {
            return new Reply(code, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private final Backend backend;
    private HttpServer http;
    private ExecutorService executor;
    /** For GET /admin/quiet: the app's requests being answered, and when the last one was. */
    private final java.util.concurrent.atomic.AtomicInteger inFlight = new java.util.concurrent.atomic.AtomicInteger();
    private volatile long lastAnswered = System.nanoTime();

    public LocalServer() {
        try {
            backend = new Backend(Catalogue.load());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("server.port", 8090);
        LocalServer server = new LocalServer().start(port);
        System.out.println("karaoke backend stand-in on http://127.0.0.1:" + server.port() + "/ (ott/, ddns/, srv/, pre_epg/)");
    }

    public LocalServer start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newFixedThreadPool(4);
        http.setExecutor(executor);
        http.createContext("/", this::serve);
        http.start();
        return this;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        if (http != null) {
            http.stop(0);
            executor.shutdownNow();
            http = null;
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        boolean app = !exchange.getRequestURI().getPath().startsWith("/admin");
        if (app) {
            inFlight.incrementAndGet();
        }
        try {
            Request request = read(exchange);
            Object answer;
            if ("admin/quiet".equals(request.path)) {
                answer = Reply.text(200, String.valueOf(inFlight.get() > 0 ? 0 : (System.nanoTime() - lastAnswered) / 1_000_000));
            } else {
                synchronized (backend) {
                    answer = backend.handle(request);
                }
            }
            if (answer instanceof Reply) {
                reply = (Reply) answer;
            } else {
                String json = JSON.toJSONString(answer, SerializerFeature.WriteMapNullValue, SerializerFeature.DisableCircularReferenceDetect);
                reply = new Reply(200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
            }
            if (LOG) {
                System.err.println("[server] " + request.method + " " + request.path + " " + request.params + " -> " + reply.code);
            }
        } catch (IOException e) {
            reply = Reply.text(400, "unreadable request: " + e);
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = Reply.text(500, String.valueOf(e));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        for (Map.Entry<String, String> h : reply.headers.entrySet()) {
            exchange.getResponseHeaders().set(h.getKey(), h.getValue());
        }
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(reply.code, head || reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (!head) {
                out.write(reply.body);
            }
        } finally {
            if (app) {
                lastAnswered = System.nanoTime();
                inFlight.decrementAndGet();
            }
        }
    }

    private static Request read(HttpExchange exchange) throws IOException {
        Request r = new Request();
        r.method = exchange.getRequestMethod();
        for (Map.Entry<String, List<String>> h : exchange.getRequestHeaders().entrySet()) {
            r.headers.put(h.getKey().toLowerCase(Locale.ROOT), h.getValue().isEmpty() ? "" : h.getValue().get(0));
        }
        String host = r.header("Host") != null ? r.header("Host") : "127.0.0.1:" + exchange.getLocalAddress().getPort();
        r.base = "http://" + host + "/";
        String path = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
        for (String base : BASES) {
            if (path.startsWith(base)) {
                path = path.substring(base.length());
                break;
            }
        }
        r.path = path.replaceFirst("/+$", "");
        parseForm(exchange.getRequestURI().getRawQuery(), r.params);
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        if (body.length > 2 && (body[0] & 0xff) == 0x1f && (body[1] & 0xff) == 0x8b) {
            try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(body))) {
                body = in.readAllBytes();
            }
        }
        String type = r.header("Content-Type") == null ? "" : r.header("Content-Type");
        String text = new String(body, StandardCharsets.UTF_8).trim();
        if (type.toLowerCase(Locale.ROOT).startsWith("multipart/")) {
            Multipart.parse(body, type, r);
        } else if (text.startsWith("{") || text.startsWith("[")) {
            try {
                r.json = JSON.parse(text);
            } catch (RuntimeException e) {
                throw new IOException("body is not JSON", e);
            }
            if (r.json instanceof Map) {
                for (Map.Entry<?, ?> e : ((Map<?, ?>) r.json).entrySet()) {
                    r.params.put(String.valueOf(e.getKey()), e.getValue() == null ? null : String.valueOf(e.getValue()));
                }
            }
        } else if (!text.isEmpty()) {
            parseForm(text, r.params);
        }
        return r;
    }

    private static void parseForm(String raw, Map<String, String> into) {
        if (raw == null) {
            return;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    /** multipart/form-data: text fields go to params, file parts to files (by field name). */
    private static final class Multipart {
        static void parse(byte[] body, String type, Request r) {
            int at = type.indexOf("boundary=");
            if (at < 0) {
                return;
            }
            String boundary = type.substring(at + 9).replace("\"", "").split(";")[0].trim();
            byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, delimiter, 0);
            while (pos >= 0) {
                int start = pos + delimiter.length;
                if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                    return;
                }
                int next = indexOf(body, delimiter, start);
                if (next < 0) {
                    return;
                }
                int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                if (headersEnd > 0 && headersEnd < next) {
                    String partHeaders = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
                    int dataStart = headersEnd + 4;
                    int dataEnd = Math.max(dataStart, next - 2);
                    byte[] data = java.util.Arrays.copyOfRange(body, dataStart, dataEnd);
                    String name = attribute(partHeaders, "name");
                    if (name != null) {
                        if (attribute(partHeaders, "filename") != null) {
                            r.files.put(name, data);
                        } else {
                            r.params.put(name, new String(data, StandardCharsets.UTF_8));
                        }
                    }
                }
                pos = next;
            }
        }

        private static String attribute(String headers, String name) {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(headers);
            return m.find() ? m.group(1) : null;
        }

        private static int indexOf(byte[] data, byte[] pattern, int from) {
            outer:
            for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
                for (int j = 0; j < pattern.length; j++) {
                    if (data[i + j] != pattern[j]) {
                        continue outer;
                    }
                }
                return i;
            }
            return -1;
        }
    }
}

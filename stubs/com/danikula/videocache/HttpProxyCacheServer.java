/* Stand-in for videocache (com.danikula.videocache): only the members this project calls. */
package com.danikula.videocache;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Dns;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * A local HTTP proxy on 127.0.0.1: the player asks it for a remote URL, it streams the file from
 * the server while writing it to the cache directory, and serves a complete cached copy from disk
 * (with Range support). Listeners hear the percentage cached; the oldest files are removed beyond
 * the size or count limits.
 */
public class HttpProxyCacheServer {
    private static final Pattern RANGE = Pattern.compile("[R,r]ange:[ ]?bytes=(\\d*)-");

    private final File cacheRoot;
    private final long maxCacheSize;
    private final int maxCacheFilesCount;
    private final OkHttpClient client;
    private final ServerSocket serverSocket;
    private final Thread acceptThread;
    private final Set<Socket> clients = Collections.newSetFromMap(new ConcurrentHashMap<Socket, Boolean>());
    private final Map<String, List<CacheListener>> listeners = new ConcurrentHashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());

    private HttpProxyCacheServer(Builder builder) {
        cacheRoot = builder.cacheRoot;
        cacheRoot.mkdirs();
        maxCacheSize = builder.maxCacheSize;
        maxCacheFilesCount = builder.maxCacheFilesCount;
        OkHttpClient.Builder http = new OkHttpClient.Builder();
        if (builder.dns != null) {
            http.dns(builder.dns);
        }
        client = http.build();
        try {
            serverSocket = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
        } catch (IOException e) {
            throw new IllegalStateException("Proxy can't listen", e);
        }
        acceptThread = new Thread(new Runnable() {
            @Override
            public void run() {
                acceptClients();
            }
        }, "videocache-proxy");
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    /** The proxy URL for a remote URL; local paths, and complete cached copies when allowed, are given directly. */
    public String getProxyUrl(String url, boolean allowCachedFileUri) {
        if (url == null || url.startsWith("/") || url.startsWith("file:")) {
            return url;
        }
        File cached = cacheFile(url);
        if (allowCachedFileUri && cached.exists()) {
            return android.net.Uri.fromFile(cached).toString();
        }
        // Unlike the library, which hands back the original URL when its proxy does not answer a
        // ping, this stub always returns a proxy URL.
        try {
            return "http://127.0.0.1:" + serverSocket.getLocalPort() + "/" + URLEncoder.encode(url, "UTF-8");
        } catch (IOException e) {
            return url;
        }
    }

    public boolean isAlive() {
        return acceptThread.isAlive() && !serverSocket.isClosed();
    }

    public void registerCacheListener(CacheListener listener, String url) {
        List<CacheListener> list = listeners.get(url);
        if (list == null) {
            list = new CopyOnWriteArrayList<>();
            listeners.put(url, list);
        }
        list.add(listener);
    }

    public void unregisterCacheListener(CacheListener listener) {
        for (List<CacheListener> list : listeners.values()) {
            list.remove(listener);
        }
    }

    /** Drops the connections being served. */
    public void shutdownClients() {
        for (Socket socket : clients) {
            closeQuietly(socket);
        }
        clients.clear();
    }

    public void shutdown() {
        shutdownClients();
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
        acceptThread.interrupt();
    }

    private void acceptClients() {
        while (!serverSocket.isClosed()) {
            try {
                final Socket socket = serverSocket.accept();
                clients.add(socket);
                Thread worker = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            serve(socket);
                        } catch (IOException ignored) {
                        } finally {
                            clients.remove(socket);
                            closeQuietly(socket);
                        }
                    }
                }, "videocache-client");
                worker.setDaemon(true);
                worker.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
        String requestLine = reader.readLine();
        if (requestLine == null) {
            return;
        }
        long offset = 0;
        for (String line = reader.readLine(); line != null && !line.isEmpty(); line = reader.readLine()) {
            Matcher matcher = RANGE.matcher(line);
            if (matcher.find() && !matcher.group(1).isEmpty()) {
                offset = Long.parseLong(matcher.group(1));
            }
        }
        String[] parts = requestLine.split(" ");
        String url = URLDecoder.decode(parts.length > 1 ? parts[1].substring(1) : "", "UTF-8");
        File cached = cacheFile(url);
        OutputStream out = socket.getOutputStream();
        if (cached.exists()) {
            serveFile(cached, offset, out);
        } else if (offset == 0) {
            fetchAndCache(url, cached, out);
        } else {
            pipe(url, offset, out);
        }
    }

    private static void writeHeaders(OutputStream out, long offset, long length, String mime) throws IOException {
        StringBuilder head = new StringBuilder(offset > 0 ? "HTTP/1.1 206 PARTIAL CONTENT\r\n" : "HTTP/1.1 200 OK\r\n")
                .append("Accept-Ranges: bytes\r\n")
                .append("Content-Type: ").append(mime == null ? "video/mp4" : mime).append("\r\n");
        if (length >= 0) {
            head.append("Content-Length: ").append(length - offset).append("\r\n");
            if (offset > 0) {
                head.append("Content-Range: bytes ").append(offset).append('-').append(length - 1).append('/').append(length).append("\r\n");
            }
        }
        out.write(head.append("\r\n").toString().getBytes("UTF-8"));
    }

    private static void serveFile(File file, long offset, OutputStream out) throws IOException {
        writeHeaders(out, offset, file.length(), null);
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(offset);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
        out.flush();
    }

    /** Streams a range the cache doesn't hold straight from the server. */
    private void pipe(String url, long offset, OutputStream out) throws IOException {
        Request request = new Request.Builder().url(url).header("Range", "bytes=" + offset + "-").build();
        try (Response response = client.newCall(request).execute()) {
            long length = response.body().contentLength();
            writeHeaders(out, offset, length < 0 ? -1 : length + (response.code() == 206 ? offset : 0), response.header("Content-Type"));
            InputStream in = response.body().byteStream();
            if (response.code() != 206) {
                in.skip(offset);
            }
            copy(in, out, null, 0, null, null);
        }
    }

    private void fetchAndCache(String url, File cached, OutputStream out) throws IOException {
        Request request = new Request.Builder().url(url).build();
        File partial = new File(cached.getPath() + ".download");
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                out.write(("HTTP/1.1 " + response.code() + " ERROR\r\nContent-Length: 0\r\n\r\n").getBytes("UTF-8"));
                return;
            }
            long length = response.body().contentLength();
            writeHeaders(out, 0, length, response.header("Content-Type"));
            boolean complete;
            try (FileOutputStream file = new FileOutputStream(partial)) {
                complete = copy(response.body().byteStream(), out, file, length, url, cached);
            }
            if (complete && (length < 0 || partial.length() == length) && partial.renameTo(cached)) {
                notifyListeners(cached, url, 100);
                trim();
            } else {
                partial.delete();
            }
        } catch (IOException e) {
            partial.delete();
            throw e;
        }
    }

    /** Copies to the client and the cache file; false if the client went away first. */
    private boolean copy(InputStream in, OutputStream out, OutputStream file, long length, String url, File cached) throws IOException {
        byte[] buffer = new byte[8192];
        long done = 0;
        int lastPercent = -1;
        boolean clientOpen = true;
        int n;
        while ((n = in.read(buffer)) != -1) {
            if (file != null) {
                file.write(buffer, 0, n);
            }
            if (clientOpen) {
                try {
                    out.write(buffer, 0, n);
                } catch (IOException e) {
                    clientOpen = false;
                    if (file == null) {
                        return false;
                    }
                }
            }
            done += n;
            if (file != null && length > 0) {
                int percent = (int) (done * 100 / length);
                if (percent != lastPercent && percent < 100) {
                    lastPercent = percent;
                    notifyListeners(cached, url, percent);
                }
            }
        }
        if (clientOpen) {
            out.flush();
        }
        return true;
    }

    private void notifyListeners(final File file, final String url, final int percent) {
        final List<CacheListener> list = listeners.get(url);
        if (list == null || list.isEmpty()) {
            return;
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                for (CacheListener listener : list) {
                    listener.onCacheAvailable(file, url, percent);
                }
            }
        });
    }

    /** Removes the least recently written files while the cache is over its limits. */
    private synchronized void trim() {
        File[] files = cacheRoot.listFiles();
        if (files == null) {
            return;
        }
        List<File> list = new ArrayList<>(Arrays.asList(files));
        Collections.sort(list, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        long size = 0;
        for (File file : list) {
            size += file.length();
        }
        // Here both limits apply at once; in the library, setting maxCacheFilesCount replaces the
        // size limit rather than adding to it.
        while (!list.isEmpty() && (size > maxCacheSize || list.size() > maxCacheFilesCount)) {
            File oldest = list.remove(0);
            size -= oldest.length();
            oldest.delete();
        }
    }

    private File cacheFile(String url) {
        try {
            StringBuilder name = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"))) {
                name.append(String.format("%02x", b));
            }
            // Cache files are named by the bare MD5 hex of the URL; the library also appends the
            // URL's file extension.
            return new File(cacheRoot, name.toString());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    public static final class Builder {
        private final File cacheRoot;
        private long maxCacheSize = 512L * 1024 * 1024;
        private int maxCacheFilesCount = Integer.MAX_VALUE;
        private Dns dns;

        public Builder(Context context) {
            File base = context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir();
            cacheRoot = new File(base, "video-cache");
        }

        public Builder maxCacheSize(long maxSize) {
            maxCacheSize = maxSize;
            return this;
        }

        public Builder maxCacheFilesCount(int count) {
            maxCacheFilesCount = count;
            return this;
        }

        public Builder dns(Dns dns) {
            this.dns = dns;
            return this;
        }

        public HttpProxyCacheServer build() {
            return new HttpProxyCacheServer(this);
        }
    }
}

/*
 * Stand-in for an obfuscated download-engine library (package c.c.a.c, names as the project calls
 * them; the library is not served): only the members this project calls.
 */
package c.c.a.c;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * A named download engine: downloads run on up to o(n) threads, each into "file.tmp" that is
 * renamed to the file when complete, reporting to its callback. Tasks are known by their meta
 * data (the last argument of e).
 */
public final class b_2 {
    private static final Map<String, b_2> ENGINES = new HashMap<>();

    private final Map<String, Task> tasks = new LinkedHashMap<>();
    private ExecutorService executor = Executors.newFixedThreadPool(1);
    private d_2 pathResolver;
    private g urlResolver;

    private b_2() {
    }

    /** The engine of this name, made on first use. */
    public static synchronized b_2 h(String name) {
        b_2 engine = ENGINES.get(name);
        if (engine == null) {
            engine = new b_2();
            ENGINES.put(name, engine);
        }
        return engine;
    }

    /** Number of downloads that run at once. */
    public synchronized void o(int threads) {
        executor.shutdown();
        executor = Executors.newFixedThreadPool(Math.max(1, threads));
    }

    public synchronized void n(d_2 resolver) {
        pathResolver = resolver;
    }

    public synchronized void p(g resolver) {
        urlResolver = resolver;
    }

    /** Starts (or finds) the download of url into savePath for meta; returns the file path. */
    public synchronized String e(a callback, String url, String savePath, String meta) {
        Task known = tasks.get(meta);
        if (known != null) {
            return known.filePath;
        }
        String filePath = pathResolver != null ? pathResolver.a(savePath) : savePath;
        Task task = new Task(callback, url, filePath, meta);
        tasks.put(meta, task);
        task.future = executor.submit(task);
        return filePath;
    }

    /** Whether a download for meta is queued or running. */
    public synchronized boolean l(String meta) {
        return tasks.containsKey(meta);
    }

    /** Whether a download for meta is queued and not started yet. */
    public synchronized boolean k(String meta) {
        Task task = tasks.get(meta);
        return task != null && !task.started;
    }

    public synchronized int j() {
        return tasks.size();
    }

    /** Cancels the downloads started with this url or meta data. */
    public synchronized void c(String key) {
        for (Task task : tasks.values().toArray(new Task[0])) {
            if (key != null && (key.equals(task.url) || key.equals(task.meta))) {
                task.cancel();
            }
        }
    }

    /** Stops every download. */
    public synchronized void m() {
        for (Task task : tasks.values().toArray(new Task[0])) {
            task.cancel();
        }
    }

    /** Forgets every download (stopping them). */
    public synchronized void d() {
        m();
        tasks.clear();
    }

    private synchronized void finished(Task task) {
        if (tasks.get(task.meta) == task) {
            tasks.remove(task.meta);
        }
    }

    private final class Task implements Runnable {
        final a callback;
        final String url;
        final String filePath;
        final String meta;
        volatile boolean started;
        volatile boolean cancelled;
        Future<?> future;

        Task(a callback, String url, String filePath, String meta) {
            this.callback = callback;
            this.url = url;
            this.filePath = filePath;
            this.meta = meta;
        }

        void cancel() {
            cancelled = true;
            if (future != null) {
                future.cancel(true);
            }
            finished(this);
        }

        private void report(int status, int percent, long speed, Exception error) {
            File file = new File(filePath == null ? "" : filePath);
            callback.a(url, file.getName(), filePath, file.getParent(), meta, status, percent, speed, error);
        }

        @Override
        public void run() {
            started = true;
            try {
                if (filePath == null || filePath.isEmpty()) {
                    throw new IOException("No path to save to");
                }
                g resolver;
                synchronized (b_2.this) {
                    resolver = urlResolver;
                }
                String address = resolver != null ? resolver.a(url) : url;
                if (address == null || address.isEmpty()) {
                    throw new IOException("No address to download from");
                }
                download(address);
            } catch (Exception e) {
                if (!cancelled) {
                    report(-1, 0, 0, e);
                }
            } finally {
                finished(this);
            }
        }

        private void download(String address) throws IOException {
            File file = new File(filePath);
            File tmp = new File(filePath + ".tmp");
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            long offset = callback.b() && tmp.exists() ? tmp.length() : 0;
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (offset > 0) {
                connection.setRequestProperty("Range", "bytes=" + offset + "-");
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                connection.disconnect();
                throw new IOException("HTTP " + code);
            }
            if (code == HttpURLConnection.HTTP_OK) {
                offset = 0;
            }
            long length = connection.getContentLengthLong();
            long total = length < 0 ? -1 : length + offset;
            report(1, 0, 0, null);
            long done = offset;
            long startTime = System.currentTimeMillis();
            int lastPercent = -1;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(tmp, offset > 0)) {
                byte[] buffer = new byte[16 * 1024];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    if (cancelled) {
                        return;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    int percent = total > 0 ? (int) (done * 100 / total) : 0;
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        long elapsed = Math.max(1, System.currentTimeMillis() - startTime);
                        report(2, percent, (done - offset) * 1000 / elapsed, null);
                    }
                }
            } finally {
                connection.disconnect();
            }
            if (total > 0 && done != total) {
                throw new IOException("Download ended at " + done + " of " + total + " bytes");
            }
            if ((file.exists() && !file.delete()) || !tmp.renameTo(file)) {
                throw new IOException("Can't move the download to " + filePath);
            }
            report(3, 100, 0, null);
        }
    }
}

package tv.danmaku.ijk.media.player;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Stand-in for ijkplayer's decoders (the video decoder is not rebuilt). It "plays" a file or URL
 * in real time on a main-looper timer and decodes nothing. The length and the audio tracks are
 * read with MediaExtractor when it can; otherwise the source lasts DEFAULT_DURATION_MS and holds
 * two audio tracks (original and accompaniment). As a decoder plays out its last frames and drains
 * its audio output before it reports completion, the position runs on past that length by END_TAIL_MS
 * and completion comes at its end. A URL is read through to its end with the given
 * headers, as a decoder fetches its input; a missing file or a failed request is an error.
 * Listeners are called on the main looper.
 */
public abstract class AbstractMediaPlayer implements IMediaPlayer {
    public static final long DEFAULT_DURATION_MS = 240_000;
    public static final long END_TAIL_MS = 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable completion = this::complete;
    private OnPreparedListener onPrepared;
    private OnCompletionListener onCompletion;
    private OnErrorListener onError;
    private OnInfoListener onInfo;

    private String path;
    private Map<String, String> headers;
    private int audioSessionId;
    private volatile Thread reader;
    private long duration = DEFAULT_DURATION_MS;
    private int audioTracks = 2;
    private int selectedTrack;
    private boolean prepared, playing, playWhenPrepared, rendered;
    /** Position at startedAt; the played time since then is added while playing. */
    private long position;
    private long startedAt;

    public void setOnPreparedListener(OnPreparedListener l) { onPrepared = l; }

    public void setOnCompletionListener(OnCompletionListener l) { onCompletion = l; }

    public void setOnErrorListener(OnErrorListener l) { onError = l; }

    public void setOnInfoListener(OnInfoListener l) { onInfo = l; }

    public void setDataSource(Context context, String path, Map<String, String> headers) {
        this.path = path;
        this.headers = headers;
        audioSessionId = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).generateAudioSessionId();
    }

    public void prepareAsync() {
        Uri uri = Uri.parse(path);
        String scheme = uri.getScheme();
        if (scheme == null || "file".equals(scheme)) {
            File file = new File(scheme == null ? path : uri.getPath());
            if (!file.isFile()) {
                handler.post(() -> error(MEDIA_ERROR_IO));
                return;
            }
            probe(file.getPath());
            handler.post(this::onPrepared);
        } else if (scheme.startsWith("http")) {
            Thread t = new Thread(() -> fetch(Thread.currentThread()), "decoder-stand-in");
            reader = t;
            t.setDaemon(true);
            t.start();
        } else {
            handler.post(this::onPrepared);
        }
    }

    /** Reads the length and the number of audio tracks when the source can be demuxed. */
    private void probe(String source) {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(source, headers);
            int audio = 0;
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio/")) audio++;
                if (format.containsKey(MediaFormat.KEY_DURATION)) duration = format.getLong(MediaFormat.KEY_DURATION) / 1000;
            }
            if (audio > 0) audioTracks = audio;
        } catch (Exception | LinkageError ignored) {
            // not readable here: the fixed length and two tracks stay
        } finally {
            extractor.release();
        }
    }

    private void fetch(Thread self) {
        probe(path);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(path).openConnection();
            if (headers != null) {
                for (Map.Entry<String, String> h : headers.entrySet()) connection.setRequestProperty(h.getKey(), h.getValue());
            }
            try (InputStream in = connection.getInputStream()) {
                handler.post(() -> { if (reader == self) onPrepared(); });
                byte[] buffer = new byte[16 * 1024];
                while (reader == self && in.read(buffer) != -1) {
                    // consumed as a decoder would
                }
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            handler.post(() -> { if (reader == self) error(MEDIA_ERROR_IO); });
        }
    }

    private void onPrepared() {
        prepared = true;
        if (onPrepared != null) onPrepared.onPrepared(this);
        if (playWhenPrepared) start();
    }

    private void error(int extra) {
        stop();
        if (onError != null) onError.onError(this, MEDIA_ERROR_UNKNOWN, extra);
    }

    private void complete() {
        position = duration + END_TAIL_MS;
        playing = false;
        if (onCompletion != null) onCompletion.onCompletion(this);
    }

    public void start() {
        if (!prepared) {
            playWhenPrepared = true;
            return;
        }
        if (playing) return;
        if (position >= duration + END_TAIL_MS) position = 0;
        playing = true;
        startedAt = SystemClock.uptimeMillis();
        handler.postDelayed(completion, duration + END_TAIL_MS - position);
        if (!rendered) {
            rendered = true;
            if (onInfo != null) onInfo.onInfo(this, MEDIA_INFO_VIDEO_RENDERING_START, 0);
        }
    }

    public void pause() {
        playWhenPrepared = false;
        if (!playing) return;
        position = getCurrentPosition();
        playing = false;
        handler.removeCallbacks(completion);
    }

    public void seekTo(long msec) {
        position = Math.max(0, Math.min(msec, duration));
        if (playing) {
            startedAt = SystemClock.uptimeMillis();
            handler.removeCallbacks(completion);
            handler.postDelayed(completion, duration + END_TAIL_MS - position);
        }
    }

    public void stop() {
        pause();
        prepared = false;
        reader = null;
    }

    public void release() {
        stop();
        handler.removeCallbacksAndMessages(null);
        onPrepared = null;
        onCompletion = null;
        onError = null;
        onInfo = null;
    }

    public boolean isPlaying() {
        return playing;
    }

    public boolean isPrepared() {
        return prepared;
    }

    @Override
    public long getCurrentPosition() {
        return playing ? Math.min(duration + END_TAIL_MS, position + SystemClock.uptimeMillis() - startedAt) : position;
    }

    @Override
    public long getDuration() {
        return duration;
    }

    @Override
    public boolean supportSeekStart() {
        return false;
    }

    public int getAudioSessionId() {
        return audioSessionId;
    }

    public int getAudioTrackCount() {
        return audioTracks;
    }

    /** Selects one of the audio tracks, counted from 0. */
    public void selectTrack(int index) {
        if (index >= 0 && index < audioTracks) selectedTrack = index;
    }

    public int getSelectedTrack() {
        return selectedTrack;
    }
}

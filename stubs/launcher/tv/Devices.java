/*
 * The TV stand-in's devices (not part of the app). The microphone: Robolectric's AudioRecord reads a 440 Hz tone,
 * 16-bit at 44.1 kHz on each channel, paced to real time; recording is permitted and the box has a microphone. The
 * USB mic dongle (command "dongle"): a device with the ids of res/xml/device_filter.xml, permission granted,
 * announced by ACTION_USB_DEVICE_ATTACHED; its control requests answer the handshake as a protocol-2 dongle and print
 * each setting it receives. The BLE mic (command "blemic"): the mic SDK stand-in reports it connected. The audio
 * effect engine: the player's Equalizer (5 bands, the 10 standard presets) and BassBoost start from flat levels and
 * strength 0 instead of the shadow's unset values; the equalizer prints each band level it is given. The speaker: a MediaPlayer plays a local audio file (a recording
 * played back) for as long as its 128 kbit/s MP3 lasts, and a URL the server answers for as long as its bytes last at
 * that rate. The video view: it plays its path on such a MediaPlayer, as the platform's does; a path that neither the
 * disk nor the server has reports an error to its error listener. The web engine: a page load reaches the page's client (started,
 * finished); it runs no page script (command "js" makes the page's calls). The package installer: a committed
 * session's package is taken when it is an archive, as an APK is, and refused as invalid otherwise; the answer reaches
 * the session's status receiver with EXTRA_STATUS, as Android sends it.
 */
package tv;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import com.sabinetek.swiss.provide.SWDeviceManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEqualizer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

public final class Devices {
    private static final int SAMPLE_RATE = 44100;

    private Devices() {
    }

    public static void install(Application app) {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        // The box's own storage, where downloads (songs, the launch video, app updates) go.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            private final int channels = record.getChannelCount();
            private long frame;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                int frames = size / (2 * channels);
                for (int i = 0; i < frames; i++, frame++) {
                    short value = (short) (8000 * Math.sin(2 * Math.PI * 440 * frame / SAMPLE_RATE));
                    for (int c = 0; c < channels; c++) {
                        int at = offset + 2 * (i * channels + c);
                        data[at] = (byte) value;
                        data[at + 1] = (byte) (value >> 8);
                    }
                }
                try {
                    Thread.sleep(frames * 1000L / SAMPLE_RATE);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return frames * 2 * channels;
            }
        });
        ShadowMediaPlayer.setMediaInfoProvider(Devices::localAudio);
    }

    /** The network cable comes out (or back in): the active network changes and the connectivity broadcast goes out. */
    public static void network(Application app, boolean on) {
        android.net.NetworkInfo lan = org.robolectric.shadows.ShadowNetworkInfo.newInstance(on
                ? android.net.NetworkInfo.DetailedState.CONNECTED : android.net.NetworkInfo.DetailedState.DISCONNECTED,
                android.net.ConnectivityManager.TYPE_ETHERNET, 0, on,
                on ? android.net.NetworkInfo.State.CONNECTED : android.net.NetworkInfo.State.DISCONNECTED);
        shadowOf((android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(on ? lan : null);
        app.sendBroadcast(new android.content.Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(android.net.ConnectivityManager.EXTRA_NETWORK_INFO, lan));
    }

    public static void attachDongle(Application app) {
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 4660, 22136, 0, 0, 0, "Mic dongle",
                "Mic dongle", "1.0", new android.hardware.usb.UsbConfiguration[0], "1", false, true, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
        UsbManager manager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        shadowOf(manager).addOrUpdateUsbDevice(device, true);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        System.out.println("dongle attached");
    }

    private static ShadowMediaPlayer.MediaInfo localAudio(DataSource source) {
        String path = ReflectionHelpers.getField(source, "dataSource");
        File file = new File(path);
        long length = file.isFile() ? file.length() : -1;
        if (path.startsWith("http")) {
            try {
                java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(path).openConnection();
                length = c.getResponseCode() == 200 ? c.getContentLengthLong() : -1;
                c.disconnect();
            } catch (java.io.IOException e) {
                length = -1;
            }
        }
        return length >= 0 ? new ShadowMediaPlayer.MediaInfo((int) (length * 8 / 128), 0) : null;
    }

    static void connectBleMic() {
        SWDeviceManager.getInstance().setConnected(true);
        System.out.println("BLE mic connected");
    }

    /** The dongle's side of the USB control requests (DongleProtocol.Order). */
    @Implements(UsbDeviceConnection.class)
    public static class DongleConnection extends ShadowUsbDeviceConnection {
        private static boolean greeted;

        @Implementation
        @Override
        protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
            switch (value) {
                case 45072:
                    greeted = "CALNOVO".equals(new String(buffer, 0, length));
                    break;
                case 61456:
                    if (!greeted) return -1;
                    buffer[0] = 2;
                    buffer[1] = 1;
                    break;
                case 45059:
                    System.out.println("dongle: voice " + buffer[0]);
                    break;
                case 45068:
                    System.out.println("dongle: reverb " + buffer[0]);
                    break;
                case 45069:
                    System.out.println("dongle: output " + buffer[0]);
                    break;
                default:
                    return -1;
            }
            return length;
        }
    }

    private static ByteBuffer value(int bytes) {
        return ByteBuffer.allocate(bytes).order(ByteOrder.nativeOrder());
    }

    /** The equalizer's starting values: flat bands, the 10 standard presets, none chosen. */
    @Implements(Equalizer.class)
    public static class EffectEqualizer extends ShadowEqualizer {
        private static final String[] PRESETS = {"Normal", "Classical", "Dance", "Flat", "Folk", "Heavy Metal",
                "Hip Hop", "Jazz", "Pop", "Rock"};
        private static final int[] CENTER_MILLIHERTZ = {60000, 230000, 910000, 3600000, 14000000};

        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
            ByteBuffer param = parameter.duplicate().order(ByteOrder.nativeOrder());
            int id = param.getInt(0);
            int arg = param.capacity() >= 8 ? param.getInt(4) : 0;
            switch (id) {
                case 1: // level range, millibel
                    return Optional.of((ByteBuffer) value(4).putShort((short) -1500).putShort((short) 1500).rewind());
                case 2: // band level
                    return Optional.of((ByteBuffer) value(2).putShort((short) 0).rewind());
                case 3: // centre frequency
                    return Optional.of((ByteBuffer) value(4).putInt(CENTER_MILLIHERTZ[Math.min(arg, 4)]).rewind());
                case 6: // current preset
                    return Optional.of((ByteBuffer) value(2).putShort((short) -1).rewind());
                case 7: // number of presets
                    return Optional.of((ByteBuffer) value(2).putShort((short) PRESETS.length).rewind());
                case 8: // preset name
                    return Optional.of(ByteBuffer.wrap((PRESETS[arg] + "\0").getBytes(StandardCharsets.ISO_8859_1)));
                default:
                    return super.getDefaultParameter(parameter);
            }
        }

        /** Prints each band level it is given. */
        @Implementation
        @Override
        protected int native_setParameter(int psize, byte[] param, int vsize, byte[] value) {
            ByteBuffer p = ByteBuffer.wrap(param).order(ByteOrder.nativeOrder());
            if (psize >= 8 && p.getInt(0) == 2) { // band level, millibel
                System.out.println("equalizer: band " + p.getInt(4) + " level "
                        + ByteBuffer.wrap(value).order(ByteOrder.nativeOrder()).getShort(0) / 100 + " dB");
            }
            return super.native_setParameter(psize, param, vsize, value);
        }
    }

    /** The bass boost's starting values: strength supported, 0. */
    @Implements(BassBoost.class)
    public static class EffectBassBoost extends ShadowAudioEffect {
        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
            int id = parameter.duplicate().order(ByteOrder.nativeOrder()).getInt(0);
            if (id == 0) return Optional.of((ByteBuffer) value(4).putInt(1).rewind());
            if (id == 1) return Optional.of((ByteBuffer) value(2).putShort((short) 0).rewind());
            return super.getDefaultParameter(parameter);
        }
    }

    /** The video view: its path plays on a MediaPlayer (prepared, started, paused, completed as the player's shadow runs it). */
    @Implements(android.widget.VideoView.class)
    public static class Video extends org.robolectric.shadows.ShadowVideoView {
        private android.media.MediaPlayer player;
        private boolean prepared;

        @Implementation
        @Override
        protected void setVideoPath(String path) {
            stopPlayback();
            super.setVideoPath(path);
            player = new android.media.MediaPlayer();
            player.setOnPreparedListener(mp -> {
                prepared = true;
                if (getOnPreparedListener() != null) getOnPreparedListener().onPrepared(mp);
                if (getCurrentVideoState() == START) mp.start();
            });
            player.setOnCompletionListener(mp -> {
                if (getOnCompletionListener() != null) getOnCompletionListener().onCompletion(mp);
            });
            player.setOnErrorListener((mp, what, extra) -> getOnErrorListener() != null && getOnErrorListener().onError(mp, what, extra));
            try {
                player.setDataSource(path);
                player.prepareAsync();
            } catch (java.io.IOException | IllegalArgumentException e) { // no media info: nobody has the path
                android.media.MediaPlayer failed = player;
                new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
                    if (getOnErrorListener() != null) getOnErrorListener().onError(failed,
                            android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN, android.media.MediaPlayer.MEDIA_ERROR_IO);
                });
            }
        }

        @Implementation
        @Override
        protected void start() {
            super.start();
            if (prepared) player.start();
        }

        @Implementation
        @Override
        protected void pause() {
            super.pause();
            if (prepared) player.pause();
        }

        @Implementation
        @Override
        protected void stopPlayback() {
            super.stopPlayback();
            if (player != null) player.release();
            player = null;
            prepared = false;
        }

        @Implementation
        @Override
        protected boolean isPlaying() {
            return prepared && player.isPlaying();
        }

        @Implementation
        @Override
        protected int getDuration() {
            return prepared ? player.getDuration() : -1;
        }

        @Implementation
        @Override
        protected int getCurrentPosition() {
            return prepared ? player.getCurrentPosition() : 0;
        }
    }

    /** The web engine: a page's load runs through, so the page's client hears it start and finish. */
    @Implements(android.webkit.WebView.class)
    public static class WebEngine extends org.robolectric.shadows.ShadowWebView {
        @Implementation
        @Override
        protected void loadUrl(String url) {
            performSuccessfulPageLoadClientCallbacks();
            super.loadUrl(url);
        }
    }

    /** The system's package installer (Robolectric's own calls every commit a success and sends no status). */
    @Implements(android.content.pm.PackageInstaller.Session.class)
    public static class Installer extends org.robolectric.shadows.ShadowPackageInstaller.ShadowSession {
        private final java.io.ByteArrayOutputStream written = new java.io.ByteArrayOutputStream();

        @Implementation
        @Override
        protected java.io.OutputStream openWrite(String name, long offset, long length) throws java.io.IOException {
            return new java.io.FilterOutputStream(super.openWrite(name, offset, length)) {
                @Override
                public void write(byte[] b, int off, int len) {
                    written.write(b, off, len);
                }

                @Override
                public void write(int b) {
                    written.write(b);
                }
            };
        }

        @Implementation
        @Override
        protected void commit(android.content.IntentSender statusReceiver) {
            boolean archive;
            try (java.util.zip.ZipInputStream zip = new java.util.zip.ZipInputStream(
                    new java.io.ByteArrayInputStream(written.toByteArray()))) {
                archive = zip.getNextEntry() != null;
            } catch (java.io.IOException e) {
                archive = false;
            }
            Intent status = new Intent().putExtra(android.content.pm.PackageInstaller.EXTRA_STATUS, archive
                    ? android.content.pm.PackageInstaller.STATUS_SUCCESS : android.content.pm.PackageInstaller.STATUS_FAILURE_INVALID);
            try {
                statusReceiver.sendIntent(org.robolectric.RuntimeEnvironment.getApplication(), 0, status, null, null);
            } catch (android.content.IntentSender.SendIntentException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}

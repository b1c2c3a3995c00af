/*
 * Launch screen that prepares stored settings and the player decoder type, then hands control to
 * the main screen. onCreate calls PlayerManager.saveRestorePlay, resets user and payment
 * preference keys, chooses a decoder type, reads extras from the launching intent and shows a
 * splash fragment built from them. The fragment reports back through the jump listener methods,
 * which reset volume and pitch, start MainActivity and finish this activity. Auto-size density
 * conversion is re-applied before opening a page and after back navigation.
 */
package cn.calnovo.karaoke.box.activity;

import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;

import androidx.annotation.NonNull;

import com.orhanobut.logger.Logger;

import cn.calnovo.karaoke.box.activity.base.BaseActivity;
import cn.calnovo.karaoke.box.base.AppSettings;
import cn.calnovo.karaoke.box.storage.PreferenceStore;
import cn.calnovo.karaoke.box.consts.Preference;
import cn.calnovo.karaoke.box.databinding.ActivitySplashBinding;
import cn.calnovo.karaoke.box.fragment.SplashFragment;
import cn.calnovo.karaoke.box.fragment.base.BaseSplashFragment;
import cn.calnovo.karaoke.box.open.R;
import cn.calnovo.karaoke.box.player.core.PlayerManager;
import cn.calnovo.karaoke.box.utils.APPUtils;

import me.jessyan.autosize.AutoSizeCompat;
import me.jessyan.autosize.utils.AutoSizeUtils;

import tv.danmaku.ijk.media.player.render.opengl.GLSurfaceTextureTool;

public class SplashActivity extends BaseActivity<ActivitySplashBinding> implements BaseSplashFragment.JumpListener {

    @Override
    protected ActivitySplashBinding inflateBinding(@NonNull LayoutInflater inflater) {
        return ActivitySplashBinding.inflate(inflater);
    }

    /**
     * Set by readOpenExtras and passed into the fragment arguments; it stays null or empty when
     * the intent carries nothing.
     */
    private String openExtras;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PlayerManager.getInstance().saveRestorePlay();

        resetUserState();

        // A missing surface texture is only logged, and startup carries on.
        if (GLSurfaceTextureTool.INSTANCE.getSurfaceTexture() == null) {
            Logger.e("GLSurfaceTextureTool.INSTANCE");
        }

        initDecodeMode();
        // Must run before showSplashFragment, because the fragment arguments are built from
        // openExtras.
        readOpenExtras();
        showSplashFragment();
    }

    private void initDecodeMode() {
        // The default "0" falls through to probing; a stored value that is not numeric makes
        // parseInt throw. Values 1 to 3 are applied directly, so "2" sets type 2 and skips the
        // probe, while "0" or "4" does not.
        int type = Integer.parseInt(PreferenceStore.getInstance().getString(Preference.USER_DECODE_MODE, "0"));

        if (type > 0 && type < 4) {
            APPUtils.setPlayerType(this, type);
            return;
        }

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        boolean bool = sharedPreferences.getBoolean(getResources().getString(R.string.player_user_define_flag), false);
        // The flag is set below once a probe has forced type 3, so later launches skip probing.
        if (bool) return;

        MediaPlayer tmpMediaPlayer = null;
        int mAudioTracksCount = 0;

        // Probe a sample file: if the system player does not report both audio tracks, fall back to player type 3
        try {
            tmpMediaPlayer = MediaPlayer.create(this, R.raw.tmp_mp2_264);
            MediaPlayer.TrackInfo trackInfo[] = tmpMediaPlayer.getTrackInfo();
            if (trackInfo != null) {
                for (MediaPlayer.TrackInfo info : trackInfo) {

                    // 2 is MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO, so only audio tracks are
                    // counted.
                    if (info.getTrackType() == 2) {
                        mAudioTracksCount++;
                    }
                }
            }

            tmpMediaPlayer.reset();
            tmpMediaPlayer.release();

            // For example, one audio track found sets type 3 and saves the flag. Exactly two
            // stores nothing, so the probe runs again on the next launch.
            if (mAudioTracksCount != 2) {
                APPUtils.setPlayerType(this, 3);

                sharedPreferences.edit().putBoolean(getResources().getString(R.string.player_user_define_flag), true).apply();
            }
        } catch (Exception ex) {
            Logger.d(ex.toString());
            if (tmpMediaPlayer != null) {
                tmpMediaPlayer.release();
            }
        }
    }

    private void resetUserState() {

        String user_clear = PreferenceStore.getInstance().getString("USER_CLEAR", "false");

        // A missing key reads as "false", so on first launch privacy consent is reset and
        // USER_CLEAR is marked, and this never repeats.
        if ("false".equals(user_clear)) {
            PreferenceStore.getInstance().putString("PRIVACY_PROTOCOL_IS_AGREE", "false");
            PreferenceStore.getInstance().putString("USER_CLEAR", "true");
        }

        // The payment countdown values are cleared on every launch.
        PreferenceStore.getInstance().putString("PAYMENT_COUNTDOWN_PASSED", "0");
        PreferenceStore.getInstance().putString("PAYMENT_LEAVE_TIME", "0");

    }

    private void readOpenExtras() {
        openExtras = AppSettings.getInstance().parseDataFromIntent(getIntent());
        Logger.e("OpenExtrasData-1->" + openExtras);
        // identity is applied only to non-empty extras.
        if (!TextUtils.isEmpty(openExtras)) {
            openExtras = AppSettings.getInstance().identity(openExtras);
            Logger.e("OpenExtrasData-2->" + openExtras);
        }
    }

    private void showSplashFragment() {
        replaceFragment(SplashFragment.class, BaseSplashFragment.createArguments(openExtras));
    }

    @Override
    protected int getContainerId() {
        return R.id.fl_content;
    }

    @Override
    public void onJumpWithAction(String action) {
        // Volume and pitch are reset before each jump; a failure is only printed, so navigation
        // still happens.
        try {
            PreferenceStore.getInstance().putString("MEDIAPLAYER_VOLUME", "100");
            PreferenceStore.getInstance().putString("PITCH", "1.0");
        } catch (Exception e) {
            e.printStackTrace();
        }
        MainActivity.startWithActionTarget(this, action);
        // Finishing removes the splash from the back stack.
        finish();
    }

    @Override
    public void onJumpNext(String action) {
        try {
            PreferenceStore.getInstance().putString("MEDIAPLAYER_VOLUME", "100");
            PreferenceStore.getInstance().putString("PITCH", "1.0");
        } catch (Exception e) {
            e.printStackTrace();
        }
        MainActivity.startWithSkVoice(this, action);
        finish();
    }
    private void applyAutoSize(){
        // The converted value is discarded; only the call is made.
        AutoSizeUtils.mm2px(this, 2f);
        AutoSizeCompat.autoConvertDensityOfGlobal(getResources());
    }

    @Override
    public void openPageWithBundle(@NonNull Class target, Bundle bundle){
        applyAutoSize();
        super.openPageWithBundle(target, bundle);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Density is reconverted after super has handled back navigation.
        applyAutoSize();
    }
}

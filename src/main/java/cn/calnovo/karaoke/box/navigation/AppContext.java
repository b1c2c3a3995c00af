package cn.calnovo.karaoke.box.navigation;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import cn.calnovo.karaoke.box.activity.base.BaseActivity;
import cn.calnovo.karaoke.box.consts.ConstPage;
import cn.calnovo.karaoke.box.dialog.ToastHelper;
import cn.calnovo.karaoke.box.fragment.CampaignFragment;
import cn.calnovo.karaoke.box.fragment.CommonEpgFragment;
import cn.calnovo.karaoke.box.fragment.MusicListPlayFragment;
import cn.calnovo.karaoke.box.fragment.MusicsFragment;
import cn.calnovo.karaoke.box.fragment.SingerMusicFragment;
import cn.calnovo.karaoke.box.fragment.base.BaseFragment;
import cn.calnovo.karaoke.box.open.R;

import com.calnovo.epg.model.target.TargetPageOpen;
import com.calnovo.epg.model.target.TargetUrlOpen;
import com.calnovo.epg.model.target.TargetWebOpen;

/**
 * Opens the screen a target names (EPG tiles, push, campaign pages, the screen saver, action
 * queries): app pages by page code, song lists, web pages, EPG screens and local apps.
 */
public final class AppContext {

    private AppContext() {
    }

    public static Class<?> getMusicsFragmentClass() {
        return MusicsFragment.class;
    }

    public static Class<?> getSingerDetailPage() {
        return SingerMusicFragment.class;
    }

    public static Class<?> getCategoryDetailPage() {
        return MusicsFragment.class;
    }

    /**
     * An app page by its page code; a code this build has no page for shows the update notice.
     */
    public static void openPage(BaseActivity activity, TargetPageOpen target, String title) {
        if (activity == null || target == null) return;
        ConstPage page = ConstPage.convert(target.getPageCode());
        Class<?> pageClass = page == null ? null : page.getClazz();
        if (pageClass == null) {
            ToastHelper.getInstance().showBottomText(activity, activity.getString(R.string.notice_need_update_to_use));
            return;
        }
        Bundle args = new Bundle();
        args.putString("TITLE", title);
        activity.openPageWithBundle(pageClass, args);
    }

    public static void openPage(BaseFragment fragment, TargetPageOpen target, String title) {
        openPage(fragment.getBaseActivity(), target, title);
    }

    /**
     * The song list the target names.
     */
    public static void openUrl(BaseActivity activity, TargetUrlOpen target, String title) {
        if (activity == null || target == null) return;
        activity.openPageWithBundle(getMusicsFragmentClass(), songListArgs(target, title));
    }

    public static void openUrl(BaseFragment fragment, TargetUrlOpen target, String title) {
        openUrl(fragment.getBaseActivity(), target, title);
    }

    /**
     * The song list on the playing list page; in ambience mode it plays as the ambience.
     */
    public static void openSongList(BaseActivity activity, TargetUrlOpen target, String title, boolean ambienceMode) {
        if (activity == null || target == null) return;
        Bundle args = songListArgs(target, title);
        args.putBoolean("AMBIENCE_MODE", ambienceMode);
        activity.openPageWithBundle(MusicListPlayFragment.class, args);
    }

    private static Bundle songListArgs(TargetUrlOpen target, String title) {
        Bundle args = new Bundle();
        args.putString("TITLE", title);
        args.putString("MESSAGE_NS", target.getNs());
        args.putString("MESSAGE_TYPE", target.getType());
        args.putString("MESSAGE_ID", target.getId());
        return args;
    }

    public static void openWeb(BaseActivity activity, TargetWebOpen target, String title) {
        if (activity == null || target == null) return;
        activity.openPageWithBundle(CampaignFragment.class, CampaignFragment.createBrowserBundle(target.getUrl(), ""));
    }

    /**
     * The web page on a white background when showWhite is set.
     */
    public static void openWeb(BaseActivity activity, TargetWebOpen target, String title, Boolean showWhite) {
        if (activity == null || target == null) return;
        activity.openPageWithBundle(CampaignFragment.class,
                CampaignFragment.createWhiteBrowserBundle(target.getUrl(), "", Boolean.TRUE.equals(showWhite)));
    }

    public static void openWeb(BaseFragment fragment, TargetWebOpen target, String title) {
        openWeb(fragment.getBaseActivity(), target, title);
    }

    /**
     * An EPG screen of tiles, by its id.
     */
    public static void openEpg(BaseActivity activity, String epgId, String title) {
        if (activity == null) return;
        Bundle args = new Bundle();
        args.putString("screenId", epgId);
        args.putString("title", title);
        activity.openPageWithBundle(CommonEpgFragment.class, args);
    }

    /**
     * An app installed on the device, started by its launch activity.
     */
    public static void openLocalApp(Fragment fragment, ResolveInfo app) {
        if (fragment.getContext() == null || app == null || app.activityInfo == null) return;
        Intent intent = fragment.getContext().getPackageManager().getLaunchIntentForPackage(app.activityInfo.packageName);
        if (intent == null) return;
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        fragment.startActivity(intent);
    }
}

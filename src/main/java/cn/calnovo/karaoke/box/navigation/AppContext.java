package cn.calnovo.karaoke.box.navigation;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import cn.calnovo.karaoke.box.activity.base.BaseActivity;
import cn.calnovo.karaoke.box.consts.ConstPage;
import cn.calnovo.karaoke.box.dialog.ToastHelper;
import cn.calnovo.karaoke.box.fragment.CampaignFragment;
import cn.calnovo.karaoke.box.fragment.CommonEpgFragment;
import cn.calnovo.karaoke.box.fragment.ProductDetailFragment;
import cn.calnovo.karaoke.box.fragment.MusicListPlayFragment;
import cn.calnovo.karaoke.box.fragment.MusicsFragment;
import cn.calnovo.karaoke.box.fragment.SingerMusicFragment;
import cn.calnovo.karaoke.box.fragment.base.BaseFragment;
import cn.calnovo.karaoke.box.model.event.EventWebDialog;
import cn.calnovo.karaoke.box.model.net.DyDialogBean;
import cn.calnovo.karaoke.box.open.R;
import cn.calnovo.karaoke.box.utils.EventPoster;

import com.calnovo.epg.view.EpgItemView;

import com.calnovo.epg.model.target.TargetAdOpen;
import com.calnovo.epg.model.target.TargetApkGroup;
import com.calnovo.epg.model.target.TargetApkOpen;
import com.calnovo.epg.model.target.TargetGoodsOpen;
import com.calnovo.epg.model.target.TargetPageOpen;
import com.calnovo.epg.model.target.TargetSendBroadcast;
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
        if (page.getAlbumNs() != null) {
            // a list page reads its menu from these, as a page opened by code gets them
            args.putString("MESSAGE_NS", page.getAlbumNs());
            args.putString("MESSAGE_TYPE", "album");
            args.putString("MESSAGE_ID", "home");
        }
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

    /**
     * A goods (product) detail page.
     */
    public static void openGoods(BaseActivity activity, TargetGoodsOpen target, String title) {
        if (activity == null || target == null) return;
        Bundle args = new Bundle();
        args.putString("TITLE", title);
        args.putString("MESSAGE_NS", target.getNs());
        args.putString("MESSAGE_TYPE", target.getType());
        args.putString("MESSAGE_ID", target.getId());
        activity.openPageWithBundle(ProductDetailFragment.class, args);
    }

    public static void openGoods(BaseFragment fragment, TargetGoodsOpen target, String title) {
        openGoods(fragment.getBaseActivity(), target, title);
    }

    /**
     * From the screen saver, which has tracked the open itself.
     */
    public static void openGoods(BaseActivity activity, TargetGoodsOpen target, String title, boolean fromScreenSaver) {
        openGoods(activity, target, title);
    }

    /**
     * An advertisement: its page, on the web page.
     */
    public static void openAd(BaseActivity activity, TargetAdOpen target, String title) {
        if (activity == null || target == null) return;
        activity.openPageWithBundle(CampaignFragment.class, CampaignFragment.createBrowserBundle(target.getUrl(), ""));
    }

    public static void openAd(BaseActivity activity, TargetAdOpen target, String title, boolean fromScreenSaver) {
        openAd(activity, target, title);
    }

    /**
     * Sends the target's broadcast, to its package when one is named.
     */
    public static void sendBroadcast(BaseActivity activity, TargetSendBroadcast target) {
        if (activity == null || target == null || target.getAction() == null) return;
        Intent intent = new Intent(target.getAction());
        if (target.getPackageName() != null) {
            intent.setPackage(target.getPackageName());
        }
        if (target.getData() != null) {
            intent.putExtra("data", target.getData());
        }
        activity.sendBroadcast(intent);
    }

    /**
     * A web dialog of the given content, as the pages' dynamic dialogs show.
     */
    public static void openDialog(DyDialogBean bean) {
        if (bean == null) return;
        EventPoster.postEvent(new EventWebDialog(bean.getPriority(), true, Long.valueOf(bean.getShowTime() * 1000L),
                "dynamicDialog", bean.getContent()));
    }

    /**
     * The app of an app tile (TargetApkOpen kept on the tile), when it is installed.
     */
    public static void openApk(BaseActivity activity, EpgItemView view) {
        if (activity == null || view == null || view.getEpgChild() == null) return;
        Object data = view.getEpgChild().dataObject;
        if (data instanceof TargetApkOpen) {
            launchPackage(activity, ((TargetApkOpen) data).getPackageName());
        }
    }

    /**
     * The first app of the group that is installed.
     */
    public static void openApkGroup(BaseActivity activity, TargetApkGroup target, String title) {
        if (activity == null || target == null || target.getPackageNames() == null) return;
        for (String packageName : target.getPackageNames()) {
            if (launchPackage(activity, packageName)) return;
        }
        ToastHelper.getInstance().showBottomText(activity, activity.getString(R.string.notice_need_update_to_use));
    }

    private static boolean launchPackage(Context context, String packageName) {
        if (packageName == null) return false;
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) return false;
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return true;
    }
}

/*
 * Static helpers for a song's local flags: favorite (collect) and dislike toggles, plus the
 * download state of a list. Each toggle writes the new flag on the MusicInfo and saves it,
 * restoring the old value if the save fails. Only after a successful save does it show a toast and
 * notify the server, without waiting for the result. The favorite path runs starSong or
 * starSongOnView, then toggleFavorite, which checks network and login, then postCollect.
 * Afterwards the currently playing copy of the song is synced, an EventStarChanged is posted and a
 * tracking event is sent.
 */
package cn.calnovo.karaoke.box.utils;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;

import cn.calnovo.karaoke.box.base.AppSettings;
import cn.calnovo.karaoke.box.storage.CollectionCache;
import cn.calnovo.karaoke.box.api.BoxApi;
import cn.calnovo.karaoke.box.dialog.ToastHelper;
import cn.calnovo.karaoke.box.model.event.EventLogin;
import cn.calnovo.karaoke.box.model.event.EventStarChanged;
import cn.calnovo.karaoke.box.model.net.UserBean;
import cn.calnovo.karaoke.box.model.net.post.PostMusicCollect;
import cn.calnovo.karaoke.box.model.response.MusicListInfoBean;
import cn.calnovo.karaoke.box.open.R;
import cn.calnovo.karaoke.box.player.core.PlayerManager;
import cn.calnovo.karaoke.box.track.TrackManager;
import cn.calnovo.track.TrackType;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calnovo.sdk.util.NetworkUtil;
import com.calnovo.sdk.view.multiview.IFocusStateItemInnerView;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MusicOperationUtils {

    /**
     * When offline, shows a network-lost toast. When online but not logged in, posts EventLogin.
     * Returns true only when both checks pass.
     */
    public static boolean isNetworkAndLoggedIn(Context context) {
        if (!NetworkUtil.isNetworkAvailable(context)) {
            ToastHelper.getInstance().showBottomText(context, R.string.network_lose);
            return false;
        }
        if (!UserInfoManager.getInstance().isLoggedIn()) {
            EventBus.getDefault().post(new EventLogin());
            return false;
        }
        return true;
    }

    /**
     * When downloads are disabled the list is left untouched, so each item keeps its old
     * mDownState. A song marked downloaded in CollectionCache whose record does not exist yet is
     * inserted before its state is set.
     */
    public static void updateDownloadState(List<MusicListInfoBean.MusicInfo> musicInfos) {
        boolean enabled = AppSettings.getInstance().isDownloadEnabled();
        if(enabled){
            for(MusicListInfoBean.MusicInfo musicInfo:musicInfos){
                // 本地已有该歌曲时下载状态为3，否则为0
                if(CollectionCache.isDownloaded(musicInfo.getSerialNo())){
                    if(!musicInfo.exists()){
                        musicInfo.insert();
                    }
                    musicInfo.mDownState = 3;
                }else{
                    musicInfo.mDownState = 0;
                }
            }
        }
    }

    public static void refreshMusicList(List<MusicListInfoBean.MusicInfo> musicInfos) {
    }

    /**
     * Callers pass serverOp 1 when a song becomes a favorite and 2 when it stops being one.
     * Nothing is sent without a logged-in user or with an empty uuid. Both callbacks are empty, so
     * a server failure does not undo the local change.
     */
    private static void postCollect(MusicListInfoBean.MusicInfo musicInfo, int serverOp) {
        UserBean user = UserInfoManager.getInstance().getUser();
        if (user==null || TextUtils.isEmpty(user.uuid)){
            return;
        }
        BoxApi.getInstance()
            .submitMusicCollectNoType(new PostMusicCollect.MusicCollect(musicInfo.getSerialNo()), serverOp, user.uuid)
            .enqueue(new Callback<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                }
            });
    }

    public static void toggleDislike(final Context context, final MusicListInfoBean.MusicInfo musicInfo, final int type, boolean dislike) {
        // Kept so the flag can be put back if the save fails.
        final int unlikes = musicInfo.getMediaIsUnlike();
        TrackType trackType=dislike?TrackType.song_dislike:TrackType.song_dislike_cancel;
        // The tracking event is sent before the save, so it is recorded even when the save fails
        // and the method returns early.
        TrackManager.getInstance().trackEvent(trackType,musicInfo.getSerialNo());
        musicInfo.setMediaIsUnlike(dislike ? 1 : 0);
        if (!musicInfo.save()) {
            musicInfo.setMediaIsUnlike(unlikes);
            return;
        }

        // The toast text starts as the dislike message and switches to the cancel message when
        // dislike is false.
        String successToastCharSequence = context.getString(R.string.toast_dislike).toString();
        if (!dislike) {
            successToastCharSequence = context.getString(R.string.toast_cancel_dislike).toString();
        }

        ToastHelper.getInstance().showTextAt(context, Gravity.CENTER, successToastCharSequence);

        // The server request is made only after a successful local save, with type passed through
        // unchanged.
        BoxApi.getInstance().dislikeMusic(musicInfo.getSerialNo(), type).enqueue(new Callback<String>() {
            @Override
            public void onFailure(Call<String> call, Throwable t) {

            }

            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                String json = response.body();
                // A null response body ends handling without parsing.
                if (json == null) {
                    return;
                }
                JSONObject jsonObject = JSON.parseObject(json);
                int status = jsonObject.getInteger("status");


            }
        });
    }

    /**
     * Repeats the network and login check of isNetworkAndLoggedIn, with the same toast and
     * EventLogin. The branch is chosen by isCollected(). For a collected song the favorite flag
     * goes from 1 to 0 and is saved. If the save fails the flag is set back to 1, a failure toast
     * is shown and false is returned. If it succeeds, postCollect sends op 2. The other branch
     * mirrors this, going from 0 to 1 with op 1.
     */
    private static boolean toggleFavorite(Context context, MusicListInfoBean.MusicInfo musicInfo) {
        if (!NetworkUtil.isNetworkAvailable(context)) {
            ToastHelper.getInstance().showBottomText(context, R.string.network_lose);
            return false;
        }
        if (!UserInfoManager.getInstance().isLoggedIn()) {
            EventBus.getDefault().post(new EventLogin());
            return false;
        }

        if (musicInfo.isCollected()) {
            musicInfo.setMediaIsFavorite(0);
            if (!musicInfo.save()) {
                musicInfo.setMediaIsFavorite(1);//状态恢复
                ToastHelper.getInstance().showTextAt(context, Gravity.CENTER, context.getText(R.string.pointed_unstar_failed).toString());
                return false;
            }
            postCollect(musicInfo, 2);// 点歌台接口收藏（服务器状态存储）
            ToastHelper.getInstance().showTextAt(context, Gravity.CENTER, context.getText(R.string.pointed_unstar_succeed).toString());
        } else {
            musicInfo.setMediaIsFavorite(1);
            if (!musicInfo.save()) {
                musicInfo.setMediaIsFavorite(0);//状态恢复
                ToastHelper.getInstance().showTextAt(context, Gravity.CENTER, context.getText(R.string.pointed_star_failed).toString());
                return false;
            }
            postCollect(musicInfo, 1);// 点歌台接口收藏（服务器状态存储）
            ToastHelper.getInstance().showTextAt(context, Gravity.CENTER, context.getText(R.string.pointed_star_succeed).toString());
        }

        return true;
    }

    private static boolean toggleFavoriteOnView(View view, MusicListInfoBean.MusicInfo musicInfo) {
        // Only views implementing IFocusStateItemInnerView get their checked state set to the new
        // favorite state. Other views are toggled with no visual change.
        if (toggleFavorite(view.getContext(), musicInfo)) {
            if (view instanceof IFocusStateItemInnerView) {
                IFocusStateItemInnerView itemInnerView = (IFocusStateItemInnerView) view;
                itemInnerView.setChecked(musicInfo.isCollected());
            }
            return true;
        }
        return false;
    }

    public static void starSong(Context context, MusicListInfoBean.MusicInfo musicInfo) {
        if (toggleFavorite(context, musicInfo)) {
            //如果正在播放的歌曲就是点击的那一首，则更新"观察者"状态
            MusicListInfoBean.MusicInfo currentMusicInfo = PlayerManager.getInstance().getCurrentMusicInfo();
            if (currentMusicInfo != null && musicInfo.getSerialNo().equals(currentMusicInfo.getSerialNo())) {
                currentMusicInfo.setMediaIsFavorite(musicInfo.getMediaIsFavorite());
            }
            EventStarChanged eventStarChanged = new EventStarChanged(musicInfo, musicInfo.isCollected());
            EventPoster.postEvent(eventStarChanged);
            // isCollected() is read after the toggle, so a song that just became a favorite tracks
            // song_collect and one just removed tracks song_collect_cancel.
            TrackType trackType=musicInfo.isCollected()?TrackType.song_collect:TrackType.song_collect_cancel;
            TrackManager.getInstance().trackEvent(trackType,musicInfo.getSerialNo());
        }

    }

    public static void starSongOnView(View view, MusicListInfoBean.MusicInfo musicInfo) {
        // Same follow-up as starSong, except the toggle has also refreshed the view's checked
        // state.
        if (toggleFavoriteOnView(view, musicInfo)) {
            //如果正在播放的歌曲就是点击的那一首，则更新"观察者"状态
            MusicListInfoBean.MusicInfo currentMusicInfo = PlayerManager.getInstance().getCurrentMusicInfo();
            if (currentMusicInfo != null && musicInfo.getSerialNo().equals(currentMusicInfo.getSerialNo())) {
                currentMusicInfo.setMediaIsFavorite(musicInfo.getMediaIsFavorite());
            }
            EventStarChanged eventStarChanged = new EventStarChanged(musicInfo, musicInfo.isCollected());
            EventPoster.postEvent(eventStarChanged);
            TrackType trackType=musicInfo.isCollected()?TrackType.song_collect:TrackType.song_collect_cancel;
            TrackManager.getInstance().trackEvent(trackType,musicInfo.getSerialNo());
        }

    }
}

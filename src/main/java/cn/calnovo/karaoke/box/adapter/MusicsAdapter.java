/*
 * Binds one song row layout for five kinds of lists (search results, the play queue, history,
 * favourites and local songs), choosing per list which parts of the row are inflated and shown.
 * onBind switches on the list kind fixed at construction to a per-list bind method. Each of these
 * chains the same shared steps: index and new mark, title and singer, tags and buttons, with
 * download state added for the play queue only. Most row parts sit in ViewStubs that are inflated
 * on a holder's first bind. Row state is read from singletons: PlayerManager for the current song,
 * NormalPlayQueue for queued serial numbers, and AppSettings and NumberLimitManager for the tag
 * rules.
 */
package cn.calnovo.karaoke.box.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.calnovo.karaoke.box.base.AppSettings;
import cn.calnovo.karaoke.box.model.response.MusicListInfoBean;
import cn.calnovo.karaoke.box.open.R;
import cn.calnovo.karaoke.box.player.core.NormalPlayQueue;
import cn.calnovo.karaoke.box.player.core.PlayerManager;
import cn.calnovo.karaoke.box.utils.NumberLimitManager;
import cn.calnovo.karaoke.box.utils.TouchDelegateUtils;
import cn.calnovo.karaoke.box.view.multiview.FocusStateItemInnerImageTextView;
import cn.calnovo.karaoke.box.view.multiview.FocusStateItemInnerViewPoint;

import com.calnovo.sdk.view.multiview.FocusStateMultiColumnViewBaseAdapter;
import com.calnovo.sdk.view.multiview.IFocusStateItemInnerView;

import java.util.List;

import me.jessyan.autosize.utils.AutoSizeUtils;

import org.byteam.superadapter.SuperViewHolder;

public class MusicsAdapter extends FocusStateMultiColumnViewBaseAdapter<MusicListInfoBean.MusicInfo> {
    /**
     * Set only in the constructor; every bind step branches on it, so one adapter instance always
     * renders one kind of list.
     */
    private SongList songList;

    public MusicsAdapter(Context context, List<MusicListInfoBean.MusicInfo> listInfos, SongList songList) {
        super(context, listInfos, R.layout.item_song);
        this.songList = songList;
    }

    @Override
    public void onBind(SuperViewHolder holder, int viewType, int layoutPosition, MusicListInfoBean.MusicInfo data) {
        super.onBind(holder, viewType, layoutPosition, data);
        // If any bind step throws, the catch below drops the exception, and the inner-view click
        // listeners are not attached for that row.
        try {
            // HISTORY and STAR share one bind method; switching on a null songList throws, and the
            // catch below absorbs that too.
            switch (songList) {
                case SEARCH: {
                    bindSearchItem(holder, layoutPosition, data);
                    break;
                }
                case PLAY: {
                    bindPlayItem(holder, layoutPosition, data);
                    break;
                }
                case HISTORY:
                case STAR: {
                    bindHistoryItem(holder, layoutPosition, data);
                    break;
                }
                case LOCAL: {
                    bindLocalItem(holder, layoutPosition, data);
                    break;
                }
            }
            // 内部View点击事件
            innerViewBindClickListener(holder.itemView, holder.itemView, layoutPosition);
        } catch (Exception e) {
        }
    }

    /**
     * 绑定搜索item的值
     *
     * @param holder
     * @param layoutPosition
     * @param data
     */
    private void bindSearchItem(SuperViewHolder holder, int layoutPosition, MusicListInfoBean.MusicInfo data) {
        // Search, history and local rows run these same four steps; only the play-queue row adds a
        // fifth step.
        bindIndexAndNewMark(holder, layoutPosition, data);
        bindTitleAndSinger(holder, data);
        bindTags(holder, data);
        bindButtons(holder, data);
    }

    /**
     * 绑定已点item的值
     *
     * @param holder
     * @param layoutPosition
     * @param data
     */
    private void bindPlayItem(SuperViewHolder holder, int layoutPosition, MusicListInfoBean.MusicInfo data) {
        bindIndexAndNewMark(holder, layoutPosition, data);
        bindTitleAndSinger(holder, data);
        bindTags(holder, data);
        bindButtons(holder, data);
        // Only the play-queue row shows download state; the other lists never inflate the state
        // stub.
        bindDownloadState(holder, data);
    }

    /**
     * 绑定历史、收藏item的值
     *
     * @param holder
     * @param layoutPosition
     * @param data
     */
    private void bindHistoryItem(SuperViewHolder holder, int layoutPosition, MusicListInfoBean.MusicInfo data) {
        bindIndexAndNewMark(holder, layoutPosition, data);
        bindTitleAndSinger(holder, data);
        bindTags(holder, data);
        bindButtons(holder, data);
    }

    /**
     * Binds local-song rows with the same steps as search and history; what differs for the local
     * list is decided inside bindTags and bindButtons, which read songList themselves.
     */
    private void bindLocalItem(SuperViewHolder holder, int layoutPosition, MusicListInfoBean.MusicInfo data) {
        bindIndexAndNewMark(holder, layoutPosition, data);
        bindTitleAndSinger(holder, data);
        bindTags(holder, data);
        bindButtons(holder, data);
    }

    /**
     * 绑定标题和歌手的值
     *
     * @param holder
     * @param data
     */
    private void bindTitleAndSinger(SuperViewHolder holder, MusicListInfoBean.MusicInfo data) {
        holder.setTag(R.id.tv_song_name, data.getSerialNo());
        holder.setText(R.id.tv_song_name, data.getNameNorm());
        String singer = data.getActorsName();
        // TextUtils.isEmpty treats null and "" alike, so a song with no singer name shows the
        // unknown-singer string instead of a blank.
        holder.setText(R.id.tv_song_singer, TextUtils.isEmpty(singer) ? getContext().getString(R.string.unkonwn) : singer);
    }

    /**
     * 绑定标签的值
     *
     * @param holder
     * @param data
     */
    private void bindTags(SuperViewHolder holder, MusicListInfoBean.MusicInfo data) {
        // The stub is found only until it is inflated: setVisibility(VISIBLE) replaces it in the
        // hierarchy, so later binds of the same recycled holder get null and skip this block.
        ViewStub stub_tag = holder.findViewById(R.id.stub_tag);
        if (stub_tag != null) {
            stub_tag.setVisibility(View.VISIBLE);
            holder.setVisibility(R.id.tv_song_hot, data.is_hot == 1 ? View.VISIBLE : View.GONE);
            // The local tag is considered only outside the local and play-queue lists and only
            // when the local-tag setting is on; mDownState 3 is the download-complete code
            // documented on showDownloadState.
            if (songList != SongList.LOCAL && songList != SongList.PLAY && AppSettings.getInstance().isShowLocalTag()) {
                holder.setVisibility(R.id.tv_song_local, data.mDownState == 3 ? View.VISIBLE : View.GONE);
            }
            // While NumberLimitManager reports open, the free tag is always hidden; otherwise it
            // shows only for songs whose charge equals -1024.
            if (NumberLimitManager.getInstance().isOpen()) {
                holder.setVisibility(R.id.tv_song_free, View.GONE);
            } else {
                holder.setVisibility(R.id.tv_song_free, data.getCharge() == -1024 ? View.VISIBLE : View.GONE);
            }
            View view = holder.findViewById(R.id.ll_layout_singer);
            // Flags the singer row to be measured again on the next layout pass, after the tag
            // visibilities above may have changed.
            view.forceLayout();
        }
    }

    /**
     * 绑定按钮的值
     *
     * @param holder
     * @param data
     */
    @SuppressLint("UseCompatLoadingForDrawables")
    private void bindButtons(SuperViewHolder holder, MusicListInfoBean.MusicInfo data) {
        // 初始化按钮
        ViewStub stub_button = holder.findViewById(R.id.stub_button);
        // The layout resource must be set before setVisibility inflates the stub; the play queue
        // gets its own button set, and all other lists share the history button layout.
        if (stub_button != null) {
            switch (songList) {
                case SEARCH:
                case HISTORY:
                case STAR:
                case LOCAL: {
                    stub_button.setLayoutResource(R.layout.item_song_element_button_history);
                    break;
                }
                case PLAY: {
                    stub_button.setLayoutResource(R.layout.item_song_element_button_play);
                    break;
                }
            }
            stub_button.setVisibility(View.VISIBLE);
        }
        // 初始化置顶按钮
        boolean isPlaying = false;
        // Only the non-queue lists have a sing-now button; when the row's song is the one
        // PlayerManager reports as current, that button takes the _track icon and text and the add
        // button takes its _notrack text. isPlaying stays false for the play queue.
        switch (songList) {
            case SEARCH:
            case HISTORY:
            case STAR:
            case LOCAL: {
                isPlaying = PlayerManager.getInstance().isCurrentMusic(data);
                FocusStateItemInnerImageTextView fiv_song_top = holder.findViewById(R.id.fiv_song_playtop);
                if (fiv_song_top != null) {
                    fiv_song_top.setCheckedDrawable(getContext().getResources().getDrawable(isPlaying ? R.drawable.icon_item_now_sing_track : R.drawable.icon_item_now_sing));
                    fiv_song_top.setUnCheckedDrawable(getContext().getResources().getDrawable(isPlaying ? R.drawable.icon_item_now_sing_track : R.drawable.icon_item_now_sing));
                    fiv_song_top.setText(getContext().getString(isPlaying ? R.string.fragment_music_sing_now_track : R.string.fragment_music_sing_now));
                }
                FocusStateItemInnerViewPoint fiv_song_add = holder.findViewById(R.id.fiv_song_add);
                if (fiv_song_add != null) {
                    fiv_song_add.setUnCheckText(isPlaying ? R.string.item_music_list_add_notrack : R.string.item_music_list_add);
                }
                break;
            }
        }
        // 初始化布局
        switch (songList) {
            // In search rows the add button is checked when NormalPlayQueue already holds the
            // song's serial number, and the star is checked when the song is collected; both star
            // and sing-now buttons are made visible.
            case SEARCH: {
                ((IFocusStateItemInnerView) holder.findViewById(R.id.fiv_song_add)).setChecked(NormalPlayQueue.getInstance().containsSerialNo(data.getSerialNo()));
                ((IFocusStateItemInnerView) holder.findViewById(R.id.fiv_song_star)).setChecked(data.isCollected());
                holder.setVisibility(R.id.fiv_song_star, View.VISIBLE);
                holder.setVisibility(R.id.fiv_song_playtop, View.VISIBLE);
                ((IFocusStateItemInnerView) holder.findViewById(R.id.fiv_song_star)).setRightViewId(-1);
                break;
            }
            case PLAY: {
                // The queue row for the current song shows the player-state icon in place of its
                // top and delete buttons, which every other queue row shows; the play button is
                // hidden in all queue rows.
                boolean isCurrentPlayMusic = PlayerManager.getInstance().isCurrentMusic(data);
                holder.setVisibility(R.id.fiv_song_play, View.GONE);
                if (isCurrentPlayMusic) {
                    holder.setVisibility(R.id.iv_player_state, View.VISIBLE);
                    holder.setVisibility(R.id.fiv_song_top, View.GONE);
                    holder.setVisibility(R.id.fiv_song_delete, View.GONE);
                } else {
                    holder.setVisibility(R.id.iv_player_state, View.GONE);
                    holder.setVisibility(R.id.fiv_song_top, View.VISIBLE);
                    holder.setVisibility(R.id.fiv_song_delete, View.VISIBLE);
                }
                break;
            }
            // These lists check add and star the same way as search and show sing-now and delete.
            // They then link add and delete to each other as right and left neighbours.
            case HISTORY:
            case STAR:
            case LOCAL: {
                ((IFocusStateItemInnerView) holder.findViewById(R.id.fiv_song_add)).setChecked(NormalPlayQueue.getInstance().containsSerialNo(data.getSerialNo()));
                ((IFocusStateItemInnerView) holder.findViewById(R.id.fiv_song_star)).setChecked(data.isCollected());
                holder.setVisibility(R.id.fiv_song_playtop, View.VISIBLE);
                holder.setVisibility(R.id.fiv_song_delete, View.VISIBLE);
                IFocusStateItemInnerView iFocusStateItemInnerView1 = holder.findViewById(R.id.fiv_song_add);
                IFocusStateItemInnerView iFocusStateItemInnerView2 = holder.findViewById(R.id.fiv_song_delete);
                iFocusStateItemInnerView1.setRightViewId(R.id.fiv_song_delete);
                iFocusStateItemInnerView2.setLeftViewId(R.id.fiv_song_add);
                break;
            }
        }
        // 扩大点击区域
        TouchDelegateUtils.expandTouchArea(
                holder.findViewById(R.id.layout_songs_button_root),
                -1,
                -1,
                AutoSizeUtils.mm2px(getContext(), 10),
                AutoSizeUtils.mm2px(getContext(), 10),
                holder.findViewById(R.id.fiv_song_add),
                holder.findViewById(R.id.fiv_song_play),
                holder.findViewById(R.id.fiv_song_playtop),
                holder.findViewById(R.id.fiv_song_top),
                holder.findViewById(R.id.fiv_song_delete),
                holder.findViewById(R.id.fiv_song_star)
        );
    }

    /**
     * 绑定下载状态
     *
     * @param holder
     * @param data
     */
    private void bindDownloadState(SuperViewHolder holder, MusicListInfoBean.MusicInfo data) {
        // Reached only for play-queue rows; as with the other stubs, inflation happens on the
        // first bind and later binds of the same holder skip this block.
        ViewStub stub_state = holder.findViewById(R.id.stub_state);
        if (stub_state != null) {
            stub_state.setVisibility(View.VISIBLE);
            // Hands the song's stored download code and percent to showDownloadState, which
            // decides which of the two views is visible.
            showDownloadState(
                    holder.findViewById(R.id.tv_song_down_state),
                    holder.findViewById(R.id.tv_song_down_progress),
                    data.mDownState,
                    data.downPercent);
        }
    }

    /**
     * 绑定序号和新的值
     *
     * @param holder
     * @param layoutPosition
     * @param data
     */
    private void bindIndexAndNewMark(SuperViewHolder holder, int layoutPosition, MusicListInfoBean.MusicInfo data) {
        // Inflated once per holder like the other stubs; the index is 1-based, so layout position
        // 0 shows "1" and position 9 shows "10".
        ViewStub stub_mark = holder.findViewById(R.id.stub_mark);
        if (stub_mark != null) {
            stub_mark.setVisibility(View.VISIBLE);
            // 绑定序号
            holder.setText(R.id.item_fragment_index, "" + (layoutPosition + 1));
            // 绑定新
            if (data.isNew == 1) {
                // Only isNew == 1 shows the new mark; any other value hides it.
                holder.setVisibility(R.id.iv_song_new, View.VISIBLE);
            } else {
                holder.setVisibility(R.id.iv_song_new, View.GONE);
            }
        }
    }

    /**
     * 显示下载状态
     *
     * @param stateCode -1: 失败  1: 等待下载  2: 下载中 3:下载完成,字段类型 bean.MusicInfo#mDownState
     * @param progress  bean.MusicInfo#downPercent  进度
     */
    public void showDownloadState(final TextView stateView, final ProgressBar progressBar, int stateCode, final int progress) {
        // Returns without touching either view if one of them is null, as happens when the row's
        // state stub was never inflated.
        if (stateView == null || progressBar == null) {
            return;
        }
        switch (stateCode) {
            case -1: {
                // 下载失败
                if (songList == SongList.PLAY) {
                    stateView.setText(getContext().getString(R.string.downloadfail));
                    stateView.setBackgroundResource(R.drawable.shape_item_song_down_fail);
                    stateView.setTextColor(getContext().getResources().getColor(R.color.song_down_fail));
                    stateView.setVisibility(View.VISIBLE);
                } else {
                    stateView.setVisibility(View.GONE);
                }
                progressBar.setVisibility(View.GONE);
                break;
            }
            case 2: {
                stateView.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                // Non-positive progress is drawn as 0, so -1 gives an empty bar and 45 gives 45.
                if (progress > 0) {
                    progressBar.setProgress(progress);
                } else {
                    progressBar.setProgress(0);
                }
                break;
            }
            case 1: {
                // The waiting state appends " ..." to the localized wait text and hides the
                // progress bar.
                stateView.setText(getContext().getString(R.string.waitMusicDownload) + " ...");
                stateView.setBackgroundResource(R.drawable.shape_item_song_down_wait);
                stateView.setTextColor(getContext().getResources().getColor(R.color.song_down_wait));
                stateView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                break;
            }
            default: {
                // Every other code, including 3 (download complete) and 0, hides both views.
                stateView.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                break;
            }
        }
    }

    /**
     * The kind of list the adapter renders; it is chosen once at construction and used by every
     * bind step to pick layouts and visibility.
     */
    public enum SongList {
        SEARCH,
        PLAY,
        HISTORY,
        STAR,
        LOCAL
    }
}

/*
 * Binds the song rows of a multi-column list: index and new mark, title and singer, hot and free
 * tags, and a play or pause button. Parts of each row sit in ViewStubs that are made visible on
 * bind. A single playing position, set from outside, decides which row shows the pause image;
 * changing it redraws the list. The focus-state base class binds each row first.
 */
package cn.calnovo.karaoke.box.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;

import cn.calnovo.karaoke.box.model.response.MusicListInfoBean;
import cn.calnovo.karaoke.box.open.R;
import cn.calnovo.karaoke.box.utils.NumberLimitManager;

import com.calnovo.sdk.view.multiview.FocusStateMultiColumnViewBaseAdapter;

import java.util.List;

import org.byteam.superadapter.SuperViewHolder;

public class ListPlayAdapter extends FocusStateMultiColumnViewBaseAdapter<MusicListInfoBean.MusicInfo> {
    /**
     * -1 matches no row, since layout positions start at 0.
     */
    private int mPlayingPosition = -1;

    public ListPlayAdapter(Context context, List<MusicListInfoBean.MusicInfo> models) {
        super(context, models, R.layout.item_list_play);
    }

    /**
     * Each stub-backed part shows its stub before setting the views inside it.
     */
    private void bindContent(SuperViewHolder holder, int layoutPosition, MusicListInfoBean.MusicInfo item) {
        bindIndexAndNew(holder, layoutPosition, item);
        bindTitle(holder, item);
        bindTagStub(holder, item);
        bindPlayButton(holder, layoutPosition, item);
    }

    private void bindTitle(SuperViewHolder holder, MusicListInfoBean.MusicInfo item) {
        // Stores the song's serial number as the name view's tag.
        holder.setTag(R.id.tv_song_name, item.getSerialNo());
        holder.setText(R.id.tv_song_name, item.getNameNorm());
        String singer = item.getActorsName();
        // An empty or null singer falls back to the unknown string.
        holder.setText(R.id.tv_song_singer, TextUtils.isEmpty(singer) ? getContext().getString(R.string.unkonwn) : singer);
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    private void bindPlayButton(SuperViewHolder holder, int layoutPosition, MusicListInfoBean.MusicInfo item) {
        // The button stub is shown if it is found, but the play or pause image is set either way.
        ViewStub mStub = holder.findViewById(R.id.stub_button);
        if (mStub != null) {
            mStub.setVisibility(View.VISIBLE);
        }
        // E.g. with playing position 3, only row 3 shows the pause image and every other row shows
        // play.
        boolean isPlaying = layoutPosition == mPlayingPosition;
        holder.setImageResource(R.id.btn, isPlaying ? R.drawable.play_list_pause : R.drawable.play_list_play);
    }

    private void bindIndexAndNew(SuperViewHolder holder, int layoutPosition, MusicListInfoBean.MusicInfo item) {
        // Showing the stub inflates its layout. If the stub is not found, the index and new mark
        // are left as they were.
        ViewStub mStub = holder.findViewById(R.id.stub_mark);
        if (mStub != null) {
            mStub.setVisibility(View.VISIBLE);
        } else {
            return;
        }
        // The index is 1-based, so position 0 shows "1".
        holder.setText(R.id.item_fragment_index, "" + (layoutPosition + 1));
        if (item.isNew == 1) {
            holder.setVisibility(R.id.iv_song_new, View.VISIBLE);
        } else {
            holder.setVisibility(R.id.iv_song_new, View.GONE);
        }
    }

    private void bindTagStub(SuperViewHolder holder, MusicListInfoBean.MusicInfo item) {
        ViewStub mStub = holder.findViewById(R.id.stub_tag);
        if (mStub != null) {
            mStub.setVisibility(View.VISIBLE);
        } else {
            return;
        }
        // The hot tag shows only when is_hot is 1.
        holder.setVisibility(R.id.tv_song_hot, item.is_hot == 1 ? View.VISIBLE : View.GONE);
        // While the number limit manager is open, the free tag is always hidden. Otherwise it
        // shows only when charge is exactly -1024.
        if (NumberLimitManager.getInstance().isOpen()) {
            holder.setVisibility(R.id.tv_song_free, View.GONE);
        } else {
            holder.setVisibility(R.id.tv_song_free, item.getCharge() != -1024 ? View.GONE : View.VISIBLE);
        }
        // Marks the singer layout to be measured and laid out again on the next layout pass, after
        // the tag visibility changes.
        holder.findViewById(R.id.ll_layout_singer).forceLayout();
    }

    @Override
    public void onBind(SuperViewHolder holder, int viewType, int layoutPosition, MusicListInfoBean.MusicInfo item) {
        // The base class binds first. The row content is filled next, and then the whole row view
        // and its position go to the base class's click binding.
        super.onBind(holder, viewType, layoutPosition, item);
        bindContent(holder, layoutPosition, item);
        View view = holder.itemView;
        innerViewBindClickListener(view, view, layoutPosition);
    }

    /**
     * Redraws only when the position changes; -1 marks no row as playing.
     */
    public void setPlayingPosition(int pos) {
        if (mPlayingPosition != pos) {
            mPlayingPosition = pos;
            notifyDataSetChanged();
        }
    }


}

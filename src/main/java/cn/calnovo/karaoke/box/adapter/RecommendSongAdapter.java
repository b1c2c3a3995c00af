/*
 * RecyclerView adapter over the caller's MusicInfo list. Each cell is a plain TextView built in
 * code by newCell. newCell, bindSelected and Holder are package-visible, so
 * RecommendSongListAdapter draws its cells the same way. A click reports the holder's current
 * adapter position to the listener.
 */
package cn.calnovo.karaoke.box.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cn.calnovo.karaoke.box.model.response.MusicListInfoBean.MusicInfo;
import cn.calnovo.karaoke.box.open.R;

import java.util.List;

/**
 * The player's row of recommended songs: one text cell a song (name and singers), highlighted
 * while the song is marked selected. Works on the caller's list.
 */
public class RecommendSongAdapter extends RecyclerView.Adapter<RecommendSongAdapter.Holder> {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    private final List<MusicInfo> data;
    private final OnItemClickListener listener;

    public RecommendSongAdapter(List<MusicInfo> data, OnItemClickListener listener) {
        this.data = data;
        this.listener = listener;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(newCell(parent));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        MusicInfo info = data.get(position);
        // Without singers the cell shows only the name ("Song"); with singers it shows "Song -
        // Singer".
        holder.text.setText(info.getActorsName() == null ? info.getNameNorm() : info.getNameNorm() + " - " + info.getActorsName());
        // Selection is read from the item's isSelected field on each bind, so changing that field
        // takes a notify before the cell redraws.
        bindSelected(holder.text, info.isSelected);
        // The position is read when the click happens, so an item that moved reports where it is
        // now; RecyclerView gives -1 (NO_POSITION) for a holder whose item was removed before
        // layout.
        holder.text.setOnClickListener(v -> {
            if (listener != null) listener.onItemClick(v, holder.getAdapterPosition());
        });
    }

    @Override
    public int getItemCount() {
        return data == null ? 0 : data.size();
    }

    static TextView newCell(ViewGroup parent) {
        TextView view = new TextView(parent.getContext());
        // 12 dp in pixels: at density 2.0 this is 24 px of side padding and 12 px above and below.
        int padding = (int) (12 * parent.getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding / 2, padding, padding / 2);
        view.setSingleLine(true);
        // Focusable so the DPAD can reach and click each cell.
        view.setFocusable(true);
        return view;
    }

    static void bindSelected(TextView view, boolean selected) {
        view.setSelected(selected);
        // Selected cells use the focus colour with black text; the others use a translucent dark
        // background with white text.
        view.setBackgroundResource(selected ? R.color.commen_focuse_collor : R.color.cr_66000000);
        view.setTextColor(view.getResources().getColor(selected ? R.color.black : R.color.commen_white));
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView text;

        Holder(TextView itemView) {
            super(itemView);
            text = itemView;
        }
    }
}

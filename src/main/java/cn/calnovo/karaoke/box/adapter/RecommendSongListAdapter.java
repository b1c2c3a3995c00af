/*
 * Gives song lists the same cell look and click path as RecommendSongAdapter, reusing its Holder,
 * newCell and bindSelected so both rows match. Only the text (the list's name) and where selection
 * is read from differ.
 */
package cn.calnovo.karaoke.box.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cn.calnovo.karaoke.box.model.net.SongListInfo;

import java.util.List;

/**
 * The player's row of recommended song lists: one text cell a list, highlighted while the list is
 * marked selected. Works on the caller's list.
 */
public class RecommendSongListAdapter extends RecyclerView.Adapter<RecommendSongAdapter.Holder> {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    private final List<SongListInfo> data;
    private final OnItemClickListener listener;

    public RecommendSongListAdapter(List<SongListInfo> data, OnItemClickListener listener) {
        this.data = data;
        this.listener = listener;
    }

    @NonNull
    @Override
    public RecommendSongAdapter.Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new RecommendSongAdapter.Holder(RecommendSongAdapter.newCell(parent));
    }

    @Override
    public void onBindViewHolder(@NonNull RecommendSongAdapter.Holder holder, int position) {
        SongListInfo info = data.get(position);
        holder.text.setText(info.getName());
        // Selection comes from the list's isSelected() on each bind, so it needs a notify after it
        // changes.
        RecommendSongAdapter.bindSelected(holder.text, info.isSelected());
        holder.text.setOnClickListener(v -> {
            // Reports the holder's position at click time; with no listener the click does
            // nothing.
            if (listener != null) listener.onItemClick(v, holder.getAdapterPosition());
        });
    }

    @Override
    public int getItemCount() {
        return data == null ? 0 : data.size();
    }
}

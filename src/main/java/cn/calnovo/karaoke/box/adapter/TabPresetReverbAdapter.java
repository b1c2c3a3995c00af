/*
 * Adapter for RecyclerTabLayout. The selected position is held by RecyclerTabLayout.Adapter and
 * read through getSelectedPosition, and clicks go back to it through onTabClicked, so this class
 * only supplies the preset names and the tab views.
 */
package cn.calnovo.karaoke.box.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cn.calnovo.karaoke.box.open.R;
import cn.calnovo.karaoke.box.view.RecyclerTabLayout;

import java.util.List;

/**
 * Equalizer preset names as tabs; the selected preset's tab is marked selected.
 */
public class TabPresetReverbAdapter extends RecyclerTabLayout.Adapter<TabPresetReverbAdapter.Holder> {
    private final List<String> presets;

    public TabPresetReverbAdapter(List<String> presets) {
        this.presets = presets;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_tab_preset_reverb, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        holder.title.setText(presets.get(position));
        // Marks the tab selected for its selector drawables; the mark updates only when the tab is
        // rebound after the selection changes.
        holder.title.setSelected(position == getSelectedPosition());
        // Passes the holder's current position, so the tab reported is the one at that position
        // when the click happens.
        holder.title.setOnClickListener(v -> onTabClicked(v, holder.getAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        // A null preset list shows no tabs.
        return presets == null ? 0 : presets.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView title;

        Holder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.tv_title);
        }
    }
}

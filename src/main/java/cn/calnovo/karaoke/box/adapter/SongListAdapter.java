/*
 * Shows one tile per collected song list, with the list's name as its only content.
 */
package cn.calnovo.karaoke.box.adapter;

import androidx.fragment.app.Fragment;

import cn.calnovo.karaoke.box.model.net.SongListBean;
import cn.calnovo.karaoke.box.open.R;

import java.util.List;

import org.byteam.superadapter.SuperAdapter;
import org.byteam.superadapter.SuperViewHolder;

/**
 * Grid of the user's collected song lists: one tile per list, showing its name.
 */
public class SongListAdapter extends SuperAdapter<SongListBean.SongListResult> {

    public SongListAdapter(Fragment fragment, List<SongListBean.SongListResult> songLists, int layoutResId) {
        // The context comes from the fragment, which therefore has to be attached when the adapter
        // is built.
        super(fragment.getContext(), songLists, layoutResId);
    }

    @Override
    public void onBind(SuperViewHolder holder, int viewType, int layoutPosition, SongListBean.SongListResult item) {
        holder.setText(R.id.item_songlist_name, item.name);
    }
}

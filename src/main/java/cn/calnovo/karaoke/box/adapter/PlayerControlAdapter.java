/*
 * Binds PlayerControlBean entries to PlayerControlButton rows of the control bar. add, remove and
 * setData change the data and refresh the whole list. getView uses the title id kept as a tag to
 * decide whether a recycled row keeps its button state.
 */
package cn.calnovo.karaoke.box.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cn.calnovo.karaoke.box.model.lang.PlayerControlBean;
import cn.calnovo.karaoke.box.open.R;
import cn.calnovo.karaoke.box.view.PlayerControlButton;

import java.util.List;

/**
 * The player control bar's buttons. Works on the caller's list (no copy); each row carries its
 * title string id as tag of content_tag, by which the bar finds a button again.
 */
public class PlayerControlAdapter extends BaseAdapter {
    private final Context context;
    /**
     * The caller's list is held directly: add and remove change it in place, so it must be
     * mutable, and the caller sees every change.
     */
    private List<PlayerControlBean> data;

    public PlayerControlAdapter(Context context, List<PlayerControlBean> data) {
        this.context = context;
        this.data = data;
    }

    public void setData(List<PlayerControlBean> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    /**
     * The index follows List.add, so a value outside 0..size throws IndexOutOfBoundsException.
     */
    public void add(int index, PlayerControlBean bean) {
        data.add(index, bean);
        notifyDataSetChanged();
    }

    public void remove(int index) {
        data.remove(index);
        notifyDataSetChanged();
    }

    /**
     * The index is ignored and the whole list is refreshed, as BaseAdapter has no per-item change
     * notice.
     */
    public void notifyItemRemoved(int index) {
        notifyDataSetChanged();
    }

    public void notifyItemInserted(int index) {
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data == null ? 0 : data.size();
    }

    @Override
    public Object getItem(int position) {
        // An out-of-range position gives null instead of throwing.
        return position >= 0 && position < getCount() ? data.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.item_player_control, parent, false);
        PlayerControlBean bean = data.get(position);
        View tagView = view.findViewById(R.id.content_tag);
        PlayerControlButton button = view.findViewById(R.id.player_layout_item);
        // A row reused for another button starts in the normal state; the same button keeps its state.
        if (!Integer.valueOf(bean.getTitle()).equals(tagView.getTag())) {
            button.setCurrentState(false);
        }
        tagView.setTag(bean.getTitle());
        button.setIcon(bean.getBg());
        button.setIconSelected(bean.getBgSelected());
        // Both titles are string resource ids; the selected title shows while the button is in its
        // selected state.
        button.setTitle(context.getString(bean.getTitle()));
        button.setTitleSelected(context.getString(bean.getTitleSelected()));
        return view;
    }
}

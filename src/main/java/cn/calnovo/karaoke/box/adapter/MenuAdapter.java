/*
 * Shows menu rows by name, with one selected row whose background also shows whether the list has
 * focus. setSelection stores the index and the focus flag, then redraws. onBind passes both to the
 * shared bindRow, which picks one of three background colours from the colour resources.
 */
package cn.calnovo.karaoke.box.adapter;

import android.content.Context;
import android.view.View;

import androidx.core.content.ContextCompat;

import cn.calnovo.karaoke.box.model.response.MenuBean;
import cn.calnovo.karaoke.box.open.R;

import java.util.List;

import org.byteam.superadapter.SuperAdapter;
import org.byteam.superadapter.SuperViewHolder;

public class MenuAdapter extends SuperAdapter<MenuBean.MenuItemBean> {

    private int mSelectedIndex = 0;// first menu as default state when init
    private boolean mHasFocus = false;

    public MenuAdapter(Context context, List<MenuBean.MenuItemBean> musicMenuList, int layoutResId) {
        super(context, musicMenuList, layoutResId);
    }

    @Override
    public void onBind(SuperViewHolder holder, int viewType, int layoutPosition, MenuBean.MenuItemBean item) {
        // A row counts as selected when its position equals the stored index.
        bindRow(holder, mSelectedIndex == layoutPosition, mHasFocus, item.getName());
    }

    /** One menu row: its name, and the look of selected with focus, selected without focus, or unselected. */
    static void bindRow(SuperViewHolder holder, boolean isSelected, boolean hasFocus, String name) {
        if (hasFocus && isSelected) {
            holder.itemView.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.commen_focuse_collor));
        } else if (isSelected) {
            holder.itemView.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.cr_66000000));
        } else {
            holder.itemView.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.transparent));
        }
        holder.setText(R.id.tv_menu_name, name);
    }

    /**
     * An out-of-range index keeps the previous selection, but the focus flag is still updated and
     * all rows redrawn; e.g. setSelection(-1, false) keeps the selected row but drops its focus
     * colour.
     */
    public void setSelection(int layoutPosition, boolean hasFocus) {
        if (layoutPosition >= 0 && layoutPosition < getCount()) {
            this.mSelectedIndex = layoutPosition;
        }
        this.mHasFocus = hasFocus;
        notifyDataSetHasChanged();
    }

}

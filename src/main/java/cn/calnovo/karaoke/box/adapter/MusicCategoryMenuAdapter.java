/*
 * Shows music category menu rows by name, with one selected row whose background also shows
 * whether the list has focus. It draws the same three looks as MenuAdapter.bindRow, written
 * inline. setSelection stores the index and the focus flag, then redraws all rows.
 */
package cn.calnovo.karaoke.box.adapter;

import android.content.Context;
import android.view.View;

import androidx.core.content.ContextCompat;

import cn.calnovo.karaoke.box.model.net.MusicCategoryBean;
import cn.calnovo.karaoke.box.open.R;

import java.util.List;

import org.byteam.superadapter.SuperAdapter;
import org.byteam.superadapter.SuperViewHolder;

public class MusicCategoryMenuAdapter extends SuperAdapter<MusicCategoryBean.MusicCategoryMenu> {

    private int mSelectedIndex = 0;// first menu as default state when init
    private boolean mHasFocus = false;

    public MusicCategoryMenuAdapter(Context context, List<MusicCategoryBean.MusicCategoryMenu> musicMenuList, int layoutResId) {
        super(context, musicMenuList, layoutResId);
    }

    @Override
    public void onBind(SuperViewHolder holder, int viewType, int layoutPosition, MusicCategoryBean.MusicCategoryMenu item) {
        // The focus colour needs both focus and selection. A selected row without focus gets the
        // dark translucent colour, and every other row is transparent.
        boolean isSelected = mSelectedIndex == layoutPosition;
        if (mHasFocus && isSelected) {
            holder.itemView.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.commen_focuse_collor));
        } else if (isSelected) {
            holder.itemView.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.cr_66000000));
        } else {
            holder.itemView.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.transparent));
        }
        holder.setText(R.id.tv_menu_name, item.name);
    }

    /**
     * An out-of-range index keeps the old selection, but the focus flag is still applied and all
     * rows redrawn.
     */
    public void setSelection(int layoutPosition, boolean hasFocus) {
        if (layoutPosition >= 0 && layoutPosition < getCount()) {
            this.mSelectedIndex = layoutPosition;
        }
        this.mHasFocus = hasFocus;
        notifyDataSetHasChanged();
    }

}

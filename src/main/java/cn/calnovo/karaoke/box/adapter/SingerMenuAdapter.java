package cn.calnovo.karaoke.box.adapter;

import android.content.Context;

import androidx.core.content.ContextCompat;

import cn.calnovo.karaoke.box.model.net.SingerCategoryBean;
import cn.calnovo.karaoke.box.open.R;

import java.util.List;

import org.byteam.superadapter.SuperAdapter;
import org.byteam.superadapter.SuperViewHolder;

/**
 * Singer category menu with one selected row, drawn like MenuAdapter: focus colour while the menu
 * has focus, dimmed colour otherwise, unselected rows transparent.
 */
public class SingerMenuAdapter extends SuperAdapter<SingerCategoryBean.SingerCategoryData> {

    private int mSelectedIndex = 0;
    private boolean mHasFocus = false;

    public SingerMenuAdapter(Context context, List<SingerCategoryBean.SingerCategoryData> items, int layoutResId) {
        super(context, items, layoutResId);
    }

    @Override
    public void onBind(SuperViewHolder holder, int viewType, int layoutPosition, SingerCategoryBean.SingerCategoryData item) {
        boolean isSelected = mSelectedIndex == layoutPosition;
        if (mHasFocus && isSelected) {
            holder.itemView.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.commen_focuse_collor));
        } else if (isSelected) {
            holder.itemView.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.cr_66000000));
        } else {
            holder.itemView.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.transparent));
        }
        holder.setText(R.id.tv_menu_name, item.getName());
    }

    public void setSelectedItem(int layoutPosition, boolean hasFocus) {
        if (layoutPosition >= 0 && layoutPosition < getCount()) {
            this.mSelectedIndex = layoutPosition;
        }
        this.mHasFocus = hasFocus;
        notifyDataSetHasChanged();
    }
}

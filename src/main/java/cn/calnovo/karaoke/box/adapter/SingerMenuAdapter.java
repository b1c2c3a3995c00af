/*
 * Keeps one selected index and whether the menu has focus, and passes both to MenuAdapter.bindRow
 * for each row; setSelectedItem changes them and redraws every row.
 */
package cn.calnovo.karaoke.box.adapter;

import android.content.Context;

import cn.calnovo.karaoke.box.model.net.SingerCategoryBean;

import java.util.List;

import org.byteam.superadapter.SuperAdapter;
import org.byteam.superadapter.SuperViewHolder;

/**
 * Singer category menu with one selected row, its rows drawn by MenuAdapter.bindRow.
 */
public class SingerMenuAdapter extends SuperAdapter<SingerCategoryBean.SingerCategoryData> {

    /**
     * The first row starts selected.
     */
    private int mSelectedIndex = 0;
    private boolean mHasFocus = false;

    public SingerMenuAdapter(Context context, List<SingerCategoryBean.SingerCategoryData> items, int layoutResId) {
        super(context, items, layoutResId);
    }

    @Override
    public void onBind(SuperViewHolder holder, int viewType, int layoutPosition, SingerCategoryBean.SingerCategoryData item) {
        MenuAdapter.bindRow(holder, mSelectedIndex == layoutPosition, mHasFocus, item.getName());
    }

    public void setSelectedItem(int layoutPosition, boolean hasFocus) {
        // An index outside the list keeps the earlier selection, and only the focus flag changes
        // before the redraw.
        if (layoutPosition >= 0 && layoutPosition < getCount()) {
            this.mSelectedIndex = layoutPosition;
        }
        this.mHasFocus = hasFocus;
        notifyDataSetHasChanged();
    }
}

/*
 * Lists choosable items as rows with a channel label and a radio-button image, with at most one
 * row drawn as selected. Until a position is stored, rows follow their items' own selected flags.
 * The first such row bound becomes the stored position. Clicking a row stores its position and
 * redraws.
 */
package cn.calnovo.karaoke.box.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.orhanobut.logger.Logger;

import cn.calnovo.karaoke.box.model.lang.ItemChooseBean;
import cn.calnovo.karaoke.box.model.net.ConfigCDNPushBean;
import cn.calnovo.karaoke.box.open.R;

import java.util.List;

import org.byteam.superadapter.SuperAdapter;
import org.byteam.superadapter.SuperViewHolder;

public class ItemChooseAdapter<T extends ItemChooseBean> extends SuperAdapter<T> {

    /**
     * -1 means no position yet, so onBind reads the item flags instead.
     */
    private int mSelectedPosition;
    private Context mContext;

    public ItemChooseAdapter(Context context, List<T> items, int layoutResId) {
        super(context, items, layoutResId);
        this.mContext = context;
        mSelectedPosition = -1;
    }

    /**
     * An out-of-range position keeps the current selection, but rows are redrawn anyway.
     */
    private void setSelectedPosition(int position) {
        if (position >= 0 && position < getCount()) {
            this.mSelectedPosition = position;
        }
        notifyDataSetHasChanged();
    }

    public int getSelectedPosition() {
        return mSelectedPosition;
    }


    @Override
    public void onBind(SuperViewHolder holder, int viewType, int layoutPosition, T item) {
        String str;
        TextView mItemTextView = holder.findViewById(R.id.item_choose_base_text);
        // For CDN entries the source is parsed as a number and shown one higher, so 0 shows as 1;
        // if parsing throws, 0 is shown. Other items append their source unchanged.
        if (item instanceof ConfigCDNPushBean.CdnBean) {
            int source = 0;
            try {
                source = Integer.valueOf(item.getSource()) + 1;
            } catch (Exception e) {
                Logger.d(e.toString());
            }
            str = mContext.getString(R.string.channel) + source;
        } else {
            str = mContext.getString(R.string.channel) + item.getSource();
        }
        mItemTextView.setText(str);
        ImageView mImageView = holder.findViewById(R.id.item_choose_base_iv);
        // If rows 0 and 2 both report selected and row 0 binds first, the position becomes 0, and
        // row 2 then draws as unselected.
        boolean selected = mSelectedPosition == -1 ? item.getSelected() : mSelectedPosition == layoutPosition;
        if (selected) {
            mSelectedPosition = layoutPosition;
        }
        mImageView.setImageResource(selected ? R.drawable.layerlist_setmusic_radiobutton_selected : R.drawable.layerlist_setmusic_radiobutton_normal);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setSelectedPosition(layoutPosition);
            }
        });
    }

}

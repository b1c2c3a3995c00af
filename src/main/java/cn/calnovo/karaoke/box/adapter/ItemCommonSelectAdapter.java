/*
 * Shows selectable items as rows with a name and a selected mark. Multi-selection is kept in a map
 * keyed by item id rather than in the items. The constructor seeds the map from items already
 * marked selected. setItemSelected changes one id and redraws, and onBind reads the map for each
 * row.
 */
package cn.calnovo.karaoke.box.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.calnovo.karaoke.box.dialog.select.SelectableItem;
import cn.calnovo.karaoke.box.open.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.byteam.superadapter.SuperAdapter;
import org.byteam.superadapter.SuperViewHolder;

public class ItemCommonSelectAdapter<T extends SelectableItem> extends SuperAdapter<T> {
    private Context mContext;
    /**
     * Holds only true entries: deselecting removes the id, and a missing id reads as unselected.
     * Items sharing an id share one state.
     */
    private Map<String, Boolean> mSelectedMap = new HashMap<>();

    public ItemCommonSelectAdapter(Context context, List<T> models, int layoutResId) {
        super(context, models, layoutResId);
        this.mContext = context;
        for (T item : models)
            if (item.isSelected()) mSelectedMap.put(item.getItemId(), item.isSelected());
    }

    /**
     * Returns the field itself, so callers see later changes, and edits made through it show on
     * the next bind.
     */
    public Map<String, Boolean> getSelectedMap() {
        return mSelectedMap;
    }

    @Override
    public void onBind(SuperViewHolder holder, int viewType, int layoutPosition, T item) {
        TextView nameTxt = holder.findViewById(R.id.item_choose_base_text);
        ImageView selectIv = holder.findViewById(R.id.selected_sign);
        nameTxt.setText(item.getItemName());

        Boolean selectState = mSelectedMap.get(item.getItemId());
        boolean selected = selectState != null ? selectState : false;

        if (selected)
            selectIv.setVisibility(View.VISIBLE);
        else selectIv.setVisibility(View.GONE);
    }

    /**
     * Looks the state up by id alone, then redraws every row.
     */
    public void setItemSelected(int selectedPosition, String id, boolean selected) {
        if (selected) {
            mSelectedMap.put(id, selected);
        } else {
            mSelectedMap.remove(id);
        }
        notifyDataSetHasChanged();
    }
}

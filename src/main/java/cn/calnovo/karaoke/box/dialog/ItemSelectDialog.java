/*
 * Multi-select dialog: shows a list of SelectableItem objects in a fixed-size grid, records taps
 * in the adapter's selected map within a maximum and a minimum, and on confirm writes those
 * choices back into each item before handing the list to the listener. The Builder collects title,
 * subtitle, items, centering and listener, then build runs the constructor, which sizes the
 * window, inflates the layout and wires the grid, and only afterwards attaches the listener and
 * subtitle. Until confirm copies it into the items, the adapter's selected map is the only record
 * of what is chosen.
 */
package cn.calnovo.karaoke.box.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StyleRes;

import cn.calnovo.karaoke.box.adapter.ItemCommonSelectAdapter;
import cn.calnovo.karaoke.box.databinding.DialogItemSelectBinding;
import cn.calnovo.karaoke.box.dialog.select.SelectableItem;

import com.calnovo.sdk.view.multiview.FocusStateMultiColumnView;
import com.sabine.works.R;

import java.util.List;

import me.jessyan.autosize.utils.AutoSizeUtils;

/**
 *  从列表中，选出几个
 */
public class ItemSelectDialog<T extends SelectableItem> extends Dialog implements View.OnClickListener {
    private List<T> items;
    private TextView titleView,subtitleView;
    private Button confirmButton;
    private FocusStateMultiColumnView gridView;
    private ItemCommonSelectAdapter<T> adapter;
    private String title,subtitle;

    private int maxCount = 6,minCount = 1;
    private int columnCount = 5;
    private int textColor = R.color.black;
    private int dimColor = cn.calnovo.karaoke.box.open.R.color.half_white;
    private boolean centered = false;
    private OnConfirmListener confirmListener;

    private ItemSelectDialog(@NonNull Context context, @StyleRes int themeResId,
                            int maxCount,boolean centered,@Nullable String title,@Nullable List<T> items) {
        super(context, themeResId);
        this.maxCount = maxCount;
        this.title = title;
        this.items = items;
        this.centered = centered;
        applyWindowSize();
        // binding must be assigned before setupViews runs, because setupViews reads all its views
        // from it; the field itself is declared further down.
        binding = DialogItemSelectBinding.inflate(LayoutInflater.from(context));
        setContentView(binding.getRoot());
        setupViews();
    }

    private void applyWindowSize(){
        Window window = getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // Both sizes are given in AutoSize millimetre units and converted to pixels for the
        // current screen, so the dialog scales with the display.
        layoutParams.width = AutoSizeUtils.mm2px(getContext(),1100);
        layoutParams.height = AutoSizeUtils.mm2px(getContext(),760);
        // A non-centered dialog is shifted by 180 converted units along x from where its gravity
        // puts it; a centered one leaves x untouched.
        if(!centered){
            layoutParams.x = AutoSizeUtils.mm2px(getContext(),180);
        }
        window.setAttributes(layoutParams);
    }

    private DialogItemSelectBinding binding;
    private void setupViews(){
        titleView = binding.e;
        subtitleView = binding.d;
        confirmButton = binding.c;
        gridView = binding.b;

        confirmButton.setOnClickListener(this);
        gridView.setNumColumns(columnCount);
        // The handler reads the adapter field at click time, so creating the adapter after this
        // registration is fine.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                T item = items.get(position);
                String itemId = item.getItemId();
                // An item with no entry in the selected map counts as unselected.
                Boolean selected = adapter.getSelectedMap().get(itemId);
                boolean selected_ = selected!=null?selected:false;

                // Example with maxCount 6: once the map holds 6 entries, tapping an item not
                // marked selected only shows the max toast, while a selected item can still be
                // tapped to unselect it.
                if(adapter.getSelectedMap().size() >= maxCount && !selected_){
                    ToastHelper.getInstance().showBottomText(getContext(), cn.calnovo.karaoke.box.open.R.string.op_select_max2);
                }else if(adapter.getSelectedMap().size() == minCount && selected_){
                    ToastHelper.getInstance().showBottomText(getContext(), cn.calnovo.karaoke.box.open.R.string.op_select_min);
                }else{
                    boolean rev = !selected_;
                    // Otherwise the state is flipped through the adapter, which gets both the grid
                    // position and the item id.
                    adapter.setItemSelected(position,itemId,rev);
                }
            }
        });

        adapter = new ItemCommonSelectAdapter<>(getContext(),items, cn.calnovo.karaoke.box.open.R.layout.item_selected_layout);
        gridView.setAdapter(adapter);

        // When built through the Builder, subtitle is still null at this point; build sets it
        // afterwards through setSubtitle.
        titleView.setText(title);
        subtitleView.setText(subtitle);
    }

    /**
     * Reachable from the nested Builder; it writes to subtitleView directly, so it needs
     * setupViews to have run first.
     */
    private void setSubtitle(String subtitle){
        this.subtitle = subtitle;
        subtitleView.setText(subtitle);
    }

    @Override
    public void onClick(View v) {
        // Without a listener the dialog just closes and the items keep their previous selected
        // flags.
        if(confirmListener!=null){
            // 保存选中的结果到数据本身
            for(T item : items){
                Boolean check = adapter.getSelectedMap().get(item.getItemId());
                item.setSelected(check!=null?check:false);
            }
            // The listener gets the same list reference that was passed to the Builder, now
            // carrying the updated flags.
            confirmListener.onConfirm(items);
        }
        dismiss();
    }

    @Override
    public void show() {
        super.show();
        if(gridView!=null){
            // Focus is requested after super.show so that the grid holds input focus once the
            // window is up.
            gridView.requestFocus();
        }
    }

    public static class Builder<T extends SelectableItem>{
        private Context context;
        private OnConfirmListener listener;
        private String title,subtitle;
        private List<T> items;

        /**
         * Default upper limit; the Builder has no setter for it, so every built dialog allows 6
         * selections.
         */
        private int maxCount = 6;
        private boolean centered = false;
        private @StyleRes int themeResId = cn.calnovo.karaoke.box.open.R.style.dialog_full_screen_no_bg;

        public Builder(Context context){
            this.context = context;
        }

        public ItemSelectDialog<T> build(){
            ItemSelectDialog dialog = new ItemSelectDialog(context,themeResId,maxCount,centered,title,items);
            // The listener and subtitle are applied after the constructor has already built the
            // views.
            dialog.confirmListener = listener;
            dialog.setSubtitle(subtitle);
            return dialog;
        }

        public Builder<T> setCentered(boolean centered){
            this.centered = centered;
            return this;
        }
        public Builder<T> setListener(OnConfirmListener onConfirmListener){
            listener = onConfirmListener;
            return this;
        }
        public Builder<T> setItems(List<T> items){
            this.items = items;
            return this;
        }
        public Builder<T> setSubtitle(String subtitle){
            this.subtitle = subtitle;
            return this;
        }
        public Builder<T> setTitle(String title){
            this.title = title;
            return this;
        }
    }
    /**
     * Receives the item list after each item's selected flag has been set from the dialog's
     * choices.
     */
    public interface OnConfirmListener<T>{
        void onConfirm(List<T> items);
    }
}

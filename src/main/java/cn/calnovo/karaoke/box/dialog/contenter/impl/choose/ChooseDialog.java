/*
 * Shows a titled, multi-column choice list in a dialog, with the items supplied by subclasses.
 * createView inflates the layout, binds the list and title views, builds the adapter over an
 * internal list, sets the title and then appends whatever loadItems returns, so loadItems runs
 * once per view creation. addItems and getAdapter depend on createView having run, since the list
 * and adapter are created there. Key events are left unhandled.
 */
package cn.calnovo.karaoke.box.dialog.contenter.impl.choose;

import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.calnovo.karaoke.box.adapter.ItemChooseAdapter;
import cn.calnovo.karaoke.box.databinding.DialogChooseBinding;
import cn.calnovo.karaoke.box.model.lang.ItemChooseBean;
import cn.calnovo.karaoke.box.open.R;

import com.calnovo.sdk.view.multiview.FocusStateMultiColumnView;
import com.calnovo.ui.dialog.DialogHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>选择对话框</p>
 */
public abstract class ChooseDialog<T extends ItemChooseBean> extends DialogHolder {
    
    private String title;

    public ChooseDialog(String title) {
        this.title = title;
    }

    private ItemChooseAdapter adapter;//显示功能的适配器
    FocusStateMultiColumnView listView;//显示功能的列表
    private DialogChooseBinding binding;
    TextView titleView;
    private List items;


    /**
     * Needs listView bound first; the adapter keeps this items list, so later addItems calls only
     * append to it and refresh.
     */
    private void initAdapter() {
        items = new ArrayList();
        adapter = new ItemChooseAdapter(dialog.getContext(), items, R.layout.item_choose_base);
        listView.setAdapter(adapter);
    }

    private void applyTitle(){
        titleView.setText(this.title);
    }

    @Override
    public View createView(Context context, ViewGroup parent) {
        binding = DialogChooseBinding.inflate(LayoutInflater.from(context), parent, false);
        listView = binding.chooseList;
        titleView = binding.chooseTitle;
        initAdapter();
        applyTitle();
        // Must follow initAdapter, because addItems writes to items and notifies the adapter
        // created there.
        addItems(loadItems());
        return binding.getRoot();
    }

    protected abstract List<T> loadItems();

    @Override
    public void onShow() {

    }

    /**
     * 对话框响应键盘事件
     */
    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Returning false leaves every key event to the dialog's default handling.
        return false;
    }

    protected void addItems(List<T> data) {
        items.addAll(data);
        adapter.notifyDataSetChanged();
    }

    protected ItemChooseAdapter getAdapter() {
        return adapter;
    }
}

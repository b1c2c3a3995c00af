/*
 * Builds the exit dialog from the boot config's exit recommendation. initContent reads that
 * recommendation, loads its background, and sizes a single-row grid to the number of items. It
 * then wires item clicks, cancel and exit. Item opening and exit both act through hostActivity, so
 * setHostActivity must be called before the dialog is used, and releaseResources clears it again.
 * Exit calls confirmExit when the host is a BaseActivity, finishes any other activity, and only
 * dismisses when there is no host.
 */
package cn.calnovo.karaoke.box.dialog;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import androidx.viewbinding.ViewBinding;

import java.util.ArrayList;
import java.util.List;

import cn.calnovo.karaoke.box.activity.base.BaseActivity;
import cn.calnovo.karaoke.box.base.AppSettings;
import cn.calnovo.karaoke.box.databinding.DialogExitAppLayoutBinding;
import cn.calnovo.karaoke.box.model.net.BootConfigBean;
import cn.calnovo.karaoke.box.open.R;
import cn.calnovo.karaoke.box.utils.kotlin.BootConfigUtil;

import com.alibaba.fastjson.JSON;
import com.bumptech.glide.Glide;
import com.calnovo.ui.dialog.base.BaseDialogFragment;
import com.calnovo.ui.dialog.config.DialogConfig;

import me.jessyan.autosize.utils.AutoSizeUtils;

/**
 * The exit dialog with the boot config's recommendations (exitRecommend): its background, a row
 * of recommended items that open their targets, and cancel and exit buttons.
 */
public class ExitAppDialog extends BaseDialogFragment {
    private final DialogConfig config = new DialogConfig();
    /**
     * The activity that exit and item clicks act on. It is null until setHostActivity and again
     * after releaseResources; while it is null, both actions only dismiss.
     */
    private Activity hostActivity;

    public void setHostActivity(Activity hostActivity) {
        this.hostActivity = hostActivity;
    }

    @Override
    public DialogConfig getConfig() {
        return config;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.dialog_exit_app_layout;
    }

    @Override
    public int getThemeResId() {
        return R.style.dialog_full_screen;
    }

    @Override
    public ViewBinding createBinding(LayoutInflater inflater, ViewGroup container) {
        return DialogExitAppLayoutBinding.inflate(inflater, container, false);
    }

    @Override
    public void initContent() {
        DialogExitAppLayoutBinding views = (DialogExitAppLayoutBinding) getBinding();
        // With no binding, nothing is filled and no listener is wired, so none of the buttons
        // respond.
        if (views == null) return;
        // The layout's tipsScreenSaver view is hidden, so only the background, the grid and the
        // buttons show.
        views.tipsScreenSaver.setVisibility(View.GONE);
        BootConfigBean.ExitRecommend recommend = BootConfigUtil.Companion.getInstance().getBootConfig(getContext()).getExitRecommend();
        List<BootConfigBean.ExitRecommendItem> items = new ArrayList<>();
        if (recommend != null) {
            // An empty background URL leaves the layout's own background in place.
            if (!recommend.getBgImg().isEmpty()) {
                Glide.with(this).load(recommend.getBgImg()).into(views.dialogExitAppBgIv);
            }
            if (recommend.getData() != null) {
                items.addAll(recommend.getData());
            }
        }
        // Without a recommendation, each cell falls back to 300 by 300 before mm2px turns the
        // sizes into pixels, and the item list stays empty.
        int width = AutoSizeUtils.mm2px(getContext(), recommend == null ? 300 : recommend.getItemWidth());
        int height = AutoSizeUtils.mm2px(getContext(), recommend == null ? 300 : recommend.getItemHeight());
        // Math.max keeps at least one column even for an empty list. For example, 4 items of 250
        // px give 4 columns and a grid 1000 px wide.
        views.dialogExitAppGridView.setNumColumns(Math.max(1, items.size()));
        // in its horizontal scroll view the grid is as wide as this (CubeFocusGridView.onMeasure): a column an item
        views.dialogExitAppGridView.getLayoutParams().width = width * Math.max(1, items.size());
        // Resource id 0 is never inflated, because getView below builds every cell itself.
        views.dialogExitAppGridView.setAdapter(new ArrayAdapter<BootConfigBean.ExitRecommendItem>(requireContext(), 0, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled cell is reused only when it is already an ImageView.
                ImageView image = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(getContext());
                // Each cell gets the same width and height, so the row fills exactly the grid
                // width set above.
                image.setLayoutParams(new AbsListView.LayoutParams(width, height));
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                image.setContentDescription(getItem(position).getName());
                Glide.with(ExitAppDialog.this).load(getItem(position).getSrcImg()).into(image);
                return image;
            }
        });
        // The adapter holds this same list, so a clicked position indexes the same item it shows.
        views.dialogExitAppGridView.setOnItemClickListener((parent, view, position, id) -> openItem(items.get(position)));
        views.dialogExitAppDetailCancelBtn.setOnClickListener(v -> dismiss());
        views.dialogExitAppExitBtn.setOnClickListener(v -> {
            // The dialog closes before the host is asked to exit or finish.
            dismiss();
            if (hostActivity instanceof BaseActivity) {
                ((BaseActivity) hostActivity).confirmExit();
            } else if (hostActivity != null) {
                hostActivity.finish();
            }
        });
        // Focus starts on cancel, so pressing OK right away closes the dialog instead of exiting.
        views.dialogExitAppDetailCancelBtn.requestFocus();
    }

    /**
     * An item's target opens as an EPG tile's does.
     */
    private void openItem(BootConfigBean.ExitRecommendItem item) {
        // The dialog closes on every click, even when nothing can be opened afterwards.
        dismiss();
        if (item.getTarget() != null && hostActivity instanceof BaseActivity) {
            // The whole item is serialized with fastjson into the JSON string that handleEpgTarget
            // reads; no tile view is passed.
            AppSettings.getInstance().handleEpgTarget(null, JSON.toJSONString(item), (BaseActivity) hostActivity);
        }
    }

    @Override
    public void releaseResources() {
        // Drops the reference so the dialog no longer holds the activity.
        hostActivity = null;
    }
}

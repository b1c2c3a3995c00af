package cn.calnovo.karaoke.box.dialog;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import cn.calnovo.karaoke.box.open.R;

import com.calnovo.ui.dialog.base.BaseDialogFragment;
import com.calnovo.ui.dialog.config.DialogConfig;

/**
 * The free-VIP offer of the boot config: its image (arguments "url", "w", "h", size in px; 0 keeps
 * the image's own size) in the middle of the screen. The host handles its keys.
 */
public class PresetVipDialog extends BaseDialogFragment {
    private final DialogConfig config = new DialogConfig();

    @Override
    public DialogConfig getConfig() {
        return config;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.dialog_preset_vip;
    }

    @Override
    public int getThemeResId() {
        return R.style.dialog_universal;
    }

    @Override
    public void initContent() {
        View root = getView();
        Bundle args = getArguments();
        if (root == null || args == null) return;
        ImageView image = root.findViewById(R.id.preset_vip_image);
        int width = args.getInt("w");
        int height = args.getInt("h");
        ViewGroup.LayoutParams params = image.getLayoutParams();
        if (width > 0) params.width = width;
        if (height > 0) params.height = height;
        image.setLayoutParams(params);
        Glide.with(image).load(args.getString("url")).into(image);
        image.requestFocus();
    }

    @Override
    public void releaseResources() {
    }
}

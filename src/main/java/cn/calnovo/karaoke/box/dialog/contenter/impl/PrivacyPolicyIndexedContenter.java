/*
 * Shows the policy text inside a ScrollView 420 (turned into pixels by mm2px) tall. onShow returns
 * the text to the top. onKey consumes up and down, scrolling by half the view height per press,
 * and passes every other key on.
 */
package cn.calnovo.karaoke.box.dialog.contenter.impl;

import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.calnovo.ui.dialog.DialogHolder;

import cn.calnovo.karaoke.box.open.R;
import me.jessyan.autosize.utils.AutoSizeUtils;

/**
 * The privacy policy's numbered sections in the splash's consent dialog. The buttons keep the
 * focus, so up and down scroll the text.
 */
public class PrivacyPolicyIndexedContenter extends DialogHolder<Object> {
    private ScrollView scrollView;

    @Override
    public View createView(Context context, ViewGroup parent) {
        scrollView = new ScrollView(context);
        scrollView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                AutoSizeUtils.mm2px(context, 420)));
        TextView text = new TextView(context);
        text.setText(R.string.privacy_policy_text);
        text.setTextColor(context.getResources().getColor(R.color.commen_white));
        scrollView.addView(text);
        return scrollView;
    }

    @Override
    public void onShow() {
        // The view is null before createView, and then there is nothing to scroll.
        if (scrollView != null) {
            scrollView.scrollTo(0, 0);
        }
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Every key other than up and down returns false, so the buttons still receive it.
        if (scrollView == null || (keyCode != KeyEvent.KEYCODE_DPAD_UP && keyCode != KeyEvent.KEYCODE_DPAD_DOWN)) {
            return false;
        }
        // Scrolling happens only on key down, but the key-up event is consumed too, so neither
        // event reaches the buttons. For example, a 400 px view scrolls 200 px per press.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            int step = scrollView.getHeight() / 2;
            scrollView.smoothScrollBy(0, keyCode == KeyEvent.KEYCODE_DPAD_UP ? -step : step);
        }
        return true;
    }
}

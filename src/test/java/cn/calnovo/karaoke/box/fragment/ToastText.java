/*
 * Reads the text of the newest Robolectric toast by walking its custom view recursively: a
 * TextView gives its own text, and a ViewGroup gives each child's text followed by a newline, so
 * TextViews "a" and "b" give "a\nb\n".
 */
package cn.calnovo.karaoke.box.fragment;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.shadows.ShadowToast;

/** Test helper: the text of the newest toast (ToastHelper shows its own view). */
public final class ToastText {
    static String latest() {
        // With no toast shown yet this returns "", so callers polling for a substring keep waiting
        // until one appears.
        return ShadowToast.getLatestToast() == null ? "" : text(ShadowToast.getLatestToast().getView());
    }

    public static String text(View view) {
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(text(((ViewGroup) view).getChildAt(i))).append('\n');
        }
        return out.toString();
    }
}

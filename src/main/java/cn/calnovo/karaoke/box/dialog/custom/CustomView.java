package cn.calnovo.karaoke.box.dialog.custom;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Content that a UniversalRxDialog shows in place of its message: built into the dialog's
 * container, and told to free what it made when the dialog goes.
 */
public interface CustomView {
    View createView(Context context, ViewGroup container);

    void recycle();
}

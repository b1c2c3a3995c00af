package cn.calnovo.karaoke.box.view.filllayer;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Custom content of a {@link UniformFillLayer}: builds its view (not attached), names the view
 * that takes focus, and frees what it holds when the layer goes away.
 */
public interface LayerContent {
    View createView(Context context, ViewGroup parent);

    View getFocusView();

    void recycle();
}

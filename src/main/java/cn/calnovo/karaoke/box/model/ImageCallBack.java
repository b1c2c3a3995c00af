/*
 * Callback that hands one Bitmap result to its caller.
 */
package cn.calnovo.karaoke.box.model;

import android.graphics.Bitmap;

public interface ImageCallBack {
    void onResult(Bitmap bitmap);
}

package cn.calnovo.karaoke.box.view.mzbanner;

import android.content.Context;
import android.view.View;

/**
 * Builds and fills one page of an {@link MZBannerView}.
 */
public interface BannerViewHolder<T> {
    View createView(Context context);

    void onBind(Context context, int position, T data);
}

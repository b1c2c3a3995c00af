package com.calnovo.sdk.view.multiview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import org.byteam.superadapter.SuperAdapter;
import org.byteam.superadapter.SuperViewHolder;

import java.util.List;

/**
 * Adapter of a {@link FocusStateMultiColumnView}: binds the inner buttons of each row so that a
 * click (touch) or OK on them reaches the view's ItemInnerClickListener.
 */
public abstract class FocusStateMultiColumnViewBaseAdapter<T> extends SuperAdapter<T> {
    FocusStateMultiColumnView listView;
    boolean followStateInnerFocus;
    boolean stateInnerViewFocus;

    public FocusStateMultiColumnViewBaseAdapter(Context context, List<T> items, int layoutResId) {
        super(context, items, layoutResId);
    }

    @Override
    public void onBind(SuperViewHolder holder, int viewType, int layoutPosition, T item) {
        // A recycled row loses the inner focus mark; the view sets it again on the selected row.
        markInnerFocus(holder.itemView, null);
        if (listView != null) {
            listView.post(listView::refreshInnerFocus);
        }
    }

    /** Binds click listeners to every inner button under root; a click reports row position and button. */
    public void innerViewBindClickListener(View root, final View itemView, final int position) {
        if (root instanceof IFocusStateItemInnerView && root != itemView) {
            root.setOnClickListener(v -> {
                if (listView != null) {
                    listView.performItemInnerClick(itemView, position, v);
                }
            });
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                innerViewBindClickListener(group.getChildAt(i), itemView, position);
            }
        }
    }

    /** The inner focus stays on the same button when the selection moves to another row. */
    public void setFollowStateInnerFocus(boolean follow) {
        this.followStateInnerFocus = follow;
    }

    /** The inner buttons of the selected row can take the inner focus (LEFT/RIGHT). */
    public void setStateInnerViewFocus(boolean enabled) {
        this.stateInnerViewFocus = enabled;
    }

    static void markInnerFocus(View root, View focused) {
        if (root instanceof IFocusStateItemInnerView) {
            root.setActivated(root == focused);
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                markInnerFocus(group.getChildAt(i), focused);
            }
        }
    }
}

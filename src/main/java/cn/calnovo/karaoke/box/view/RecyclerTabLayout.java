/*
 * Pairs a horizontal RecyclerView with an adapter base class that holds the selected index.
 * setUpWithAdapter links the adapter back to the layout, so that the adapter's click path can
 * reach the layout's listener. Both the click path and setCurrentItem update the selection through
 * the same adapter method.
 */
package cn.calnovo.karaoke.box.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A horizontal row of tabs on a RecyclerView. OK on a tab selects it and tells the listener;
 * setCurrentItem marks a tab (or none, -1) without telling it.
 */
public class RecyclerTabLayout extends RecyclerView {

    public interface OnTabItemSelectedListener {
        void onTabItemSelected(View view, int position);
    }

    /** Adapter of the tabs: knows which one is selected and reports clicks to the layout. */
    public abstract static class Adapter<VH extends ViewHolder> extends RecyclerView.Adapter<VH> {
        private RecyclerTabLayout tabLayout;
        /**
         * -1 means no tab is selected.
         */
        private int selectedPosition = -1;

        public int getSelectedPosition() {
            return selectedPosition;
        }

        /**
         * Subclasses call this from a tab's click handler. The selection is set and the tabs
         * rebound before the listener runs, so the listener can already read getSelectedPosition.
         */
        protected void onTabClicked(View view, int position) {
            setSelectedPosition(position);
            if (tabLayout != null && tabLayout.listener != null) {
                tabLayout.listener.onTabItemSelected(view, position);
            }
        }

        void setSelectedPosition(int position) {
            selectedPosition = position;
            // Rebinds every tab, so both the old and the new selected tab redraw.
            notifyDataSetChanged();
        }
    }

    private OnTabItemSelectedListener listener;
    private Adapter<?> tabAdapter;

    public RecyclerTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
    }

    public void setUpWithAdapter(Adapter<?> adapter) {
        tabAdapter = adapter;
        if (adapter != null) {
            // Without this link, onTabClicked still selects but tells no listener.
            adapter.tabLayout = this;
        }
        setAdapter(adapter);
    }

    public void setTabItemSelectedListener(OnTabItemSelectedListener listener) {
        this.listener = listener;
    }

    public void setCurrentItem(int position, boolean smoothScroll) {
        if (tabAdapter == null) {
            return;
        }
        tabAdapter.setSelectedPosition(position);
        // Out-of-range positions, -1 among them, still change the selection but do not scroll.
        if (position >= 0 && position < tabAdapter.getItemCount()) {
            if (smoothScroll) {
                smoothScrollToPosition(position);
            } else {
                scrollToPosition(position);
            }
        }
    }
}

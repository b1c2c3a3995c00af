/*
 * Loads the first page of a music list through BoxApi and binds it to an EpgRecyclerView, wiring
 * click, selection, focus and touch-mode handling around an ImageOptions adapter. The presenter
 * acts as its own RequestView, so a successful response calls its own onRequestSuccess, which
 * builds the adapter over the shared musicList and installs the listeners, and a failure becomes a
 * toast. bindList sets listView before starting the request, which onRequestSuccess relies on.
 * Runnables posted to the list go through postRunDelayed and are tracked in pendingTasks, so
 * rebinding to another list or detaching the list from its window cancels them.
 */
package cn.calnovo.karaoke.box.musiclist.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import cn.calnovo.karaoke.box.adapter.ImageOptions;
import cn.calnovo.karaoke.box.api.BoxApi;
import cn.calnovo.karaoke.box.dialog.ToastHelper;
import cn.calnovo.karaoke.box.model.response.MusicListInfoBean;
import cn.calnovo.karaoke.box.mvp.BasePresenter;
import cn.calnovo.karaoke.box.mvp.RequestView;
import cn.calnovo.karaoke.box.open.R;

import com.calnovo.epg.model.EpgMusicListStyle;
import com.calnovo.epg.view.recyclerview.EpgRecyclerView;
import com.zhouyou.http.exception.ApiException;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableObserver;

import java.util.ArrayList;
import java.util.List;

public class SongListPresenter extends BasePresenter<RequestView> implements RequestView {

    /**
     * Style parameters handed to each new ImageOptions adapter.
     */
    private EpgMusicListStyle.EpgMusicListParams params;
    private Context context;
    private ImageOptions adapter;
    private EpgRecyclerView listView;
    /**
     * Backing list shared with the adapter; onNext fills it and item clicks index into it by
     * position.
     */
    private List<MusicListInfoBean.MusicInfo> musicList = new ArrayList<>();
    /**
     * Kept so the same listener instance can later be removed from a view tree observer; replaced
     * on each successful load.
     */
    private ViewTreeObserver.OnTouchModeChangeListener touchModeListener;

    public SongListPresenter(Context context, EpgMusicListStyle.EpgMusicListParams params) {
        super(new CompositeDisposable());
        this.context = context;
        this.params = params;
        //Attach itself as the view so the request callbacks reach this class
        attachView(this);
    }

    /* Song List*/
    public void bindList(EpgRecyclerView list, int top, String cateId, String key, String keyword, String singerCateId) {
        //Tasks posted for the previous list must be stopped
        cancelPendingTasks();
        // Unhooks the previous list so its attach-state and touch-mode callbacks no longer act on
        // this presenter's state.
        if (listView != null) {
            listView.removeOnAttachStateChangeListener(attachListener);
            if (touchModeListener != null) listView.getViewTreeObserver().removeOnTouchModeChangeListener(touchModeListener);
        }
        listView = list;
        if (listView != null) {
            // Removing first keeps the listener from being registered twice when the same list is
            // bound again.
            listView.removeOnAttachStateChangeListener(attachListener);
            listView.addOnAttachStateChangeListener(attachListener);
        }
        // Only starts the load; the list is filled and the adapter built once the response
        // arrives.
        requestMusicList(top, cateId, key, keyword, singerCateId);
    }

    private ItemClickListener itemClickListener;

    public void setItemClickListener(ItemClickListener clickListener) {
        this.itemClickListener = clickListener;
    }

    private View.OnFocusChangeListener focusChangeListener;


    public void setFocusChangeListener(View.OnFocusChangeListener listener) {
        this.focusChangeListener = listener;
    }


    @Override
    public void onRequestFailed(int code, String msg) {
        // Shows the code followed directly by the message as a bottom toast.
        ToastHelper.getInstance().showBottomText(context, code + msg);
    }

    /**
     * Left empty because this presenter has no loading state, so the onRequestPrepared(true) call
     * from onNext has no visible effect.
     */
    @Override
    public void onRequestPrepared(boolean showLoading) {
    }

    @Override
    public void onRequestSuccess() {
        // The click position maps straight into musicList because the adapter is built over that
        // same list.
        listView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
                if (itemClickListener != null)
                    itemClickListener.onItemClick(musicList.get(position), position, view);
            }
        });
        listView.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
                //Notify the focus listener while the adapter has no focused item yet
                if (listView.hasFocus() && !adapter.hasFocusedItem() && focusChangeListener != null)
                    focusChangeListener.onFocusChange(listView, true);

                // Moves the adapter's focus mark to the newly selected view while the list holds
                // focus; otherwise clears it.
                if (listView.hasFocus()) adapter.focusItem(view);
                else adapter.setItemFocused(false);
            }

            @Override
            public void onNothingSelected(android.widget.AdapterView<?> parent) {
            }
        });

        // The touch-mode check keeps focus changes caused by touch from moving the adapter's item
        // focus.
        listView.addFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                //Handle when listView goes on or off focus
                if (adapter != null && !view.isInTouchMode()) {
                    if (b) focusCurrentItem();
                    else adapter.setItemFocused(false);
                }
            }
        });
        // Built after the listeners above, over the same musicList instance that onNext fills.
        adapter = new ImageOptions(musicList, params, context);
        //monitor touchMode
        if (touchModeListener != null) listView.getViewTreeObserver().removeOnTouchModeChangeListener(touchModeListener);
        // The previous listener was removed just above, so repeated loads do not stack listeners
        // on the observer.
        touchModeListener = new ViewTreeObserver.OnTouchModeChangeListener() {
            @Override
            public void onTouchModeChanged(boolean isInTouchMode) {
                if (isInTouchMode) {//In touch mode, clear the item focus and draw the list selector on top
                    adapter.setItemFocused(false);
                    listView.setSelector(R.drawable.selector_epgmusiclist_item);
                    listView.setDrawSelectorOnTop(true);
                } else {//In non-touch mode, the selector is transparent and drawn below the items
                    listView.setSelector(new ColorDrawable(Color.TRANSPARENT));//Transparent selector
                    listView.setDrawSelectorOnTop(false);
                }
            }
        };
        listView.getViewTreeObserver().addOnTouchModeChangeListener(touchModeListener);
        listView.setAdapter(adapter);
        // Waits 350 ms so the adapter can lay out its item views; the task is tracked and dropped
        // if the list is rebound or detached first.
        postRunDelayed(listView, new Runnable() {
            @Override
            public void run() {
                //Only when the list's parent still holds the focus
                if (listView != null && adapter != null && isListFocused()) {
                    //Move the focus into the list view
                    listView.requestFocus();
                    // Index 0 is the first laid-out child; when it is not available,
                    // focusCurrentItem falls back to the selected or first visible position.
                    View v = listView.getItemView(0);
                    //Focus the first item view if it exists, otherwise the current item
                    if (adapter != null && v != null) adapter.focusFirstItem(v);
                    else focusCurrentItem();
                }
            }
        }, 350);
    }

    /* tool method */
    private boolean isListFocused() {
        // True only when the list's direct parent has focus; a list without a parent counts as
        // unfocused.
        if (listView == null) return false;
        if (listView.getParent() != null) return ((ViewGroup) listView.getParent()).hasFocus();
        return false;
    }

    private void focusCurrentItem() {
        if (listView == null || adapter == null || !listView.hasFocus()) return;
        int position = listView.getSelectedItemPosition();
        if (position < 0) position = listView.getFirstVisiblePosition();
        // getChildAt takes an index among laid-out children, so the position is offset by the
        // first visible one: selected 12 with first visible 10 gives child 2, and with no
        // selection the position equals the first visible one and gives child 0.
        View child = listView.getChildAt(position - listView.getFirstVisiblePosition());
        // When the child is not laid out yet, one retry is posted through focusSelectedItem.
        if (child != null) adapter.focusItem(child);//Focus the item view now
        else postRun(listView, this::focusSelectedItem);//Item view not laid out yet, retry later
    }

    /**
     * Retry form of focusCurrentItem with the same lookup, but it posts nothing further when the
     * child is still missing, so retries cannot loop.
     */
    private void focusSelectedItem() {
        if (listView == null || adapter == null || !listView.hasFocus()) return;
        int position = listView.getSelectedItemPosition();
        if (position < 0) position = listView.getFirstVisiblePosition();
        View child = listView.getChildAt(position - listView.getFirstVisiblePosition());
        if (child != null) adapter.focusItem(child);
    }

    /* Delayed task (tracked, canceled at the appropriate time) */
    private final List<PendingTask> pendingTasks = new ArrayList<>();

    /**
     * Pairs a posted runnable with the view it was posted to, because removeCallbacks must be
     * called on that same view.
     */
    private static class PendingTask {
        final View view;
        final Runnable task;

        PendingTask(View view, Runnable task) {
            this.view = view;
            this.task = task;
        }
    }

    private void postRun(View view, Runnable r) {
        postRunDelayed(view, r, 0);
    }

    private void postRunDelayed(View view, Runnable r, long delay) {
        if (view == null || r == null) return;
        // The one-slot array lets the wrapper lambda reach its own PendingTask, which can only be
        // created after the lambda exists.
        final PendingTask[] holder = new PendingTask[1];
        Runnable wrapper = () -> runTask(holder, r);
        holder[0] = new PendingTask(view, wrapper);
        // Added before posting so cancelPendingTasks can find it at any time until it runs.
        pendingTasks.add(holder[0]);

        // A delay of 0 or less posts the task for the view's next message-queue pass instead of
        // delaying it.
        if (delay > 0) view.postDelayed(wrapper, delay);
        else view.post(wrapper);
    }

    private void runTask(PendingTask[] holder, Runnable r) {
        // Removing before running keeps pendingTasks limited to tasks that have not run yet, even
        // when r posts new tasks.
        if (holder[0] != null) pendingTasks.remove(holder[0]);
        r.run();
    }

    private void cancelPendingTasks() {
        // Iterates a copy, then clears the list, so every tracked task is removed from its view
        // and forgotten together.
        for (PendingTask pt : new ArrayList<>(pendingTasks)) {
            if (pt.view != null) pt.view.removeCallbacks(pt.task);
        }
        pendingTasks.clear();
    }

    /**
     * Registered on the bound list by bindList and removed from the old list when another is
     * bound.
     */
    private final View.OnAttachStateChangeListener attachListener = new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View v) {
            // The touch-mode listener lives on the window's observer, so it follows the list in
            // and out of the window.
            if (touchModeListener != null) {
                // Removing first keeps the listener from being added twice to the same observer.
                v.getViewTreeObserver().removeOnTouchModeChangeListener(touchModeListener);
                v.getViewTreeObserver().addOnTouchModeChangeListener(touchModeListener);
            }
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
            //When detaching, recycle all delay tasks
            cancelPendingTasks();
            // Unregistered so the detached list no longer reacts to touch-mode changes;
            // onViewAttachedToWindow adds it back.
            if (touchModeListener != null) v.getViewTreeObserver().removeOnTouchModeChangeListener(touchModeListener);
        }
    };

    /**
     * Always requests page 1: a top of 20 gives a page size of 20, while 0, -5 or 80 each give 50.
     */
    private void requestMusicList(int top, String cateId, String key, String keyword, String singerCateId) {
        //Use the passed page size if it is within 1..50, otherwise 50
        int pageSize = top > 0 && top <= 50 ? top : 50;
        // Held in the presenter's CompositeDisposable, so detachView clearing it stops this
        // request's callbacks.
        CompositeDisposable disposables = getDisposables();
        disposables.add(BoxApi.getInstance()
                .getMusicListPage(cateId, key, keyword, singerCateId, 1, pageSize)
                .subscribeWith(new DisposableObserver<MusicListInfoBean>() {
                    @Override
                    public void onNext(MusicListInfoBean response) {
                        // After detachView the view is null, so late responses are ignored.
                        if (!isViewAttached()) return;
                        if (response != null && response.getResult() != null) {
                            // A first page resets musicList before its items are added; other
                            // pages are appended to it.
                            if (response.isFirstPage()) {
                                getView().onRequestPrepared(true);
                                musicList.clear();
                            }
                            musicList.addAll(response.getResult());
                            // Called directly on this presenter, which builds a new adapter and
                            // listeners for the updated list.
                            onRequestSuccess();
                        } else onError(ApiException.handleException(new NullPointerException("data is empty")));
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (!isViewAttached()) return;
                        // Every failure is reported with code 0, so the toast shows 0 before the
                        // message.
                        getView().onRequestFailed(0, e.getMessage());
                    }

                    @Override
                    public void onComplete() {
                    }
                }));
    }

    //Callback for item clicks
    public interface ItemClickListener {
        /**
         * Receives the clicked song, its position in the list and the item view.
         */
        void onItemClick(MusicListInfoBean.MusicInfo musicInfo, int position, View v);
    }

}  //class end

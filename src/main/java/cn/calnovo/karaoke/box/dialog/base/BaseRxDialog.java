/*
 * Abstract dialog fragment base that subclasses complete with a layout, a DialogConfig, view setup
 * and cleanup. show asks DialogUtils.isAllowed with the config's priority before adding the
 * dialog, and falls back to a transaction that tolerates lost state if the normal show throws.
 * onCreate registers the tag with DialogUtils and dismisses at once if the dialog is no longer
 * allowed; dismiss, dismissAllowingStateLoss and onDestroy unregister it. When hosted directly by
 * an RxLifecycleActivity, the dialog follows that activity's lifecycle and dismisses itself on
 * DESTROY. Timers from runDelayed and subscribeInterval are bound to the dialog's own lifecycle
 * and delivered on the main thread.
 */
package cn.calnovo.karaoke.box.dialog.base;

import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import cn.calnovo.karaoke.box.activity.base.RxLifecycleActivity;
import cn.calnovo.karaoke.box.open.R;

import com.trello.rxlifecycle2.android.ActivityEvent;
import com.trello.rxlifecycle3.components.support.RxDialogFragment;

import io.reactivex.disposables.Disposable;
import io.reactivex.Observable;
import io.reactivex.Observer;

import java.util.concurrent.TimeUnit;

public abstract class BaseRxDialog extends RxDialogFragment implements DialogInterface.OnKeyListener {

    /**
     * Set true by onCancel and by the Escape path in onKey, and reset to false on each show, so
     * callers can tell a cancel from a plain dismiss afterwards.
     */
    public boolean cancelled;
    /**
     * When non-null, onViewCreated copies x and y into the window attributes and sets the window
     * gravity to top-left.
     */
    protected Point position;
    /**
     * Copied from the config in show and applied in onViewCreated; setTouchable writes to the
     * config instead.
     */
    protected boolean touchable;
    protected ActivityCreatedListener activityCreatedListener;
    protected KeyEventListener keyListener;
    /**
     * Subscription to the activity lifecycle, disposed in onDestroy.
     */
    private Disposable disposable;
    private Unbinder unbinder;
    /**
     * Makes show ignore a second call while one is in progress or visible; cleared in onDismiss or
     * when both show attempts fail.
     */
    private boolean showing = false;
    /**
     * Tag passed to DialogUtils; taken from getTag in onCreate and from the show argument once
     * super.show returns.
     */
    private String dialogTag;

    public abstract void initViews() throws Exception;
    public abstract void releaseResources() throws Exception;
    public abstract DialogConfig getDialogConfig();
    public abstract int getLayoutRes();

    @NonNull
    public io.reactivex.observers.DisposableObserver<ActivityEvent> createLifecycleObserver() {
        return new LifecycleObserver(this);
    }

    /**
     * Uses fragment visibility rather than the showing flag, so the two can differ, for example
     * right after show and before the view is attached.
     */
    public boolean isShowing() {
        return isVisible();
    }

    /**
     * Dismisses the dialog once delay milliseconds pass; bindToLifecycle ends the timer early if
     * the dialog's lifecycle ends first.
     */
    public void runDelayed(long delay) {
        Observable.timer(delay, TimeUnit.MILLISECONDS)
                .compose(bindToLifecycle())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .unsubscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new TimerConsumer(this));
    }

    /**
     * Delivers 0, 1, 2 and so on to subscriber every period milliseconds on the main thread until
     * the lifecycle binding ends the stream.
     */
    public void subscribeInterval(long period, Observer<Long> subscriber) {
        Observable.interval(period, TimeUnit.MILLISECONDS)
                .compose(bindToLifecycle())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .unsubscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(subscriber);

    }

    public void setActivityCreatedListener(ActivityCreatedListener listener) {
        activityCreatedListener = listener;
    }

    public void setKeyListener(KeyEventListener listener) {
        this.keyListener = listener;
    }

    public void setTouchable(boolean touchable) {
        // The config is updated first so the setting is kept even when no dialog window exists
        // yet.
        this.getDialogConfig().touchable = touchable;
        if (getDialog() != null) {
            // Not touchable means not focusable and not touch modal, so touches outside the window
            // go to whatever is behind it.
            if (!touchable) {
                getDialog().getWindow().addFlags(
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            } else {
                getDialog().getWindow().clearFlags(
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            }
        }
    }

    @Override
    public void dismiss() {
        try {
            // Unregistering comes first; the finally block makes sure super.dismiss still runs if
            // unregistering throws.
            DialogUtils.unregister(dialogTag);
        } catch (Exception e) {
            e.printStackTrace();
            handleError(e);
        } finally {
            try {
                super.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
                handleError(e);
            }
        }
    }

    @Override
    public void dismissAllowingStateLoss() {
        try {
            // Same order as dismiss, using the variant that does not fail after the host state has
            // been saved.
            DialogUtils.unregister(dialogTag);
        } catch (Exception e) {
            e.printStackTrace();
            handleError(e);
        } finally {
            try {
                super.dismissAllowingStateLoss();
            } catch (Exception e) {
                e.printStackTrace();
                handleError(e);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // Only a dialog attached directly to an activity follows the activity lifecycle; a
            // nested dialog is left to its parent fragment.
            if (getParentFragment() == null) {
                if (getActivity() instanceof RxLifecycleActivity) {
                    Observable<ActivityEvent> lifecycle = ((RxLifecycleActivity) getActivity()).lifecycle();
                    io.reactivex.observers.DisposableObserver<ActivityEvent> observer = createLifecycleObserver();
                    lifecycle.subscribeWith(observer);
                    this.disposable = (Disposable) observer;
                }
            }
            // The listener fires whether or not a lifecycle subscription was made.
            if (activityCreatedListener != null) {
                activityCreatedListener.onReady();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called when the dialog is cancelled.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        cancelled = true;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Style has to be set here, before the dialog itself is built.
            setStyle(STYLE_NO_TITLE, R.style.dialogNoback);
            dialogTag = getTag();
            // Registration happens before the check, so a refused dialog is briefly registered and
            // then unregistered by the dismiss below.
            DialogUtils.register(dialogTag, getDialogConfig(), this);
            if (!DialogUtils.isAllowed(getTag(), getDialogConfig().priority)) {
                dismissAllowingStateLoss();
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        try {
            // Inflates with no parent, so layout params on the layout root are not applied; on
            // failure the default fragment view is used.
            return LayoutInflater.from(getActivity()).inflate(getLayoutRes(), null, false);
        } catch (Exception e) {
            e.printStackTrace();
            return super.onCreateView(inflater, container, savedInstanceState);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Disposing stops the activity events; unregistering again here covers a dialog
            // destroyed without a dismiss call.
            if (disposable != null) {
                disposable.dispose();
            }
            DialogUtils.unregister(dialogTag);
            releaseResources();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the view references ButterKnife bound in onViewCreated.
        if (unbinder != null) unbinder.unbind();
    }

    /**
     * Called when the dialog is dismissed.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        showing = false;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // A key listener that returns true consumes the key before any default handling.
        if (keyListener != null && keyListener.onKey(dialog, keyCode, event))
            return true;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // Only the first down event is handled; held-key repeats and up events fall through to
            // return false.
            if (event.getRepeatCount() < 1) {
                // Escape works as a cancel: it sets cancelled and dismisses without going through
                // onCancel.
                if (keyCode == KeyEvent.KEYCODE_ESCAPE) {
                    cancelled = true;
                    dismissAllowingStateLoss();
                    return true;
                } else {
                    // Other keys are passed to the activity's onKeyDown, yet false is still
                    // returned so the dialog also handles them.
                    getActivity().onKeyDown(keyCode, event);
                }
            }
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            // Order matters: the key listener and touch flags come first, and ButterKnife binds
            // before initViews so subclasses can use the bound views there.
            this.getDialog().setOnKeyListener(this);
            setTouchable(touchable);
            unbinder = ButterKnife.bind(this, view);
            initViews();
            // Read after initViews, so a subclass may set position inside initViews.
            if (position != null) {
                WindowManager.LayoutParams lp = getDialog().getWindow().getAttributes();
                lp.x = position.x;
                lp.y = position.y;
                getDialog().getWindow().setGravity(Gravity.TOP | Gravity.LEFT);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // A refused show returns silently, leaving cancelled and touchable unchanged.
        if (!DialogUtils.isAllowed(tag, getDialogConfig().priority)) return;
        cancelled = false;
        touchable = getDialogConfig().touchable;
        // showing is set before the transaction so a second call made during the add is ignored.
        if (!showing) {
            showing = true;
            try {
                super.show(manager, tag);
                // dialogTag is only set here when super.show returns normally; on the fallback
                // path onCreate sets it from getTag.
                dialogTag = tag;
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    // Fallback when super.show throws, such as after the host state has been
                    // saved: the fragment is added with commitAllowingStateLoss.
                    FragmentTransaction ft = manager.beginTransaction();
                    ft.add(this, tag);
                    ft.commitAllowingStateLoss();
                } catch (Exception e1) {
                    // Both attempts failed, so the flag is cleared to allow a later show.
                    showing = false;
                    e1.printStackTrace();
                    handleError(e1);
                }
            }
        }
    }

    private void handleError(Exception e) {

    }

    /**
     * Notified at the end of onActivityCreated, after any lifecycle subscription is set up.
     */
    public static interface ActivityCreatedListener {
        /** Called once the activity has been created */
        public void onReady();
    }

    /**
     * Returning true marks the key as handled and skips the dialog's own key handling.
     */
    public static interface KeyEventListener {
        boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event);
    }

    /** Dismisses the dialog when the delay of runDelayed runs out. */
    private static class TimerConsumer implements io.reactivex.functions.Consumer<Long> {
        private final BaseRxDialog dialog;

        TimerConsumer(BaseRxDialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void accept(Long tick) {
            // The tick value is unused; the single timer emission only triggers the dismiss.
            dialog.dismissAllowingStateLoss();
        }
    }

    /** Dismisses the dialog when its activity is destroyed. */
    private static class LifecycleObserver extends io.reactivex.observers.DisposableObserver<ActivityEvent> {
        private final BaseRxDialog dialog;

        LifecycleObserver(BaseRxDialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void onNext(ActivityEvent event) {
            // Other activity events are ignored, as are errors and completion from the lifecycle
            // stream.
            if (event == ActivityEvent.DESTROY) {
                dialog.dismissAllowingStateLoss();
            }
        }

        @Override
        public void onError(Throwable e) {
        }

        @Override
        public void onComplete() {
        }
    }
}

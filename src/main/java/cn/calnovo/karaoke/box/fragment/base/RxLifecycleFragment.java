/*
 * Fragment base that republishes its own lifecycle callbacks as a stream of FragmentEvent values,
 * so RxJava subscriptions can be tied to the fragment. Each override calls the superclass and
 * pushes the matching event into one shared BehaviorSubject. bindToLifecycle wraps that subject in
 * an RxLifecycle transformer, which ends a bound stream at the event paired with the stage seen
 * when it was bound, e.g. a stream bound after START ends at STOP.
 */
package cn.calnovo.karaoke.box.fragment.base;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calnovo.fragment.CubeBaseFragment;
import com.trello.rxlifecycle2.android.FragmentEvent;
import com.trello.rxlifecycle2.LifecycleTransformer;

import io.reactivex.subjects.BehaviorSubject;

/**
 * Rxjava 生命周期管理
 *
 */
public abstract class RxLifecycleFragment extends CubeBaseFragment {
    /**
     * A BehaviorSubject replays its latest event to new subscribers, so a transformer created
     * mid-lifecycle learns the current stage.
     */
    private final BehaviorSubject<FragmentEvent> lifecycleSubject = BehaviorSubject.create();

    @CheckResult
    @NonNull
    public final <T> LifecycleTransformer<T> bindToLifecycle() {
        return com.trello.rxlifecycle2.android.RxLifecycleAndroid.bindFragment(this.lifecycleSubject);
    }

    @Override
    public void onAttach(Activity activity) {
        // Setup events are emitted after super returns, so subscribers see ATTACH, CREATE,
        // CREATE_VIEW, START and RESUME only once the fragment has reached that stage.
        super.onAttach(activity);
        this.lifecycleSubject.onNext(FragmentEvent.ATTACH);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.lifecycleSubject.onNext(FragmentEvent.CREATE);
    }

    @Override
    public void onDestroy() {
        // Teardown events are emitted before super runs, so bound streams end while the fragment
        // is still in its prior state.
        this.lifecycleSubject.onNext(FragmentEvent.DESTROY);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        this.lifecycleSubject.onNext(FragmentEvent.DESTROY_VIEW);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        this.lifecycleSubject.onNext(FragmentEvent.DETACH);
        super.onDetach();
    }

    @Override
    public void onPause() {
        this.lifecycleSubject.onNext(FragmentEvent.PAUSE);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        this.lifecycleSubject.onNext(FragmentEvent.RESUME);
    }

    @Override
    public void onStart() {
        super.onStart();
        this.lifecycleSubject.onNext(FragmentEvent.START);
    }

    @Override
    public void onStop() {
        this.lifecycleSubject.onNext(FragmentEvent.STOP);
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.lifecycleSubject.onNext(FragmentEvent.CREATE_VIEW);
    }
}

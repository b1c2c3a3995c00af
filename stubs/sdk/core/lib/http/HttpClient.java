package sdk.core.lib.http;

import com.calnovo.sdk.http.model.RequestTaskWrapper;

import io.reactivex.disposables.Disposable;

/**
 * Stand-in for the sdk.core.lib HTTP client (a library not served by a registry): runs a task's
 * request with the task's listener and keeps the subscription on the task, so that the task can
 * cancel it.
 */
public class HttpClient {
    public Disposable execute(RequestTaskWrapper task) {
        Disposable subscription = task.getBaseRequest().execute(task.getListener());
        task.setSubscription(subscription);
        return subscription;
    }
}

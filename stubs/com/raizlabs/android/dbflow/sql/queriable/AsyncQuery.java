/* Stand-in for DBFlow (com.raizlabs.android.dbflow), on Android SQLite: only the members this project calls. */
package com.raizlabs.android.dbflow.sql.queriable;

import android.os.Handler;
import android.os.Looper;

import com.raizlabs.android.dbflow.sql.language.BaseModelQueriable;
import com.raizlabs.android.dbflow.structure.database.transaction.QueryTransaction;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Runs a query on a worker thread; the result callback is called on the main thread unless cancelled. */
public class AsyncQuery<T> {
    /**
     * This stub uses its own single thread, separate from Transaction's worker, whereas DBFlow
     * sends async queries through the database's transaction queue so they run in order with
     * transactions.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final BaseModelQueriable<T> queriable;
    private QueryTransaction.QueryResultListCallback<T> listCallback;
    private QueryTransaction.QueryResultSingleCallback<T> singleCallback;
    private volatile boolean cancelled;

    public AsyncQuery(BaseModelQueriable<T> queriable) {
        this.queriable = queriable;
    }

    public AsyncQuery<T> queryListResultCallback(QueryTransaction.QueryResultListCallback<T> callback) {
        listCallback = callback;
        return this;
    }

    public AsyncQuery<T> querySingleResultCallback(QueryTransaction.QueryResultSingleCallback<T> callback) {
        singleCallback = callback;
        return this;
    }

    /**
     * Here this only suppresses the callbacks, and the query itself still runs.
     */
    public void cancel() {
        cancelled = true;
    }

    public void execute() {
        cancelled = false;
        WORKER.execute(new Runnable() {
            @Override
            public void run() {
                if (listCallback == null && singleCallback == null) {
                    queriable.execute();
                    return;
                }
                final List<T> list = queriable.queryList();
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        if (cancelled) {
                            return;
                        }
                        QueryTransaction<T> transaction = new QueryTransaction<>();
                        if (listCallback != null) {
                            listCallback.onListQueryResult(transaction, list);
                        }
                        if (singleCallback != null) {
                            singleCallback.onSingleQueryResult(transaction, list.isEmpty() ? null : list.get(0));
                        }
                    }
                });
            }
        });
    }
}

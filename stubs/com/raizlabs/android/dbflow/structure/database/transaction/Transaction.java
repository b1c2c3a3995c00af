/* Stand-in for DBFlow (com.raizlabs.android.dbflow), on Android SQLite: only the members this project calls. */
package com.raizlabs.android.dbflow.structure.database.transaction;

import android.os.Handler;
import android.os.Looper;

import com.raizlabs.android.dbflow.config.DatabaseDefinition;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Runs an ITransaction on the database's worker thread; success and error are called on the main thread. */
public final class Transaction {
    /**
     * This stub uses its own single thread, whereas DBFlow queues transactions on the database's
     * transaction manager.
     */
    static final ExecutorService WORKER = Executors.newSingleThreadExecutor();
    static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final Builder builder;

    private Transaction(Builder builder) {
        this.builder = builder;
    }

    public interface Success {
        void onSuccess(Transaction transaction);
    }

    public interface Error {
        void onError(Transaction transaction, Throwable error);
    }

    public void execute() {
        WORKER.execute(new Runnable() {
            @Override
            public void run() {
                // Only RuntimeException is caught here, whereas DBFlow catches any Throwable and,
                // with no error callback, rethrows it wrapped in a RuntimeException.
                try {
                    builder.database.executeTransaction(builder.transaction);
                    if (builder.success != null) {
                        MAIN.post(new Runnable() {
                            @Override
                            public void run() {
                                builder.success.onSuccess(Transaction.this);
                            }
                        });
                    }
                } catch (final RuntimeException e) {
                    if (builder.error == null) {
                        throw e;
                    }
                    MAIN.post(new Runnable() {
                        @Override
                        public void run() {
                            builder.error.onError(Transaction.this, e);
                        }
                    });
                }
            }
        });
    }

    public static final class Builder {
        final ITransaction transaction;
        final DatabaseDefinition database;
        Success success;
        Error error;

        public Builder(ITransaction transaction, DatabaseDefinition database) {
            this.transaction = transaction;
            this.database = database;
        }

        public Builder success(Success success) {
            this.success = success;
            return this;
        }

        public Builder error(Error error) {
            this.error = error;
            return this;
        }

        public Transaction build() {
            return new Transaction(this);
        }

        public void execute() {
            build().execute();
        }
    }
}

/* Stand-in for DBFlow (com.raizlabs.android.dbflow), on Android SQLite: only the members this project calls. */
package com.raizlabs.android.dbflow.structure.database.transaction;

import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Hands each model to a ProcessModel inside the transaction. */
public final class ProcessModelTransaction<T> implements ITransaction {
    private final ProcessModel<T> processModel;
    private final List<T> models;

    private ProcessModelTransaction(Builder<T> builder) {
        processModel = builder.processModel;
        models = builder.models;
    }

    @Override
    public void execute(DatabaseWrapper databaseWrapper) {
        // No progress is reported per model here, unlike DBFlow's builder, which accepts a
        // listener called after each model.
        for (T model : models) {
            processModel.processModel(model, databaseWrapper);
        }
    }

    public interface ProcessModel<T> {
        void processModel(T model, DatabaseWrapper wrapper);
    }

    public static final class Builder<T> {
        private final ProcessModel<T> processModel;
        private final List<T> models = new ArrayList<>();

        public Builder(ProcessModel<T> processModel) {
            this.processModel = processModel;
        }

        public Builder<T> add(T model) {
            models.add(model);
            return this;
        }

        public Builder<T> addAll(Collection<? extends T> list) {
            if (list != null) {
                models.addAll(list);
            }
            return this;
        }

        public ProcessModelTransaction<T> build() {
            return new ProcessModelTransaction<>(this);
        }
    }
}

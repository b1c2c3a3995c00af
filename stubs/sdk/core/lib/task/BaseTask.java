package sdk.core.lib.task;

/**
 * Stand-in for the sdk.core.lib task base (a library not served by a registry): a task with an id
 * that can be cancelled once.
 */
public abstract class BaseTask {
    private String id;
    private volatile boolean canceled;

    public void setId(String id) {
        this.id = id;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }

    public abstract void cancel();
}

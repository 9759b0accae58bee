// Small working replacement of the maker's core library (rs.core): a task that starts once and
// finishes with success, error or cancel, telling its signals. Java, so that Kotlin may read
// isSuccess both as a property and as a call.
package rs.core.task;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import rs.core.RsError;
import rs.core.event.Event;

public abstract class Task {
    /** Answers an error: retry runs the task again, cancel cancels it, neither finishes it with the error. */
    public interface ErrorResolver {
        void resolve(boolean retry, boolean cancel);
    }

    public final Event<TaskEvent> onFinishSignal = new Event<>();
    public final Event<TaskEvent> onErrorSignal = new Event<>();
    private Function1<? super TaskEvent, Unit> onFinishCallback;
    private boolean started;
    private boolean finished;
    private boolean success;
    private boolean cancelled;
    private boolean consumed;
    private RsError error;
    private ErrorResolver errorResolver;

    public final void start() {
        if (started) return;
        started = true;
        doInit();
        if (!finished) doStart();
    }

    protected void doInit() {
    }

    /** A task with no work of its own is done at once. */
    protected void doStart() {
        done();
    }

    protected void doCancel() {
    }

    protected void doFinish(TaskEvent e) {
    }

    public final void done() {
        if (finished) return;
        success = true;
        finish();
    }

    public void errorFinish(RsError e) {
        if (finished) return;
        error = e;
        consumed = false;
        errorResolver = (retry, cancel) -> {
            errorResolver = null;
            if (cancel) {
                cancel();
            } else if (retry) {
                error = null;
                doStart();
            } else {
                finish();
            }
        };
        onErrorSignal.dispatch(new TaskEvent(this));
        if (!consumed) finish();
    }

    public final void cancel() {
        if (finished) return;
        cancelled = true;
        doCancel();
        finish();
    }

    private void finish() {
        finished = true;
        errorResolver = null;
        TaskEvent e = new TaskEvent(this);
        doFinish(e);
        onFinishSignal.dispatch(e);
        if (onFinishCallback != null) onFinishCallback.invoke(e);
    }

    /** Keeps the current error from finishing the task; it then waits for its error resolver. */
    public void consume() {
        consumed = true;
    }

    public ErrorResolver getErrorResolver() {
        return errorResolver;
    }

    public void setOnFinishCallbackFun(Function1<? super TaskEvent, Unit> callback) {
        onFinishCallback = callback;
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isRunning() {
        return started && !finished;
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public RsError getError() {
        return error;
    }
}

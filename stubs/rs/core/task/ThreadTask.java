// Small working replacement of the maker's core library (rs.core): runs doRun() on the given
// thread (an Executor) and is done after it, unless doRun ended it otherwise.
package rs.core.task;

import java.util.concurrent.Executor;

public abstract class ThreadTask extends Task {
    private final Executor thread;

    public ThreadTask(Executor thread) {
        this.thread = thread;
    }

    protected abstract void doRun();

    @Override
    protected void doStart() {
        thread.execute(() -> {
            if (isFinished()) return;
            doRun();
            if (!isFinished() && getError() == null) done();
        });
    }
}

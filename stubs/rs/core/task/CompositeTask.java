// Small working replacement of the maker's core library (rs.core): runs its child tasks one after
// another and finishes when all have finished; a child's error or cancel ends it the same way.
package rs.core.task;

import java.util.ArrayList;
import java.util.List;

public class CompositeTask extends Task {
    private final List<Task> children = new ArrayList<>();
    private int index;

    public void add(Task child) {
        children.add(child);
    }

    public List<Task> getChildren() {
        return children;
    }

    @Override
    protected void doStart() {
        runNext();
    }

    private void runNext() {
        if (isFinished()) return;
        if (index >= children.size()) {
            done();
            return;
        }
        Task child = children.get(index++);
        child.onFinishSignal.add(e -> {
            if (child.isCancelled()) cancel();
            else if (!child.isSuccess() && child.getError() != null) errorFinish(child.getError());
            else runNext();
        });
        if (child.isFinished()) runNext();
        else child.start();
    }

    @Override
    protected void doCancel() {
        for (Task child : children) child.cancel();
    }
}

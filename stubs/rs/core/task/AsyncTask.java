// Small working replacement of the maker's core library (rs.core): a task whose work finishes
// later, when the subclass calls done() or errorFinish().
package rs.core.task;

public abstract class AsyncTask extends Task {
}

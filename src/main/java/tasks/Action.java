/*
 * Abstract unit of work, and subclasses put their work in perform.
 */
package tasks;

public abstract class Action {
    public abstract void perform();
}

/*
 * Task subclass adding a title and an enabled flag through plain accessors; the title starts null
 * and the flag starts false.
 */
package tasks;

import rs.core.task.Task;

public abstract class TitledTask extends Task {
    private String title;
    private boolean enabled;

    public final String getTitle() {
        return title;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}

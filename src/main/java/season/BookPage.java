package season;

/**
 * A page of the book, with an id; whether it is available is decided when it starts, from the
 * book's state.
 */
public abstract class BookPage {

    /** The book's state: its mode. */
    public static final class State {
        public int mode;
    }

    private final String id;
    /**
     * Created with the page; getState always returns this same mutable object.
     */
    private final State state = new State();
    /**
     * False until a subclass sets it.
     */
    private boolean available;

    protected BookPage(String id) {
        this.id = id;
    }

    /**
     * Subclasses decide availability in doStart.
     */
    public final void start() {
        doStart();
    }

    protected void doStart() {
    }

    public final State getState() {
        return state;
    }

    public final boolean isAvailable() {
        return available;
    }

    protected final void setAvailable(boolean available) {
        this.available = available;
    }
}

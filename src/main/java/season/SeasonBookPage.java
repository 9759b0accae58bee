/*
 * Book page named seasonBook that is made available only while the state's mode equals 4.
 */
package season;

public final class SeasonBookPage extends BookPage {
    public SeasonBookPage() {
        super("seasonBook");
    }

    @Override
    protected void doStart() {
        setAvailable(getState().mode == 4);
        super.doStart();
    }
}

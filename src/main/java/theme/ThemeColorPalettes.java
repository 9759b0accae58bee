/*
 * Singleton holding four fixed int colour tables. The getters return the static arrays themselves,
 * so all callers share one copy. The tables hold 15, 7, 13 and 16 entries, so an index that is
 * valid for one table is not valid for every table.
 */
package theme;

public final class ThemeColorPalettes {

    public static final ThemeColorPalettes INSTANCE = new ThemeColorPalettes();

    /**
     * Fifteen entries, and no two of them are equal.
     */
    private static final int[] primaryColors = {
            5592405,
            16777215,
            2236962,
            11945285,
            12270880,
            6263389,
            4345922,
            5397657,
            3096176,
            8037566,
            2907772,
            15835944,
            12560045,
            11379086,
            15656837
    };

    /**
     * Seven entries; indices 0 to 3 are equal, so they all give the same value.
     */
    private static final int[] accentColors = {
            3158064,
            3158064,
            3158064,
            3158064,
            11945285,
            3096176,
            11379086
    };

    /**
     * Thirteen entries: indices 0 to 6 share one value, 7 and 8 share another, and the last two
     * share a third.
     */
    private static final int[] secondaryColors = {
            2236962,
            2236962,
            2236962,
            2236962,
            2236962,
            2236962,
            2236962,
            4992775,
            4992775,
            7998219,
            6490377,
            14540253,
            14540253
    };

    /**
     * Sixteen entries with runs of repeats at 0 to 3, 4 to 6 and 7 to 8; index 13 repeats the
     * value at 7.
     */
    private static final int[] highlightColors = {
            559240,
            559240,
            559240,
            559240,
            4276545,
            4276545,
            4276545,
            7951912,
            7951912,
            15355727,
            6004825,
            7052922,
            13590815,
            7951912,
            9464723,
            15847449
    };

    private ThemeColorPalettes() {
    }

    public final int[] getSecondaryColors() {
        return secondaryColors;
    }

    public final int[] getPrimaryColors() {
        return primaryColors;
    }

    public final int[] getAccentColors() {
        return accentColors;
    }

    public final int[] getHighlightColors() {
        return highlightColors;
    }
}

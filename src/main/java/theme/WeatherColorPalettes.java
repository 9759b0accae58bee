/*
 * Singleton with four fixed int colour tables of 12, 12, 5 and 7 entries. Each getter returns the
 * static array itself, so every caller shares it and sees any change made to it.
 */
package theme;

public final class WeatherColorPalettes {

    public static final WeatherColorPalettes INSTANCE = new WeatherColorPalettes();

    /**
     * The first two entries are 0, indices 2 to 4 share one value, and indices 8 and 9 share
     * another.
     */
    private static final int[] dayColors = {
            0,
            0,
            2827292,
            2827292,
            2827292,
            14598278,
            14997663,
            6639403,
            10190158,
            10190158,
            8142080,
            11103281
    };

    /**
     * Indices 0 and 1 are equal, and the other ten entries all differ.
     */
    private static final int[] lightColors = {
            15658734,
            15658734,
            8487040,
            13317172,
            6263389,
            5397657,
            3096176,
            8037566,
            2907772,
            15831371,
            14845831,
            16771943
    };

    private static final int[] accentColors = {
            13684944,
            4605766,
            4810126,
            2570581,
            4020028
    };

    /**
     * Indices 0 to 3 share one value and indices 4 and 5 share another, which leaves index 6 as
     * the only distinct entry.
     */
    private static final int[] cloudColors = {
            15658734,
            15658734,
            15658734,
            15658734,
            14007441,
            14007441,
            12808960
    };

    private WeatherColorPalettes() {
    }

    public final int[] getLightColors() {
        return lightColors;
    }

    public final int[] getDayColors() {
        return dayColors;
    }

    public final int[] getAccentColors() {
        return accentColors;
    }

    public final int[] getCloudColors() {
        return cloudColors;
    }
}

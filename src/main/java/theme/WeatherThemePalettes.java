/*
 * Singleton of fixed int colour tables named after weather kinds, plus a single day colour. The
 * getters return the static arrays themselves, so every caller shares one copy of each table.
 * Table lengths run from 1 (frost, tint) to 26 (clear sky). Several tables repeat one value over a
 * run of leading indices, so neighbouring indices often give the same colour. Two tables with
 * equal contents are still separate arrays.
 */
package theme;

public final class WeatherThemePalettes {

    public static final WeatherThemePalettes INSTANCE = new WeatherThemePalettes();

    /**
     * Single colour value returned by getDayColor, held apart from the tables.
     */
    private static int dayColor = 14525536;
    private static int nightColor = 13356227;

    /**
     * Twenty-six entries in runs: indices 0 to 6, 7 to 12 and 13 to 17 each share one value,
     * followed by pairs at 18 and 19, 22 and 23, and 24 and 25, with single entries at 20 and 21.
     */
    private static final int[] clearSkyPalette = {
            2827292,
            2827292,
            2827292,
            2827292,
            2827292,
            2827292,
            2827292,
            15130045,
            15130045,
            15130045,
            15130045,
            15130045,
            15130045,
            8676141,
            8676141,
            8676141,
            8676141,
            8676141,
            13356227,
            13356227,
            11448231,
            8142080,
            11103281,
            11103281,
            15501368,
            15501368
    };

    /**
     * Eleven entries: runs at 0 to 3, 4 and 5, and 6 and 7, then three single values. fogPalette
     * begins with the same eight entries.
     */
    private static final int[] nightPalette = {
            3158064,
            3158064,
            3158064,
            3158064,
            5592405,
            5592405,
            8947848,
            8947848,
            7626040,
            9925950,
            11379086
    };

    /**
     * Fifteen entries; indices 0 to 3 share one value and the remaining eleven all differ.
     */
    private static final int[] rainPalette = {
            15658734,
            15658734,
            15658734,
            15658734,
            5263440,
            8487040,
            7362883,
            5211980,
            7048775,
            3096176,
            4417954,
            9570832,
            12887407,
            14996321,
            13863510
    };

    private static final int[] snowPalette = {
            15658734,
            3691614,
            4607323,
            8487554,
            4276545,
            7296072
    };

    /**
     * Thirteen entries, made of the night palette's entries with two more values inserted at
     * indices 8 and 9.
     */
    private static final int[] fogPalette = {
            3158064,
            3158064,
            3158064,
            3158064,
            5592405,
            5592405,
            8947848,
            8947848,
            4345922,
            4808058,
            7626040,
            9925950,
            11379086
    };

    private static final int[] windPalette = {
            16777215,
            11379086
    };

    private static final int[] stormPalette = {
            3158064,
            16005433
    };

    /**
     * Holds the same five values in the same order as sleetPalette but is a separate array, so
     * writing to one leaves the other unchanged.
     */
    private static final int[] hailPalette = {
            14737632,
            5263440,
            13863510,
            3887496,
            5205070
    };

    /**
     * Eight entries; indices 0 to 3 share one value and the last four differ.
     */
    private static final int[] thunderPalette = {
            5592405,
            5592405,
            5592405,
            5592405,
            7754272,
            3818068,
            4412513,
            5465202
    };

    /**
     * Eight entries in runs of 2, 4 and 2; the single entry of frostPalette equals the first run.
     */
    private static final int[] mistPalette = {
            1052688,
            1052688,
            15658734,
            15658734,
            15658734,
            15658734,
            14007441,
            14007441
    };

    /**
     * One entry, so 0 is the only valid index.
     */
    private static final int[] frostPalette = {
            1052688
    };

    /**
     * Matches hailPalette entry for entry.
     */
    private static final int[] sleetPalette = {
            14737632,
            5263440,
            13863510,
            3887496,
            5205070
    };

    /**
     * Ten entries: runs at 0 to 3 and 4 to 6, then three single values.
     */
    private static final int[] duskPalette = {
            559240,
            559240,
            559240,
            559240,
            4276545,
            4276545,
            4276545,
            1794607,
            4476288,
            7095312
    };

    private static final int[] sunsetPalette = {
            9536346,
            6715497,
            6840892,
            4739130
    };

    /**
     * One entry, so 0 is the only valid index.
     */
    private static final int[] tintPalette = {
            15658734
    };

    private static final int[] hazePalette = {
            5397657,
            3096176,
            8037566,
            2907772,
            14845831
    };

    private WeatherThemePalettes() {
    }

    public final int[] getRainPalette() {
        return rainPalette;
    }

    public final int[] getStormPalette() {
        return stormPalette;
    }

    public final int[] getHazePalette() {
        return hazePalette;
    }

    public final int[] getTintPalette() {
        return tintPalette;
    }

    public final int[] getNightPalette() {
        return nightPalette;
    }

    public final int[] getFrostPalette() {
        return frostPalette;
    }

    public final int[] getFogPalette() {
        return fogPalette;
    }

    public final int getDayColor() {
        return dayColor;
    }

    public final int[] getClearSkyPalette() {
        return clearSkyPalette;
    }

    public final int[] getSunsetPalette() {
        return sunsetPalette;
    }

    public final int[] getThunderPalette() {
        return thunderPalette;
    }

    public final int[] getHailPalette() {
        return hailPalette;
    }

    public final int[] getSleetPalette() {
        return sleetPalette;
    }

    public final int[] getMistPalette() {
        return mistPalette;
    }

    public final int[] getWindPalette() {
        return windPalette;
    }

    public final int[] getDuskPalette() {
        return duskPalette;
    }

    public final int[] getSnowPalette() {
        return snowPalette;
    }
}

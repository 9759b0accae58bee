/*
 * Holds one shared FloatRange from 2000 to 60000, returned as the default bounds.
 */
package timing;

import common.FloatRange;

public abstract class Timeouts {
    private static final FloatRange defaults = new FloatRange(2000f, 60000f);

    public static final FloatRange getDefaults() {
        return defaults;
    }
}

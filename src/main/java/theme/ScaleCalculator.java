/*
 * Singleton mapping a start scale to a factor that equals 1 at 12. For example, 20 gives 1.16 from
 * scaleSmall and 1.4 from scaleLarge.
 */
package theme;

public final class ScaleCalculator {

    public static final ScaleCalculator INSTANCE = new ScaleCalculator();

    private ScaleCalculator() {
    }

    public final float scaleSmall(float startScale) {
        return 1 + (startScale - 12) * 0.16f / 8;
    }

    public final float scaleLarge(float startScale) {
        return 1 + (startScale - 12) * 0.4f / 8;
    }
}

package platform;

/**
 * Flags of this build: a debug build (debug on, release off) without the flags of special builds.
 * Java, so that callers may read isDebug both as a value and as a call.
 */
public final class BuildFlags {
    public static final boolean debug = true;
    public static final boolean release = false;
    /**
     * Static final primitives are inlined into callers' code, so changing one means rebuilding the
     * callers.
     */
    public static final boolean isDebug = debug;
    public static final boolean verbose = false;
    public static final boolean isTestMode = false;
    public static final boolean internalBuild = false;
    /** Flags of special builds (store shots, video capture): off here; a test may turn them on. */
    public static boolean extraFeatures = false;
    public static boolean storeShotsEnabled = false;
    public static boolean videoCaptureEnabled = false;
    public static final boolean lowQuality = false;
    public static final boolean suppressIdle = false;
    /**
     * The single instance lets speedFactor read the instance field.
     */
    public static final BuildFlags current = new BuildFlags();

    /** Speed of the animations; 1 is normal. */
    public final float animationSpeed = 1f;

    private BuildFlags() {
    }

    public static boolean isDebug() {
        return debug;
    }

    public static float speedFactor() {
        return current.animationSpeed;
    }

    /** Scale of the characters; 1 is normal. */
    public static float baseScale() {
        return 1f;
    }
}

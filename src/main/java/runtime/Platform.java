package runtime;

import platform.threads.Threads;

/**
 * The running platform: its main thread and a random seed taken at start. Java, so that callers
 * may read randomSeed both as a value and as a call.
 */
public final class Platform {
    /**
     * Fixed once when the class loads; the cast keeps only the low 32 bits of nanoTime.
     */
    public static final int randomSeed = (int) System.nanoTime();
    public static final Threads.MainThread mainThread = Threads.INSTANCE.main();

    private Platform() {
    }

    public static int randomSeed() {
        return randomSeed;
    }
}

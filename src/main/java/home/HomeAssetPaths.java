/*
 * Singleton holding fixed asset path lists, two under home_out and one under home_in. The getters
 * return the static arrays themselves, so a change made by one caller is seen by every other
 * caller.
 */
package home;

public final class HomeAssetPaths {

    public static final HomeAssetPaths INSTANCE = new HomeAssetPaths();

    public static final String[] outPaths = new String[]{
            "home_out/default",
            "home_out/default2"
    };

    public static final String[] inPaths = new String[]{
            "home_in/default"
    };

    private HomeAssetPaths() {
    }

    public final String[] getInPaths() {
        return inPaths;
    }

    public final String[] getOutPaths() {
        return outPaths;
    }
}

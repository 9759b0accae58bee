/*
 * Loads by index with a redo flag, handing the LoadResult to a Listener and exposing it through
 * getResult.
 */
package downloads;

import loading.LoadResult;

public interface Loader {
    void load(int index, boolean isRedo, Listener listener);

    LoadResult getResult();

    interface Listener {
        void onLoaded(LoadResult result);
    }
}

package loading;

/**
 * What a Loader hands its listener when a load finishes.
 */
public class LoadResult {
}

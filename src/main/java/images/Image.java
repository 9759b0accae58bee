package images;

/**
 * An image made by an ImageFactory.
 */
public class Image {
}

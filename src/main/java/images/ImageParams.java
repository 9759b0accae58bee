package images;

/**
 * What an ImageFactory makes an image from.
 */
public class ImageParams {
}

/*
 * Abstract factory that subclasses implement to turn ImageParams into an Image.
 */
package theme;

import images.Image;
import images.ImageParams;

public abstract class ImageFactory {
    public abstract Image create(ImageParams params);
}

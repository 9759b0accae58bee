/*
 * Wraps its arguments into a new LayoutSpec.Text, passing the id, style, line limit, text size and
 * spacing through unchanged.
 */
package deferred;

/**
 * Builds layout parts.
 */
public class LayoutBuilder {

    public static LayoutSpec.Text buildLayout(LayoutBuilder owner, String id, LayoutSpec.Text.Style style,
                                              int maxLines, float textSize, float spacing) {
        return new LayoutSpec.Text(id, style, maxLines, textSize, spacing);
    }
}

package deferred;

/**
 * Specification of a layout part.
 */
public abstract class LayoutSpec {

    /** A text part: its id, style, line limit, text size and spacing. */
    public static final class Text extends LayoutSpec {
        /**
         * PLAIN is the only style there is.
         */
        public enum Style {
            PLAIN
        }

        /**
         * All fields are final and set once by the constructor, so a Text never changes.
         */
        public final String id;
        public final Style style;
        public final int maxLines;
        public final float textSize;
        public final float spacing;

        public Text(String id, Style style, int maxLines, float textSize, float spacing) {
            this.id = id;
            this.style = style;
            this.maxLines = maxLines;
            this.textSize = textSize;
            this.spacing = spacing;
        }
    }
}

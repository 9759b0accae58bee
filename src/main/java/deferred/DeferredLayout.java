/*
 * Stores the six arguments for LayoutBuilder.buildLayout when constructed and passes them back to
 * it on invoke, so the layout is built only when some caller of the Kotlin Function0 asks for it.
 */
package deferred;

// Deferred call that builds the layout from the captured arguments.
public final class DeferredLayout implements kotlin.jvm.functions.Function0<Object> {
    public final LayoutBuilder owner;
    public final String id;
    public final LayoutSpec.Text.Style style;
    public final int maxLines;
    public final float textSize;
    public final float spacing;

    public DeferredLayout(LayoutBuilder owner, String id,
                   LayoutSpec.Text.Style style,
                   int maxLines,
                   float textSize,
                   float spacing) {
        this.owner = owner;
        this.id = id;
        this.style = style;
        this.maxLines = maxLines;
        this.textSize = textSize;
        this.spacing = spacing;
    }

    /**
     * Nothing is cached, so each call runs buildLayout again with the same six captured values.
     */
    @Override
    public final Object invoke() {
        return LayoutBuilder.buildLayout(
                owner,
                id,
                style,
                maxLines,
                textSize,
                spacing
        );
    }
}

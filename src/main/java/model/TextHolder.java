/*
 * Mutable holder of one String, null until setText is called.
 */
package model;

public final class TextHolder {
    private String text;

    public final String getText() {
        return this.text;
    }

    public final void setText(String text) {
        this.text = text;
    }
}

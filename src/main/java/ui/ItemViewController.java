/*
 * Controls one item view: binds it to a View, selects, hides, unbinds and releases it, and exposes
 * its ToggleState.
 */
package ui;

import android.view.View;

import model.ToggleState;

public interface ItemViewController {
    void bindView(View view);

    void unbind();

    void select();

    ToggleState getToggleState();

    void hide();

    void release();
}

/*
 * Per-index hooks for list items: bind or unbind an item, fill an ImageView, and report through
 * canBind.
 */
package ui;

import android.widget.ImageView;

import model.ListItem;

public interface ItemImageBinder {
    void bindItem(int index, ListItem item);

    void unbindItem(ListItem item);

    void bindImage(int index, ListItem item, ImageView imageView);

    boolean canBind(int index, ListItem item);
}

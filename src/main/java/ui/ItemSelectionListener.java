/*
 * Callback that receives the index and the ListItem of a selected item.
 */
package ui;

import model.ListItem;

public interface ItemSelectionListener {
    void onItemSelected(int index, ListItem item);
}

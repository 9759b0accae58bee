// Small working replacement of the maker's UI library (rs.lib.mp.ui): the adapter that shows list
// menu items, one row layout each, the label in the given text view.
package rs.lib.mp.ui

import android.content.Context
import android.widget.ArrayAdapter

class ListMenuAdapter(context: Context, rowLayout: Int, textViewId: Int, items: Array<ListMenuItem>) :
    ArrayAdapter<ListMenuItem>(context, rowLayout, textViewId, items)

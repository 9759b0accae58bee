// Small working replacement of the maker's UI library (rs.lib.mp.ui): one row of a list menu, its
// id and the label shown.
package rs.lib.mp.ui

class ListMenuItem(val id: String, val label: String) {
    override fun toString(): String = label
}

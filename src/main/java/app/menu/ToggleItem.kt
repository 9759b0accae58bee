/*
 * The base for menu items with a checked state, unchecked by default.
 */
package app.menu

abstract class ToggleItem(id: String) : BaseItem(id) {

    var isChecked: Boolean = false

}

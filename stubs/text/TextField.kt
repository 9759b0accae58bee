// Plain stand-in for the engine's text field and its factory: text, colour and font are held,
// nothing is drawn.
package text

import rs.lib.mp.pixi.DisplayObject
import styles.Style

class TextField(val font: Style.Font) : DisplayObject() {
    var text: String = ""
    var color: Int = 0
}

object TextFieldFactory {
    fun create(font: Style.Font): TextField = TextField(font)
}

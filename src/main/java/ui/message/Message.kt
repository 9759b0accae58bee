/*
 * Holds a typed message with mutable text, a private tag and a ready flag.
 */
package ui.message

open class Message(val type: MessageType, private var tag: String = "", text: String? = null) {
    var text: CharSequence? = text
    var ready = false
}

package ui.message

/**
 * Kind of a Message.
 */
enum class MessageType {
    /**
     * The only kind defined; a when over MessageType needs just this branch.
     */
    INFO
}

package app.scene

/**
 * A scene two actors play together; the actor that owns it starts it, updates it on its tick and
 * disposes of it when it finishes.
 */
abstract class PairedScene {
    enum class StartMode {
        NONE,
        BOTH
    }

    open fun start() {
    }

    open fun update() {
    }

    open fun dispose() {
    }

    /** Ends the scene before its owner's next step. */
    open fun finish() {
        // By default, finishing only disposes. Subclasses may clear references first.
        dispose()
    }
}

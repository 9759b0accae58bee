package app.scene

/**
 * Binds an actor to its partner for a scene they play together (grandpa painting grandma): the
 * partner is held until the owner finishes the scene.
 */
class InteractionAction(val owner: Any, partner: Any?, val mode: PairedScene.StartMode) : PairedScene() {
    var partner: Any? = partner
        private set

    override fun finish() {
        partner = null
        dispose()
    }
}

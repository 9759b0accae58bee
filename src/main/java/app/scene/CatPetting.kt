package app.scene

import app.cat.actor.CatInteractionBehavior
import character.SpineVillageActor
import script.Script

/**
 * Grandma pets the cat: the cat lies in the "cat" slot of her skeleton for a while, then gets
 * down with its "scene/grandma_pet/end" clip.
 */
class CatPetting(private val cat: CatInteractionBehavior, private val partner: SpineVillageActor) : Script() {
    private var elapsed = 0L

    override fun doStart() {
        cat.attachCat()
    }

    override fun doTick(deltaMs: Long) {
        elapsed += deltaMs
        // The scene ends after DURATION (10 s) or as soon as the partner finishes, whichever comes
        // first.
        if (elapsed >= DURATION || partner.isFinished) finish()
    }

    override fun doFinish() {
        // The cat is detached from grandma's slot before its end clip is queued.
        cat.detachCat()
        cat.addPlayAnimation("scene/grandma_pet/end")
    }

    companion object {
        const val DURATION = 10000L
    }
}

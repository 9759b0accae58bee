/*
 * Plays one given animation for a grandpa actor and queues nothing more once the queue drains. For
 * "sleigh/idle" it adds random forward head variation and slower head blends.
 */
package app.grandpa

import action.PlayAnimationAction
import actors.ActorHandle
import animation.AnimationNames
import character.CharacterActor
import random.RandomHelper

class GrandpaSingleAnimation(controller: GrandpaDirector, actor: ActorHandle, private val animation: String, flags: Int) : GrandpaScene("grandpa_single_animation", controller, actor, flags) {
    private val idleAnimations: Array<String> = arrayOf("sleigh/idle")

    override fun getHeadBlendDuration(headAnim: String): Float {
        if (animation != idleAnimations[0]) {
            return super.getHeadBlendDuration(headAnim)
        }
        // Only head animation 1 and "head" get a random blend of 7 to 14. Every other head
        // animation gets 1.0.
        if (headAnim != AnimationNames.headAnimations()[1] && headAnim != "head") {
            return 1.0f
        }
        return RandomHelper.randomFloat(7.0f, 14.0f)
    }

    override fun onQueueEmpty() {
    }

    override fun setup() {
        addAction(SkelManSkin())
        addAction(DefaultSkin())
        addAction(PlayAnimationAction(animation, false, true))
        if (animation == idleAnimations[0]) {
            setHeadVariation(CharacterActor.HeadVariation.RANDOM_FORWARD)
        }
        initSpineActor()
        // The actor is hidden after the spine actor is set up and before the superclass setup
        // runs.
        actor.setVisible(false)
        super.setup()
    }

    companion object
}

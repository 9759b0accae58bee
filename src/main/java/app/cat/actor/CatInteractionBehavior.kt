/*
 * Runs a cat behavior that, on each tick until 60 seconds have elapsed, asks listeners on the
 * event bus whether they will interact with the cat. If one answers with code 1, it starts a
 * CatPetting script with the actor that answered; otherwise it queues a yawn animation and waits a
 * random 2 to 10 seconds. Answers arrive through onEvent while requestInteraction is dispatching,
 * so responseCode is reset before each dispatch. attachCat and detachCat mount the cat's skeleton
 * onto the host's "cat" slot, hiding or showing the cat's own actor to match.
 */
package app.cat.actor

import actors.ActorHandle
import action.WaitAction
import character.SpineVillageActor
import events.EventBus
import geom.Vec2
import app.scene.CatPetting

class CatInteractionBehavior(actor: ActorHandle) : CatActorBase(actor), EventBus.EventListener {

    companion object {
        private val SKELETON_OFFSET = Vec2(135f, 90f)
        private val SKELETON_OFFSET_ALT = Vec2(270f, 0f)

        /**
         * Returns the alternate offset, not the one attachCat uses.
         */
        val offset: Vec2
            get() = SKELETON_OFFSET_ALT
    }

    /**
     * Written by onInteractionResponse; 0 means no answer, and only 1 starts petting.
     */
    private var responseCode = 0
    /**
     * Sender of the last response; it must be non-null whenever responseCode is 1.
     */
    private var responseActor: SpineVillageActor? = null

    init {
        isVisibleOnExit = false
    }

    private val hostActor: ActorHandle
        get() = landscapeScene.ownerActor

    private fun requestInteraction(): Boolean {
        responseCode = 0
        // listeners may answer with an "interaction_response" while the request is dispatched
        eventBus.dispatch(EventBus.Event("interaction_request", this, interactionCode))
        if (responseCode == 1) {
            val responseActor = responseActor ?: error("Required value was null.")
            startScript(CatPetting(this, responseActor))
        }
        // True whenever any script is current, including one started before this request, so the
        // tick then skips the yawn.
        return currentScript != null
    }

    val isHidden: Boolean
        get() = !spineActor.isVisible

    fun onInteractionResponse(e: EventBus.Event) {
        if (e.name == "interaction_response") {
            responseCode = e.value
            responseActor = e.sender
        }
    }

    fun onPause() {
        if (active) finish()
    }


    override fun onTick() {
        val elapsed = getElapsedTime()
        // Past 60 seconds, finish if still active, and return in every case so no further request
        // or yawn is queued.
        if (elapsed >= 60f) {
            if (active) {
                finish()
            }
            return
        }

        if (requestInteraction()) return

        queueAnimation("idle/yawns_in_profile")
        scheduleYawn()
    }


    override fun subscribeEvents() {
        eventBus.subscribe("interaction_response", this)
    }

    override fun unsubscribeEvents() {
        eventBus.unsubscribe("interaction_response", this)
    }

    override fun onEvent(event: Any) {
        onInteractionResponse(event as EventBus.Event)
    }

    private fun scheduleYawn() {
        // The upper bound is exclusive, so the wait is 2 to 10 whole seconds.
        val sec = seededRandom.nextInt(2, 11)
        // For example, 4 seconds becomes a 4000 ms WaitAction.
        val ms = (sec * 1000L).toInt()
        addAction(WaitAction(ms))
    }

    fun attachCat() {
        // Example: cat scale 1 and host scale 2 give 0.5, so the offset is ((135+10)*0.5,
        // (90+28)*0.5) = (72.5, 59).
        val scale = actor.getScreenScale() / hostActor.getScreenScale()
        val offset = Vec2((SKELETON_OFFSET.data[0] + 10) * scale, (SKELETON_OFFSET.data[1] + 28) * scale)

        hostActor.spineObject
            .attachSkeletonToSlot("cat", "cat", 0f, -scale, 0f, 0f, 0f, offset.data[0], offset.data[1], 0f, true, spineActor.spineObject)

        // The skeleton is now drawn through the host's slot, and isHidden reports true until
        // detachCat runs.
        spineActor.setVisible(false)
    }

    fun detachCat() {
        hostActor.spineObject.removeSkeletonFromSlot("cat")
        spineActor.setVisible(true)
    }
}

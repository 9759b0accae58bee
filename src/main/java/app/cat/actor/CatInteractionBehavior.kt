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

        val offset: Vec2
            get() = SKELETON_OFFSET_ALT
    }

    private var responseCode = 0
    private var responseActor: SpineVillageActor? = null

    init {
        isVisibleOnExit = false
    }

    private val catActor: ActorHandle
        get() = landscapeScene.ownerActor

    private fun requestInteraction(): Boolean {
        // Reset so a response left over from an earlier request cannot start petting.
        responseCode = 0
        val actor = this
        // listeners may answer with an "interaction_response" while the request is dispatched
        eventBus.dispatch(EventBus.Event("interaction_request", actor, requestCode))
        // Only code 1 starts petting; other codes leave no script running.
        if (responseCode == 1) {
            val responseActor = responseActor ?: error("Required value was null.")
            startScript(CatPetting(this, responseActor))
        }
        // True whenever any script is running, including one started earlier.
        return currentScript != null
    }

    val isHidden: Boolean
        get() = !superActor.isVisible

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
        // Ends the behavior after 60 seconds, even if no interaction happened.
        if (elapsed >= 60f) {
            if (active) {
                finish()
            }
            return
        }

        if (requestInteraction()) return

        pathToWaypoint("idle/yawns_in_profile")
        scheduleYawn()
    }


    override fun subscribeEvents() {
        val actor = this
        eventBus.subscribe("interaction_response", actor)
    }

    override fun unsubscribeEvents() {
        val actor = this
        eventBus.unsubscribe("interaction_response", actor)
    }

    override fun onEvent(event: Any) {
        onInteractionResponse(event as EventBus.Event)
    }

    private fun scheduleYawn() {
        val sec = lazyBody.nextInt(2, 11)
        // Seconds to milliseconds, e.g. 4 becomes 4000.
        val ms = (sec * 1000L).toInt()
        addAction(WaitAction(ms))
    }

    fun attachCat() {
        val scale = actor.getScreenScale() / catActor.getScreenScale()
        // At scale 1 the offset is (145, 118), scaled with the two actors' screen-scale ratio.
        val offset = Vec2((SKELETON_OFFSET.data[0] + 10) * scale, (SKELETON_OFFSET.data[1] + 28) * scale)

        catActor.spineObject
            .attachSkeletonToSlot("cat", "cat", 0f, -scale, 0f, 0f, 0f, offset.data[0], offset.data[1], 0f, true, superActor.spineObject)

        // Hidden while its skeleton is drawn in the cat's slot; detachCat shows it again.
        superActor.setVisible(false)
    }

    fun detachCat() {
        catActor.spineObject.removeSkeletonFromSlot("cat")
        superActor.setVisible(true)
    }
}

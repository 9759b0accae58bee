/*
 * Keeps the dog beside a grandparent and asks over the event bus whether anyone will greet it.
 * Each idle turn dispatches interaction_request. If onEvent has stored a response value of 1 by
 * the time dispatch returns, a GreetingScene starts with the sender. Otherwise the script waits
 * 10–19 s and tries again, and it finishes once elapsedTime reaches 30. The response subscription
 * lives between doAttach and doDetach.
 */
package app.dog

import action.WaitAction as Pause
import app.scene.GreetingScene
import character.Character
import character.SpineVillageActor
import events.EventBus
import actors.ActorHandle

class InteractionScript(actor: ActorHandle, val human: Character) : Dog(actor) {
    override val visitedHuman: Character get() = human
    private var interactionResult = 0
    private var interactionTarget: SpineVillageActor? = null

    init {
        visibleOnExit = false
    }

    private fun queueWait() {
        // 1000 × nextInt(10, 20) gives 10000 to 19000.
        val duration = (1000 * random.nextInt(10, 20)).toLong()
        execute(Pause(duration.toInt()))
    }

    override fun onResume() {
        queueWait()
    }

    override fun onIdle() {
        if (elapsedTime >= 30) {
            finish()
            return
        }
        if (runInteraction()) {
            return
        }
        queueWait()
    }

    private fun runInteraction(): Boolean {
        // Reset before each request so a stale response from an earlier attempt cannot start a
        // scene.
        interactionResult = 0
        eventBus.dispatch(EventBus.Event("interaction_request",
            this, interactionCode
        ))
        if (interactionResult == 1) {
            val partner = checkNotNull(interactionTarget)
            val script = GreetingScene(this, partner, human)
            startScene(script)
        }
        // Also true when a scene was already running, so onIdle skips the wait.
        return currentScene != null
    }

    override fun doAttach() {
        eventBus.subscribe("interaction_response", this)
    }

    override fun doDetach() {
        eventBus.unsubscribe("interaction_response", this)
    }

    override fun onEvent(e: Any?) {
        // Throws ClassCastException for any payload that is not an EventBus.Event.
        val event = e as EventBus.Event
        super.onEvent(event)
        if (event.name == "interaction_response") {
            interactionResult = event.value
            interactionTarget = event.sender
        }
    }
}

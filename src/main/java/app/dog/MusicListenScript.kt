/*
 * While the music_play flag stays set, each idle turn waits 0 to 5000 ms inclusive and queues
 * ScratchCommand(0); once the flag clears, the script ends.
 */
package app.dog

import action.EndAction
import actors.ActorHandle
import kotlin.random.nextLong

class MusicListenScript(actor: ActorHandle) : Dog(actor) {
    init {
        visibleOnExit = false
    }

    override fun onIdle() {
        if (eventBus.hasFlag("music_play")) {
            waitMillis(random.nextLong(0L..5000L))
            execute(ScratchCommand(0))
        } else {
            execute(EndAction())
        }
    }

    override fun onStart() {
        initSpineActor()
    }
}

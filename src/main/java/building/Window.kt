package building

import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.Ticker
import timing.WindowListener

/** A window of a room; lit or dark. Its listener, when set, runs on the house's ticker. */
class Window(val room: Room, name: String) : Container(), Ticker.Listener {
    var isLit = false
    var listener: WindowListener? = null
        private set

    init {
        this.name = name
    }

    fun setListener(listener: WindowListener) {
        this.listener = listener
    }

    override fun onTick(deltaMs: Long) {
        // With no listener set, a tick does nothing. isLit is never changed here.
        listener?.tick(deltaMs)
    }
}

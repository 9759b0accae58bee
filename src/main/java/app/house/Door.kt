package app.house

import building.Room
import geom.Vec2
import kotlin.random.Random
import platform.SeedSource
import rs.core.log
import rs.lib.mp.pixi.Ticker
import rs.lib.mp.spine.SpineObject

/**
 * A door of a room in the house front: a skeleton with its open and close animations. Its mover
 * opens it after a random wait of up to maxDelay seconds, keeps it open a moment (drawn at z order
 * mover.z meanwhile) and closes it again.
 */
class Door(val room: Room, name: String) : SpineObject(arrayOf("$name.skel")), Ticker.Listener {
    inner class Mover {
        var z = 0
        var maxDelay = 60f
        private var wait = -1L
        private val random = Random(SeedSource.next())

        fun tick(deltaMs: Long) {
            // A negative wait means none is drawn yet. The new wait is 0 to maxDelay seconds, so a
            // maxDelay of 60 gives up to 60000 ms.
            if (wait < 0) wait = (random.nextFloat() * maxDelay * 1000).toLong()
            wait -= deltaMs
            if (wait > 0) return
            if (isOpen) close() else open()
            // After opening, the door stays open for OPEN_MS. After closing, -1 makes the next
            // tick draw a fresh random wait.
            wait = if (isOpen) OPEN_MS else -1
        }
    }

    var openAnimation = "open"
    var closeAnimation = "close"
    var zOrder = 0
    val mover = Mover()
    var isOpen = false
        private set
    private var closedZOrder = 0
    var position: Vec2
        get() = Vec2(x, y)
        set(value) {
            x = value.v[0]
            y = value.v[1]
        }

    init {
        this.name = name
    }

    fun open() {
        if (isOpen) return
        isOpen = true
        // Remember the z order to restore on close. Repeated calls to open() return early, so this
        // saved value is not overwritten.
        closedZOrder = zOrder
        zOrder = mover.z
        setAnimation(0, openAnimation, false)
        log("door $name: $openAnimation")
    }

    fun close() {
        if (!isOpen) return
        isOpen = false
        zOrder = closedZOrder
        setAnimation(0, closeAnimation, false)
        log("door $name: $closeAnimation")
    }

    override fun onTick(deltaMs: Long) {
        update(deltaMs / 1000f)
        mover.tick(deltaMs)
    }

    companion object {
        const val OPEN_MS = 3000L
    }
}

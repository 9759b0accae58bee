package sprite

import rs.core.log
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.InteractionEvent
import rs.lib.mp.pixi.Quad
import rs.lib.mp.pixi.Rectangle
import street.StreetLife
import symbol.SymbolStyle

/**
 * A thing on wheels of the street life, placed on the street's line on the screen at the given
 * scale. Phase 0: it stands a while (its idle tick); phase 1: it rolls away at its speed (screen
 * pixels a second, times the street's speed factor), wheels turning, and is gone past the edge.
 * A tap on its hit area reaches doTap, which has it say something.
 */
open class StreetLifeSprite(val welriVex: StreetLife, name: String, scale: Float) : Container() {
    val content = Quad()
    var frontWheel: Quad? = Quad()
    var backWheel: Quad? = Quad()
    var style: SymbolStyle? = null
    var hitRect: Rectangle? = null
    var direction = 2
    private var speed = 0f
    private var phase = 0
    private var time = 0L

    var tint: Int
        get() = content.color
        set(value) {
            content.color = value
        }

    init {
        this.name = name
        this.scale = scale
        // Inside content, so the wheels share its position, scale and rocking.
        content.addChild(checkNotNull(frontWheel))
        content.addChild(checkNotNull(backWheel))
        addChild(content)
    }

    /** The length of the body (the placeholder's size); the wheels are a quarter of it. */
    fun setLength(value: Float) {
        content.width = value
        content.height = value
        // Wheels are a quarter of the length, offset a quarter each way: length 80 gives 20-unit
        // wheels at x 20 and -20.
        frontWheel?.let { it.width = value / 4; it.height = value / 4; it.x = value / 4 }
        backWheel?.let { it.width = value / 4; it.height = value / 4; it.x = -value / 4 }
    }

    fun setSpeed(value: Float) {
        speed = value
    }

    fun currentPhase(): Int = phase

    /** Puts it on the street at a screen point, facing direction. */
    fun start(x: Float, y: Float, direction: Int) {
        this.x = x
        this.y = y
        this.direction = direction
        // doInit runs before it joins the layer, doStageAdded after.
        doInit()
        // Throws unless the street life is attached to a view.
        checkNotNull(welriVex.layer).container.addChild(this)
        doStageAdded()
        log("street life: $name appears at ${x.toInt()}, tint ${Integer.toHexString(tint)}")
    }

    /**
     * Undoes position and scale to test in local units; with no hitRect nothing is hit.
     */
    fun hitTest(px: Float, py: Float): Boolean =
        hitRect?.contains((px - x) / scale, (py - y) / scale) == true

    fun tap(e: InteractionEvent) {
        doTap(e)
    }

    fun playSound(name: String, volume: Float) {
        // Silent when there is no layer or sound manager.
        welriVex.layer?.soundManager?.getSound("core/$name")?.apply { setVolume(volume) }?.play()
    }

    /** The body rocks a little while it stands. */
    fun tickIdle(l: Long) {
        // Sways up to 0.03 radians each way, one period taking about 2.5 s.
        content.rotation = (Math.sin(time / 400.0) * 0.03).toFloat()
    }

    open fun tick(l: Long) {
        time += l
        // Stands STAND_MS (40 s) of its own ticks, then rolls.
        if (phase == 0 && time >= STAND_MS) phase = 1
        if (phase != 1) return
        // Direction 1 goes left, any other right: speed 60, factor 1 and 500 ms move 30 px.
        val dx = speed * welriVex.speedFactor * l / 1000f * (if (direction == 1) -1 else 1)
        x += dx
        val radius = (frontWheel?.width ?: 1f) / 2
        // Turns by distance over radius, as a wheel rolling without slipping.
        frontWheel?.let { it.rotation += dx / radius }
        backWheel?.let { it.rotation += dx / radius }
        val viewWidth = checkNotNull(welriVex.layer).getViewWidth()
        // Leaves only once a full width past either edge.
        if (x < -width || x > viewWidth + width) {
            log("street life: $name left")
            dispose()
        }
    }

    protected open fun doInit() {
    }

    protected open fun doStageAdded() {
    }

    protected open fun doTap(e: InteractionEvent) {
        sayBaby()
    }

    protected open fun sayBaby() {
    }

    companion object {
        const val STAND_MS = 40000L
    }
}

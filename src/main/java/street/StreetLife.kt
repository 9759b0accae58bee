package street

import app.welrivex.carriage.CarriageSymbol
import landscape.LandscapeView
import kotlin.random.Random
import platform.SeedSource
import rs.core.event.EventListener
import rs.core.log
import rs.lib.mp.pixi.InteractionEvent
import rs.lib.mp.pixi.RsMotionEvent
import rs.lib.mp.pixi.Ticker
import sprite.StreetLifeSprite
import village.creature.CreatureEdgeScript
import village.creature.StreetBird
import village.creature.StreetCreature
import village.creature.StreetCreatureContext

/**
 * The life on the street before the house: now and then a bird hops along it and leaves past an
 * edge, or a baby carriage stands on it, then rolls away. Taps on the street reach its sprites.
 */
class StreetLife(val street: Street) {
    var speedFactor = 1f
    var collision = false

    /** The landscape view the street life is shown in, once attached. */
    var layer: LandscapeView? = null
        private set

    /** The depth at which its sounds play at their own volume: the street's. */
    val speedScale: Float
        get() = street.z
    val sprites = mutableListOf<StreetLifeSprite>()
    val creatures = mutableListOf<StreetCreature>()
    private val random = Random(SeedSource.next())
    /**
     * Must follow random: initialisers run in order and nextWait draws from it.
     */
    private var wait = nextWait()
    private val tick = Ticker.Listener { dt -> onTick(dt) }
    private val onMotion = EventListener<RsMotionEvent> { e -> if (e.isDown()) tap(e.x, e.y) }

    fun attach(view: LandscapeView) {
        layer = view
        view.context.ticker.add(tick)
        view.stage.onMotion.add(onMotion)
    }

    fun addCreature(): StreetBird {
        val bird = StreetBird(StreetCreatureContext(this))
        bird.worldZ = street.z
        // The sum is halved: left 0 and right 1000 give a place in 0..500.
        bird.worldX = (street.left + random.nextFloat() * (street.right - street.left)) / 2
        // 1 or 2; the upper bound is exclusive.
        bird.direction = random.nextInt(1, 3)
        creatures.add(bird)
        CreatureEdgeScript(bird, street).start()
        log("street life: ${bird.name} at ${bird.worldX.toInt()}")
        return bird
    }

    fun addCarriage(): CarriageSymbol {
        val view = checkNotNull(layer)
        val carriage = CarriageSymbol(this)
        sprites.add(carriage)
        // x within the middle 60% of the stage width; y is the street's depth projected on screen.
        carriage.start(view.stage.width * (.2f + random.nextFloat() * .6f), view.camera.projectY(0f, street.z), random.nextInt(1, 3))
        return carriage
    }

    private fun onTick(dt: Long) {
        // Disposed sprites and creatures are dropped before ticking.
        sprites.removeAll { it.isDisposed }
        creatures.removeAll { it.isDisposed }
        // Ticks a copy, so the list may change while sprites tick.
        sprites.toList().forEach { it.tick(dt) }
        wait -= dt
        if (wait > 0) return
        wait = nextWait()
        // A carriage only when none is on the street, one time in three; otherwise a bird.
        if (sprites.isEmpty() && random.nextInt(3) == 0) addCarriage() else addCreature()
    }

    private fun tap(x: Float, y: Float) {
        // Of the sprites hit, the one added last takes the tap.
        sprites.lastOrNull { it.hitTest(x, y) }?.let { it.tap(InteractionEvent(it, x, y)) }
    }

    /**
     * 20000 to 60000 ms; the upper bound is exclusive.
     */
    private fun nextWait(): Long = random.nextLong(20000, 60001)

    fun dispose() {
        // Nothing to unhook when never attached.
        layer?.let {
            it.context.ticker.remove(tick)
            it.stage.onMotion.remove(onMotion)
        }
        // Iterates copies, so the lists may change while items are disposed.
        sprites.toList().forEach { it.dispose() }
        creatures.toList().forEach { it.dispose() }
    }
}

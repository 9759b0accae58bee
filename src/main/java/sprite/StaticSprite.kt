package sprite

import rs.lib.mp.pixi.Quad
import rs.lib.mp.pixi.Ticker

/** A sprite of frameCount frames; with a speed (frames a second) it runs through them. */
class StaticSprite(name: String) : Quad(), Ticker.Listener {
    var frameCount = 1
    var speed = 0f
    var frame = 0
        private set
    private var time = 0L

    init {
        this.name = name
    }

    override fun onTick(deltaMs: Long) {
        if (speed <= 0f || frameCount < 2) return
        time += deltaMs
        // From total time: 2500 ms at 4 frames a second over 6 frames gives 10 % 6 = 4.
        frame = (time * speed / 1000f).toInt() % frameCount
    }
}

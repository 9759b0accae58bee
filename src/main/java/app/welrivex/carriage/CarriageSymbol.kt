/*
 * Street sprite drawn as a carriage. Construction fixes its length, speed, a random tint and a
 * style. When added to the stage, it turns both wheels to random angles and sizes its bounds and
 * tap area from the measured content. Taps are counted, and sayBaby plays a randomly numbered baby
 * sound. Idle ticking runs only while the current phase is 0.
 */
package app.welrivex.carriage

import anim.AnimationFrames
import geom.Vec2
import kotlin.math.max
import kotlin.random.Random
import palette.CarriageColors
import rs.lib.mp.pixi.InteractionEvent
import rs.lib.mp.pixi.PixiUtil
import rs.lib.mp.pixi.Rectangle
import screen.ScreenMetrics
import sprite.StreetLifeSprite
import street.StreetLife
import symbol.SymbolStyle
import random.RandomHelper

class CarriageSymbol(streetLife: StreetLife) : StreetLifeSprite(streetLife, "CarriageSymbol", 0.35f) {
    private var tapCount = 0

    init {
        setLength(85f)
        setSpeed(11.975f)
        tint = RandomHelper.pick(CarriageColors.all)
        style = SymbolStyle.create()
    }

    override fun doInit() {}

    override fun doDispose() {
        super.doDispose()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        // A random fraction of 360 degrees is converted to radians, so each wheel starts at an
        // angle in [0, 2π).
        checkNotNull(frontWheel).rotation = (Random.nextFloat() * 360 * Math.PI / 180).toFloat()
        checkNotNull(this.backWheel).rotation = (Random.nextFloat() * 360 * Math.PI / 180).toFloat()
        val density = ScreenMetrics.getDensity()
        // The same truncated 30-pixel density minimum as the width; it is divided by scale when
        // the height is clamped.
        val hitHeightMin = (30f * ScreenMetrics.getDensity()).toInt()
        val size = Vec2()
        PixiUtil.measure(content, size)
        this.width = size.data()[0] * this.scale
        this.height = size.data()[1] * this.scale
        // The hit area is at least 30 density-scaled pixels in each direction
        val contentWidth = size.data()[0]
        // The pixel minimum at the screen density is
        // truncated to Int, then divided back into unscaled content units. For example, density 2
        // and scale 0.5 give 60 / 0.5 = 120.
        val minHitWidth = ((30f * density).toInt() / this.scale)
        size.data()[0] = max(contentWidth, minHitWidth)
        size.data()[1] = max(size.data()[1], hitHeightMin / this.scale)
        // The tap rectangle is centred horizontally on the sprite origin and spans y from -height
        // to 0.
        hitRect = Rectangle(-size.data()[0] / 2.0f, -size.data()[1], size.data()[0], size.data()[1])
    }

    override fun doTap(e: InteractionEvent) {
        super.doTap(e)
        tapCount++
    }

    override fun sayBaby() {
        playSound("baby-" + AnimationFrames.indexName(RandomHelper.randomInt(1, 10)), 0.7f)
    }

    override fun tick(l: Long) {
        super.tick(l)
        if (currentPhase() == 0) {
            tickIdle(l)
        }
    }
}

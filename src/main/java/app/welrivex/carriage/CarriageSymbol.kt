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

class CarriageSymbol(welriVex: StreetLife) : StreetLifeSprite(welriVex, "CarriageSymbol", 0.35f) {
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
        // Random.nextFloat() * 360 gives degrees in [0, 360), converted to radians, so each wheel
        // starts at its own random angle.
        checkNotNull(frontWheel).rotation = (Random.nextFloat() * 360 * Math.PI / 180).toFloat()
        checkNotNull(this.backWheel).rotation = (Random.nextFloat() * 360 * Math.PI / 180).toFloat()
        val scale = ScreenMetrics.getDensity()
        val hitHeightMin = (30f * ScreenMetrics.getDensity()).toInt()
        val tmp = Vec2()
        // measure reports the unscaled content size, so width and height are multiplied by
        // this.scale.
        PixiUtil.measure(content, tmp)
        this.width = tmp.data()[0] * this.scale
        this.height = tmp.data()[1] * this.scale
        // The hit area is at least 30 density-scaled pixels in each direction
        val hitWorthWidth = tmp.data()[0]
        // The local scale is the screen density and shadows this.scale. The pixel minimum is
        // truncated to Int, then divided back into unscaled content units. For example, density 2
        // and scale 0.5 give 60 / 0.5 = 120.
        val minHitWidth = ((30f * scale).toInt() / this.scale)
        tmp.data()[0] = max(hitWorthWidth, minHitWidth)
        tmp.data()[1] = max(tmp.data()[1], hitHeightMin / this.scale)
        // The rectangle is centred horizontally and extends upward from the origin.
        hitRect = Rectangle(-tmp.data()[0] / 2.0f, -tmp.data()[1], tmp.data()[0], tmp.data()[1])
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
        // Only phase 0 gets the idle tick.
        if (currentPhase() == 0) {
            tickIdle(l)
        }
    }
}

/*
 * Builds a house scene of height 310. It places seasonal decor, a two-frame static garland, a
 * four-frame garland at half speed and a clock. onCreateWindows then registers windows and rooms
 * through the house's window factory. It also builds both doors in room w14.
 */
package village.scene

import app.house.Door
import app.house.HouseScene
import clock.ClockActor
import geom.Vec2
import room.Sprite
import season.SeasonDecor
import sprite.StaticSprite

class StreetScene(path: String) : HouseScene(path, 310f) {
    init {
        SeasonDecor.place(this, 228f, 6f, height)

        (StaticSprite("garlandStatic").apply {
            height = 310f
            frameCount = 2
        }).also { addActor(it) }
        (StaticSprite("garland").apply {
            height = 310f
            frameCount = 4
            speed = .5f
        }).also { addActor(it) }

        addActor(ClockActor("clock", 310f))
    }

    override fun onCreateWindows() {
        val factory = house.windowFactory
        val w1 = factory.findWindow("w1")
        w1.addChild(Sprite(w1, "w2"))
        factory.findWindow("w3")
        factory.createRoom("w4")
        // A created room can take several names: w7 is registered as both w8 and w9.
        factory.addNamedWindow(factory.createRoom("w5"), "w6")
        val w7 = factory.createRoom("w7")
        factory.addNamedWindow(w7, "w8")
        factory.addNamedWindow(w7, "w9")
        factory.addNamedWindow(factory.createRoom("w10"), "w11")
        factory.addNamedWindow(factory.createRoom("w12"), "w13")

        val w14 = factory.createRoom("w14")
        val door1 = Door(w14, "door1")
        this.door1 = door1
        door1.openAnimation = "door_open-02"
        door1.closeAnimation = "door_close-01"
        // Coordinates are multiplied by scale; door2 sits 42 unscaled units right of door1.
        door1.position = Vec2(552 * scale, 1030 * scale)
        door1.zOrder = 8
        door1.mover.z = 2
        w14.addChild(door1)

        val door2 = Door(w14, "door2")
        this.door2 = door2
        door2.openAnimation = "door_open-02"
        door2.closeAnimation = "door_close-01"
        door2.position = Vec2(594 * scale, 1030 * scale)
        // door1 has zOrder 8 and door2 4; only door2 caps mover.maxDelay at 120.
        door2.zOrder = 4
        door2.mover.maxDelay = 120f
        door2.mover.z = 2
        w14.addChild(door2)

        factory.addNamedWindow(factory.createRoom("w15"), "w16")
    }

    /**
     * Set in onCreateWindows; reading either before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var door1: Door
    lateinit var door2: Door

}

package character

import landscape.LandscapeView
import rs.lib.mp.pixi.Quad
import yo.lib.mp.gl.landscape.actor.LandscapeActor

/** A flag standing on the village's ground, a mark the cat runs between (a plain placeholder shape). */
class FlagActor(landscapeView: LandscapeView) : LandscapeActor(landscapeView, Quad()) {
    init {
        // Every instance gets the same name, "flag".
        name = "flag"
    }
}

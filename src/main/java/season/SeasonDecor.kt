package season

import app.house.HouseScene
import java.util.Calendar
import landscape.LandscapeContext
import sprite.StaticSprite

/** The decor of the season now on a house front (named decor_<season>). */
object SeasonDecor {
    fun place(scene: HouseScene, x: Float, y: Float, height: Float) {
        // The season is taken once, from the current local calendar, when placed.
        val decor = StaticSprite("decor_" + LandscapeContext.seasonOf(Calendar.getInstance()))
        decor.x = x
        decor.y = y
        decor.height = height
        scene.addActor(decor)
    }
}

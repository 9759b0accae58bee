package app.grandpa

import app.debug.MainFragment
import app.host.HostApplication
import character.LifePart
import java.util.concurrent.TimeUnit
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import script.Script
import time.TimeUtil

/**
 * Starts the app at a fixed day and hour (noon unless told) (July: summer, January: winter), so the season and hour
 * the director's rules read are known, and reaches grandpa's director through the landscape's
 * life part.
 */
class SceneRun(day: String = "2024-07-10", hour: String = "12:00") {
    val life: LifePart
    val director: GrandpaDirector

    /** Track 0's animations of the scene, in the order they started. */
    val clips = mutableListOf<String>()
    var seconds = 0f

    init {
        // Local time is the day plus the hour in ms, set before launch so the first rules already
        // read it.
        HostApplication.instance.model.momentModel.moment.setLocalTime(TimeUtil.parseDate(day) + TimeUtil.parseTime(hour))
        val activity = launch.startWithHome()
        life = checkNotNull((activity.currentFragment as MainFragment).getMainController().getLandscape()).lifePart
        // One second of looper time lets the landscape give grandpa his director before it is
        // read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        director = life.getGrandpaActor().script as GrandpaDirector
    }

    /** Runs the entry point, then the looper until the scene it started ends (or the limit). */
    fun <T : Script> play(limit: Float = 400f, each: (T) -> Unit = {}, entry: GrandpaDirector.() -> Unit): T {
        director.entry()
        @Suppress("UNCHECKED_CAST")
        val scene = checkNotNull(director.currentScript) as T
        seconds = 0f
        // The identity check ends play as soon as the director runs any other script, even one of
        // the same type.
        while (seconds < limit && director.currentScript === scene) {
            ShadowLooper.idleMainLooper(25, TimeUnit.MILLISECONDS)
            seconds += 0.025f
            // A script that is not a GrandpaScene records no clips; empty names are skipped.
            val name = (scene as? GrandpaScene)?.trackNames?.get(0) ?: ""
            // Only changes are added, and clips is never reset, so it gathers clips over every
            // play on this run.
            if (name != "" && name != clips.lastOrNull()) clips.add(name)
            each(scene)
        }
        return scene
    }

    fun logs(tag: String) = ShadowLog.getLogsForTag(tag).map { it.msg }

    /**
     * Keeps village sounds only, as the file name: "play village/balalaika.ogg …" gives
     * "balalaika.ogg".
     */
    fun sounds() = logs("sound").filter { it.startsWith("play village/") }.map { it.removePrefix("play village/").substringBefore(" ") }
}

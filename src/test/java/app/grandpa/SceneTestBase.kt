package app.grandpa

import app.debug.MainFragment
import app.host.HostApplication
import character.VillageLandscape
import events.EventBus
import java.util.concurrent.TimeUnit
import org.robolectric.shadows.ShadowLooper
import time.TimeUtil

/** What grandpa's scene tests share: the village on a date, its director, rain, and a scene run to its end. */
abstract class SceneTestBase {
    lateinit var village: VillageLandscape

    /** Starts the village as a returning user on the given date (the moment's date sets the season), at noon. */
    fun startOn(date: String): GrandpaDirector {
        // Noon is 12 × 3,600,000 = 43,200,000 ms after the date's start.
        HostApplication.instance.model.momentModel.moment.setLocalTime(TimeUtil.parseDate(date) + 12 * 3600_000L)
        village = checkNotNull((launch.startWithHome().currentFragment as MainFragment).getMainController().getLandscape())
        // One second lets grandpa's director exist before it is returned.
        idle(1000)
        return village.lifePart.grandpaActor.script as GrandpaDirector
    }

    fun idle(ms: Long) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

    fun rain() = village.view.eventBus.dispatch(EventBus.Event("rain", village))

    /** The scene playScene ran last. */
    lateinit var played: GrandpaScene

    val grandpa get() = village.lifePart.grandpaActor

    /**
     * This cast throws whenever the current script is not a GrandpaScene, such as the director's
     * wait between scenes.
     */
    val scene get() = (village.lifePart.grandpaActor.script as GrandpaDirector).currentScript as GrandpaScene

    /**
     * Runs the director's current scene to its end (at most [maxMs]) and gives the clips it played
     * on track 0, in order; [at] is called every 100 ms with the scene and the time.
     */
    fun playScene(maxMs: Long = 300_000, at: (GrandpaScene, Long) -> Unit = { _, _ -> }): List<String> {
        // The scene is captured once, so the loop follows it even after the director moves on.
        val scene = scene
        played = scene
        val clips = ArrayList<String>()
        var t = 0L
        while (!scene.isFinished && t < maxMs) {
            idle(100)
            t += 100
            val clip = scene.trackNames[0]
            // Sampled every 100 ms, a clip shorter than that can be missed; only changes are
            // added.
            if (clip != clips.lastOrNull()) clips.add(clip)
            at(scene, t)
        }
        // A scene still running at maxMs fails with its rule id and its last five clips.
        check(scene.isFinished) { "${scene.getRuleId()} still running after $maxMs ms: ${clips.takeLast(5)}" }
        return clips
    }
}

/*
 * Drives the grandma character's loop in the village landscape: after a random wait it chooses to
 * take the milk bowl out, bring it back in, or run a randomly picked activity script, and when
 * that script finishes it waits again. Two listeners close the cycle: scriptListener sends any
 * finished script to playIdleAfterDelay, and idleListener sends a finished wait to updateMilkBowl.
 * The take-out time is stored as a timestamp in the village's LandscapeInfo record, so a bowl put
 * out less than 15 minutes earlier is placed again on start. Both loop steps return early once the
 * controller is disposed or not running.
 */
package app.grandma

import character.TileSide as Heading
import character.LifePart
import character.SeasonTable
import character.VillageLandscape
import landscape.LandscapeView
import mood.Mood
import platform.BuildFlags
import platform.SeedSource
import script.Script
import script.DelayScript as WaitScript
import actors.ActorHandle
import time.TimeUtil
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import java.time.Instant
import java.time.ZoneOffset
import kotlin.random.Random
import kotlin.random.nextInt

class GrandmaMilkBowlController constructor(spineActor: ActorHandle) : GrandmaController(spineActor) {
    private val landscapeView: LandscapeView = spineActor.landscapeView
    private val villageLandscape: VillageLandscape = landscapeView.landscape as VillageLandscape
    /**
     * Resolved on first use, so the landscape's lifePart is read only when a loop step needs it,
     * not at construction.
     */
    private val lifePartLazy: Lazy<LifePart> = lazy { villageLandscape.lifePart }
    /**
     * Seeded once from SeedSource.next() on first use; every random choice below shares this
     * generator.
     */
    private val randomLazy: Lazy<Random> = lazy {
        Random(SeedSource.next())
    }
    private val mood: Mood = Mood(landscapeView)
    /**
     * Skin name returned by skinName(); refreshed by updateCostumeVariant in the play methods and
     * in updateMilkBowl.
     */
    var variant: String = "russian"
        private set

    override fun skinName(): String = variant
    private val idleListener: Script.Listener = object :
        Script.Listener {
        override fun onFinish(script: Script) {
            updateMilkBowl()
        }
    }
    private val scriptListener: Script.Listener = object :
        Script.Listener {
        override fun onFinish(script: Script) {
            playIdleAfterDelay()
        }
    }
    private fun updateCostumeVariant() {
        // Season wins over facing: in winter the skin is "winter" whatever the tile side;
        // otherwise a WEST-facing tile gives "american" and every other facing gives "russian".
        variant = when (landscapeView.context.season.name) {
            "winter" -> "winter"
            else -> when (villageLandscape.tileSide.facing) {
                Heading.Facing.WEST -> "american"
                else -> "russian"
            }
        }
    }

    private fun isScriptAvailable(script: GrandmaActor): Boolean {
        // Throws IllegalStateException if SeasonTable has no rule for the script's id.
        val rule = checkNotNull(SeasonTable.rules()[script.id])
        val monthRange = rule.months().low()..rule.months().high()
        val temperatureRange = rule.temps().low()..rule.temps().high()
        val weather = landscapeView.context.weather
        val hour = TimeUtil.hourOf(landscapeView.context.moment.getLocalTime())
        // The local time value is read as epoch milliseconds at UTC, so the month taken is that of
        // the local clock.
        val month = Instant.ofEpochMilli(landscapeView.context.moment.getLocalTime()).atZone(ZoneOffset.UTC).monthValue
        // The village's model names no town, so only rules without towns pass.
        val locationId: String? = null

        // Every condition must hold; the hour bounds are both inclusive, so with rule hours 8..20
        // an hour of 20 passes and 21 fails.
        return rule.seasons().contains(landscapeView.context.season.name) &&
                (rule.towns().isEmpty() || rule.towns().contains(locationId)) &&
                monthRange.contains(month) &&
                temperatureRange.contains(weather.temperature) &&
                hour <= rule.hours().last &&
                rule.hours().first <= hour &&
                (rule.allowsBadWeather() || !mood.isBadWeather) &&
                (rule.allowsSnow() || !weather.isRaining) &&
                (rule.allowsNight() || !landscapeView.context.lighting.isNight)
    }

    private val landscapeInfo: LandscapeInfo
        get() = LandscapeInfoCollection.getOrNull(VillageLandscape.ID) ?: LandscapeInfo(VillageLandscape.ID).also { LandscapeInfoCollection.put(it) }

    private val lifePart: LifePart get() = lifePartLazy.value

    private val random: Random get() = randomLazy.value

    val isServing: Boolean
        get() {
            // Only a bench or coffee script whose current state is its bench or coffee action
            // counts as serving; no script, any other script or any other state gives false.
            when (val currentScript = script) {
                null -> return false
                is GrandmaBench -> return listOf(
                    GrandmaBench.BenchAction::class).contains(currentScript.stateClass)
                is GrandmaCoffee -> return listOf(
                    GrandmaCoffee.CoffeeAction::class).contains(currentScript.stateClass)
                else -> return false
            }
        }

    fun playBench(startFlags: Int, afterRun: () -> Unit) {
        actor.whenReady { _ ->
            updateCostumeVariant()
            startScript(GrandmaBench(this, actor, 0, startFlags), scriptListener)
            // Runs after startScript inside whenReady, so the callback also waits until the actor
            // is ready.
            afterRun()
        }
    }

    fun playCoffee(startFlags: Int) {
        actor.whenReady { _ ->
            updateCostumeVariant()
            startScript(GrandmaCoffee(this, actor, startFlags), scriptListener)
        }
    }

    fun playScript(script: Script) {
        // Unlike the other play methods, this starts at once rather than through actor.whenReady.
        updateCostumeVariant()
        startScript(script, scriptListener)
    }

    fun playMilkCow(startFlags: Int) {
        actor.whenReady { _ ->
            updateCostumeVariant()
            startScript(GrandmaMilkCow(this, actor, startFlags), scriptListener)
        }
    }

    private fun enqueueScript(script: Script) {
        // Deferred until the actor is ready; when the script finishes, scriptListener hands
        // control back to playIdleAfterDelay.
        actor.whenReady { _ -> startScript(script, scriptListener) }
    }

    private fun playIdleAfterDelay() {
        if (isDisposed || !isRunning) {
            return
        }

        // nextInt(IntRange) includes both ends: 20000..30000 in normal builds, 10000 or 10001 in
        // debug builds.
        val delay = random.nextInt(delayRange)
        val waitScript = WaitScript(delay.toLong())
        waitScript.setTicker(landscapeView.context.ticker)
        // idleListener makes the end of this wait call updateMilkBowl, continuing the loop.
        startScript(waitScript, idleListener)
    }

    fun updateMilkBowl() {
        if (isDisposed || !isRunning) {
            return
        }

        updateCostumeVariant()
        val currentTime = TimeUtil.now()
        val isMilkTakenOut = lifePart.effectsController.isMilkTakenOut
        when {
            // With the bowl in, each call has a 1-in-8 chance to take it out; the draw is skipped
            // when the bowl is already out. The take-out time is stored before the script is
            // queued.
            !isMilkTakenOut && random.nextInt(8) == 0 -> {
                landscapeInfo.setGmtTimestamp("milk_bowl_takeout_timestamp")
                enqueueScript(MilkBowlServeScript("take_out", this, actor))
            }
            // Take-in needs the bowl out, no serve script in progress, and either more than 15
            // minutes (15 * 60 * 1000 = 900000 ms) since take-out or a bowl that is no longer
            // full; otherwise a bowl-out state falls through to a random activity.
            isMilkTakenOut && !lifePart.effectsController.isBusy &&
                (currentTime - landscapeInfo.getTimestamp("milk_bowl_takeout_timestamp") > 15 * 60 * 1000
                    || !lifePart.effectsController.isFull) -> {
                landscapeInfo.resetTimestamp("milk_bowl_takeout_timestamp")
                enqueueScript(MilkBowlServeScript("take_in", this, actor))
            }
            else -> {
                // Try up to 64 random scripts before falling back to waiting
                for (i in 64 downTo 1) {
                    val script = createRandomScript()
                    if (isScriptAvailable(script)) {
                        enqueueScript(script)
                        return
                    }
                    // A rejected script is cancelled if it is already active and another pick is
                    // tried; after 64 rejections the loop falls back to another wait.
                    if (script.isActive) {
                        script.cancel()
                    }
                }
                playIdleAfterDelay()
            }
        }
    }

    private fun createRandomScript(): GrandmaActor {
        // Each of the four activities is equally likely, at 1 in 4.
        return when (val pick: Int = random.nextInt(4)) {
            0 -> GrandmaWander(this, actor)
            1 -> GrandmaMilkCow(this, actor, 0)
            2 -> GrandmaBench(this, actor, 0)
            3 -> GrandmaCoffee(this, actor)
            else -> throw Exception("Unknown mood")
        }
    }

    override fun onStart() {
        // A bowl put out no more than 15 minutes ago is placed again at start, the same 900000 ms
        // threshold updateMilkBowl uses for take-in.
        if (TimeUtil.now() - landscapeInfo.getTimestamp("milk_bowl_takeout_timestamp") <= 15 * 60 * 1000) {
            lifePart.effectsController.placeBowl()
        }

        // The loop begins with a wait rather than an immediate choice.
        playIdleAfterDelay()
        super.onStart()
    }

    companion object {
        private val delayRange: IntRange = if (BuildFlags.isDebug) IntRange(10000, 10001) else IntRange(20000, 30000)
    }
}

/*
 * Drives the grandpa actor by picking, checking and starting scene scripts in a loop. After
 * onStart, tryStartScript starts a scene. When the scene finishes, scriptListener advances the
 * mood by its duration and startTimedScript queues a DelayScript. When the delay ends,
 * delayListener advances the mood by the delay divided by 1000 and calls tryStartScript again.
 * Idle picks come from weighted draws, and isScriptAllowed checks each one against its rule, the
 * season, the weather, the local hour and the mood. The public start methods force one scene; the
 * pending flag, set from outside, changes how clearing, idle picks and the default scene behave.
 */
package app.grandpa

import anim.AnimationFrames
import platform.BuildFlags
import runtime.Platform
import character.CharacterActor
import character.GrandpaSceneRule
import character.SeasonTable
import character.TileSide
import character.VillageLandscape
import app.village.horse.ScriptHorseController
import math.MathUtils
import mood.Mood
import util.RandomChooser
import rs.lib.mp.gl.actor.ActorController
import rs.lib.mp.pixi.DisplayObject
import script.Script
import script.DelayScript
import actors.ActorHandle
import time.TimeUtil
import kotlin.math.max
import kotlin.random.Random
import kotlin.random.nextInt

class GrandpaDirector(
    private val spineActor: ActorHandle,
) : ActorController(spineActor) {

    private val landscape = spineActor.landscapeView
    /**
     * The cast runs at construction, so a landscape of any other type throws ClassCastException
     * here.
     */
    private val villageLandscape = landscape.landscape as VillageLandscape

    /**
     * Only setPending changes this. While it is true, clearScript cancels the current script and
     * unlocks the horse, tryStartScript only queues a delay, startDefaultScript returns at once,
     * and isTimedScriptActive reports false.
     */
    private var pending = false

    /**
     * updateSeason reads this only outside winter and only when the tile side does not face west.
     * A null value means a random pick between holiday and normal.
     */
    private var seasonOverride: String? = null

    /**
     * Lazy, so the landscape's life part is read on first use rather than at construction.
     */
    private val villageContext by lazy { villageLandscape.lifePart }
    /**
     * Built once, on the first rule check, and keyed by each scene's rule id.
     */
    private val rules: Map<String, GrandpaSceneRule> by lazy { SeasonTable.createRules() }
    private val chooser = RandomChooser(1)

    private val rng = Random(Platform.randomSeed())

    val mood = Mood(landscape)

    private val seasons: List<String> = listOf(
        "holiday", "normal",
    )

    /**
     * The first value is random. updateSeason replaces it before each scene is started.
     */
    var season: String = seasons.random()
        private set

    /**
     * A safe cast that gives null when the horse's script is not a ScriptHorseController. This
     * getter and the two below read the village context again on every access.
     */
    private val horseScript: ScriptHorseController?
        get() = villageContext.getHorseActor().script as? ScriptHorseController

    private val rootContainer
        get() = villageContext.getContainer()

    private val partnerActor: ActorHandle?
        get() = villageContext.getPartnerActor()

    /**
     * Only startTimedScript registers this listener, so every script it sees is a DelayScript. For
     * example, a delay of 25000 advances the mood by 25f before the next idle pick.
     */
    private val delayListener = object : Script.Listener {
        override fun onFinish(s: Script) {
            val script = s as DelayScript

            mood.advance(script.delay.toFloat() / 1000f)
            tryStartScript()
        }
    }

    /**
     * Every finished scene is followed by a delay, so there is always a wait between two idle
     * scenes.
     */
    private val scriptListener = object : Script.Listener {
        override fun onFinish(s: Script) {
            val script = s as GrandpaScene

            mood.advance(script.getDuration())
            startTimedScript()
        }
    }

    // Locks the horse controller; no script is started here.
    private fun lockHorse(): Pair<PickStatus, Script?> {
        // Fails when there is no horse controller or it is already locked. The SUCCESS it returns
        // carries no script, so tryStartScript stops there without starting a scene.
        val script = horseScript
        if (script == null || script.isLocked()) {
            return Pair(PickStatus.FAILED, null)
        }

        script.setLocked(true)
        return Pair(PickStatus.SUCCESS, null)
    }

    /**
     * Returns FAILED when the chicken actor is not loaded or the flock gives no entries.
     */
    private fun chooseMostCommonAction(): Pair<PickStatus, Script?> {
        if (!isChickenLoaded()) {
            return Pair(PickStatus.FAILED, null)
        }

        // Counts the chickens of each type id.
        val map: MutableMap<Int, Int> = LinkedHashMap()
        villageContext.getChickenFlock().forEachChicken { flockAnimal ->
            val key = flockAnimal.behaviorState
            val count = map[flockAnimal.behaviorState]
            map[key] = if (count != null) 1 + count else 1
        }

        // On equal counts, maxByOrNull keeps the first entry, and the LinkedHashMap keeps the
        // order in which states were first seen. A tie therefore goes to the earliest state. For
        // example, states 25, 3, 25 count to {25=2, 3=1}, so 25 wins.
        val max = map.entries.maxByOrNull { it.value }
        if (max == null) {
            return Pair(PickStatus.FAILED, null)
        }

        val common = max.key
        val script: GrandpaScene
        // Type id 25 as the most common picks the single action with argument 1; any other id
        // picks a GrandpaBenchChicken.
        script = if (common == 25) {
            SingleActionScene(this, this.spineActor, 1)
        } else {
            GrandpaBenchChicken(this, this.spineActor, mood)
        }

        return Pair(PickStatus.SUCCESS, script)
    }

    /**
     * A SUCCESS with a null script means the pick was handled without a scene. A FAILED pick makes
     * tryStartScript draw again.
     */
    enum class PickStatus {
        SUCCESS,
        FAILED,
    }

    private fun isPaused(): Boolean {
        return landscape.context.ticker.isPaused()
    }

    /**
     * Returns false while the ticker is paused. It also returns false when no child of the root
     * container has the hash of "chicken", when the first match is not an ActorHandle, or when its
     * spine object has not loaded.
     */
    private fun isChickenLoaded(): Boolean {
        if (isPaused()) {
            return false
        }

        var container: DisplayObject? = null
        val chickenHash = AnimationFrames.nameHash("chicken")
        for (child in this.rootContainer.children) {
            if (child.nameHash == chickenHash) {
                container = child
                break
            }
        }

        val actor = container as? ActorHandle ?: return false
        return actor.getSpineObject().isLoaded
    }

    fun createSnowmanOrFishingScene(flags: Int = 0): Pair<PickStatus, Script> {
        val scene: Pair<PickStatus, Script>
        // Winter always gives a SnowmanScene; every other season gives a GrandpaFishing. Both report
        // SUCCESS.
        if (landscape.context.season.name == "winter") {
            scene = Pair(
                PickStatus.SUCCESS,
                SnowmanScene(this, this.spineActor, mood, flags),
            )
        } else {
            scene = Pair(
                PickStatus.SUCCESS,
                GrandpaFishing(this, this.spineActor, flags),
            )
        }

        return scene
    }

    /**
     * Both values have equal weight: value 0 gives SingleActionScene with 0, and value 1 gives it
     * with 3.
     */
    private fun chooseStageZeroAction(): Pair<PickStatus, Script?> {
        val success: Pair<PickStatus, Script?> = when (
            RandomChooser(arrayOf(Pair(1f, 0), Pair(1f, 1))).choose()
        ) {
            0 -> Pair(
                PickStatus.SUCCESS,
                SingleActionScene(this, this.spineActor, 0),
            )

            1 -> Pair(
                PickStatus.SUCCESS,
                SingleActionScene(this, this.spineActor, 3),
            )

            else -> throw Exception("Unknown action")
        }
        return success
    }

    /**
     * With relaxed and thirsty both false, the weights total 126.5, and 100 of that belongs to
     * value 23. Being relaxed raises value 11 from 1 to 9. Being thirsty raises value 20 from 0.1
     * to 9.
     */
    private fun chooseWeightedAction(): Pair<PickStatus, Script?> {
        // Weighted pick; each value selects one branch below.
        val choice = RandomChooser(
            arrayOf(
                Pair(1f, 0),
                Pair(1f, 1),
                Pair(1f, 2),
                Pair(1f, 3),
                Pair(1f, 4),
                Pair(1f, 5),
                Pair(1f, 6),
                Pair(1f, 7),
                Pair(1f, 8),
                Pair(1f, 9),
                Pair(0.4f, 10),
                Pair(if (mood.isRelaxed()) 9f else 1f, 11),
                Pair(1f, 12),
                Pair(1f, 13),
                Pair(1f, 14),
                Pair(1f, 15),
                Pair(1f, 16),
                Pair(1f, 17),
                Pair(1f, 18),
                Pair(1f, 19),
                Pair(if (!mood.isThirsty()) 0.1f else 9f, 20),
                Pair(1f, 21),
                Pair(1f, 22),
                Pair(100f, 23),
                Pair(1f, 24),
                Pair(1f, 25),
                Pair(1f, 26),
                Pair(1f, 27),
                Pair(1f, 28),
            ),
        ).choose()

        // Most branches only build a scene. Values 7 and 19 return either a scene they have
        // already started or FAILED, and value 21 returns a SUCCESS with no script.
        val success: Pair<PickStatus, Script?> = when (choice) {
            0 -> Pair(
                PickStatus.SUCCESS,
                GrandpaWorkoutScene(this, this.spineActor, 0, mood),
            )

            1 -> Pair(
                PickStatus.SUCCESS,
                GrandpaWorkoutScene(this, this.spineActor, 1, mood),
            )

            2 -> Pair(
                PickStatus.SUCCESS,
                GrandpaSwimming(this, this.spineActor, false, mood),
            )

            3 -> Pair(
                PickStatus.SUCCESS,
                GrandpaSwimming(this, this.spineActor, true, mood),
            )

            4 -> Pair(
                PickStatus.SUCCESS,
                WellScene(this, this.spineActor),
            )

            5 -> Pair(
                PickStatus.SUCCESS,
                WoodcutterScene(this, this.spineActor, mood),
            )

            6 -> Pair(
                PickStatus.SUCCESS,
                WanderScene(this, this.spineActor, mood),
            )

            // Gives FAILED when there is no partner actor, before anything is cleared.
            7 -> tryStartDogFetch(
                partnerActor,
                0,
            ) { it.setPace(mood.getPace()) }

            8 -> Pair(
                PickStatus.SUCCESS,
                GrandpaSunbathe(this, this.spineActor),
            )

            9 -> Pair(
                PickStatus.SUCCESS,
                DiggingScene(this, this.spineActor, mood),
            )

            10 -> Pair(
                PickStatus.SUCCESS,
                GrandpaMushrooms(this, this.spineActor, mood),
            )

            11 -> Pair(
                PickStatus.SUCCESS,
                GrandpaBench(this, this.spineActor, 0, mood),
            )

            12 -> Pair(
                PickStatus.SUCCESS,
                ShamanScene(this, this.spineActor, mood),
            )

            13 -> Pair(
                PickStatus.SUCCESS,
                AppleTree(this, this.spineActor, mood),
            )

            14 -> Pair(
                PickStatus.SUCCESS,
                GrandpaMow(this, this.spineActor, mood),
            )

            // nextInt(2) gives variant 0 or 1.
            15 -> Pair(
                PickStatus.SUCCESS,
                GrandpaArtist(this, this.spineActor, rng.nextInt(2)),
            )

            16 -> Pair(
                PickStatus.SUCCESS,
                SledScene(this, this.spineActor, mood),
            )

            17 -> Pair(
                PickStatus.SUCCESS,
                GrandpaSkiActor(this, this.spineActor, mood),
            )

            18 -> Pair(
                PickStatus.SUCCESS,
                IceSkatingScene(this, this.spineActor, mood),
            )

            19 -> tryStartWander(0) { it.setPace(mood.getPace()) }

            20 -> Pair(
                PickStatus.SUCCESS,
                CoffeeScene(this, this.spineActor, mood),
            )

            21 -> lockHorse()

            22 -> Pair(
                PickStatus.SUCCESS,
                GrandpaPigPursuit(this, this.spineActor),
            )

            // Value 23 depends on the chickens and gives FAILED while they are not loaded, so the
            // draw is then repeated.
            23 -> chooseMostCommonAction()

            24 -> createSnowmanOrFishingScene(0)

            25 -> Pair(
                PickStatus.SUCCESS,
                GrandpaWorkoutScene(this, this.spineActor, 2, mood),
            )

            26 -> Pair(
                PickStatus.SUCCESS,
                GrandpaBench(this, this.spineActor, 3, mood),
            )

            27 -> Pair(
                PickStatus.SUCCESS,
                GrandpaBench(this, this.spineActor, 1, mood),
            )

            28 -> Pair(
                PickStatus.SUCCESS,
                GrandpaBench(this, this.spineActor, 2, mood),
            )

            else -> throw Exception("Unknown action")
        }
        return success
    }

    /**
     * Mood stage 0 limits the pick to two single actions. Any other stage uses the weighted table.
     */
    private fun chooseIdleAction(): Pair<PickStatus, Script?> {
        return if (mood.getStage() == 0) {
            chooseStageZeroAction()
        } else {
            chooseWeightedAction()
        }
    }

    fun startCoffee(flags: Int) {
        // Every named starter follows the same order: clearScript, then updateSeason so the scene
        // sees the current season, then startScript with scriptListener so the delay loop resumes
        // when the scene ends.
        clearScript()
        updateSeason()
        startScript(CoffeeScene(this, this.spineActor, mood, flags), scriptListener)
    }

    fun startDigging(flags: Int) {
        clearScript()
        updateSeason()
        startScript(DiggingScene(this, this.spineActor, mood, flags), scriptListener)
    }

    // Checks the script's rule against season, weather, hour and mood.
    private fun isScriptAllowed(scriptAction: GrandpaScene): Boolean {
        // checkNotNull throws IllegalStateException when a scene's rule id is missing from the
        // table.
        val rule = checkNotNull(rules[scriptAction.getRuleId()])
        // Both ranges include their ends: with min 5 and max 25, the values 5 and 25 both pass.
        val temperatureRange = rule.getTemperature().getMin()..rule.getTemperature().getMax()
        val comfortRange = rule.getComfortTemperature().getMin()..rule.getComfortTemperature().getMax()

        val weather = landscape.context.weather
        val hour = TimeUtil.hourOf(landscape.context.moment.getLocalTime())
        val clouds = weather.clouds
        // The weather gives no felt temperature, so the air temperature stands for it.
        val comfortTemperature = weather.temperature
        if (
            landscape.context.season.name in rule.getSeasons() &&
            (rule.getClouds().isEmpty() || clouds in rule.getClouds()) &&
            weather.temperature in temperatureRange &&
            comfortTemperature in comfortRange
        ) {
            val timeRange = rule.getHours()
            val from = timeRange.first
            // The hour check also includes both ends: hours 8..18 accept 8 and 18 but reject 19.
            if (hour <= timeRange.last &&
                from <= hour &&
                (rule.isAllowedWhenTired() || !mood.isTired()) &&
                (rule.isAllowedInPrecipitation() || weather.precipitation == "none") &&
                (rule.isAllowedWhenStormy() || !weather.storm)
            ) {
                return true
            }
        }

        return false
    }

    fun tryStartDogFetch(
        actor: ActorHandle?,
        flags: Int,
        beforeRun: (GrandpaScene) -> Unit,
    ): Pair<PickStatus, Script?> {
        // Only the partner actor is checked for null here; the scene itself is built for this
        // director's actor.
        if (actor == null) {
            return Pair(PickStatus.FAILED, null)
        }

        clearScript()
        updateSeason()
        val scriptAction: GrandpaScene = DogFetchBehavior(this, this.spineActor, mood, flags)
        // By this point the previous script may already be cleared, so a rejected pick leaves no
        // scene running.
        if (!isScriptAllowed(scriptAction)) {
            return Pair(PickStatus.FAILED, null)
        }

        // beforeRun runs after the rule check and before startScript, so a caller's setting, such
        // as pace, lands only on a scene that will run.
        beforeRun.invoke(scriptAction)
        startScript(scriptAction, scriptListener)
        return Pair(PickStatus.SUCCESS, scriptAction)
    }

    private fun clearScript() {
        // Does nothing unless pending is set.
        if (!pending) {
            return
        }

        script?.cancel()
        script = null
        // The horse lookup below uses a hard cast. It throws ClassCastException when the horse's
        // script is not a ScriptHorseController, unlike the safe cast in horseScript.
        pending = false

        (villageContext.getHorseActor().script as ScriptHorseController).unlock()
    }

    fun tryStartWander(
        flags: Int,
        beforeRun: (GrandpaScene) -> Unit,
    ): Pair<PickStatus, Script?> {
        clearScript()
        updateSeason()
        val scriptAction: GrandpaScene = WanderScene(this, this.spineActor, mood, flags)
        if (!isScriptAllowed(scriptAction)) {
            return Pair(PickStatus.FAILED, null)
        }

        beforeRun.invoke(scriptAction)
        startScript(scriptAction, scriptListener)
        return Pair(PickStatus.SUCCESS, scriptAction)
    }

    fun startSnowmanOrFishing(flags: Int) {
        // The status is dropped; runScript clears the current script and starts the scene.
        runScript(createSnowmanOrFishingScene(flags).second)
    }

    fun startDefaultScript() {
        // Unlike the named starters, this method never calls clearScript.
        if (pending) return

        updateSeason()
        val scene: GrandpaScene
        if (mood.getStage() == 0) {
            // At stage 0, a varied mood level above 0.5 gives action 3; otherwise it gives action
            // 0.
            if (MathUtils.vary(mood.getLevel(), 0.1f, 0f) > 0.5f) {
                scene = SingleActionScene(this, this.spineActor, 3)
            } else {
                scene = SingleActionScene(this, this.spineActor, 0)
            }
        } else {
            // At other stages, a paused ticker gives action 5 and a running one gives action 4.
            if (landscape.context.ticker.isPaused()) {
                scene = SingleActionScene(this, this.spineActor, 5)
            } else {
                scene = SingleActionScene(this, this.spineActor, 4)
            }
        }

        // Stage 0 resets the level to 0.05. Other stages drop it by 0.1 with a floor of 0.05: 0.3
        // becomes 0.2, and 0.1 becomes 0.05.
        if (mood.getStage() == 0) {
            mood.setLevel(0.05f)
        } else {
            mood.setLevel(max(0.05f, mood.getLevel() - 0.1f))
        }

        scene.setPace(mood.getPace())
        startScript(scene, scriptListener)
    }

    fun startIceSkating(flags: Int) {
        clearScript()
        updateSeason()
        startScript(IceSkatingScene(this, this.spineActor, mood, flags), scriptListener)
    }

    fun startWalkAroundHouse(flags: Int = 0) {
        clearScript()
        updateSeason()
        startScript(GrandpaWalkAroundHouse(this, this.spineActor, flags), scriptListener)
    }

    fun startMow(flags: Int = 0) {
        clearScript()
        updateSeason()
        startScript(GrandpaMow(this, this.spineActor, mood, flags), scriptListener)
    }

    fun startPigPursuitAtBasePace() {
        clearScript()
        updateSeason()
        startScript(GrandpaPigPursuit(this, this.spineActor), scriptListener)
    }

    fun startMushrooms(flags: Int) {
        clearScript()
        updateSeason()
        startScript(GrandpaMushrooms(this, this.spineActor, mood, flags), scriptListener)
    }

    fun startSled(flags: Int) {
        clearScript()
        updateSeason()
        startScript(SledScene(this, this.spineActor, mood, flags), scriptListener)
    }

    /**
     * Run specified script
     */
    fun runScript(script: Script) {
        // The script ends through scriptListener, so a delay follows it just as it follows an idle
        // scene.
        clearScript()
        updateSeason()
        startScript(script, scriptListener)
    }

    /**
     * runs some animation
     */
    fun playAnimation(
        animation: String,
        flags: Int = 0,
    ) {
        // The current script is not cleared first, unlike in the named starters.
        updateSeason()
        startScript(
            GrandpaSingleAnimation(this, this.spineActor, animation, flags),
            scriptListener,
        )
    }

    fun isTimedScriptActive(): Boolean {
        if (pending) {
            return false
        }

        // Only a running DelayScript counts as active; a pending scene always reports false.
        script?.let { current -> return (current is DelayScript && current.isRunning) }
        return false
    }

    fun startShaman(flags: Int) {
        clearScript()
        updateSeason()
        startScript(ShamanScene(this, this.spineActor, mood, flags), scriptListener)
    }

    fun startSunbathe(flags: Int) {
        clearScript()
        updateSeason()
        startScript(GrandpaSunbathe(this, this.spineActor, flags), scriptListener)
    }

    fun startSwimming(
        isDuck: Boolean,
        flags: Int = 0,
    ) {
        clearScript()
        updateSeason()
        val scriptAction: GrandpaScene = GrandpaSwimming(this, this.spineActor, isDuck, mood, flags)
        // Here and in a few other starters, the pace is set from the mood before starting.
        // Starters such as startCoffee do not set it.
        scriptAction.setPace(mood.getPace())
        startScript(scriptAction, scriptListener)
    }

    fun startSki(flags: Int) {
        clearScript()
        updateSeason()
        startScript(
            GrandpaSkiActor(this, this.spineActor, mood, flags),
            scriptListener,
        )
    }

    fun startPigPursuit() {
        clearScript()
        updateSeason()
        val scriptAction: GrandpaScene = GrandpaPigPursuit(this, this.spineActor)
        scriptAction.setPace(mood.getPace())
        startScript(scriptAction, scriptListener)
    }

    fun startWell(flags: Int = 0) {
        clearScript()
        updateSeason()
        val scriptAction: GrandpaScene = WellScene(this, this.spineActor, flags)
        scriptAction.setPace(mood.getPace())
        startScript(scriptAction, scriptListener)
    }

    fun startWander(flags: Int) {
        clearScript()
        updateSeason()
        val scriptAction: GrandpaScene = WanderScene(this, this.spineActor, mood, flags)
        scriptAction.setPace(mood.getPace())
        startScript(scriptAction, scriptListener)
    }

    fun startWoodcutter(flags: Int = 0) {
        clearScript()
        updateSeason()
        val scriptAction: GrandpaScene = WoodcutterScene(this, this.spineActor, mood, flags)
        scriptAction.setPace(mood.getPace())
        startScript(scriptAction, scriptListener)
    }

    fun startAppleTree(flags: Int) {
        clearScript()
        updateSeason()
        startScript(AppleTree(this, this.spineActor, mood, flags), scriptListener)
    }

    fun startArtist(variant: Int, flags: Int = 0) {
        clearScript()
        updateSeason()
        startScript(GrandpaArtist(this, this.spineActor, variant, flags), scriptListener)
    }

    fun startBench(variant: Int, flags: Int = 0) {
        clearScript()
        updateSeason()
        startScript(
            GrandpaBench(this, this.spineActor, variant, mood, flags),
            scriptListener,
        )
    }

    fun startLotusWorkout(flags: Int) {
        clearScript()
        updateSeason()
        val scriptAction: GrandpaScene = GrandpaWorkoutScene(this, this.spineActor, 2, mood, flags)

        scriptAction.setPace(mood.getPace())
        startScript(scriptAction, scriptListener)
    }

    fun startRandomWorkout(flags: Int) {
        clearScript()
        updateSeason()
        // The workout variant comes from the picker with a bound of 3.
        val variant: Int = this.chooser.pick(3)

        val scriptAction: GrandpaScene = GrandpaWorkoutScene(this, this.spineActor, variant, mood, flags)
        scriptAction.setPace(mood.getPace())
        startScript(scriptAction, scriptListener)
    }

    fun startTestbed(flags: Int = 0) {
        clearScript()
        updateSeason()
        startScript(
            GrandpaTestbedScene(this, this.spineActor, mood, flags),
            scriptListener,
        )
    }

    fun isPending(): Boolean {
        return pending
    }

    /**
     * Exposes the script slot held by the base controller.
     */
    val currentScript: Script?
        get() = script

    fun tryStartScript() {
        // Returns without doing anything after disposal, before start, or in test mode.
        if (isDisposed) return
        if (!this.isStarted) return
        if (BuildFlags.isTestMode) return

        if (pending) {
            startTimedScript()
            return
        }

        updateSeason()
        var counter = 64

        // Tries up to 64 picks until one is allowed by its rule.
        while (counter-- > 0) {
            val action = this.chooseIdleAction()
            val scriptAction = action.second as GrandpaScene?
            if (scriptAction == null) {
                if (action.first == PickStatus.SUCCESS) {
                    return
                }
                continue
            }

            if (isScriptAllowed(scriptAction)) {
                // A pick can come back already running, as from tryStartDogFetch or tryStartWander,
                // which start their script themselves; starting it again is skipped.
                if (!scriptAction.isStarted) {
                    scriptAction.setPace(mood.getPace())
                    startScript(scriptAction, scriptListener)
                }
                return
            } else {
                // A rejected scene that has already started is cancelled before the next draw.
                if (scriptAction.isStarted) {
                    scriptAction.cancel()
                }
            }
        }

        // After 64 rejected draws a delay is queued, so the idle pick is tried again when the
        // delay ends.
        this.startTimedScript()
    }

    fun startTimedScript() {
        if (isDisposed) return
        if (!this.isStarted) return

        // IntRange draws include both ends. In mode 4 the delay is 20000..30000; otherwise the
        // local range applies, which is 8000..8001 in debug builds.
        val delay: Int = if (landscape.context.mode == 4) {
            rng.nextInt(remoteDelayRange)
        } else {
            rng.nextInt(localDelayRange)
        }

        val timedScript = DelayScript(delay.toLong())
        // Ties the delay to the renderer's ticker.
        timedScript.setTicker(landscape.renderer.ticker)
        // When the delay ends, delayListener calls tryStartScript, which closes the loop.
        startScript(timedScript, delayListener)
    }

    /**
     * Kept in a field so that onStart and doFinish pass the same lambda instance. Any weather
     * change resets the mood.
     */
    private val weatherListener = { this.resetMood() }

    override fun doFinish() {
        super.doFinish()

        // The same listener that onStart added is removed.
        landscape
            .context
            .onWeatherChange
            .remove(weatherListener)
    }

    fun setSeasonOverride(s: String?) {
        // The value takes effect at the next updateSeason, not at once.
        this.seasonOverride = s
    }

    fun setPending(z: Boolean) {
        pending = z
    }

    override fun onStart() {
        landscape
            .context
            .onWeatherChange
            .add(weatherListener)

        resetMood()

        // Outside mode 4 and in release builds, the first scene is picked at once. In mode 4 or
        // debug builds, the first scene waits for a delay.
        if ((landscape.context.mode != 4) &&
            !BuildFlags.isDebug
        ) {
            tryStartScript()
        } else {
            startTimedScript()
        }

        // The base class is told the scene has started only after the first script has been started.
        super.onStart()
    }

    private fun updateSeason() {
        // For example, winter with a west-facing side gives "winter_american", and winter on any
        // other side gives "winter2". In other seasons a west side gives "american" and ignores
        // the override.
        val side = villageLandscape.tileSide.facing

        if (landscape.context.season.name == "winter") {
            season = if (side == TileSide.Facing.WEST) "winter_american" else "winter2"
        } else if (side == TileSide.Facing.WEST) {
            season = "american"
        } else {
            season = seasonOverride ?: listOf("holiday", "normal").random()
        }
    }

    private fun resetMood() {
        mood.reset()
    }

    fun isIdleScript(): Boolean {
        // isTimedScriptActive is false while pending, so a pending scene still gets the state
        // checks below.
        if (isTimedScriptActive()) {
            return false
        }

        script?.let { current ->
            val scriptAction = if (current is GrandpaScene) current else null
            scriptAction?.let {
                // A SingleActionScene in one of these three states is idle. Any other
                // SingleActionScene falls through to the home in and out check, and a script that
                // is not a GrandpaScene gives false.
                if (scriptAction is SingleActionScene &&
                    listOf(
                        SingleActionScene.GoOutWithGunAction::class,
                        SingleActionScene.PeepOutAction::class,
                        SingleActionScene.PeepOutCandleAction::class,
                    ).contains(scriptAction.stateClass)
                ) {
                    return true
                } else {
                    return listOf(
                        CharacterActor.HomeInState::class,
                        CharacterActor.HomeOutState::class,
                    ).contains(scriptAction.stateClass)
                }
            }
        }

        return false
    }

    companion object {
        // Delay ranges for the idle DelayScript.
        private val localDelayRange = if (BuildFlags.isDebug) IntRange(8000, 8001) else IntRange(20000, 30000)
        /**
         * Mode 4 uses this range in debug builds too.
         */
        private val remoteDelayRange = IntRange(20000, 30000)
    }

}

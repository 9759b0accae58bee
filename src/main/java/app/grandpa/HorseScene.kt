package app.grandpa

import anim.AnimationFrames
import app.grandpa.DiggingScene as WateringScene
import app.grandpa.GrandpaBenchChicken as ActionScene
import app.grandpa.GrandpaFishing as ScriptHelper
import app.grandpa.GrandpaPigPursuit
import app.grandpa.GrandpaPigPursuit as GrandpaGrazeHelper
import app.grandpa.GrandpaScene as Action
import app.grandpa.GrandpaScene as CharacterScript
import app.grandpa.GrandpaSingleAnimation as GrandpaMushrooms2
import app.grandpa.GrandpaSwimming as SitScene
import app.grandpa.GrandpaWorkoutScene as PoseScene
import app.grandpa.WanderScene
import app.grandpa.WanderScene as GrandpaWalkAroundHouse2
import platform.BuildFlags
import runtime.Platform
import character.CharacterActor
import character.HorseRule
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
import script.DelayScript as TimedScript
import actors.ActorHandle
import time.TimeUtil
import kotlin.math.max
import kotlin.random.Random
import kotlin.random.nextInt

class HorseScene(
    private val spineActor: ActorHandle,
) : ActorController(spineActor) {

    private val landscape = spineActor.landscapeView
    private val villageLandscape = landscape.landscape as VillageLandscape

    private var pending = false

    private var seasonOverride: String? = null

    private val villageContext by lazy { villageLandscape.lifePart }
    private val stateMap: Map<String, HorseRule> by lazy { SeasonTable.createRules() }
    private val chooser = RandomChooser(1)

    private val rng = Random(Platform.randomSeed())

    val horse = Mood(landscape)

    private val seasons: List<String> = listOf(
        "holiday", "normal",
    )

    var season: String = seasons.random()
        private set

    private val horseScript: ScriptHorseController?
        get() = villageContext.getHorseActor().script as? ScriptHorseController

    private val rootContainer
        get() = villageContext.getContainer()

    private val partnerActor: ActorHandle?
        get() = villageContext.getPartnerActor()

    private val horseListener = object : Script.Listener {
        override fun onFinish(s: Script) {
            val script = s as TimedScript

            // The timed script's delay is in milliseconds; it is divided by 1000 so the mood
            // advances by seconds, e.g. a 25000 delay advances it by 25.
            horse.advance(script.delay.toFloat() / 1000f)
            tryStartScript()
        }
    }

    private val scriptListener = object : Script.Listener {
        override fun onFinish(s: Script) {
            val script = s as CharacterScript

            // A character script reports its duration directly, so it is passed on unscaled,
            // unlike the timed script's millisecond delay.
            horse.advance(script.getDuration())
            // A finished action is always followed by a timed wait, and that wait's listener picks
            // the next action, so actions and waits alternate.
            startTimedScript()
        }
    }

    // Locks the horse controller; no script is started here.
    private fun acquireScript(): Pair<HorseStatus, Script?> {
        val script = horseScript
        // A null or already locked controller fails the pick, so the lock is never taken twice.
        if (script == null || script.isLocked()) {
            return Pair(HorseStatus.FAILED, null)
        }

        // The controller stays locked until clearScript unlocks it, which happens only while
        // pending is set.
        script.setLocked(true)
        return Pair(HorseStatus.SUCCESS, null)
    }

    private fun chooseMostCommonAction(): Pair<HorseStatus, Script?> {
        if (!isChickenLoaded()) {
            return Pair(HorseStatus.FAILED, null)
        }

        // Counts the chickens of each type id.
        val map: MutableMap<Int, Int> = LinkedHashMap()
        // Counts each chicken type id, e.g. ids 25, 25 and 7 give {25=2, 7=1}.
        villageContext.getChickenFlock().forEachChicken { flockAnimal ->
            val key = flockAnimal.behaviorState
            val count = map[flockAnimal.behaviorState]
            map[key] = if (count != null) 1 + count else 1
        }

        // On a tie maxByOrNull keeps the first entry, which is the type id seen first in the
        // flock.
        val max = map.entries.maxByOrNull { it.value }
        // An empty flock leaves the map empty, so the pick fails.
        if (max == null) {
            return Pair(HorseStatus.FAILED, null)
        }

        val common = max.key
        val script: Action
        // Type id 25 as the most common picks the single action with argument 1; any other id
        // picks an ActionScene.
        script = if (common == 25) {
            SingleActionScene(this, this.spineActor, 1)
        } else {
            ActionScene(this, this.spineActor, horse)
        }

        return Pair(HorseStatus.SUCCESS, script)
    }

    enum class HorseStatus {
        SUCCESS,
        FAILED,
    }

    private fun isPaused(): Boolean {
        return landscape.context.ticker.isPaused()
    }

    private fun isChickenLoaded(): Boolean {
        // A paused ticker counts as not loaded, so this pick fails while paused.
        if (isPaused()) {
            return false
        }

        var container: DisplayObject? = null
        val chickenHash = AnimationFrames.nameHash("chicken")
        // Only the first child whose name hash matches "chicken" is checked.
        for (child in this.rootContainer.children) {
            if (child.nameHash == chickenHash) {
                container = child
                break
            }
        }

        // A matching child that is not an ActorHandle counts as not loaded.
        val actor = container as? ActorHandle ?: return false
        return actor.getSpineObject().isLoaded
    }

    fun createIdleScript(i: Int = 0): Pair<HorseStatus, Script> {
        val idleScript: Pair<HorseStatus, Script>
        // Winter always gives a SnowmanScene; every other season gives a ScriptHelper. Both report
        // SUCCESS.
        if (landscape.context.season.name == "winter") {
            idleScript = Pair(
                HorseStatus.SUCCESS,
                SnowmanScene(this, this.spineActor, horse, i),
            )
        } else {
            idleScript = Pair(
                HorseStatus.SUCCESS,
                ScriptHelper(this, this.spineActor, i),
            )
        }

        return idleScript
    }

    private fun chooseIdleActionA(): Pair<HorseStatus, Script?> {
        // Two choices of equal weight, each picked half the time.
        val success: Pair<HorseStatus, Script?> = when (
            RandomChooser(arrayOf(Pair(1f, 0), Pair(1f, 1))).choose()
        ) {
            0 -> Pair(
                HorseStatus.SUCCESS,
                SingleActionScene(this, this.spineActor, 0),
            )

            1 -> Pair(
                HorseStatus.SUCCESS,
                SingleActionScene(this, this.spineActor, 3),
            )

            else -> throw Exception("Unknown action")
        }
        return success
    }

    private fun chooseActionB(): Pair<HorseStatus, Script?> {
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
                Pair(if (horse.isRelaxed()) 9f else 1f, 11),
                Pair(1f, 12),
                Pair(1f, 13),
                Pair(1f, 14),
                Pair(1f, 15),
                Pair(1f, 16),
                Pair(1f, 17),
                Pair(1f, 18),
                Pair(1f, 19),
                Pair(if (!horse.isThirsty()) 0.1f else 9f, 20),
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

        val success: Pair<HorseStatus, Script?> = when (choice) {
            0 -> Pair(
                HorseStatus.SUCCESS,
                PoseScene(this, this.spineActor, 0, horse),
            )

            1 -> Pair(
                HorseStatus.SUCCESS,
                PoseScene(this, this.spineActor, 1, horse),
            )

            2 -> Pair(
                HorseStatus.SUCCESS,
                SitScene(this, this.spineActor, false, horse),
            )

            3 -> Pair(
                HorseStatus.SUCCESS,
                SitScene(this, this.spineActor, true, horse),
            )

            4 -> Pair(
                HorseStatus.SUCCESS,
                WellScene(this, this.spineActor),
            )

            5 -> Pair(
                HorseStatus.SUCCESS,
                WoodcutterScene(this, this.spineActor, horse),
            )

            6 -> Pair(
                HorseStatus.SUCCESS,
                WanderScene(this, this.spineActor, horse),
            )

            // Fails with no partner actor; otherwise the script is started here and returned
            // already running.
            7 -> runScriptWith(
                partnerActor,
                0,
            ) { it.setPace(horse.getPace()) }

            8 -> Pair(
                HorseStatus.SUCCESS,
                GrandpaSunbathe(this, this.spineActor),
            )

            9 -> Pair(
                HorseStatus.SUCCESS,
                WateringScene(this, this.spineActor, horse),
            )

            10 -> Pair(
                HorseStatus.SUCCESS,
                GrandpaMushrooms(this, this.spineActor, horse),
            )

            11 -> Pair(
                HorseStatus.SUCCESS,
                GrandpaBench(this, this.spineActor, 0, horse),
            )

            12 -> Pair(
                HorseStatus.SUCCESS,
                ShamanScene(this, this.spineActor, horse),
            )

            13 -> Pair(
                HorseStatus.SUCCESS,
                AppleTree(this, this.spineActor, horse),
            )

            14 -> Pair(
                HorseStatus.SUCCESS,
                GrandpaMow(this, this.spineActor, horse),
            )

            15 -> Pair(
                HorseStatus.SUCCESS,
                GrandpaArtist(this, this.spineActor, rng.nextInt(2)),
            )

            16 -> Pair(
                HorseStatus.SUCCESS,
                SledScene(this, this.spineActor, horse),
            )

            17 -> Pair(
                HorseStatus.SUCCESS,
                GrandpaSkiActor(this, this.spineActor, horse),
            )

            18 -> Pair(
                HorseStatus.SUCCESS,
                IceSkatingScene(this, this.spineActor, horse),
            )

            19 -> runScriptChecked(0) { it.setPace(horse.getPace()) }

            20 -> Pair(
                HorseStatus.SUCCESS,
                CoffeeScene(this, this.spineActor, horse),
            )

            21 -> acquireScript()

            22 -> Pair(
                HorseStatus.SUCCESS,
                GrandpaGrazeHelper(this, this.spineActor),
            )

            23 -> chooseMostCommonAction()

            24 -> createIdleScript(0)

            25 -> Pair(
                HorseStatus.SUCCESS,
                PoseScene(this, this.spineActor, 2, horse),
            )

            26 -> Pair(
                HorseStatus.SUCCESS,
                GrandpaBench(this, this.spineActor, 3, horse),
            )

            27 -> Pair(
                HorseStatus.SUCCESS,
                GrandpaBench(this, this.spineActor, 1, horse),
            )

            28 -> Pair(
                HorseStatus.SUCCESS,
                GrandpaBench(this, this.spineActor, 2, horse),
            )

            else -> throw Exception("Unknown action")
        }
        return success
    }

    private fun chooseIdleAction(): Pair<HorseStatus, Script?> {
        // Stage 0 draws only from the two single actions; every other stage uses the full weighted
        // table.
        return if (horse.getStage() == 0) {
            chooseIdleActionA()
        } else {
            chooseActionB()
        }
    }

    fun startTurnAround(i: Int) {
        clearScript()
        updateSeason()
        startScript(CoffeeScene(this, this.spineActor, horse, i), scriptListener)
    }

    fun startLieDown(i: Int) {
        clearScript()
        updateSeason()
        startScript(WateringScene(this, this.spineActor, horse, i), scriptListener)
    }

    // Checks the script's rule against season, weather, hour and mood.
    private fun isScriptAllowed(scriptAction: Action): Boolean {
        // Throws if the action's rule id has no entry in the rule table.
        val rule = checkNotNull(stateMap[scriptAction.getRuleId()])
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
            // Both hour bounds are inclusive.
            if (hour <= timeRange.last &&
                from <= hour &&
                (rule.isAllowedWhenTired() || !horse.isTired()) &&
                (rule.isAllowedInPrecipitation() || weather.precipitation == "none") &&
                (rule.isAllowedWhenStormy() || !weather.storm)
            ) {
                return true
            }
        }

        return false
    }

    fun runScriptWith(
        actor: ActorHandle?,
        i: Int,
        beforeRun: (Action) -> Unit,
    ): Pair<HorseStatus, Script?> {
        if (actor == null) {
            return Pair(HorseStatus.FAILED, null)
        }

        clearScript()
        updateSeason()
        val scriptAction: Action = DogFetchBehavior(this, this.spineActor, horse, i)
        if (!isScriptAllowed(scriptAction)) {
            return Pair(HorseStatus.FAILED, null)
        }

        beforeRun.invoke(scriptAction)
        startScript(scriptAction, scriptListener)
        return Pair(HorseStatus.SUCCESS, scriptAction)
    }

    private fun clearScript() {
        // Only a pending scene is cleared; otherwise the current script is left to be replaced by
        // startScript.
        if (!pending) {
            return
        }

        script?.cancel()
        script = null
        pending = false

        (villageContext.getHorseActor().script as ScriptHorseController).unlock()
    }

    fun runScriptChecked(
        i: Int,
        beforeRun: (Action) -> Unit,
    ): Pair<HorseStatus, Script?> {
        clearScript()
        updateSeason()
        val scriptAction: Action = GrandpaWalkAroundHouse2(this, this.spineActor, horse, i)
        if (!isScriptAllowed(scriptAction)) {
            return Pair(HorseStatus.FAILED, null)
        }

        beforeRun.invoke(scriptAction)
        startScript(scriptAction, scriptListener)
        return Pair(HorseStatus.SUCCESS, scriptAction)
    }

    fun runScriptAt(i: Int) {
        runScript(createIdleScript(i).second)
    }

    fun startDefaultScript() {
        if (pending) return

        updateSeason()
        val actions: Action
        if (horse.getStage() == 0) {
            // With MathUtils.vary applied to the level, a result above 0.5 picks argument 3,
            // otherwise argument 0.
            if (MathUtils.vary(horse.getLevel(), 0.1f, 0f) > 0.5f) {
                actions = SingleActionScene(this, this.spineActor, 3)
            } else {
                actions = SingleActionScene(this, this.spineActor, 0)
            }
        } else {
            if (landscape.context.ticker.isPaused()) {
                actions = SingleActionScene(this, this.spineActor, 5)
            } else {
                actions = SingleActionScene(this, this.spineActor, 4)
            }
        }

        // Stage 0 drops the level to 0.05; other stages lower it by 0.1 but never below 0.05, e.g.
        // 0.12 becomes 0.05.
        if (horse.getStage() == 0) {
            horse.setLevel(0.05f)
        } else {
            horse.setLevel(max(0.05f, horse.getLevel() - 0.1f))
        }

        actions.setPace(horse.getPace())
        startScript(actions, scriptListener)
    }

    fun startScriptT(i: Int) {
        clearScript()
        updateSeason()
        startScript(IceSkatingScene(this, this.spineActor, horse, i), scriptListener)
    }

    fun startWalk(i: Int = 0) {
        clearScript()
        updateSeason()
        startScript(GrandpaWalkAroundHouse(this, this.spineActor, i), scriptListener)
    }

    fun startStand(i: Int = 0) {
        clearScript()
        updateSeason()
        startScript(GrandpaMow(this, this.spineActor, horse, i), scriptListener)
    }

    fun startGreeting() {
        clearScript()
        updateSeason()
        startScript(GrandpaGrazeHelper(this, this.spineActor), scriptListener)
    }

    fun startEat(i: Int) {
        clearScript()
        updateSeason()
        startScript(GrandpaMushrooms(this, this.spineActor, horse, i), scriptListener)
    }

    fun startDrink(i: Int) {
        clearScript()
        updateSeason()
        startScript(SledScene(this, this.spineActor, horse, i), scriptListener)
    }

    /**
     * Run specified script
     */
    fun runScript(script: Script) {
        clearScript()
        updateSeason()
        startScript(script, scriptListener)
    }

    /**
     * runs some animation
     */
    fun playAnimation(
        animation: String,
        i: Int = 0,
    ) {
        updateSeason()
        // This does not call clearScript first, unlike the other start methods, so a pending state
        // and the controller lock are kept.
        startScript(
            GrandpaMushrooms2(this, this.spineActor, animation, i),
            scriptListener,
        )
    }

    fun isTimedScriptActive(): Boolean {
        if (pending) {
            return false
        }

        // Only a running TimedScript counts as active; a pending scene always reports false.
        script?.let { current -> return (current is TimedScript && current.isRunning) }
        return false
    }

    fun startLookAround(i: Int) {
        clearScript()
        updateSeason()
        startScript(ShamanScene(this, this.spineActor, horse, i), scriptListener)
    }

    fun startShake(i: Int) {
        clearScript()
        updateSeason()
        startScript(GrandpaSunbathe(this, this.spineActor, i), scriptListener)
    }

    fun startSwish(
        z: Boolean,
        i: Int = 0,
    ) {
        clearScript()
        updateSeason()
        val scriptAction: Action = SitScene(this, this.spineActor, z, horse, i)
        scriptAction.setPace(horse.getPace())
        startScript(scriptAction, scriptListener)
    }

    fun startGraze(i: Int) {
        clearScript()
        updateSeason()
        startScript(
            GrandpaSkiActor(this, this.spineActor, horse, i),
            scriptListener,
        )
    }

    fun startRoll() {
        clearScript()
        updateSeason()
        val scriptAction: Action = GrandpaPigPursuit(this, this.spineActor)
        scriptAction.setPace(horse.getPace())
        startScript(scriptAction, scriptListener)
    }

    fun startPlay(i: Int = 0) {
        clearScript()
        updateSeason()
        val scriptAction: Action = WellScene(this, this.spineActor, i)
        scriptAction.setPace(horse.getPace())
        startScript(scriptAction, scriptListener)
    }

    fun startNod(i: Int) {
        clearScript()
        updateSeason()
        val scriptAction: Action = WanderScene(this, this.spineActor, horse, i)
        scriptAction.setPace(horse.getPace())
        startScript(scriptAction, scriptListener)
    }

    fun startPawing(i: Int = 0) {
        clearScript()
        updateSeason()
        val scriptAction: Action = WoodcutterScene(this, this.spineActor, horse, i)
        scriptAction.setPace(horse.getPace())
        startScript(scriptAction, scriptListener)
    }

    fun startSniff(i: Int) {
        clearScript()
        updateSeason()
        startScript(AppleTree(this, this.spineActor, horse, i), scriptListener)
    }

    fun startWalkTo(i: Int, i2: Int = 0) {
        clearScript()
        updateSeason()
        startScript(GrandpaArtist(this, this.spineActor, i, i2), scriptListener)
    }

    fun startTrot(i: Int, i2: Int = 0) {
        clearScript()
        updateSeason()
        startScript(
            GrandpaBench(this, this.spineActor, i, horse, i2),
            scriptListener,
        )
    }

    fun startPose(i: Int) {
        clearScript()
        updateSeason()
        var z = horse
        val scriptAction: Action = PoseScene(this, this.spineActor, 2, z, i)

        scriptAction.setPace(horse.getPace())
        startScript(scriptAction, scriptListener)
    }

    fun startRandomPose(i: Int) {
        clearScript()
        updateSeason()
        // The pose type comes from the picker with a bound of 3.
        val poseType: Int = this.chooser.pick(3)

        val scriptAction: Action = PoseScene(this, this.spineActor, poseType, horse, i)
        scriptAction.setPace(horse.getPace())
        startScript(scriptAction, scriptListener)
    }

    fun startSitDown(i: Int = 0) {
        clearScript()
        updateSeason()
        startScript(
            GrandpaTestbedScene(this, this.spineActor, horse, i),
            scriptListener,
        )
    }

    fun isPending(): Boolean {
        return pending
    }

    val currentScript: Script?
        get() = script

    fun tryStartScript() {
        if (isDisposed) return
        if (!this.isStarted) return
        if (BuildFlags.isTestMode) return

        // While pending, no action is picked; only another timed wait is started, so the loop
        // idles until pending is cleared.
        if (pending) {
            startTimedScript()
            return
        }

        updateSeason()
        // The attempt count bounds the loop when no rule allows any pick, e.g. in a season or hour
        // that every drawn action excludes.
        var counter = 64

        // Tries up to 64 picks until one is allowed by its rule.
        while (counter-- > 0) {
            val action = this.chooseIdleAction()
            val scriptAction = action.second as Action?
            if (scriptAction == null) {
                if (action.first == HorseStatus.SUCCESS) {
                    return
                }
                // A FAILED pick with no script is retried and still counts against the attempt
                // limit.
                continue
            }

            if (isScriptAllowed(scriptAction)) {
                // A pick can come back already running, as from runScriptWith or runScriptChecked,
                // which start their script themselves; starting it again is skipped.
                if (!scriptAction.isStarted) {
                    scriptAction.setPace(horse.getPace())
                    startScript(scriptAction, scriptListener)
                }
                return
            } else {
                // A running pick that its rule forbids is cancelled so it does not keep playing
                // after being rejected.
                if (scriptAction.isStarted) {
                    scriptAction.cancel()
                }
            }
        }

        // Reached only when every attempt failed; a timed wait is started so the listener tries
        // again later instead of the scene going idle for good.
        this.startTimedScript()
    }

    fun startTimedScript() {
        if (isDisposed) return
        if (!this.isStarted) return

        val port: Int = if (landscape.context.mode == 4) {
            // Mode 4 always draws from the 20000..30000 range, even in debug builds where the
            // local range is only 8000..8001.
            rng.nextInt(remotePortRange)
        } else {
            rng.nextInt(localPortRange)
        }

        val timedScript = TimedScript(port.toLong())
        // The timed script ticks on the renderer's ticker, so its delay runs in that ticker's
        // time.
        timedScript.setTicker(landscape.renderer.ticker)
        startScript(timedScript, horseListener)
    }

    private val weatherListener = { this.resetHorseState() }

    override fun doFinish() {
        super.doFinish()

        // The same listener that onStart added is removed.
        landscape
            .context
            .onWeatherChange
            .remove(weatherListener)
    }

    fun setSeasonOverride(s: String?) {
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

        resetHorseState()

        // Outside mode 4 and outside debug builds an action is picked at once; otherwise the scene
        // begins with a timed wait.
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
        val side = villageLandscape.tileSide.facing

        // Winter takes precedence over the layout side; the override is used only when it is
        // neither winter nor the WEST side.
        if (landscape.context.season.name == "winter") {
            season = if (side == TileSide.Facing.WEST) "winter_american" else "winter2"
        } else if (side == TileSide.Facing.WEST) {
            season = "american"
        } else {
            // A null override picks "holiday" or "normal" at random on each update, so the season
            // can change between scripts.
            season = seasonOverride ?: listOf("holiday", "normal").random()
        }
    }

    private fun resetHorseState() {
        horse.reset()
    }

    fun isIdleScript(): Boolean {
        if (isTimedScriptActive()) {
            return false
        }

        // Counts as idle when the current action is a SingleActionScene in one of the three listed
        // states, or any action in a home-in or home-out state.
        script?.let { current ->
            val scriptAction = if (current is Action) current else null
            scriptAction?.let {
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
        // Delay ranges for the idle TimedScript.
        private val localPortRange = if (BuildFlags.isDebug) IntRange(8000, 8001) else IntRange(20000, 30000)
        private val remotePortRange = IntRange(20000, 30000)
    }

}

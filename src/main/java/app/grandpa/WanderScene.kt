/*
 * Runs the grandpa wander: he walks one of two fixed waypoint loops and plays two to four random
 * mini scene animations after each lap. Once elapsedTime passes 90 he heads to node 2, idles and
 * goes home. A rain event replaces the queue with an umbrella walk home unless he is already going
 * home or ending. Each tick recomputes mini scene speed from mood level before the base tick runs.
 */
package app.grandpa

import action.EndAction
import action.IdleAction
import action.PlayAnimationAction
import action.RouteAction
import events.EventBus.Event
import events.EventBus.EventListener
import math.MathUtils
import mood.Mood
import actors.ActorHandle
import util.RandomChooser

internal class WanderScene(controller: GrandpaDirector, actor: ActorHandle, private val mood: Mood, flags: Int = 0) :
        GrandpaScene("grandpa_wander", controller, actor, flags), EventListener {
    /**
     * Chooser over two; its only use here picks an index for a mini scene in onQueueEmpty.
     */
    private val random: RandomChooser = RandomChooser(2)
    /**
     * Stays 1 until the first doTick, then follows mood level.
     */
    private var moodFactor: Float = 1f
    private lateinit var points: Array<Int>

    private val miniScenes: Array<String> = arrayOf("mini_scene/forgot_something", "mini_scene/it_seemed",
            "mini_scene/look_in_the_sky", "mini_scene/scratch_beard", "mini_scene/scratch_head", "mini_scene/pluck_a_flower",
            "mini_scene/thinkig_like_steve", "mini_scene/sweat")

    init {
        // Sets walking pace for every route in this scene.
        walkSpeed = 0.65f
    }

    override fun onEnter() {
        super.onEnter()
        // Loaded up front so the umbrella actions in onRainEvent have it available.
        loadUmbrella()
    }

    fun onRainEvent(event: Event) {
        if (event.name == "rain") {
            // Skips rain while already in HomeInState or EndAction, so the exit script is never
            // queued twice.
            if (stateClass in listOf(HomeInState::class, EndAction::class)) return
            removeCmd()
            addAction(UmbrellaOpenAction())
            addAction(RouteAction(2))
            addAction(UmbrellaCloseAction())
            addAction(IdleAction())
            addAction(HomeInState())
            addAction(EndAction())
        }
    }

    /**
     * Unlike the shaman scene, an unflipped mini scene falls back to the base rotation.
     */
    override fun getRotationAnimation(walkAnim: String, flipX: Boolean): String? =
            if (walkAnim in miniScenes && flipX) "rotation/0" else super.getRotationAnimation(walkAnim, flipX)

    override fun onQueueEmpty() {
        // The lap count is not fixed: a new lap is queued each time the queue empties until
        // elapsedTime exceeds 90.
        if (elapsedTime > 90f) {
            addAction(RouteAction(2))
            addAction(IdleAction())
            addAction(HomeInState())
            addAction(EndAction())
        } else {
            addAction(RouteAction(points))
            // When mood is happy, each of the two checks adds the sweat scene with 30% chance.
            if (mood.isHappy() && seededRandom.nextFloat() > .7f) addAction(PlayAnimationAction(miniScenes[7]))
            // nextInt(2, 5) yields 2, 3 or 4 mini scenes, and pick receives 7 (size minus one).
            repeat(seededRandom.nextInt(2, 5)) { addAction(PlayAnimationAction(miniScenes[random.pick(miniScenes.size - 1)])) }
            if (mood.isHappy() && seededRandom.nextFloat() > .7f) addAction(PlayAnimationAction(miniScenes[7]))
        }
    }

    override fun onInit() {
        super.onInit()
        eventBus.subscribe(this)
    }

    override fun setup() {
        // One of two fixed waypoint loops is picked per scene; it must be set before onQueueEmpty reads
        // it.
        points = if (seededRandom.nextBoolean()) arrayOf(8, 9, 34, 2, 3, 18) else arrayOf(1, 23, 0, 5)
        addAction(SkelManSkin())
        addAction(DefaultSkin())
        // When flag 1 is already set the actor is placed straight at a random loop point;
        // otherwise it starts from home.
        if (hasFlag(1)) {
            // Spawns at a random node of the chosen loop.
            spawn(points.random())
        } else {
            addHomeOutSpawn()
            if (mood.isRainy() && !isCarryingItem()) addAction(StretchAction())
        }
        super.setup()
        eventBus.subscribe("rain", this)
    }

    override fun doTick(timeMs: Long) {
        // Recomputed every tick, before super.doTick, so a mood change alters mini scene speed at
        // once.
        moodFactor = MathUtils.interpolate(.7f, .5f, mood.level())
        super.doTick(timeMs)
    }

    override fun onEvent(event: Any?) {
        onRainEvent(event as Event)
    }

    /**
     * Only mini scenes follow moodFactor. Other animations keep the base speed.
     */
    override fun getAnimationSpeed(track: Int, name: String): Float = if (name in miniScenes) moodFactor else super.getAnimationSpeed(track, name)
}

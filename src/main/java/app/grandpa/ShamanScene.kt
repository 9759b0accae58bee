package app.grandpa

import action.EndAction
import action.IdleAction
import action.MoveAction
import action.PlayAnimationAction
import action.RouteAction
import events.EventBus.Event
import events.EventBus.EventListener
import geom.Vec2
import mood.Mood
import actors.ActorHandle

internal class ShamanScene(controller: HorseScene, actor: ActorHandle, private val mood: Mood, scriptStartDelay: Int = 0) :
        GrandpaScene("grandpa_shaman", controller, actor, scriptStartDelay), EventListener {
    /**
     * Same scale compensation as the walk: shaman animations play at 1/scale.
     */
    private val speedFactor:Float = 1f/scale
    private val walkAnimations3: Array<String> = arrayOf("schaman/start", "schaman/finish", "schaman/idle", "schaman/dance", "joy/joy_jump")

    override fun onEnter() {
        super.onEnter()
        // The drum skeleton is created hidden and added to the root once loaded, unless the
        // landscape has been disposed; attachItem later names it "buben".
        ActorHandle(landscapeOwner).run {
            visible = false
            name = "buben"
            setAtlasName("grandpa")
            setAssetDir("grandpa")
            setSkeletonFiles(arrayOf("buben.skel"))
            setDefaultAnimation("animation")
            scale = 1f
            load {_ ->
                if (landscapeScene.isDisposed) return@load
                landscapeScene.container.addChild(this)
            }
        }
    }

    fun onRainEvent(event: Event) {
        if (event.name == "rain") {
            // Rain only interrupts while a shaman animation is on track 0; otherwise the scene
            // keeps its queued script.
            if (trackEntries[0] !in walkAnimations3) return
            removeCmd()
            addScript(PlayAnimationAction(walkAnimations3[1]))
            addScript(PlayAnimationAction(walkAnimations3[4]))
            addScript(RouteAction(2))
            addScript(IdleAction())
            addScript(HomeInState())
            addScript(EndAction())
            // Ending the ritual by rain raises the mood by 0.5.
            mood.adjust(.5f)
        }
    }

    override fun getRotationAnimation(walkAnim: String, isWinter: Boolean): String? =
            if (walkAnim in walkAnimations3) {
                if (isWinter) "rotation/0" else null
            } else {
                super.getRotationAnimation(walkAnim, isWinter)
            }

    override fun runSpeed() {
        addScript(PlayAnimationAction(walkAnimations3[1]))
        addScript(RouteAction(2))
        addScript(IdleAction())
        addScript(HomeInState())
        addScript(EndAction())
    }

    override fun onInit() {
        super.onInit()
        eventBus.subscribe(this)
    }

    override fun setup() {
        // Picks a segment from waypoint 2 to 0 or from 3 to 1 and stands 40 to 60 percent along
        // it; for example, f = 0.5 gives the midpoint.
        val pair = mapOf<Int,Int>(2 to 0, 3 to 1).entries.random()
        val f = lazyBody.nextFloat() * .2f + .4f
        val diff = (waypointsSet.getNode(pair.value).position - waypointsSet.getNode(pair.key).position)*f
        addScript(SkelManSkin())
        addScript(DefaultSkin())
        if (isTrackSet(1)) {
            // A copy is passed so the shared offset vector is not changed by the callee.
            setPositionFromOffset(pair.value, diff.copy())
        } else {
            addHomeOutSpawn()
            if (mood.isRainy() && !hasItemAttached())
                addScript(StretchAction())
            // Heading to waypoint 1, the actor first passes waypoint 3 so the offset move starts
            // on the right segment.
            if (pair.value == 1) addScript(MoveAction(3, MoveAction.MoveType.MOVE))
            addAction(MoveAction(pair.value, MoveAction.MoveType.MOVE_OFFSET).apply { setOffset(diff.copy()) })
        }
        addScript(PlayAnimationAction(walkAnimations3[0]))
        addScript(PlayAnimationAction(walkAnimations3[2]))
        addScript(PlayAnimationAction(walkAnimations3[3]))
        if (lazyBody.nextBoolean()) addAction(PlayAnimationAction(walkAnimations3[2]))
        // Flipping is off during the dance so the attached drum keeps its side.
        setFlipSuppressed(true)
        attachItemToHand2(1, 0, "buben", null, 0f, 1f, Vec2(0f, -25f))
        super.setup()
        playerState.subscribe("rain", this)
    }

    override fun onEvent(event: Any?) {
        onRainEvent(event as Event)
    }

    override fun getAnimationSpeed(zIndex: Int, name: String): Float = if (walkAnimations3.any { it == name }) speedFactor else super.getAnimationSpeed(zIndex, name)
}

/*
 * Runs the grandpa shaman ritual: he comes out, or spawns if flag 1 is set, walks to one of two
 * waypoints with a random offset, then plays the start, idle and dance animations while holding
 * the buben prop. onEnter loads that prop and adds it to the landscape once loaded. setup queues
 * the script and subscribes to "rain". When the queue empties he finishes and goes home. A rain
 * event during the ritual replaces the queue with a finish, a joy jump, the same walk home and a
 * mood rise.
 */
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

internal class ShamanScene(controller: GrandpaDirector, actor: ActorHandle, private val mood: Mood, flags: Int = 0) :
        GrandpaScene("grandpa_shaman", controller, actor, flags), EventListener {
    /**
     * Computed once at construction as the inverse of scale, so a scale of 2 plays shaman
     * animations at 0.5 speed.
     */
    private val speedFactor:Float = 1f/scale
    /**
     * Scripts refer to these by index (0 start, 1 finish, 2 idle, 3 dance, 4 joy jump), so
     * reordering the array changes every script.
     */
    private val shamanAnimations: Array<String> = arrayOf("schaman/start", "schaman/finish", "schaman/idle", "schaman/dance", "joy/joy_jump")

    override fun onEnter() {
        super.onEnter()
        ActorHandle(landscapeView).run {
            visible = false
            name = "buben"
            setAtlasName("grandpa")
            setAssetDir("grandpa")
            setSkeletonFiles(arrayOf("buben.skel"))
            setDefaultAnimation("animation")
            scale = 1f
            // The load callback can arrive after the scene is disposed, so it returns early and
            // adds nothing in that case.
            load {_ ->
                if (landscapeScene.isDisposed) return@load
                landscapeScene.container.addChild(this)
            }
        }
    }

    fun onRainEvent(event: Event) {
        if (event.name == "rain") {
            // Rain only interrupts while track 0 plays a shaman animation. Rain during the walk
            // out leaves the queued ritual as it is.
            if (trackNames[0] !in shamanAnimations) return
            removeCmd()
            addAction(PlayAnimationAction(shamanAnimations[1]))
            addAction(PlayAnimationAction(shamanAnimations[4]))
            addAction(RouteAction(2))
            addAction(IdleAction())
            addAction(HomeInState())
            addAction(EndAction())
            // Mood rises by .5 only on this rain path. The normal ending in onQueueEmpty leaves
            // mood unchanged.
            mood.adjust(.5f)
        }
    }

    override fun getRotationAnimation(walkAnim: String, flipX: Boolean): String? =
            if (walkAnim in shamanAnimations) {
                // A flipped shaman animation rotates through "rotation/0". An unflipped one gets
                // no rotation instead of the base choice.
                if (flipX) "rotation/0" else null
            } else {
                super.getRotationAnimation(walkAnim, flipX)
            }

    override fun onQueueEmpty() {
        addAction(PlayAnimationAction(shamanAnimations[1]))
        addAction(RouteAction(2))
        addAction(IdleAction())
        addAction(HomeInState())
        addAction(EndAction())
    }

    override fun onInit() {
        super.onInit()
        eventBus.subscribe(this)
    }

    override fun setup() {
        // Picks either (2 to 0) or (3 to 1): the value is the target node and the key is the
        // reference node for the offset.
        val pair = mapOf<Int,Int>(2 to 0, 3 to 1).entries.random()
        // f lies in [0.4, 0.6).
        val f = seededRandom.nextFloat() * .2f + .4f
        // For example, target at (100,0), reference at (0,0) and f = .5 give diff (50,0).
        val diff = (waypointsSet.getNode(pair.value).position - waypointsSet.getNode(pair.key).position)*f
        addAction(SkelManSkin())
        addAction(DefaultSkin())
        if (hasFlag(1)) {
            spawn(pair.value, diff.copy())
        } else {
            addHomeOutSpawn()
            if (mood.isRainy() && !isCarryingItem())
                addAction(StretchAction())
            // Target node 1 is reached by way of node 3 first.
            if (pair.value == 1) addAction(MoveAction(3, MoveAction.MoveType.MOVE))
            addAction(MoveAction(pair.value, MoveAction.MoveType.MOVE_OFFSET).apply { setOffset(diff.copy()) })
        }
        addAction(PlayAnimationAction(shamanAnimations[0]))
        addAction(PlayAnimationAction(shamanAnimations[2]))
        addAction(PlayAnimationAction(shamanAnimations[3]))
        // Half the time a second idle follows the dance.
        if (seededRandom.nextBoolean()) addAction(PlayAnimationAction(shamanAnimations[2]))
        setFlipSuppressed(true)
        attachItemToHand(1, 0, "buben", null, 0f, 1f, Vec2(0f, -25f))
        super.setup()
        // Subscription comes last, so any rain event finds the full ritual already queued.
        eventBus.subscribe("rain", this)
    }

    override fun onEvent(event: Any?) {
        onRainEvent(event as Event)
    }

    override fun getAnimationSpeed(track: Int, name: String): Float = if (shamanAnimations.any { it == name }) speedFactor else super.getAnimationSpeed(track, name)
}

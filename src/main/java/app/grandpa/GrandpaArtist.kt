/*
 * Runs a grandpa actor through an artist scene in one of two variants: 0 paints a summer tree, and
 * 1 paints a Mona Lisa with a partner. setup() dispatches an "interaction_request" for variant 1,
 * and a matching "interaction_response" from the grandma actor comes back through onEvent and may
 * create a paired InteractionAction. The actions queued in setup bring the actor out. When the
 * queue drains, onQueueEmpty finishes any interaction and queues the painting steps for variant 0,
 * then movement, idle, home-in and end. Speed, blend and delay overrides pick behaviour by
 * animation name.
 */
package app.grandpa

import action.Action
import action.EndAction
import action.IdleAction
import action.MoveAction
import action.RouteAction
import actors.ActorHandle
import character.CharacterActor
import platform.BuildFlags
import nav.Direction
import events.EventBus
import geom.Vec2
import app.scene.InteractionAction
import app.scene.PairedScene
import rs.core.p
import anim.AnimationFrames
import kotlin.Pair as AnimationPair

class GrandpaArtist(controller: GrandpaDirector, actor: ActorHandle, initialVariant: Int, flags: Int = 0) : GrandpaScene("grandpa_artist", controller, actor, flags), EventBus.Listener<EventBus.Event> {
    private var variant: Int = initialVariant
    /**
     * The value of the last response from the grandma actor; it stays 0 until one arrives, and 1
     * also creates a paired interaction.
     */
    private var interactionResult = 0
    /**
     * Reciprocal of getBaseSpeedMultiplier(), used for every non-walk "artist" animation so it plays at
     * a fixed rate; a multiplier of 2 gives 0.5.
     */
    private val artistSpeed: Float

    /**
     * Plays one named animation on track 0 without looping and advances only that track on each
     * update. For "artist/monalisa/start" it also stops the actor and turns it to face the other
     * way before painting.
     */
    inner class ArtistAnimationAction(private val actionId: String) : Action() {
        private val description = "action($actionId)"

        override val name: String get() {
            return description
        }

        override fun update(deltaTime: Float) {
            updateTrack(0, deltaTime)
        }

        public override fun enter() {
            playAnimation(0, actionId, false)
            if (actionId == "artist/monalisa/start") {
                velocity.values()[0] = 0.0f
                velocity.values()[1] = 0.0f
                velocity.values()[2] = 0.0f
                direction = Direction.opposite(direction)
                this@GrandpaArtist.updateDirectionStatic()
            }
        }
    }

    companion object {
        private val paintSummerTreeAnims: Array<String>
        private val idleSummerTreeAnims: Array<String>
        private val paintMonaLisaAnims: Array<String>
        private val idleMonaLisaAnims: Array<String>

        /**
         * Both public getters expose only the Mona Lisa lists, which hold 7 idle and 6 paint
         * names. The summer tree lists are used only inside onQueueEmpty.
         */
        val idleAnimations: Array<String>
            get() = idleMonaLisaAnims

        val paintAnimations: Array<String>
            get() = paintMonaLisaAnims

        init {
            paintSummerTreeAnims = AnimationFrames.buildNames("artist/summer_tree/paint_", 6, 1)
            idleSummerTreeAnims = AnimationFrames.buildNames("artist/summer_tree/idle_", 6, 1)
            paintMonaLisaAnims = AnimationFrames.buildNames("artist/monalisa/paint_", 6, 1)
            idleMonaLisaAnims = AnimationFrames.buildNames("artist/monalisa/idle_", 7, 1)
        }
    }

    init {
        // Computed once at construction, so a later change to the base multiplier does not affect
        // artist animations.
        artistSpeed = 1.0f / getBaseSpeedMultiplier()
        setHomeOutThreshold(1.2f)
        setHomeOutMargin(0.1f)
    }

    /**
     * Shared by blendParam and getAnimationSpeed. Every name that getWalkAnimation can return must
     * be listed here, or that walk would be blended and timed like an ordinary artist animation.
     */
    private fun isWalkAnimation(animName: String): Boolean {
        return when (animName) {
            "artist/walk" -> true
            "artist/summer_tree/walk2" -> true
            "artist/diagonal_walk_45" -> true
            "artist/diagonal_walk_from_45" -> true
            "artist/monalisa/walk2" -> true
            else -> false
        }
    }

    fun handleInteractionResponse(event: EventBus.Event) {
        if (BuildFlags.debug && isDebugEnabled) {
            p("===" + actor.getName() + ".onEvent(" + event.name + ")")
        }
        if (event.name == "interaction_response") {
            // checkNotNull throws IllegalStateException if a response arrives without a sender.
            val sender = checkNotNull(event.sender)
            if (sender.actor == landscapeScene.grandmaActor) {
                // The response is only stored when it comes from the expected partner
                interactionResult = event.value
                // Any value other than 1 is stored but leaves currentPairedScene unchanged.
                if (interactionResult == 1) {
                    currentPairedScene = InteractionAction(this, sender, PairedScene.StartMode.NONE)
                }
            }
        }
    }

    override fun blendParam(name: String, speedFactor: Float): Float {
        if (!isWalkAnimation(name)) {
            return super.blendParam(name, speedFactor)
        }
        // For walks the blend is walkFactor times walkSpeed, and speedFactor is ignored.
        return walkFactor * walkSpeed
    }

    override fun getHomeInTrack(outTrack: Int): AnimationPair<String, String> {
        // The variant alone decides the pair: 1 gives the Mona Lisa home-in, and any other value
        // gives the summer tree one. outTrack is not read.
        if (variant == 1) {
            return AnimationPair("artist/monalisa/home_in", "artist/home_in")
        }
        return AnimationPair("artist/summer_tree/home_in", "artist/home_in")
    }

    public override fun getHomeOutTrack(queryExists: Boolean): AnimationPair<String, String> {
        // require throws IllegalArgumentException when queryExists is false.
        require(queryExists)
        return AnimationPair("artist/home_out", "artist/home_out")
    }

    /**
     * Returns 0 for the listed cuts and otherwise falls back to the superclass. The cuts are: the
     * first "artist/start" from an empty name, any home-out or home-in, a finish into its walk,
     * anything leaving "artist/monalisa/start", and anything entering or leaving
     * "artist/monalisa/finish".
     */
    override fun getTransitionDelay(cur: String, next: String): Float {
        if (cur == "" && next == "artist/start") {
            return 0.0f
        }
        if (next == "artist/home_out") {
            return 0.0f
        }
        if (next == "artist/summer_tree/home_in" || next == "artist/monalisa/home_in") {
            return 0.0f
        }
        if (cur == "artist/summer_tree/finish" && next == "artist/summer_tree/walk2") {
            return 0.0f
        }
        if (cur == "artist/monalisa/finish" && next == "artist/monalisa/walk2") {
            return 0.0f
        }
        if (cur == "artist/summer_tree/finish" && next == "artist/diagonal_walk_from_45") {
            return 0.0f
        }
        if (cur == "artist/monalisa/start") {
            return 0.0f
        }
        if (cur == "artist/monalisa/finish" || next == "artist/monalisa/finish") {
            return 0.0f
        }
        return super.getTransitionDelay(cur, next)
    }

    override fun onQueueEmpty() {
        val ctrl = currentPairedScene as? InteractionAction
        // The paired interaction is finished before the reference is dropped, so it is not left
        // running without an owner.
        ctrl?.finish()
        currentPairedScene = null
        // For variant 0 the queue is start, then for each frame i from 0 to 5 a 1-in-3 chance of
        // idle_i followed by paint_i, then finish. This gives between 8 and 14 artist actions.
        // Both summer tree lists therefore need at least 6 names.
        if (variant == 0) {
            addAction(ArtistAnimationAction("artist/start"))
            for (i in 0..5) {
                if (seededRandom.nextInt(3) == 0) {
                    addAction(ArtistAnimationAction(idleSummerTreeAnims[i]))
                }
                addAction(ArtistAnimationAction(paintSummerTreeAnims[i]))
            }
            addAction(ArtistAnimationAction("artist/summer_tree/finish"))
        }
        addAction(MoveAction(2, MoveAction.MoveType.MOVE))
        addAction(IdleAction())
        addAction(HomeInState())
        addAction(EndAction())
    }

    override fun doFinish() {
        super.doFinish()
        // Unsubscribes even when the variant never subscribed, so no response can reach a finished
        // scene.
        eventBus.unsubscribe(this)
    }

    override fun setup() {
        val startPos: Vec2
        val animIndex: Int
        addAction(SkelManSkin())
        addAction(DefaultSkin())
        // Mona Lisa needs a partner. A request is posted and, when flag 2 is unset and no
        // response has been stored, the scene falls back to the summer tree variant.
        if (variant == 1) {
            // The check below runs as soon as dispatch returns. A response only counts here if it
            // has been stored by then.
            eventBus.subscribe("interaction_response", this)
            eventBus.dispatch(EventBus.Event("interaction_request", this, flags.toInt()))
            if (!hasFlag(2) && interactionResult == 0) {
                variant = 0
            } else if (currentPairedScene == null) {
                // Told the sitter is there but bound to no answer: the painting's steps come from an
                // interaction with no partner.
                currentPairedScene = InteractionAction(this, null, PairedScene.StartMode.NONE)
            }
        }
        if (variant == 1) {
            startPos = Vec2(0.0f, -20.0f)
            animIndex = 7
        } else {
            // This takes 0.4 times the sum of nodes 0 and 2. For example, (10,0) and (0,20) give
            // (4,8).
            startPos = waypointsSet.getNode(0).position().plus(waypointsSet.getNode(2).position()).copy().times(0.4f)
            animIndex = 0
        }
        // With flag 1 set the actor is placed directly; otherwise it walks out from home along a
        // route, via route 9 first for Mona Lisa.
        if (hasFlag(1)) {
            direction = 1
            updateDirectionStatic()
            spawn(animIndex, startPos.copy())
        } else {
            // Route 9 is queued before the route to the painting spot, so the Mona Lisa walk takes
            // that route first.
            addHomeOutSpawn(1)
            if (variant == 1) {
                addAction(RouteAction(9))
            }
            addAction(RouteAction(animIndex, startPos.copy(), true))
        }
    }

    override val defaultPose: Int get() {
        return 0
    }

    override fun doTick(deltaMs: Long) {
        super.doTick(deltaMs)
        currentCmd
    }

    override fun onEvent(event: EventBus.Event) {
        handleInteractionResponse(event)
    }

    /**
     * Applies only when animationBase is "walk". Below 20, scaled movement uses the variant's
     * walk2 unless direction is 1, and every other case uses "artist/walk". At 20 or above, scaled
     * movement gives "artist/diagonal_walk_45" and unscaled movement gives
     * "artist/diagonal_walk_from_45". For example, 25 unscaled gives the latter.
     */
    override fun getWalkAnimation(moveAmount: Float, useScaledSpeed: Boolean): String {
        if (animationBase != "walk") {
            return super.getWalkAnimation(moveAmount, useScaledSpeed)
        }
        var walkAnim = "artist/walk"
        if (useScaledSpeed) {
            if (moveAmount < 20.0f) {
                if (direction != 1) {
                    if (variant == 1) {
                        walkAnim = "artist/monalisa/walk2"
                    } else {
                        walkAnim = "artist/summer_tree/walk2"
                    }
                }
            } else {
                walkAnim = "artist/diagonal_walk_45"
            }
        } else if (!(moveAmount < 20.0f)) {
            walkAnim = "artist/diagonal_walk_from_45"
        }
        return walkAnim
    }

    override fun getAnimationSpeed(track: Int, name: String): Float {
        // The walk check runs first, because "artist/walk" and the other walk names also start
        // with "artist" and would otherwise get artistSpeed.
        if (isWalkAnimation(name)) {
            return walkSpeed
        }
        if (name.startsWith("artist")) {
            return artistSpeed
        }
        return super.getAnimationSpeed(track, name)
    }
}

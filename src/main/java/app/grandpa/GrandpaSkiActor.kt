/*
 * Runs a skiing character scene. On start it picks skin actions, places the actor just outside one
 * side of the view and queues a route across the road nodes. Meanwhile a random chain of ski clips
 * keeps replaying itself through completion callbacks. Velocity and per-frame speed depend on the
 * playing clip and on whether its track time lies inside that clip's push frame windows. Bus
 * events set or clear a bewareRoad flag that slows the third clip and changes its drift, and an
 * emptied action queue sends the actor back across before an EndAction.
 */
package app.grandpa

import action.EndAction
import action.MoveAction
import action.RouteAction
import mood.Mood
import actors.ActorHandle
import events.EventBus.Event
import events.EventBus.EventListener
import geom.Vec2
import rs.core.log
import nav.Direction

class GrandpaSkiActor(controller: GrandpaDirector, actor: ActorHandle, mood: Mood, flags: Int = 0) : GrandpaScene("grandpa_ski", controller, actor, flags), EventListener {
    /**
     * Inverse of scale, so a scale of 2 halves every clip speed below to 0.5 of its base.
     */
    private val speedFactor = 1f / scale
    /**
     * Order matters: indices 0, 1 and 2 map to the speeds 12, 8 and 5 here and in
     * getAnimationAngle, and only index 2 reacts to bewareRoad.
     */
    private val animNames = arrayOf("ski/push2", "ski/walk2", "ski/walk")
    private var animIndex = 0
    private var bewareRoad = false
    private var sequence: String? = null
    override fun onEnter() {
        super.onEnter()
        playSequence()
        updateVelocity()
    }

    private fun updateVelocity() {
        // The base is sign times 0.4, so with animIndex 1 the x velocity is sign times 3.2.
        val walkSpeed = Direction.sign(direction) * 0.8f * 0.5f
        // The third component is zeroed so the motion stays along the first axis.
        velocity.getValues()[2] = 0f
        velocity.getValues()[0] = walkSpeed * when (animIndex) {
            0 -> 12f
            1 -> 8f
            2 -> 5f
            else -> 0f
        }
    }

    private fun playSequence() {
        if (sequence == "run_through") {
            animIndex = 0
            // nextInt(2) gives 0 or 1, and both cases give one play, because the repeat loop below
            // is empty for either.
            playAnimation(0, seededRandom.nextInt(2))
            return
        }
        animIndex = seededRandom.nextInt(animNames.size)
        // Yields 2, 3 or 4 plays, since the upper bound is exclusive.
        val repeatCount = seededRandom.nextInt(2, 5)
        playAnimation(animIndex, repeatCount)
    }

    private fun playAnimation(index: Int, repeatCount: Int) {
        val name = animNames[index]
        animIndex = index
        // Queues repeatCount minus one entries, the first with the last argument false and the
        // rest true; repeatCount 3 gives false, true, then the final true call.
        for (i in 0 until repeatCount - 1) {
            playAnimation(0, name, false, i > 0)
        }
        // Only the final entry gets the callback, so the next clip is picked after the whole run;
        // a null entry ends the chain.
        val entry = playAnimation(0, name, false, true) ?: return
        entry.runOnComplete {
            // The scene's end is checked so a completion that arrives after the scene stops does
            // not restart the loop.
            if (!isFinished) playSequence()
        }
    }


    init {
        this.angleTolerance = 0.5f
        // The pick uses seededRandom, so the same seed picks the same node.
        this.setTargetNode(listOf(24, 5, 1, 21, 22).random(this.seededRandom))
        gravityEnabled = false
        // The run keeps to the ski track, the chain of nodes across the village.
        waypointsSet = waypointsSet.subgraph(landscapeScene.roadRoute)
    }

    private fun startMove(xWorld: Float) {
        val globalPos = Vec2(xWorld, 0.0f)
        // Any x in the right half of the viewport width means an entry from the right, so
        // startMove(width) goes right and startMove(0) goes left.
        val direction = if (xWorld > villageLandscape.viewport.width * 0.5f) 1 else 0

        // Each pass snaps worldZ to the second coordinate of the nearest waypoint and sets screenX
        // from the converted global x.
        for (i in 0 until 5) {
            val point = Vec2(actor.worldX, actor.worldZ)
            val projected = this.waypointsSet.getNode(this.waypointsSet.findNearest(point)).position

            actor.worldZ = projected.toArray()[1]
            actor.screenX = container.globalToLocal(globalPos).toArray()[0]
        }

        if (direction != 0) {
            // The actor is placed 45 units outside the entry side, and the route aims 50 units past
            // the node on the far side, so he skis across, facing his way, and off the screen.
            actor.worldX += 45f
            this.direction = 1
            addAction(RouteToNodeSkiAction(this.landscapeScene.roadRoute.first(), Vec2(-50, 0)))
        } else {
            actor.worldX -= 45f
            this.direction = 2
            addAction(RouteToNodeSkiAction(this.landscapeScene.roadRoute.last(), Vec2(50, 0)))
        }

        // This runs after direction is set, because updateVelocity reads direction and animIndex.
        this.updateDirectionStatic()
        this.updateVelocity()
    }

    override fun doFinish() {
        super.doFinish()
        // Pairs with the two subscriptions made in doStart.
        this.eventBus.unsubscribe(this)
    }

    override fun doStart() {
        super.doStart()
        this.initSpineActor()
        // The spawn clears the tracks, so the ski animation that the enter hook began starts again.
        this.playSequence()
        this.addAction(SkelManSkin())

        // A run_through always enters from the left with the default skin, and its EndAction is
        // queued right behind the route.
        if (this.sequence == "run_through") {
            this.addAction(DefaultSkin())
            this.startMove(0.0f)
            addAction(EndAction())
        } else {
            this.addAction(SportHatSkin())

            when (seededRandom.nextInt(2)) {
                0 -> this.startMove(0.0f)
                1 -> this.startMove(villageLandscape.viewport.width)
            }
        }

        // Subscribes to the two event names that handleEvent switches on.
        this.eventBus.subscribe("beware_road", this)
        this.eventBus.subscribe("disappear", this)
        // Spawning cleared the tracks, so the ski sequence starts again on the spawned actor.
        onEnter()
    }

    fun handleEvent(event: Event) {
        if (isDebugEnabled) log("===${actor.name}.onEvent(${event.getName()})")

        when(event.getName()) {
            "beware_road" -> {
                bewareRoad = true
                // The listener on the current track-0 entry is removed before four plays of clip
                // index 2 are queued; the last of those carries the callback that resumes
                // playSequence.
                val current = trackAnimations[0]
                current?.removeListener()
                playAnimation(2, 4)
            }
            "disappear" -> {
                // checkNotNull throws IllegalStateException for an event without an actor, and
                // only a tractor clears the flag.
                if (checkNotNull(event.getActor()).actor.name == "tractor") {
                    bewareRoad = false
                }
            }

        }
    }

    fun setSequence(sequence: String?) {
        this.sequence = sequence
    }

    override fun getAnimationSpeed(index: Int, name: String): Float {
        // The ski clips play at speedFactor, and other names defer to the parent.
        return if (name in animNames) speedFactor else super.getAnimationSpeed(index, name)
    }

    /** The ski clips drive him by their push windows (getAnimationAngle), the speed curve of this scene. */
    override fun getAnimationSpeed(name: String, progress: Float): Float =
        if (name in animNames) getAnimationAngle(name) else super.getAnimationSpeed(name, progress)

    /** The node the ski run heads for. */
    private var targetNode = 0

    private fun setTargetNode(node: Int) {
        targetNode = node
    }

    override fun getAnimationAngle(name: String): Float {
        // With no current entry on track 0 this throws, unlike getBaseIdleSpeed, which returns 0.
        val currentTrack = spineObject.state.getCurrent(0)
            ?: throw IllegalStateException("Required value was null.")

        val trackTime = currentTrack.getTrackTime()
        // frame ranges are converted to seconds at 30 frames per second
        var pushFrames: IntRange
        // For example, frames 4 to 13 become 0.133 to 0.433 seconds; inside that window the result
        // is 12 times speedFactor, and between the windows it is 0.
        if (name == animNames[0]) {
            pushFrames = IntRange(4, 13)
            if (trackTime in (pushFrames.first / 30.0f)..(pushFrames.last / 30.0f)) {
                return 12.0f * speedFactor
            }

            pushFrames = IntRange(48, 60)
            if (trackTime in (pushFrames.first / 30.0f)..(pushFrames.last / 30.0f)) {
                return 12.0f * speedFactor
            }

            return 0.0f
        } else if (name == animNames[1]) {
            pushFrames = IntRange(4, 14)
            if (trackTime in (pushFrames.first / 30.0f)..(pushFrames.last / 30.0f)) {
                return 8.0f * speedFactor
            }

            pushFrames = IntRange(33, 44)
            if (trackTime in (pushFrames.first / 30.0f)..(pushFrames.last / 30.0f)) {
                return 8.0f * speedFactor
            }

            return 0.0f
        } else if (name == animNames[2]) {
            pushFrames = IntRange(10, 21)
            if (trackTime in (pushFrames.first / 30.0f)..(pushFrames.last / 30.0f)) {
                // With bewareRoad set, the speed is halved to 2.5 times speedFactor.
                return if (bewareRoad) (speedFactor * 5.0f) * 0.5f else speedFactor * 5.0f
            }

            pushFrames = IntRange(32, 46)
            if (trackTime in (pushFrames.first / 30.0f)..(pushFrames.last / 30.0f)) {
                return if (bewareRoad) (speedFactor * 5.0f) * 0.5f else speedFactor * 5.0f
            }

            return 0.0f
        }

        return super.getAnimationAngle(name)
    }

    override fun getBaseIdleSpeed(): Float {
        // Returns 0 when nothing plays on track 0.
        val currentTrack = spineObject.state.getCurrent(0) ?: return 0.0f
        val animationName = currentTrack.getAnimationName()
        val trackTime = currentTrack.getTrackTime()

        // Only clip index 2 gets custom drift, measured against the second coordinate of the
        // nearest waypoint.
        if (animationName == animNames[2]) {
            val intersection = this.waypointsSet.getNode(this.waypointsSet.findNearest(worldPosition)).position
            if (bewareRoad) {
                // The drift pulls toward 20 units past the node; at 30 with a node at 0, diff is
                // 10 and the result is -1.
                val diff = (worldPosition.toArray()[1] - intersection.toArray()[1] - 20.0f)
                return diff * -0.1f
            } else {
                val diff = (worldPosition.toArray()[1] - intersection.toArray()[1])
                // With diff 10 and speedFactor 1, the result is -2 in the first window, 0 in the
                // second and -1 outside both.
                var rangeValue = diff * 0.1f

                var pushFrames = IntRange(10, 21)
                if (trackTime in (pushFrames.first / 30.0f)..(pushFrames.last / 30.0f)) {
                    rangeValue = -1.0f * speedFactor - rangeValue
                    return rangeValue
                }

                // This window ends at frame 43, while getAnimationAngle uses 46 for the same clip.
                pushFrames = IntRange(32, 43)
                if (trackTime in (pushFrames.first / 30.0f)..(pushFrames.last / 30.0f)) {
                    rangeValue = 1.0f * speedFactor - rangeValue
                    return rangeValue
                }

                return -rangeValue
            }
        }

        return super.getBaseIdleSpeed()
    }

    override fun onQueueEmpty() {
        // A new target is drawn from the road route nodes for the return run.
        this.setTargetNode(this.landscapeScene.roadRoute.random(this.seededRandom))

        // The actor comes back in on the side it is on: the right edge when worldX is positive, the
        // left edge otherwise, and skis back across before the end.
        if (actor.worldX > 0.0F) {
            this.startMove(villageLandscape.viewport.width)
        } else {
            this.startMove(0.0f)
        }

        addAction(EndAction())
    }

    override fun onEvent(data: Any?) {
        // A payload that is not an Event throws ClassCastException.
        this.handleEvent(data as Event)
    }

    /**
     * A move leg used by RouteToNodeSkiAction, whose name shows its destination and move type.
     */
    class MoveSkiAction(private val dstNode: Int, private val skiType: MoveAction.MoveType) : MoveAction(dstNode, skiType) {

        override val name: String get() {
            return "moveSki(dst=${this.dstNode}, ${this.skiType})"
        }

        /**
         * Always accepts the flip, showing the actor and pointing lookTarget at his own x and z.
         */
        override fun tryFlip(landingDirection: Int): Boolean {

            this.owner.actor.visible = true
            this.owner.lookTarget = Vec2(this.owner.actor.worldX, this.owner.actor.worldZ)
            return true
        }
    }

    class RouteToNodeSkiAction(dstNode: Int, offset: Vec2) : RouteAction(dstNode, offset, true) {
        /**
         * The label is built once at construction from the destination and offset.
         */
        private val label = "routeToNodeSki(${dstNode}, ${offset})"

        override val name: String get() = this.label

        /**
         * Every leg of the route is made a MoveSkiAction, so each gets its tryFlip behaviour.
         */
        override fun createMoveAction(dstNode: Int, type: MoveAction.MoveType): MoveAction {
            return GrandpaSkiActor.MoveSkiAction(dstNode, type)
        }
    }

    companion object {

    }
}

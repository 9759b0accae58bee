/*
 * Has grandpa build a snowman beside node 8. A separate snowman skeleton is loaded in onEnter.
 * Setup either reuses a snowman already in the container and ends, or queues the walk, a wait for
 * that skeleton to load, three building clips and the way home. Each building clip plays grandpa's
 * "snowman/<part>" clip together with the snowman's clip of the same part name. After part_3 the
 * snowman is marked kept and handed to the landscape, and companion helpers keep it blinking and
 * turning its head in self-rescheduling loops.
 */
package app.grandpa

import action.Action
import action.EndAction
import action.IdleAction
import action.MoveAction
import action.ReturnAction
import action.RouteAction
import anim.AnimationFrames
import mood.Mood
import character.CharacterActor
import geom.Vec2
import kotlin.random.Random
import actors.ActorHandle as SpineActor
import random.RandomHelper
import rs.lib.mp.spine.SpineObject

class SnowmanScene(
    controller: GrandpaDirector,
    actor: SpineActor,
    private val mood: Mood, flags: Int
) : GrandpaScene("grandpa_snowman", controller, actor, flags) {
    /**
     * When true, doFinish leaves the snowman alive so it outlives the scene.
     */
    private var keepActor = false
    /**
     * This starts as the snowman loaded in onEnter; setup may replace it with one found in the
     * container.
     */
    private var snowmanActor: SpineActor? = null
    private val scaleFactor = 1 / scale

    override fun onEnter() {
        super.onEnter()
        if (this.snowmanActor == null) {
            this.snowmanActor = this.loadSkeleton("snowman", "idle", 1.0f) {
                blink(it.spineObject)
            }
            this.snowmanActor?.name = "snowman_spn"
        }
    }

    private fun resolveSpineObject(): SpineObject? = this.snowmanActor?.spineObject

    private fun stampBuildTimestamp() {
        val timestamps = this.villageLandscape.timestamps()
        // Stores the current wall-clock time in milliseconds on the village's timestamps once the
        // build completes.
        timestamps.gmtTimestamp = System.currentTimeMillis()
    }

    override fun onQueueEmpty() {
        this.addAction(EndAction())
    }

    override fun doFinish() {
        // The base finish runs first. The snowman is disposed of only when neither setup nor
        // part_3 marked it kept.
        super.doFinish()
        if (!this.keepActor) {
            this.snowmanActor?.dispose()
        }
    }

    override fun setup() {
        val nameHash = AnimationFrames.nameHash("snowman_spn")
        // Searches the container for another actor named "snowman_spn", leaving out this scene's
        // own snowman.
        val snowman = container.children
            .filter { it !== this.snowmanActor }
            .firstOrNull { it.nameHash == nameHash } as? SpineActor
        // The snowman onEnter loads joins the container only once loaded, so the one found here
        // is the village's; the loaded one is built when the found one goes or there is none.
        val loaded = this.snowmanActor
        this.snowmanActor = snowman
        if (snowman != null) {
            // Snowman already in the scene: without flag 2 set it is kept and the scene ends at
            // once; with flag 2 set it is disposed and built again.
            if (!this.hasFlag(2)) {
                // The snowman onEnter began loading is not needed.
                loaded?.dispose()
                // Marks the found snowman as kept so doFinish does not dispose of it.
                this.keepActor = true
                this.finish()
                return
            } else {
                snowman.dispose()
                this.snowmanActor = null
            }
        }
        // Falls back to the snowman loaded in onEnter when none was found or the found one was
        // disposed of.
        if (this.snowmanActor == null) this.snowmanActor = loaded
        val position = Vec2(100.0f, -81.0f)
        this.addAction(SkelManSkin())
        this.addAction(DefaultSkin())
        // Flag 1 set places grandpa at the build spot and facing direction 2 at once; otherwise
        // he walks there from home.
        if (this.hasFlag(1)) {
            this.spawn(8, position)
            direction = 2
            this.updateDirectionStatic()
        } else {
            addHomeOutSpawn()
            if (this.mood.isTired() && !isCarryingItem()) {
                this.addAction(StretchAction())
            }
            val moveAction = MoveAction(8, MoveAction.MoveType.MOVE_OFFSET)
            moveAction.setOffset(position)
            this.addAction(moveAction)
            addAction(TurnState(2))
        }
        this.addAction(WaitAttachments())
        this.addAction(PlayAnimation("part_1"))
        this.addAction(PlayAnimation("part_2"))
        this.addAction(PlayAnimation("part_3"))
        this.addAction(RouteAction(2))
        this.addAction(IdleAction())
        addAction(HomeInState())
        this.addAction(EndAction())
        this.spineObject.useCulling = false
    }

    override fun getAnimationSpeed(track: Int, name: String): kotlin.Float {
        if (name.startsWith("snowman")) {
            return this.scaleFactor
        }
        return super.getAnimationSpeed(track, name)
    }

    inner class WaitAttachments : Action() {
        override val name: String
            get() = "waitAttachments"

        override fun update(dt: kotlin.Float) {
            // Checked on every update until the snowman skeleton is loaded; until then this action
            // does not finish.
            val spineObject = this@SnowmanScene.resolveSpineObject()
            if (spineObject != null && spineObject.isLoaded) {
                this@SnowmanScene.addAction(ReturnAction())
                // The queued return waits behind the build; the wait itself ends here.
                finish()
            }
        }
    }

    inner class PlayAnimation(private val animId: String) : Action() {
        private val actionName = "action(${this.animId})"

        override val name: String
            get() = this.actionName

        private fun runPart() {
            // Only the last part does extra work. The snowman starts its head loop, grandpa faces
            // direction 2, the snowman is marked kept and passed to the landscape, and the build
            // time is stored.
            if (this.animId == "part_3") {
                val spineObject = this@SnowmanScene.resolveSpineObject() ?: throw IllegalStateException("Required value was null.")
                SnowmanScene.turnHead(spineObject)
                direction = 2
                this@SnowmanScene.updateDirectionStatic()
                this@SnowmanScene.keepActor = true
                this@SnowmanScene.landscapeScene.adoptSpineObject(this@SnowmanScene.resolveSpineObject())
                this@SnowmanScene.stampBuildTimestamp()
            }
        }

        override fun update(dt: kotlin.Float) {
            updateTrack(0, dt) {
                this.runPart()
            }
        }

        override fun enter() {
            val velocity = this@SnowmanScene.velocity
            // Zeroes all three velocity components so grandpa stands still for each part.
            velocity.values()[0] = 0.0f
            velocity.values()[1] = 0.0f
            velocity.values()[2] = 0.0f
            this@SnowmanScene.playAnimation(
                0,
                "snowman/${this.animId}",
                false
            )
            val snowman = this@SnowmanScene.snowmanActor
            snowman?.setVisible(true)
            this@SnowmanScene.resolveSpineObject()?.useCulling = false
            val waypoint = this@SnowmanScene.waypointsSet.getNode(8).position()
            snowman?.setScale(this@SnowmanScene.actor.scale)
            // The snowman is placed at node 8 plus 90 on x and minus 80 on z, at grandpa's scale
            // and facing his direction.
            snowman?.setWorldX(waypoint.values()[0] + 90.0f)
            snowman?.setWorldZ(waypoint.values()[1] + -80.0f)
            snowman?.setDirection(this@SnowmanScene.actor.direction)
            // The snowman plays its own clip named after the part, such as "part_1", alongside
            // grandpa's "snowman/part_1".
            this@SnowmanScene.resolveSpineObject()?.setAnimation(0, this.animId, false)
        }
    }

    companion object {
        fun blink(obj: SpineObject) {
            // The blink comes after a delay of 1.5 to 8. When it completes, blink runs again, so
            // blinking repeats as long as the object animates.
            val duration = RandomHelper.randomFloat(1.5f, 8.0f)
            obj.state.addAnimation(1, "eye/blink", false, duration).runOnComplete({
                onBlinkComplete(obj)
            })
        }

        private fun onBlinkComplete(obj: SpineObject) {
            blink(obj)
        }

        fun turnHead(obj: SpineObject) {
            val duration = RandomHelper.randomFloat(10.0f, 40.0f)
            // There is a one in three chance of queueing "bucket" on track 2 after 10 to 40.
            // Otherwise the head alternates: if track 2 currently plays head/to_right,
            // head/to_left follows after 1 to 6, and anything else leads to head/to_right after 10
            // to 40.
            val trackEntry = if (Random.nextInt(3) == 0) {
                obj.state.addAnimation(2, "bucket", false, duration)
            } else {
                val current = obj.state.getCurrent(2)
                val animName = current?.animationName
                val name = if (animName == "head/to_right") "head/to_left" else "head/to_right"
                val duration2 = if (animName == "head/to_right") RandomHelper.randomFloat(
                    1.0f,
                    6.0f
                ) else duration
                obj.state.addAnimation(2, name, false, duration2)
            }
            // Completion calls turnHead again, which keeps the loop going.
            trackEntry.runOnComplete({ onHeadTurnComplete(obj) })
        }

        private fun onHeadTurnComplete(obj: SpineObject) {
            turnHead(obj)
        }
    }
}

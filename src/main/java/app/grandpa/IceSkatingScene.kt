/*
 * Runs grandpa's ice skating. Setup brings him to node 18 and plays the "start" clip. Each drained
 * queue then adds a random skating clip until elapsedTime passes 180, followed by the finish clip,
 * a move to node 2 and the way home. When currentAnim is "jump", setup instead places him beside
 * node 18 and starts the lastochka clip partway through. Every queued action turns culling on, and
 * every skating clip turns it off when it starts.
 */
package app.grandpa

import action.Action
import action.EndAction
import action.IdleAction
import action.MoveAction
import mood.Mood
import character.CharacterActor
import actors.ActorHandle as SpineActor

class IceSkatingScene(
    controller: GrandpaDirector,
    actor: SpineActor,
    private val mood: Mood, flags: Int = 0
) : GrandpaScene("grandpa_ice_skating", controller, actor, flags) {
    private var hasSkated = false
    private var currentAnim: String? = null
    private val scaleFactor = 1 / scale
    private val skateAnims: Array<String> = arrayOf(
        "skates/start",
        "skates/finish",
        "skates/skating",
        "skates/skating2",
        "skates/toe_loop",
        "skates/lastochka"
    )

    /**
     * Setup reads this value, so it must be set before setup runs to select the jump branch.
     */
    fun setCurrentAnim(anim: String?) {
        this.currentAnim = anim
    }

    override fun addAction(v: Action): Boolean {
        // Culling is turned on for each queued action, and SkateAction.enter switches it off
        // again. The result of super.addAction is ignored and true is always returned.
        this.spineObject.useCulling = true
        super.addAction(v)
        return true
    }

    override fun onQueueEmpty() {
        if (!this.hasSkated && !(elapsedTime > 180.0f)) {
            // nextInt(2, 6) keeps "start" and "finish", at indices 0 and 1, out of the draw.
            this.addAction(
                SkateAction(
                    this.seededRandom.nextInt(
                        2,
                        6
                    )
                )
            )
        } else {
            this.addAction(SkateAction(1))
            this.addAction(MoveAction(2, MoveAction.MoveType.MOVE))
            this.addAction(IdleAction())
            addAction(HomeInState())
            this.addAction(EndAction())
        }
    }

    override fun setup() {
        // Unlike the other branch, super.setup runs first here, and the skin, pose and position
        // are set directly instead of being queued.
        if (this.currentAnim == "jump") {
            super.setup()
            this.addAction(SkelManSkin())
            this.clearTracks()
            this.spineObject.skeleton.skin = "sport2"
            this.spineObject.skeleton.setToSetupPose()
            this.initSpineActor()
            val waypoint = this.waypointsSet.getNode(18).position()
            this.actor.worldX = waypoint.values()[0] + 80.0f
            this.actor.worldZ = waypoint.values()[1] + 50.0f
            val trackEntry = this.playAnimation(
                0, this.skateAnims[5], false
            )
            this.spineObject.useCulling = false
            direction = 1
            this.updateDirection(false)
            // Seeks 220/30, about 7.33, into the clip. checkNotNull throws if playAnimation
            // returned null.
            checkNotNull(trackEntry).trackTime = 220f / 30.0f
        } else {
            this.addAction(SkelManSkin())
            this.addAction(SportHatSkin())
            if (this.hasFlag(1)) {
                this.spawn(18)
            } else {
                addHomeOutSpawn()
                this.addAction(MoveAction(3, MoveAction.MoveType.MOVE))
                this.addAction(MoveAction(18, MoveAction.MoveType.MOVE))
            }
            this.addAction(SkateAction(0))
            super.setup()
        }
    }

    override fun getAnimationSpeed(track: Int, name: String): kotlin.Float {
        if (this.skateAnims.contains(name)) {
            return this.scaleFactor
        }
        return super.getAnimationSpeed(track, name)
    }

    inner class SkateAction(private val actionIndex: Int) : Action() {
        private val actionName = "action(${this.actionIndex})"

        override val name: String
            get() = this.actionName

        override fun update(dt: kotlin.Float) {
            updateTrack(0, dt)
        }

        override fun enter() {
            this@IceSkatingScene.playAnimation(
                0,
                this@IceSkatingScene.skateAnims[this.actionIndex],
                false
            )
            this@IceSkatingScene.spineObject.useCulling = false
            direction = 1
            this@IceSkatingScene.updateDirection(false)
        }
    }

    companion object
}

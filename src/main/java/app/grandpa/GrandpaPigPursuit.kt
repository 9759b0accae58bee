/*
 * Runs a scene in which the grandpa runs along one of two village routes while the shared pig is
 * kept 200 units beside him, and the scene ends once the route is done. The constructor picks the
 * route and narrows the waypoint graph to it. Setup places the actor off the screen edge that
 * matches a random direction, then queues the skin, mode and route actions. Each tick then plays a
 * pig sound at random intervals and moves the pig with the actor.
 */
package app.grandpa

import action.EndAction
import action.RouteAction
import action.SetModeAction
import actors.ActorHandle
import nav.Direction
import geom.Vec2
import kotlin.random.Random
import util.RandomChooser

class GrandpaPigPursuit(controller: GrandpaDirector, actor: ActorHandle) : GrandpaScene("grandpa_pig_pursuit", controller, actor, 0) {
    /**
     * Chosen once, on first read. The init block reads it, so the road or yard route is fixed
     * during construction.
     */
    private val tracks by lazy {
        if (seededRandom.nextBoolean()) landscapeScene.roadRoute else landscapeScene.yardRoute
    }

    private var nextSoundTime = 0f

    private val spine = landscapeScene.pigActor.spineObject

    private val random = RandomChooser(2)

    override fun onQueueEmpty() {
        // Once every queued action, the route included, has run, the scene is ended.
        addAction(EndAction())
    }

    override fun onEnter() {
        super.onEnter()
        landscapeScene.pigActor.whenReady { _ ->
            spine.setAnimation(0, "run", true)
        }
    }

    override fun doFinish() {
        super.doFinish()
        // Removes the pig only while it is attached to a stage, so a detached pig is left alone.
        if (landscapeScene.pigActor.stage != null) {
            landscapeScene.container.removeChild(landscapeScene.pigActor)
        }
    }

    override fun setup() {
        initSpineActor()

        addAction(SkelManSkin())
        addAction(DefaultSkin())

        addAction(SetModeAction("run"))

        // Gives -1 or 1: a draw of 0 maps to 0*2-1 = -1, and a draw of 1 maps to 1.
        val dir = seededRandom.nextInt(2) * 2 - 1

        // For dir 1 the start point is the left viewport edge (x 0); for dir -1 it is the right
        // edge (x = viewport width).
        val globalPoint = Vec2(if (dir > 0) 0f else villageLandscape.viewport.width, 0f)
        for (i in 0 until 5) {
            val groundPoint = waypointsSet.getNode(waypointsSet.findNearest(actor.worldPositionXZ)).position
            actor.worldZ = groundPoint.toArray()[1] + originOffset.toArray()[1]
            val localPoint = container.globalToLocal(globalPoint)
            actor.screenX = localPoint.toArray()[0]
        }

        // For dir 1 this moves the actor 240 toward smaller x, and for dir -1 240 toward larger x,
        // so it starts farther back from its direction of travel.
        actor.worldX -= dir * 240
        direction = Direction.fromSign(dir)

        // The route's target is its last node when moving with dir 1 and its first node otherwise.
        val script = RouteAction(
            if (dir > 0) {
                tracks.last()
            } else {
                tracks.first()
            },
        )
        addAction(script)
    }

    override fun doTick(dt: Long) {
        super.doTick(dt)

        if (elapsedTime > nextSoundTime) {
            playVillageSoundOnce("pig${random.pick(5) + 1}.ogg")
            // The next sound comes 1 to 3 elapsed-time units later, because nextInt excludes its
            // upper bound of 4.
            nextSoundTime = elapsedTime + Random.nextInt(1, 4)
        }

        landscapeScene.pigActor.apply {
            isVisible = true
            direction = actor.direction
            setWorldPosition(actor.worldPosition)
            if (this@GrandpaPigPursuit.direction == 2) {
                worldX += 200f
            } else {
                worldX -= 200f
            }
        }
    }

    init {
        // Limits the waypoints to the chosen route, so findNearest in setup snaps only to that
        // route's nodes. The second offset component set below is the one setup adds to worldZ.
        waypointsSet = waypointsSet.subgraph(tracks)
        originOffset.toArray()[1] = -30f
    }
}

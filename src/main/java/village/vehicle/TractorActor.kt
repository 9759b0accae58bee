/*
 * Drives one tractor along the village road. doInit picks a trailer variant and a cistern skin,
 * places the actor at the left or right stage edge according to startType, sets its velocity,
 * starts a muted engine loop and queues a route to the far road end. onInit loads the matching
 * trailer asynchronously. doTick keeps the lights, the trailer and the engine sound in step with
 * the tractor on every tick. Once the action queue empties, an EndAction is queued, and doFinish
 * disposes the trailer, stops the engine and sets the beware_road flag that doInit raised as an
 * event.
 */
package village.vehicle

import action.Command
import action.EndAction
import action.MoveAction
import action.RouteAction
import character.SpineVillageActor
import character.TileSide
import color.ColorMath
import nav.Direction
import events.EventBus
import geom.Transform
import geom.Vec2
import sound.Sound
import actors.ActorHandle

/**
 * startType must be 0 or 1, or doInit throws; index is handed to the base class as a UInt.
 */
class TractorActor(actor: ActorHandle, private val startType: Int, index: Int):SpineVillageActor("tractor", actor, index.toUInt()) {
   private var trailerActor: ActorHandle? = null
    private var skin = ""
    private var variant = 0
    private lateinit var engineSound: Sound
    /**
     * The array is indexed by position: 0 is the normal turn animation, 1 is played on track 1
     * whenever a command is set, and 2 is the winter turn animation.
     */
    private val animNames = arrayOf("default", "lights", "dirt_winter")
    /**
     * All four slots always receive the same brightness transform, both at start and while moving.
     */
    private val lightSlots = arrayOf("Light_R", "light_line2", "Light_L", "light_line")
    /**
     * Type 0 routes to roadEnds[1] (22) and type 1 routes to roadEnds[0] (24), so each tractor
     * heads for the opposite end.
     */
    private val roadEnds = arrayOf(24, 22)

    init {
        speedLimit = 1.0f
        walkFactor = 600f
        inertiaFactor = 1f
        diagonalSpeedFactor = 1.0f
        maxVelocity = 1.0f
        angleTolerance = 4f
        // The road, from its left edge (24) through the front of the house to its right edge (22).
        waypointsSet = waypointsSet.subgraph(listOf(24, 5, 0, 23, 1, 21, 22))
    }


    override fun onInit() {
        super.onInit()
        // Variant 0 loads no trailer, 1 loads a cistern with the chosen skin, and 2 loads a cart
        // that keeps its default skin.
        when (variant) {
            1 -> {
                val trailer = ActorHandle(landscapeView).apply {
                    name = "tractor"
                    setAssetName("tractor")
                    skeletonFiles = arrayOf("cistern.skel")
                    animation = "move"
                    scale = actor.scale
                    whenReady {
                        spineObject.skeleton.setSkin(skin)
                        spineObject.setAnimation(0, "move", true, false)
                        container.addChild(this)
                        // trailerActor is set only once the trailer is ready, so onUpdate and
                        // onDispose must treat it as possibly null until then.
                        trailerActor = this
                    }
                    load()
                }
            }
            2 -> {
                val trailer = ActorHandle(landscapeView).apply {
                    name = "tractor"
                    setAssetName("tractor")
                    skeletonFiles = arrayOf("cart.skel")
                    animation = "move"
                    scale = actor.scale
                    whenReady {
                        spineObject.setAnimation(0, "move", true, false)
                        container.addChild(this)
                        trailerActor = this
                    }
                    load()
                }
            }
        }

    }

    /**
     * Every new command replays the lights animation on track 1, over whatever the base class
     * plays.
     */
    override fun setAction(v: Command) {
        super.setAction(v)
        playAnimation(1, animNames[1])
    }

    override val turnName: String get() {
        // A season named "winter" switches turns to the dirt_winter animation.
        if(landscapeView.context.season.name == "winter") return animNames[2]
        return animNames[0]
    }

    override fun doFinish() {
        super.doFinish()
        trailerActor?.dispose()
        // engineSound is lateinit and is only assigned in doInit, so doInit must have run before
        // this call.
        engineSound.stop()
        eventBus.setFlag("beware_road")
    }

    override fun doInit() {
        initSpineActor()
        // variant is drawn from 0..2 here, before the base init runs onInit, which reads it to
        // pick a trailer.
        variant = seededRandom.nextInt(3)
        if(variant == 1) {
            // Only the cistern variant needs a skin: start type 1 or a west-facing tile forces
            // Cistern_3, otherwise one of the three is picked at random.
            val facing = villageLandscape.tileSide.facing
            skin = (
                if (startType == 1 || facing == TileSide.Facing.WEST) listOf("Cistern_3")
                else listOf("Cistern_1", "Cistern_2", "Cistern_3")
            ).random()
        }

        when (startType) {
            0 -> {
                val globalStart = Vec2(0f, 0f)
                // Each pass snaps worldZ to the nearest point of the road subgraph and sets
                // screenX to the stage's left edge (global 0,0) in container coordinates.
                for (i in 0 until 5) {
                    val pos = Vec2(actor.worldX, actor.worldZ)
                    val closestPoint = waypointsSet.snap(pos)
                    actor.worldZ = closestPoint.toArray()[1]
                    actor.screenX = container.globalToLocal(globalStart).toArray()[0]
                }

                // Type 0 sets direction 2 and shifts worldX by -400 at night or -1000 without
                // track 1; type 1 mirrors these shifts with positive offsets and direction 1.
                if(hasFlag(1u)) {
                    // With flag 1 set, the start moves left by half the tractor's screen width.
                    actor.screenX -= actor.screenWidth / 2f
                    if(landscapeView.context.lighting.isNight) actor.worldX -= 400f
                } else {
                    actor.worldX -= 1000f
                }
                direction = 2
                // The route ends at waypoint 22, offset 200 along x.
                addAction(RouteAction(roadEnds[1], Vec2(200, 0), true))
            }

            1 -> {
                // This mirrors type 0, but starts from the stage's right edge (stage width, 0).
                val globalStart = Vec2(landscapeView.stage.width, 0f)
                for (i in 0 until 5) {
                    val pos = Vec2(actor.worldX, actor.worldZ)
                    val closestPoint = waypointsSet.snap(pos)
                    actor.worldZ = closestPoint.toArray()[1]
                    actor.screenX = container.globalToLocal(globalStart).toArray()[0]
                }

                if(hasFlag(1u)) {
                    actor.screenX += actor.screenWidth / 2f
                    if(landscapeView.context.lighting.isNight) actor.worldX += 400f
                } else {
                    actor.worldX += 1000f
                }
                direction = 1
                addAction(RouteAction(roadEnds[0], Vec2(-200, 0), true))
            }

            else -> throw IllegalArgumentException("Unknown start type: $startType")
        }

        // The velocity is walkFactor (600) times the sign of the direction, along x only. The
        // vector's second component (0) goes into the third Transform slot, so y and z stay 0.
        val v = Vec2(walkFactor * Direction.sign(direction), 0f)
        velocity = Transform(v.v[0], 0f, v.v[1])

        // The loop starts at volume 0, and each tick's applySoundPosition keeps it at the
        // tractor's position.
        engineSound = playVillageSound("village_tractor_loop.ogg", true)
        engineSound.setVolume(0f)

        // Lights start fully dark until the first MoveAction tick.
        lightSlots.forEach { slotName -> spineObject.setSlotColorTransform(slotName, ColorMath.brightnessTransform(0f), true) }
        eventBus.dispatch(EventBus.Event("beware_road", this, isImportant = true))
        super.doInit()
        // This runs after the base init, so it sees the direction set above.
        updateDirectionStatic()
    }

    override fun doTick(moveMs: Long) {
        super.doTick(moveMs)
        // Lights update only while a MoveAction is current: brightness 0.75 at night, 0 by day.
        // Under any other command the slots keep their last transform.
        val lights = currentCmd is MoveAction
        if (lights) {
            val transform = if (landscapeView.context.lighting.isNight) {
                ColorMath.brightnessTransform(0.75f)
            } else {
                ColorMath.brightnessTransform(0f)
            }

            lightSlots.forEach { slotName ->
                spineObject.setSlotColorTransform(slotName, transform, true)
            }
        }

      // The trailer trails 130 units behind along the travel direction and sits 1 unit further in
      // z. For example, a tractor at worldX 500 with sign +1 puts it at 370, and with sign -1 at
      // 630.
      trailerActor?.apply {
            val d = Direction.sign(actor.direction)
            direction = actor.direction
            worldX = actor.worldX - d * 130f
            worldY = actor.worldY
            worldZ = actor.worldZ + 1f
        }
        applySoundPosition(engineSound)
    }

    override fun onQueueEmpty() {
        // Ending here, rather than idling, lets doFinish run once the route is done.
        addAction(EndAction())
    }

}

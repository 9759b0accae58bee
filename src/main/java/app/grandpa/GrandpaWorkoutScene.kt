/*
 * Builds the grandpa workout scene as a queue of actions. setup chooses a walk target (route node
 * plus offset) from season, variant and seededRandom, sets the outfit, then either spawns the
 * actor at that target or walks there, and appends the exercises for the variant. The overrides
 * tune playback for this scene's animations: head tracking for the lotus poses, wheel blend values
 * and a shared speed scale. The two moonwalk actions share moonwalkStart and trackMoonwalk, so the
 * right slide must run before the left one.
 */
package app.grandpa

import action.Action
import action.EndAction
import action.IdleAction
import action.PlayAnimationAction
import action.RouteAction
import actors.ActorHandle
import math.MathUtils
import geom.Vec2
import mood.Mood
import rs.lib.mp.spine.SpineTrackEntry
import platform.Clock
import nav.Direction
import kotlin.math.abs
import kotlin.random.Random

class GrandpaWorkoutScene(controller: GrandpaDirector, actor: ActorHandle, private val variant: Int, private val mood: Mood, flags: Int = 0): GrandpaScene("grandpa_workout", controller, actor, flags) {
  /**
   * Only the value "autumn" is checked; any other value, null included, takes the non-autumn path.
   * It must be set before setup runs.
   */
  var season: String? = null
  /**
   * Assigned in each moonwalk action's enter; reading it before either has entered throws.
   */
  private lateinit var trackMoonwalk: SpineTrackEntry
  /**
   * Written only by MoonwalkRightAction.enter and read by both moonwalk updates as the left end of
   * the 70-unit slide.
   */
  private var moonwalkStart = Vec2()
  /**
   * Inverse of scale, so a scale of 2 plays the listed fitness animations at half speed.
   */
  private var speedScale = 1f/scale

  // 0-based
  private val animNames = arrayOf(
    "fitness/wheel/wheel_idle",
    "fitness/wheel/wheel_start",
    "fitness/wheel/wheel_finish",
    "fitness/lotos_face_finish",
    "mini_scene/sweat",
    "fitness/headstand",
    "fitness/workout_1",
    "fitness/workout_2",
    "fitness/workout_3",
    "fitness/workout_4",
    "fitness/press_finish",
    "fitness/workout_plank_finish",
    "fitness/slopes",
    "fitness/sit_up1",
    "fitness/moon_walk",
    "fitness/press_start",
    "fitness/workout_plank_start",
    "fitness/breath_after_workout",
    "fitness/lotos_position_start",
    "fitness/lotos_position_idle",
    "fitness/lotos_position_finish",
    "fitness/lotos_face_start",
    "fitness/lotos_face_idle",
    "fitness/lotos_face_idle_levetation"
  )

  /**
   * Indices 3 and 18 to 23 are the lotus position and lotus face animations.
   */
  override fun shouldTrackHead(baseAnim: String): Boolean {
    // These lotus animations always track the head, whatever the superclass decides.
    val bypassAnims = listOf(animNames[3], animNames[18], animNames[19], animNames[20], animNames[21], animNames[22],
      animNames[23])
    if (bypassAnims.contains(baseAnim)) return true
    return super.shouldTrackHead(baseAnim)
  }

  /**
   * Any name in animNames gets the neutral "rotation/0"; all other walks fall back to the
   * superclass.
   */
  override fun getRotationAnimation(walkAnim: String, flipX: Boolean) =
    if (walkAnim in animNames) "rotation/0" else super.getRotationAnimation(walkAnim, flipX)

  /**
   * Wheel idle runs at twice the base multiplier and wheel start at half. Wheel finish runs at
   * twice until f reaches 0.6 and then returns 0. For example, f = 0.7 gives 0.
   */
  override fun blendParam(name: String, f: Float): Float {
    return when (name) {
      animNames[0] -> getBaseSpeedMultiplier() * 2f
      animNames[1] -> getBaseSpeedMultiplier() * 0.5f
      animNames[2] ->
        if (f < 0.6f) getBaseSpeedMultiplier() * 2f
        else 0f
      else -> super.blendParam(name, f)
    }
  }

  /**
   * For example, with scale 2 every name listed here plays at 0.5, whatever the track index i is.
   */
  override fun getAnimationSpeed(i: Int, name: String): Float {
    return when (name) {
      "fitness/moon_walk", "fitness/workout_plank_start", "fitness/workout_plank_finish", "fitness/press_finish",
      "fitness/headstand", "fitness/wheel", "fitness/workout_1", "fitness/workout_2", "fitness/workout_3",
      "fitness/workout_4", "fitness/press_start", "fitness/press_anmation", "fitness/slopes", "fitness/sit_up1" -> speedScale
      else -> super.getAnimationSpeed(i, name)
    }
  }

  override fun setup() {
    var routeNodeIndex = 0
    var routeOffset = Vec2(0f)

    // Because of the short-circuit, seededRandom is drawn here only for variant 2, so the later
    // draws depend on the variant.
    val farMode = variant == 2 && (seededRandom.nextInt(2) == 0)
    // route node and offset to walk to
    routeNodeIndex = when {
      // Autumn targets node 0, shifted by a quarter of node0 minus node2.
      season == "autumn" -> {
        val l = waypointsSet.getNode(0).getPosition()
        val r = waypointsSet.getNode(2).getPosition()
        routeOffset = l.minus(r).times(0.25f)
        // With the first component zeroed, the autumn offset keeps only the remaining components
        // of that difference.
        routeOffset.values()[0] = 0f
        0
      }
      farMode -> 8
      else -> {
        // Half the time the target is node 9 with no offset. Otherwise it is node 0, offset by
        // between 0.2 and 0.5 of node0 minus node2; for example, p = 0.5 gives 0.35.
        if(seededRandom.nextInt(2) == 0) 9
        else {
          val p = seededRandom.nextFloat()
          // range: 0.2f..0.5f
          val ll = 0.2f + 0.3f * p
          val l = waypointsSet.getNode(0).getPosition()
          val r = waypointsSet.getNode(2).getPosition()
          routeOffset = l.minus(r).times(ll)
          0
        }
      }
    }

    addAction(SkelManSkin())

    // skin by season and mood
    if (season == "autumn")
      // The autumn skin is set on the skeleton at once instead of being queued as an action.
      spineObject.skeleton.setSkin("naked_flowers")
    else {
      val m = mood.getOutfit()
      when (m) {
        Mood.Outfit.NAKED -> addAction(NakedSkin())
        Mood.Outfit.HEADBAND -> addAction(SportHeadbandSkin())
        Mood.Outfit.WINTER_HAT -> addAction(SportHatSkin())
      }
    }

    // When flag 1 is already set, the actor is placed at the target directly and does not walk
    // there.
    if (hasFlag(1)) {
      // A copy is passed so the queued action does not share the local vector.
      spawn(routeNodeIndex, routeOffset.copy())
    }
    else {
      // Leaves home first, optionally stretches when the mood allows and nothing is carried, then
      // walks to the chosen target.
      addHomeOutSpawn()
      if (mood.canStretch() && !isCarryingItem())
        addAction(StretchAction())
      addAction(RouteAction(routeNodeIndex, routeOffset.copy()))
    }

    // Autumn returns here, so it gets no walk back to node 2, no idle, no home-in and no
    // EndAction.
    if (season == "autumn") {
      addAutumnSteps()
      return
    }
    // A variant outside 0 to 2 adds no exercises but still walks back and ends.
    when (variant) {
      0 -> addVariantZeroSteps()
      1 -> addVariantOneSteps()
      2 -> addVariantTwoSteps()
    }
    addAction(RouteAction(2))
    addAction(IdleAction())
    addAction(HomeInState())
    addAction(EndAction())
  }

  private fun addVariantZeroSteps() {
    // Each of the four workouts runs exactly once, in an order from shuffled()'s default random
    // rather than seededRandom.
    for ((ind, number) in (0..3).shuffled().withIndex()) {
      when (number) {
        0 -> {
          addAction(TurnState(Direction.random()))
          addAction(PlayAnimationAction(animNames[6]))
        }
        1 -> {
          addAction(TurnState(Direction.random()))
          addAction(PlayAnimationAction(animNames[7]))
        }
        2 -> {
          addAction(TurnState(Direction.random()))
          addAction(PlayAnimationAction(animNames[8]))
        }
        3 -> {
          addAction(TurnState(Direction.random()))
          addAction(PlayAnimationAction(animNames[9]))
        }
      }
      // The first exercise is never followed by sweat. Each later one is, with a 60% chance.
      if (ind >= 1 && seededRandom.nextFloat() > 0.4f) {
        addAction(PlayAnimationAction(animNames[4]))
      }
    }

    addAction(PlayAnimationAction(animNames[17], true))  // breathe after workout
  }

  private fun addVariantOneSteps() {
    // Seeded from the clock, separately from seededRandom.
    val random = Random(Clock.now())

    for ((ind, number) in (0..6).shuffled().withIndex()) {
      when (number) {
        0 -> {
          addAction(TurnState(Direction.random()))
          addAction(PlayAnimationAction(animNames[15]))  // press start
          // Gives 3 to 6 loops of the press animation.
          val v = random.nextInt(3, 7)
          for (i in 0 until v) {
            addAction(PlayAnimationAction("fitness/press_anmation", true))  // press loop animation
          }
          addAction(PlayAnimationAction(animNames[10], true))  // press finish
        }

        1 -> {
          addAction(TurnState(Direction.random()))
          addAction(PlayAnimationAction(animNames[16]))  // plank start
          // Gives 2 to 5 plank holds.
          val v = random.nextInt(2, 6)
          for (i in 0 until v)
            addAction(PlayAnimationAction("fitness/workout_plank_idle", true))
          addAction(PlayAnimationAction(animNames[11], true))  // plank finish
        }

        2 -> {
          addAction(TurnState(Direction.random()))
          addAction(PlayAnimationAction(animNames[12]))  // slopes
        }

        3 -> {
          // Gives 1 or 2. The same count is used for both wheels, first facing direction 2 and
          // then direction 1.
          val taps = random.nextInt(1, 3)
          addAction(TurnState(2))
          addAction(WheelAction(taps))  // wheel
          addAction(TurnState(1))
          addAction(WheelAction(taps))  // wheel
        }

        4 -> {
          addAction(TurnState(Direction.random()))
          addAction(PlayAnimationAction(animNames[13]))  // sit ups
        }

        5 -> {
          // moon walk
          addAction(TurnState(1))
          addAction(MoonwalkRightAction())
          addAction(MoonwalkLeftAction())
        }

        6 -> {
          addAction(TurnState(Direction.random()))
          addAction(PlayAnimationAction(animNames[5]))  // Headstand
        }
      }
      // Sweats after the first exercise, at random
      if (ind >= 1 && random.nextFloat() > 0.4f) {
        addAction(PlayAnimationAction(animNames[4]))
      }
    }

    // End of workout
    addAction(PlayAnimationAction(animNames[17], true))  // breathe after workout
  }

  private fun addAutumnSteps() {
    addAction(WheelAction(0))
    addAction(PlayAnimationAction(animNames[12]))
    // no final animation
  }

  private fun addVariantTwoSteps() {
    val random = Random(Clock.now())

    // take(2) of a two-element list keeps both, so both lotus routines run, in random order.
    for (number in (0..1).shuffled().take(2)) {
      when (number) {
        0 -> {
          addAction(PlayAnimationAction(animNames[18]))  // lotos position start
          // Gives 4 or 5 idle loops.
          val v = random.nextInt(4, 6)
          for (i in 0 until v) {
            addAction(PlayAnimationAction(animNames[19], true))  // lotos position idle
          }
          addAction(PlayAnimationAction(animNames[20], true))  // lotos position finish
        }

        1 -> {
          addAction(PlayAnimationAction(animNames[21]))  // lotos face start
          val v = random.nextInt(4, 6)
          // lotos face idle
          for (i in 0 until v) {
            addAction(PlayAnimationAction(animNames[22], true))
          }
          // Values 0 to 7 out of 0 to 9, so levitation is chosen 80% of the time; otherwise one
          // more face idle plays.
          if (random.nextInt(10) < 8) {
            // lotos face levitation
            addAction(PlayAnimationAction(animNames[23], true))
          }
          else {
            addAction(PlayAnimationAction(animNames[22], true))
          }
          // lotos face finish
          addAction(PlayAnimationAction(animNames[3], true))
        }
      }
    }
  }

  /**
   * Adds nothing beyond the superclass behaviour.
   */
  override fun onEnter() {
    super.onEnter()
  }

  inner class MoonwalkRightAction: Action() {
    override val name = "moonwalkR"

    override fun enter() {
      moonwalkStart = worldPosition
      // checkNotNull throws IllegalStateException if the moonwalk animation cannot be played.
      trackMoonwalk = checkNotNull(playAnimation(0, animNames[14], false))
      val t = playAnimation(0, "rotation/0", false, true)
      // The action ends only when the rotation animation completes. It then faces direction 2 and
      // refreshes the static direction.
      t?.runOnComplete {
        direction = 2
        this@GrandpaWorkoutScene.updateDirectionStatic()
        finish()
      }

      // reset velocity x and z
      val zero = Vec2(0f)
      // Clears components 0 and 2 of the velocity so leftover walking motion does not add to the
      // scripted slide.
      velocity.values()[0] = zero.values()[0]
      velocity.values()[2] = zero.values()[1]
    }

    override fun update(f: Float) {
      val r = moonwalkStart.plus(Vec2(70f, 0f))
      val l = moonwalkStart
      val trackTime = trackMoonwalk.getTrackTime()
      // alpha is elapsed time over total track time. For example, 1 s played with 3 s remaining
      // gives 0.25, so x = start + 17.5.
      val alpha = MathUtils.clamp(trackTime / (trackMoonwalk.getTrackRemainingTime() + trackTime), 0f, 1f)

      actor.setWorldX(l.values()[0] + alpha * (r.values()[0] - l.values()[0]))
    }
  }

  inner class MoonwalkLeftAction: Action() {
    override val name = "moonwalkL"

    override fun enter() {
      // moonwalkStart is not reset here, so the slide returns to the point the right action
      // recorded.
      trackMoonwalk = checkNotNull(playAnimation(0, animNames[14], false, true))
      val t = playAnimation(0, "rotation/0", false, true)
      // On completion it faces direction 1 again and finishes.
      t?.runOnComplete {
        direction = 1
        this@GrandpaWorkoutScene.updateDirectionStatic()
        finish()
      }
    }

    override fun update(f: Float) {
      // Mirrors the right slide, moving from moonwalkStart plus 70 back to moonwalkStart.
      val l = moonwalkStart.plus(Vec2(70f, 0f))
      val r = moonwalkStart
      val trackTime = trackMoonwalk.getTrackTime()
      val alpha = MathUtils.clamp(trackTime / (trackMoonwalk.getTrackRemainingTime() + trackTime), 0f, 1f)
      actor.setWorldX(l.values()[0] + alpha * (r.values()[0] - l.values()[0]))
    }

  }

  /**
   * Plays wheel start, then the idle loop abs(steps) times, then finish, all on track 0. A steps
   * value of 0, as in autumn, plays no idle loop.
   */
  inner class WheelAction internal constructor(private val steps: Int): Action() {
    override fun update(f: Float) {
      // Advances track 0 by f each frame while the action is active.
      updateTrack(0, f)
    }

    override val name = "wheel($steps)"

    override fun enter() {
      // reset velocity x and z
      val zero = Vec2(0f)
      velocity.values()[0] = zero.values()[0]
      velocity.values()[2] = zero.values()[1]
      playAnimation(0, animNames[1], false)
      // With abs, a negative count loops as many times as a positive one, and 1..0 is empty, so
      // zero adds nothing.
      for (i in 1..abs(steps)) playAnimation(0, animNames[0], false, true)
      playAnimation(0, animNames[2], false, true)
    }
  }

  companion object
}

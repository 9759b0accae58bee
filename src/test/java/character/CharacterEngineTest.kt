package character

import action.EndAction
import action.MoveAction
import actors.ActorHandle
import app.grandpa.CoffeeScene
import app.grandpa.GrandpaScene
import app.grandpa.SceneRun
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** The character engine's own jobs (turning, the house, carried items, footsteps) as grandpa shows them. */
@RunWith(RobolectricTestRunner::class)
class CharacterEngineTest {
    /**
     * SceneRun supplies the life part, grandpa's director and the captured sounds and logs.
     */
    private val run = SceneRun()
    private val grandpa = run.life.getGrandpaActor()

    private fun idle(ms: Long) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

    /** Steps 25 ms at a time until done (at most maxMs); whether it got done. */
    private fun stepUntil(maxMs: Long, each: () -> Unit = {}, done: () -> Boolean): Boolean {
        var t = 0L
        while (!done() && t < maxMs) {
            // each() runs after every 25 ms step, so a callback sees every frame's state.
            idle(25)
            t += 25
            each()
        }
        // done() is checked once more, so success on the final step is still reported.
        return done()
    }

    private fun scene() = run.director.currentScript as GrandpaScene

    @Test
    fun grandpaTurnsOnTheSpot() {
        run.director.startWalkAroundHouse(0)
        val scene = scene()
        // Waiting until he really walks gives the turn a known facing to start from.
        assertTrue(stepUntil(10000) { scene.stateClass == MoveAction::class && scene.trackNames[0] == "walk/0" })
        val facing = scene.direction
        val x = grandpa.worldX
        val z = grandpa.worldZ
        // Clearing the queued commands keeps the walk from resuming once the turn ends.
        scene.removeCmd()
        // Directions are 1 and 2 here, so 3 - facing is the other one.
        scene.setAction(scene.TurnState(3 - facing))
        val clips = HashSet<String>()
        assertTrue(stepUntil(5000, { clips.add(scene.trackNames[0]) }) { scene.stateClass != CharacterActor.TurnState::class })
        // He plays the rotation where he stands, and faces the other way once it is done.
        assertTrue(clips.toString(), "rotation/0" in clips)
        assertEquals(3 - facing, grandpa.direction)
        assertEquals(x, grandpa.worldX, 2f)
        assertEquals(z, grandpa.worldZ, 2f)
    }

    @Test
    fun grandpaComesOutOfTheHouseAndGoesBackIn() {
        val door = run.life.container.getChildByName("door") as ActorHandle
        val doorClips = ArrayList<String>()
        // A clip is recorded only when it differs from the last one, so doorClips lists
        // consecutive distinct clips.
        val doorClip = { door.spineObject.state.getCurrent(0)?.animationName?.let { if (it != doorClips.lastOrNull()) doorClips.add(it) } }
        run.director.startShaman(0)
        val scene = scene()
        assertTrue(stepUntil(1000) { scene.stateClass == CharacterActor.HomeOutState::class })
        idle(100)
        // He steps out at the door, in front of the house, while the door plays its side.
        assertTrue(grandpa.isVisible)
        assertEquals(scene.getWaypointsSet().getNode(HomeDoor.DOOR_NODE).position.v[0], grandpa.worldX, 0.5f)
        assertEquals(VillageLandscape.homeWorldZ, grandpa.worldZ, 0.5f)
        // One pseudo-z above the house draws him in front of it; NaN afterwards means no override
        // is left.
        assertEquals(VillageLandscape.homePseudoZ + 1f, grandpa.pseudoZ, 0.01f)
        assertEquals(scene.getHomeOutTrack(false).second, door.spineObject.state.getCurrent(0)?.animationName)
        assertTrue(stepUntil(5000, { doorClip() }) { scene.stateClass != CharacterActor.HomeOutState::class })
        assertTrue(grandpa.pseudoZ.isNaN())
        // Sent back in at once, he goes behind the door and is gone; the door plays its home-in side.
        scene.removeCmd()
        // The EndAction queued behind HomeInState makes the scene finish once he is inside.
        scene.addAction(EndAction())
        // Cleared here so that only the home-in clips are checked.
        doorClips.clear()
        scene.setAction(scene.HomeInState())
        assertTrue(stepUntil(15000, { doorClip() }) { scene.isFinished })
        assertTrue(doorClips.toString(), doorClips.any { it != "idle" && it != scene.getHomeOutTrack(false).second })
        assertTrue(!grandpa.isVisible && grandpa.pseudoZ.isNaN())
    }

    @Test
    fun grandpaCarriesHisCupInTheHandOnHisWalkingSide() {
        run.director.startCoffee(0)
        val scene = run.director.currentScript as CoffeeScene
        val cup = checkNotNull(run.life.container.getChildByName("cup_of_coffee") as? ActorHandle).spineObject
        var leftHand = false
        var rightHand = false
        stepUntil(15000, {
            val left = grandpa.spineObject.getSkeletonInSlot("object_l") === cup
            val right = grandpa.spineObject.getSkeletonInSlot("object_r") === cup
            // Facing left out of the door the cup is in his left hand, then, turned, in his right,
            // each with its hand's carry pose on that hand's track.
            leftHand = leftHand || left && scene.direction == 2 && scene.trackNames[1].endsWith("/hand_carry_left")
            rightHand = rightHand || right && scene.direction == 1 && scene.trackNames[0] == "walk/0" &&
                scene.trackNames[2] == "tracks/hand/0/hand_carry_right" && scene.trackNames[1] == ""
        }) { scene.trackNames[0] == "bench/bench_sit" }
        assertTrue(leftHand && rightHand)
    }

    @Test
    fun grandpaStepsSoundAsHeWalks() {
        run.director.startWalkAroundHouse(0)
        val scene = scene()
        // Footsteps played before the walk are subtracted, so only new ones count.
        val before = run.sounds().count { it.startsWith("footsteps") }
        var walking = 0L
        // Only time spent on walk/0 adds up; 3 s of walking must pass within 30 s.
        assertTrue(stepUntil(30000, { if (scene.trackNames[0] == "walk/0") walking += 25 }) { walking >= 3000 })
        // Two steps a walk cycle, each one of seven footstep sounds.
        assertTrue(run.sounds().count { it.matches(Regex("footsteps[1-7]\\.ogg")) } - before >= 2)
        // Each plays softer the farther off the screen's centre he walks (no louder than its pan allows).
        for (m in run.logs("sound").mapNotNull { Regex("play village/footsteps.*volume=(\\S+) pan=(\\S+)").find(it) }) {
            // Volume may not exceed exp(-0.5 * |pan|): 1 at pan 0, about 0.607 at pan ±1 and 0.368
            // at ±2, with 1e-4 of rounding slack.
            assertTrue(m.value, m.groupValues[1].toFloat() <= Math.exp(-0.5 * Math.abs(m.groupValues[2].toDouble())) + 1e-4)
        }
    }
}

/*
 * Starts the app with a home at noon on a chosen date, waits for the village landscape, and then
 * drives its life part's director, either through the overflow menu or directly. start sets the
 * model's local time before launching, so the scene follows that date. choose turns on three build
 * flags, taps a menu item and picks an entry by index from the dialog it opens. The @After method
 * turns those flags and SceneFlags.newYearActive off again because they outlive a single test.
 * Shots are checked through frozen poses relative to map nodes, skins and colour transforms, and
 * tracks through each actor's child script, log lines and fog settings.
 */
package village

import actors.ActorHandle
import app.debug.MainFragment
import app.host.HostApplication
import app.menu.openMenu
import app.menu.tap
import character.VillageLandscape
import geom.Vec2
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import platform.BuildFlags
import rs.lib.mp.gl.actor.ActorController
import scene.SceneFlags
import time.TimeUtil

/** The village director's still shots and seasonal tracks, from the overflow menu of a build with them and on the director. */
@RunWith(RobolectricTestRunner::class)
class DirectorTest {
    private lateinit var fragment: MainFragment
    private lateinit var village: VillageLandscape
    /**
     * A getter, so it always reads lifePart from the landscape that the latest start set.
     */
    private val life get() = village.lifePart

    private fun start(date: String) {
        // 12 * 3600_000L is 43,200,000 ms, so the moment lands at noon of the parsed date; it is
        // set before launch so the landscape starts on that day.
        HostApplication.instance.model.momentModel.moment.setLocalTime(TimeUtil.parseDate(date) + 12 * 3600_000L)
        fragment = launch.startWithHome().currentFragment as MainFragment
        village = checkNotNull(fragment.getMainController().getLandscape())
        // One second of looper time lets the landscape finish starting before any checks.
        idle(1000)
    }

    private fun idle(ms: Long) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

    /** Picks [name] from the choice the overflow menu's [item] shows (a build with store shots and video capture). */
    private fun choose(item: String, index: Int) {
        // These flags are global and stay set after the test, which is why plainBuild clears them.
        BuildFlags.extraFeatures = true
        BuildFlags.storeShotsEnabled = true
        BuildFlags.videoCaptureEnabled = true
        openMenu(fragment).tap(item)
        // The index counts from 0 in the dialog's list, so 1 picks the second entry.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index)
    }

    @After
    fun plainBuild() {
        BuildFlags.extraFeatures = false
        BuildFlags.storeShotsEnabled = false
        BuildFlags.videoCaptureEnabled = false
        SceneFlags.newYearActive = false
    }

    /**
     * Returns the node's position as an array whose [0] and [1] the assertions use as world x and
     * z.
     */
    private fun node(i: Int) = village.mapController.node(i).position().toArray()

    /**
     * Unpacks an RGB int into a list of eight: the three channels divided by 255, then alpha 1,
     * then four zeros; 0x909090 gives 144/255 ≈ 0.565 in each channel.
     */
    private fun tint(color: Int) = floatArrayOf(
        (color shr 16 and 0xFF) / 255f, (color shr 8 and 0xFF) / 255f, (color and 0xFF) / 255f, 1f, 0f, 0f, 0f, 0f).toList()

    /** The actor stands at (x, z), frozen on [clip] at [frame] (30 fps). */
    private fun assertPose(actor: ActorHandle, x: Float, z: Float, clip: String, frame: Int) {
        assertEquals(x, actor.worldX, 0.01f)
        assertEquals(z, actor.worldZ, 0.01f)
        assertTrue(actor.isVisible)
        val entry = checkNotNull(actor.spineObject.state.getCurrent(0))
        assertEquals(clip, entry.animationName)
        assertTrue(entry.isStopped)
        // A stopped entry keeps its track time at the frozen frame, so frame 124 is expected as
        // 124/30 ≈ 4.133 s.
        assertEquals(frame / 30f, entry.trackTime, 0.001f)
    }

    /**
     * The actor's script is an ActorController, and the script nested in it is the one a track
     * installs.
     */
    private fun child(actor: ActorHandle) = (actor.script as ActorController).script

    @Test
    fun newYearShotFromTheMenuFreezesTheVillageUnderItsTints() {
        start("2026-07-15")
        choose("Store shots", 1)
        // Entry 1 under Store shots turns the new-year flag on.
        assertTrue(SceneFlags.newYearActive)
        val context = village.view.context
        // The shot sets ambient intensity 0.25 and a colour filter of 0x6C798A.
        assertEquals(0.25, context.light.ambient.getIntensity(), 0.0)
        assertEquals(0x6C798A, context.colorFilter.getColor())
        val camera = life.gameContext.world.camera()
        assertEquals(60f, camera.zoom)
        // The camera's focus x sits at 68% of the camera width.
        assertEquals(camera.width * 0.68f, camera.focus.toArray()[0], 0.01f)
        assertFalse(life.treeActor.isVisible)
        val snowman = checkNotNull(life.snowmanSpine)
        assertFalse(snowman.isPlaying)
        assertEquals(tint(0x8085A3), snowman.colorTransform.toList())
        val spot = node(0)
        // Grandma stands 50 right of and 50 beyond node 0, and grandpa stands 80 to her left, at
        // node x − 30.
        assertPose(life.grandpaActor, spot[0] + 50 - 80, spot[1] + 50, "patty_cake/confused", 124)
        assertPose(life.grandmaActor, spot[0] + 50, spot[1] + 50, "patty_cake/confused", 124)
        assertEquals("winter2", life.grandpaActor.spineObject.skeleton.skin)
        assertEquals("winter", life.grandmaActor.spineObject.skeleton.skin)
        // The dog stands 50 left of and 450 in front of node 13, frozen on frame 56 of its howl.
        assertPose(life.dogActor, node(13)[0] - 50, node(13)[1] - 450, "idle/howls", 56)
        assertPose(life.catActor, spot[0] - 100, spot[1] + 50, "seat/seat_lick_front_loop", 0)
        // The people share a grey 0x909090 tint, and the animals share the snowman's 0x8085A3.
        for (actor in listOf(life.grandpaActor, life.grandmaActor)) assertEquals(tint(0x909090), actor.spineObject.colorTransform.toList())
        for (actor in listOf(life.dogActor, life.catActor)) assertEquals(tint(0x8085A3), actor.spineObject.colorTransform.toList())
        idle(200)
        // After 200 ms more the dog's track time is still 56/30 ≈ 1.867 s, so the pose stays
        // frozen.
        assertEquals(56 / 30f, checkNotNull(life.dogActor.spineObject.state.getCurrent(0)).trackTime, 0.001f)
    }

    @Test
    fun summerShotSeatsGrandpaAndGrandmaOnTheBenchAndTheAnimalsAround() {
        start("2026-07-15")
        // Ambient is set to 0.5 before the shot, and the last assertion expects the cow's first
        // three colour multipliers at 0.5 as well.
        village.view.context.light.ambient.setIntensity(0.5)
        life.director.playShot("village_summer")
        val bench = node(34)
        // seatOffset gives each actor's x along the bench, and both sit 65 beyond node 34 in z.
        assertPose(life.grandpaActor, bench[0] + life.seatOffset(life.grandpaActor), bench[1] + 65, "bench/bench_sleep_start", 60)
        assertPose(life.grandmaActor, bench[0] + life.seatOffset(life.grandmaActor), bench[1] + 65, "bench/idle", 0)
        assertPose(life.dogActor, node(5)[0] + 180, node(5)[1], "idle/lie_default", 0)
        assertPose(life.catActor, node(8)[0], node(8)[1], "idle/tree_idle", 0)
        assertPose(life.cowActor, node(42)[0] + 150, node(42)[1], "pasture/default_head_pinching_grass", 0)
        assertEquals(listOf(0.5f, 0.5f, 0.5f), life.cowActor.spineObject.colorTransform.toList().take(3))
    }

    @Test
    fun summerTrackSendsGrandpaFishingGrandmaToTheBenchTheDogAcrossAndTheCowFar() {
        start("2026-07-15")
        // Counts the existing log lines so that only lines logged after the track starts are
        // checked.
        val n = ShadowLog.getLogsForTag("rs").size
        life.director.playTrack("summer")
        // 500 ms of looper time lets the track hand each actor its script.
        idle(500)
        val fishing = child(life.grandpaActor) as app.grandpa.GrandpaFishing
        assertEquals("goldenFish", fishing.catchType)
        assertTrue(child(life.grandmaActor) is app.grandma.GrandmaBench)
        assertTrue(child(life.dogActor) is app.dog.WalkAcrossScript)
        assertEquals("far_graze", (child(life.cowActor) as village.cow.CowActor).startAnimation)
        // Each script start logs "=== run script: <id>", and containsAll does not depend on their
        // order.
        assertTrue(ShadowLog.getLogsForTag("rs").drop(n).map { it.msg }.containsAll(listOf(
            "=== run script: grandpa_fishing", "=== run script: grandma_bench", "=== run script: dog", "=== run script: cow")))
        // The summer track leaves the fog off.
        assertFalse(life.gameContext.game.stage.fog().isEnabled())
    }

    @Test
    fun winterTrackFromTheMenuSkisGrandpaThroughThenJumpsAndSendsTheOthersIn() {
        start("2026-01-15")
        // A January date and entry 1 under Video capture start the run checked below.
        choose("Video capture", 1)
        idle(500)
        assertTrue(child(life.grandpaActor) is app.grandpa.GrandpaSkiActor)
        assertTrue(child(life.grandmaActor) is script.DelayScript)
        assertTrue(child(life.dogActor) is app.dog.RunInScript)
        assertTrue(child(life.catActor) is cat.CatWinterScript)
        assertTrue(child(life.horseActor) is app.village.horse.HorseActor)
        idle(2500)
        // After 2.5 s more, grandpa's child script has moved on to IceSkatingScene.
        assertTrue(child(life.grandpaActor) is app.grandpa.IceSkatingScene)
        assertFalse(life.gameContext.game.stage.fog().isEnabled())
    }

    @Test
    fun autumnTrackPutsOnTheFogAndGrandmaMilksTheCowOnTheSpot() {
        start("2026-10-15")
        life.director.playTrack("autumn")
        val fog = life.gameContext.game.stage.fog()
        // The fog values are read straight after playTrack, before any idling, so the track sets
        // them immediately.
        assertEquals(listOf(true, 0.16f, 250f, 0.5f), listOf(fog.isEnabled(), fog.getDensity(), fog.getDistance(), fog.getFalloff()))
        idle(500)
        assertEquals("autumn", (child(life.grandpaActor) as app.grandpa.GrandpaWorkoutScene).season)
        assertTrue(child(life.catActor) is app.cat.actor.CatTreeBird)
        assertTrue(child(life.dogActor) is dog.DogFeedScript)
        assertTrue(child(life.grandmaActor) is app.grandma.GrandmaMilkCow)
        val cow = life.cowActor
        val grandma = life.grandmaActor
        // The cow must be within 100 units of grandma in the x–z plane.
        assertTrue(Vec2(cow.worldX, cow.worldZ).minus(Vec2(grandma.worldX, grandma.worldZ)).length() < 100f)
    }
}

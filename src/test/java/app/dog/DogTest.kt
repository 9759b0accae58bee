package app.dog

import app.debug.MainFragment
import app.grandma.GrandmaBench
import app.grandma.GrandmaMilkBowlController
import app.grandpa.DogFetchBehavior
import app.grandpa.GrandpaDirector
import events.EventBus
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import script.DelayScript
import village.vehicle.VehicleSpawner

@RunWith(RobolectricTestRunner::class)
class DogTest {
    private val village = checkNotNull((launch.startWithHome().currentFragment as MainFragment).getMainController().getLandscape())
    private val life = village.lifePart
    private val dog = life.dogActor
    private val host = dog.script as ScriptHost
    private val bus = village.view.eventBus
    private val grandpa = life.grandpaActor.script as GrandpaDirector
    private val events = ArrayList<String>()
    private val clips = LinkedHashSet<String>()
    private val heads = LinkedHashSet<String>()

    init {
        // A null name subscribes to every event; each is kept as "name:value", the form the checks
        // below match.
        bus.subscribe(null, EventBus.Listener<EventBus.Event> { e -> events.add("${e.name}:${e.value}") })
    }

    private fun node(i: Int) = village.view.graph.getNode(i).position

    /**
     * Track 0 holds the body clip and track 2 the head; null while nothing plays on the track.
     */
    private fun clip(track: Int = 0) = dog.spineObject.state.getCurrent(track)?.animationName

    /** Runs the village in 100 ms steps, noting the dog's body clips, until done or the time is up. */
    private fun runUntil(maxMs: Long, done: () -> Boolean = { false }): Boolean {
        var ms = 0L
        while (ms < maxMs) {
            // done is checked before each step, so a condition already true takes no village time.
            if (done()) return true
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            ms += 100
            clip()?.let { clips.add(it) }
            clip(2)?.let { heads.add(it) }
        }
        // One last check after the final step, so a condition met in that step still counts.
        return done()
    }

    @Test
    fun hostWaitsThenSendsTheDogOnAVisitOfARandomStartType() {
        // At 24 s the host is still waiting with the dog hidden; the visit must start within the
        // next 11 s.
        runUntil(24_000)
        assertTrue(host.script is DelayScript)
        assertFalse(dog.isVisible)
        assertTrue(runUntil(11_000) { host.childScript is DogEntranceScene })
        // A random start picks a type from 0 to 4.
        assertTrue((host.childScript as DogEntranceScene).getStartType() in 0..4)
        assertTrue(dog.isVisible)
    }

    @Test
    fun visitEntersByEachStartTypeIdlesAndLeaves() {
        // No tractor on the road: its "beware_road" sends the dog out of its way (its own test)
        life.tractorActor.script?.cancel()
        for (type in 0..4) {
            host.queueScriptAt(type)
            runUntil(100)
            val visit = host.childScript as DogEntranceScene
            when (type) {
                // Type 0 starts at node 10 and type 1 62.5 left of node 11; types 2 and 4 face
                // direction 1, type 3 direction 2.
                0 -> assertEquals(node(10).v[0], dog.worldX, 5f)
                1 -> assertEquals(node(11).v[0] - 62.5f, dog.worldX, 5f)
                2, 4 -> assertEquals(1, dog.direction)
                3 -> assertEquals(2, dog.direction)
            }
            if (type < 2) assertTrue(clip()!!.startsWith("entrance_script/"))
            clips.clear()
            // 900 000 ms is fifteen minutes of village time, an upper bound for a whole visit.
            assertTrue(runUntil(900_000) { visit.isFinished })
            assertTrue("$type $clips", clips.any { it.startsWith("idle/") })
            // Type 4 leaves on the right past the pasture toward node 32 (its run there may end
            // short of it); the others by the road's ends.
            if (type == 4) assertTrue("$type ${dog.worldX}", dog.worldX > node(30).v[0] && dog.worldZ > node(30).v[1])
            else assertTrue("$type ${dog.worldX}", listOf(22, 24).any { kotlin.math.abs(node(it).v[0] - dog.worldX) < 30f && kotlin.math.abs(node(it).v[1] - dog.worldZ) < 10f })
            assertFalse(dog.isVisible)
            assertTrue(host.script is DelayScript)
        }
        // The listener saw the visits show and hide the dog.
        assertTrue(events.contains("appear:0") && events.contains("disappear:0"))
    }

    @Test
    fun dogStepsOutOfTheTractorsWay() {
        host.queueScriptAt(2)
        runUntil(40_000)
        // On the road by node 5, the one waypoint within reach, so its detour keeps to its side
        dog.setWorldX(node(5).v[0] + 150f)
        (life.tractorActor.script as VehicleSpawner).spawnRandomly()
        // One step is enough for the tractor's appearance to raise "beware_road".
        runUntil(100)
        val tractorZ = life.tractorActor.worldZ
        assertTrue(events.contains("beware_road:0"))
        // Within 20 of the tractor's z: the dog is still on the road when warned.
        assertTrue(kotlin.math.abs(dog.worldZ - tractorZ) < 20f)
        assertEquals("run/start", clip())
        // Facing away from node 5, it turns (about 3 s) before its run there
        assertTrue(runUntil(10_000) { kotlin.math.abs(dog.worldZ - tractorZ) > 19f })
    }

    @Test
    fun benchRoutineIdlesAroundTheBench() {
        // Start type 5 is the bench visit.
        host.queueScriptAt(5)
        val visit = host.childScript as DogEntranceScene
        assertTrue(runUntil(60_000) { visit.stateClass == DogEntranceScene.BenchSitState::class })
        clips.clear()
        val xs = ArrayList<Float>()
        // Each step records the dog's x before answering, so xs spans the whole stay on the bench.
        assertTrue(runUntil(900_000) { xs.add(dog.worldX); visit.stateClass != DogEntranceScene.BenchSitState::class })
        val idles = clips.filter { it.startsWith("idle/") }.toSet()
        assertTrue("$clips", idles.isNotEmpty())
        assertTrue("$clips", (idles - setOf("idle/seat_default", "idle/scratching_behind_the_ear", "idle/seat_start", "idle/lie_down", "idle/getting_up", "idle/shakes_off", "idle/peeing")).isEmpty())
        // The dog keeps within 260 of node 34 either way while on the bench.
        assertTrue("${xs.min()} ${xs.max()}", xs.min() > node(34).v[0] - 260f && xs.max() < node(34).v[0] + 260f)
    }

    @Test
    fun dogLiesByGrandpaOnTheBenchAndIsGreeted() {
        // Grandpa takes 30 s to walk out and sit, which raises "grandpa_bench".
        grandpa.startBench(0)
        runUntil(30_000)
        assertTrue(bus.hasFlag("grandpa_bench"))
        dogLiesByTheBenchAndIsPetted("grandpa", -42f)
    }

    /** Sends the dog on a bench visit (start type 5): it lies down at [sitter]'s spot on the bench (node 34 + [spot]) and is petted. */
    private fun dogLiesByTheBenchAndIsPetted(sitter: String, spot: Float) {
        // With someone on the bench, a visit picks start type 5, as the next check shows.
        host.queueAnyScript()
        runUntil(100)
        assertEquals(5, (host.childScript as DogEntranceScene).getStartType())
        // The petting clip is named after whoever sits there.
        assertTrue("$clips $events", runUntil(600_000) { clip() == "idle/new/petting_$sitter" })
        assertTrue(clips.contains("idle/lie_down"))
        assertTrue(events.contains("interaction_response:1"))
        assertEquals(node(34).v[0] + spot, dog.worldX, 5f)
    }

    @Test
    fun dogLiesByGrandmaOnHerBenchAndIsGreeted() {
        // Grandpa stays in: the dog lies by whichever grandparent sits on the bench.
        grandpa.cancel()
        (life.grandmaActor.script as GrandmaMilkBowlController).playBench(1) {}
        runUntil(3000)
        assertTrue(bus.hasFlag("grandma_bench") && !bus.hasFlag("grandpa_bench"))
        // At grandma's spot on the bench (node 34 + 78; grandpa's is node 34 - 42)
        dogLiesByTheBenchAndIsPetted("grandma", 78f)
        val bench = (life.grandmaActor.script as GrandmaMilkBowlController).script as GrandmaBench
        assertTrue(bench.trackNames[0], runUntil(10_000) { bench.trackNames[0] == "bench/pet_dog" })
    }

    @Test
    fun dogListensToGrandpasMusic() {
        grandpa.startBench(1)
        assertTrue(runUntil(60_000) { bus.hasFlag("music_play") })
        host.queueAnyScript()
        var scratches = 0
        // Scratches are counted per 100 ms step only while music plays; the run ends when the
        // music stops.
        assertTrue(runUntil(300_000) { if (clip() == "idle/scratching_behind_the_ear" && bus.hasFlag("music_play")) scratches++; !bus.hasFlag("music_play") })
        assertTrue("$clips", scratches > 0)
        assertTrue(ShadowLog.getLogsForTag("sound").any { "village_dog_scratching" in it.msg })
    }

    @Test
    fun fetchGameWithGrandpaPlaysItsThrowsToTheEnd() {
        // Each throw is picked at random (far from grandpa a catch or a sausage, near him a
        // throw-over or a walk back): games are played until each kind has been seen.
        val seen = HashSet<String>()
        for (game in 0 until 6) {
            events.clear()
            clips.clear()
            val fetch = DogFetchBehavior(grandpa, life.grandpaActor, grandpa.mood, 0)
            grandpa.runScript(fetch)
            val visit = host.childScript as DogEntranceScene
            assertTrue(events.contains("dog_fetch_start:0") && visit.isFetching())
            val grandpaClips = HashSet<String>()
            assertTrue("$events", runUntil(900_000) { grandpaClips.add(fetch.trackNames[0]); fetch.isFinished })
            assertTrue(clips.contains("idle/seat_start"))
            val throws = events.filter { it.startsWith("dog_fetch_jump") || it.startsWith("dog_fetch_sausage") || it.startsWith("dog_fetch_throwover_start") }
            // Each game has three to five throws.
            assertTrue("$events", throws.size in 3..5)
            // Each stick thrown into the mouth flies until the dog catches it.
            assertEquals("$events", events.count { it == "dog_fetch_jump:0" }, events.count { it == "dog_fetch_catch:0" })
            if (events.contains("dog_fetch_jump:0")) assertTrue("$clips", clips.contains("jump/default"))
            if (events.contains("dog_fetch_sausage:0")) assertTrue("$clips", clips.contains("idle/eat_sausage"))
            // It ends with petting, grandpa goes home and the dog plays no more.
            assertTrue("$events", events.contains("dog_fetch_pet:0") && events.contains("dog_fetch_finish:0"))
            // Grandpa throws the stick for a catch or a throw-over (a game of sausages only has none).
            assertTrue("$grandpaClips", grandpaClips.contains("dog/pet_the_dog"))
            // Grandpa throws the stick exactly when the game had a throw that was not a sausage.
            assertEquals("$grandpaClips", throws.any { !it.startsWith("dog_fetch_sausage") }, grandpaClips.contains("dog/throw_stick"))
            assertFalse(visit.isFetching())
            assertFalse(life.grandpaActor.isVisible)
            throws.forEach { seen.add(it.substringBefore(":")) }
            if (seen.size == 3) break
        }
        assertEquals(setOf("dog_fetch_jump", "dog_fetch_sausage", "dog_fetch_throwover_start"), seen)
    }

    @Test
    fun dogRunsInAfterTheDelay() {
        // Three seconds of delay: at 2.5 s the dog still waits left of node 0 on node 24's line.
        host.setScript(RunInScript(dog, 3000))
        runUntil(2500)
        val startX = dog.worldX
        assertEquals(node(24).v[1], dog.worldZ, 1f)
        assertTrue(startX < node(0).v[0])
        // It must start moving within the next 1.5 s, so by 4 s in all.
        assertTrue(runUntil(1500) { dog.worldX > startX + 1f })
        assertTrue(runUntil(120_000) { kotlin.math.abs(dog.worldX - node(22).v[0]) < 10f })
        assertTrue(clips.contains("run/default"))
    }

    @Test
    fun dogWalksAcrossThenRunsOff() {
        host.queueWalkIn()
        runUntil(100)
        // A walk-in starts 200 right of node 1.
        assertEquals(node(1).v[0] + 200f, dog.worldX, 5f)
        assertTrue(runUntil(120_000) { kotlin.math.abs(dog.worldX - node(23).v[0]) < 20f })
        // Up to node 23 it only walks; the run starts after that.
        assertTrue(clips.contains("walk/default") && !clips.contains("run/default"))
        // While it walks, its head plays the walk's head tracks.
        assertTrue("$heads", heads.any { it.startsWith("walk/track/") })
        assertTrue(runUntil(120_000) { kotlin.math.abs(dog.worldX - node(24).v[0]) < 10f })
        assertTrue(clips.contains("run/default"))
    }
}

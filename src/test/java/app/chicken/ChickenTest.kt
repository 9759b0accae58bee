/*
 * Drives a chicken in a village landscape built on a test renderer, stepping the main looper in
 * fixed slices, and checks how it behaves. It grazes toward a route point and pecks there, and it
 * flees a tap, the cat, the dog or a falling book only within set distances. Its action queue runs
 * go, play, wait and sub-script steps in order. Helpers load an actor handle, replace the
 * chicken's queue, and step time until a state is left.
 */
package app.chicken

import action.Action
import action.GoState
import action.PlayAnimationAction
import action.ReturnAction
import action.StopMoveCommand
import action.WaitAction
import actors.ActorHandle
import android.os.Looper
import character.VillageLandscape
import events.EventBus
import geom.Vec2
import java.time.Duration
import landscape.LandscapeView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.pixi.Renderer
import rs.lib.mp.pixi.RsMotionEvent
import script.Script

@RunWith(RobolectricTestRunner::class)
class ChickenTest {
    /**
     * JUnit makes a new instance for each test, so each test gets a fresh village, event bus and
     * actors.
     */
    private val village = VillageLandscape(LandscapeView(Renderer(), VillageLandscape.ASSETS_PATH))

    /** A chicken set going the way the village's life does it. */
    private fun chicken(name: String = "chicken"): Chicken = Chicken(handle(name)).also { it.actor.runScript(it) }

    /**
     * Builds an actor handle on the chicken skeleton and adds it to the village container; after
     * load, 100 ms of looper time pass before the handle is returned.
     */
    private fun handle(name: String): ActorHandle {
        val handle = ActorHandle(village.view)
        handle.name = name
        handle.setFolder("chicken")
        handle.setSkeletonFiles(arrayOf("chicken.skel"))
        handle.setAnimation("walk")
        village.view.container.addChild(handle)
        handle.load()
        run(100)
        return handle
    }

    /** Drops the chicken's plan and runs the given actions now. */
    private fun Chicken.runNow(vararg actions: Action) {
        // removeCmd drops whatever plan was queued, so only the given actions run after it.
        removeCmd()
        actions.forEach { addAction(it) }
        // A ReturnAction as the current action hands control to the queue just filled; with no
        // actions given, the chicken falls back to its idle hook (see the last test).
        setAction(ReturnAction())
    }

    /** Runs until the chicken leaves the given state, at most the given time. */
    private fun Chicken.runWhile(state: kotlin.reflect.KClass<*>, ms: Long) {
        var t = 0L
        // The time cap ends the loop even if the state never changes, so a stuck state fails the
        // following assertion instead of hanging the test.
        while (stateClass == state && t < ms) {
            run(25)
            t += 25
        }
    }

    private fun runsAway(chicken: Chicken): Boolean {
        // Flight is judged 100 ms after the trigger, by the animation base having switched to run.
        run(100)
        return chicken.animationBase == "run"
    }

    /**
     * Advances the looper clock by ms and runs every task due in that span.
     */
    private fun run(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Straight-line distance from the chicken's world position to the map node's position.
     */
    private fun distanceTo(chicken: Chicken, node: Int) =
        chicken.worldPosition.subtract(village.mapController.node(node).position()).length()

    @Test
    fun walksTheRouteToItsPointThenPecks() {
        val chicken = chicken()
        // The village's cat and dog stay home: on the long walk they would scare it off its route.
        run(1000)
        // One second in, the village's own actors have started; only then can their scripts be
        // cancelled.
        village.lifePart.catActor.script?.cancel()
        village.lifePart.dogActor.script?.cancel()
        // scatter then graze leaves behaviorState at 23, the graze target checked below. The loop
        // stops early once within 110 of node 23 with a peck seen, else after 1200 steps of 100
        // ms.
        chicken.scatter(25)
        chicken.graze(23)
        val names = HashSet<String>()
        var nearest = Float.MAX_VALUE
        for (i in 0 until 1200) {
            run(100)
            names.add(chicken.trackNames[0])
            nearest = minOf(nearest, distanceTo(chicken, 23))
            if (nearest < 110f && names.contains("peck/default")) break
        }
        assertEquals(23, chicken.behaviorState)
        assertTrue(nearest < 110f)
        assertTrue(names.contains("peck/default"))
    }

    @Test
    fun fleesATapWithin40ThenWalksBackToItsPoint() {
        val chicken = chicken()
        chicken.scatter(25)
        run(1000)
        val stage = village.view.stage
        val actor = chicken.actor
        // A tap 45 to the right is ignored and one at 30 makes it run, which brackets the flee
        // radius of 40.
        stage.onMotion.dispatch(RsMotionEvent(RsMotionEvent.DOWN, actor.screenX + 45f, actor.screenY))
        assertFalse(runsAway(chicken))
        stage.onMotion.dispatch(RsMotionEvent(RsMotionEvent.DOWN, actor.screenX + 30f, actor.screenY))
        assertTrue(runsAway(chicken))
        var nearest = Float.MAX_VALUE
        // The village's own dog and cat roam meanwhile and may startle it again on its way.
        for (i in 0 until 600) {
            run(100)
            // The point it walks back to is taken as the nearer of nodes 27 and 28; the loop ends
            // once it is within 20 and walking again.
            nearest = minOf(nearest, distanceTo(chicken, 27), distanceTo(chicken, 28))
            if (nearest < 20f && chicken.animationBase == "walk") break
        }
        assertTrue(nearest < 20f)
        assertEquals("walk", chicken.animationBase)
        assertEquals(25, chicken.behaviorState)
    }

    @Test
    fun fleesTheCatWithin70AndTheDogWithin110() {
        val chicken = chicken()
        chicken.scatter(25)
        run(1000)
        val cat = village.lifePart.catActor
        // A cat 90 away leaves it grazing and one 60 away makes it run, which brackets the cat
        // radius of 70.
        cat.worldX = chicken.actor.worldX + 90f
        cat.worldZ = chicken.actor.worldZ
        assertFalse(runsAway(chicken))
        cat.worldX -= 30f
        assertTrue(runsAway(chicken))
        // graze resets it after the flight, and moving the cat 1000 away leaves the dog, at 90, as
        // the only trigger inside its radius of 110.
        chicken.graze(25)
        cat.worldX += 1000f
        val dog = village.lifePart.dogActor
        dog.worldX = chicken.actor.worldX + 90f
        dog.worldZ = chicken.actor.worldZ
        assertTrue(runsAway(chicken))
    }

    @Test
    fun fleesABookFallingWithin100() {
        val chicken = chicken()
        chicken.scatter(25)
        val book = chicken("book")
        run(1000)
        // A second chicken serves as the falling book. An event from 110 away is ignored and one
        // from 90 away makes it run, which brackets the radius of 100.
        book.actor.worldX = chicken.actor.worldX + 110f
        book.actor.worldZ = chicken.actor.worldZ
        chicken.eventBus.dispatch(EventBus.Event("book_fall", book))
        assertFalse(runsAway(chicken))
        book.actor.worldX = chicken.actor.worldX + 90f
        book.actor.worldZ = chicken.actor.worldZ
        chicken.eventBus.dispatch(EventBus.Event("book_fall", book))
        assertTrue(runsAway(chicken))
    }

    @Test
    fun goesToANodeAndStopsExactlyThere() {
        val chicken = chicken()
        chicken.scatter(25)
        run(1000)
        // The target is node 23 offset by (30, 10), with stop and exact set. The long wait after
        // it keeps the chicken in a known state once it arrives.
        chicken.runNow(GoState(23, Vec2(30f, 10f)).apply { stop = true; exact = true }, WaitAction(60000))
        chicken.runWhile(GoState::class, 100)
        // Each state is stepped through in order: GoState hands over to MoveAction, MoveAction to
        // StopMoveCommand, then WaitTracks, and finally the wait.
        chicken.runWhile(action.MoveAction::class, 60000)
        assertEquals(StopMoveCommand::class, chicken.stateClass)
        chicken.runWhile(StopMoveCommand::class, 5000)
        chicken.runWhile(action.WaitTracks::class, 5000)
        assertEquals(WaitAction::class, chicken.stateClass)
        // exact puts the chicken on node 23's x plus the 30 offset, within 0.01.
        assertEquals(village.mapController.node(23).position().x + 30f, chicken.actor.worldX, 0.01f)
    }

    @Test
    fun playsAnAnimationAndWaitsForItsEnd() {
        val chicken = chicken()
        run(1000)
        // The clip starts at once, since runNow sets the queue and the play action starts on this
        // call.
        chicken.runNow(PlayAnimationAction("idle/default"), WaitAction(60000))
        assertEquals("idle/default", chicken.trackNames[0])
        // The play action is still current at 1.9 s and gives way to the wait by 2.1 s, so the
        // clip ends between those two times.
        run(1900)
        assertEquals(PlayAnimationAction::class, chicken.stateClass)
        run(200)
        assertEquals(WaitAction::class, chicken.stateClass)
    }

    @Test
    fun runsASubScriptAndGoesOn() {
        val chicken = chicken()
        run(1000)
        // The sub-script finishes itself on its tenth tick.
        val sub = object : Script() {
            var ticks = 0

            override fun doTick(deltaMs: Long) {
                if (++ticks == 10) finish()
            }
        }
        var done: Script? = null
        chicken.removeCmd()
        chicken.addScript(sub) { done = it }
        chicken.addAction(WaitAction(60000))
        chicken.setAction(ReturnAction())
        // Ten ticks take more than 200 ms of looper time but no more than 400; only then does the
        // callback get the script and the queue move on to the wait.
        run(200)
        assertEquals(null, done)
        run(200)
        assertSame(sub, done)
        assertEquals(WaitAction::class, chicken.stateClass)
        assertTrue(chicken.isRunning())
    }

    @Test
    fun asksItsIdleHookWhenItsQueueRunsEmpty() {
        val chicken = chicken()
        chicken.scatter(25)
        // With an empty queue, the idle hook fills it: the chicken starts moving and a wait is
        // queued behind the move.
        chicken.runNow()
        assertEquals(action.MoveAction::class, chicken.stateClass)
        assertTrue(chicken.cmdQueue.any { it is WaitAction })
    }
}

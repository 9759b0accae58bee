/*
 * Alternates waiting and walking for one cat actor. onStart, except in test mode, starts a 25 to
 * 35 second delay. Its finish builds a walk script, which starts once the actor is ready; the
 * walk's finish, through idleListener, starts the next delay. Both steps return early once the
 * controller is disposed or stopped, which ends the loop.
 */
package app.cat.actor

import actors.ActorHandle
import character.Level
import character.LandscapeScene
import platform.BuildFlags
import platform.Clock
import kotlin.random.Random
import rs.lib.mp.gl.actor.ActorController
import script.DelayScript
import script.Script
import app.cat.actor.CatYawnIdle as CatIdleScript

class CatScheduler(private val spineActor: ActorHandle): ActorController(spineActor) {
	/**
	 * Seeded from the clock and created on first use.
	 */
	private val lazyRandom = lazy { Random(Clock.now()) }
	private val landscape = spineActor.landscapeView
	private val landscapeScene = LandscapeScene.of(this.landscape)

	private val walkListener = object : Script.Listener {
		override fun onFinish(script: Script) {
			replanRoute()
		}
	}

	private val idleListener = object : Script.Listener {
		override fun onFinish(script: Script) {
			scheduleWalk()
		}
	}

	private fun getRandom(): Random {
		return this.lazyRandom.value
	}

	private fun runWhenReady(sc: Script) {
		this.spineActor.whenReady { _ ->
			startScript(sc, idleListener)
		}
	}

	fun queueIdle() {
		this.spineActor.whenReady { _ ->
			startScript(CatIdleScript(this.spineActor), idleListener)
		}
	}

	fun playScript(script: Script) {
		startScript(script, idleListener)
	}

	fun buildRoute() {
		// Variant 1 or 2 is drawn from the seeded random, but the locations below use
		// Random.Default.
		val sc = CatWalkScript(this.spineActor, if (getRandom().nextBoolean()) 1 else 2)
		var location = Level.BENCH
		val randomLocation = Random.Default
		if (randomLocation.nextBoolean()) {
			location = Level.ROAD
		}
		sc.setLocation(location)
		val controller = this.landscapeScene.getEffectsController()
		// When the effects controller runs, the walk ends with a turn in place at the bench or,
		// half the time, goes to the backyard with entrance 1. Otherwise a "grandma_bench" effect
		// gives the same choice with GrandmaBenchState, and with neither, the location stays BENCH
		// or ROAD.
		if (controller.isEnabled() && controller.isRunning()) {
			sc.setPendingSequence(TurnInPlaceBenchState(sc))
			var nextLocation = Level.BENCH
			if (randomLocation.nextBoolean()) {
				nextLocation = Level.BACKYARD
			}
			sc.setLocation(nextLocation)
			if (sc.getLocation() == Level.BACKYARD) {
				sc.setEntranceLocation(1)
			}
		}
		else {
			if (this.landscapeScene.getEffectManager().hasEffect("grandma_bench")) {
				sc.setPendingSequence(GrandmaBenchState(sc))
				var nextLocation = Level.BENCH
				if (randomLocation.nextBoolean()) {
					nextLocation = Level.BACKYARD
				}
				sc.setLocation(nextLocation)
				if (sc.getLocation() == Level.BACKYARD) {
					sc.setEntranceLocation(1)
				}
			}
		}
		runWhenReady(sc)
	}

	private fun scheduleWalk() {
		if (this.isDisposed || !this.isStarted) {
			return
		}
		// The upper bound is exclusive: 25000 to 34999 milliseconds, counted on the landscape
		// context's ticker.
		val sc = DelayScript(getRandom().nextLong(25000L, 35000L))
		sc.setTicker(this.landscape.context.ticker)
		startScript(sc, this.walkListener)
	}

	private fun replanRoute() {
		if (this.isDisposed || !this.isStarted) {
			return
		}
		buildRoute()
	}

	override fun onStart() {
		if (BuildFlags.isTestMode) {
			return
		}
		// The first delay is scheduled before the parent's onStart runs.
		scheduleWalk()
		super.onStart()
	}
}

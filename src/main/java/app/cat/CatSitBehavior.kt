/*
 * Runs a man's seated behaviour at a cat actor, driven by five millisecond countdowns that are off
 * at -1 and are counted down in onUpdate. onActivate claims the cat actor and switches the body to
 * sitting. It then subscribes to the sit state, the context and the Sit armature's "complete"
 * events, and arms the drink and idle timers; onDeactivate undoes each of these steps. The drink,
 * raise and idle timers cycle the drinkUp/drinkDown clips. The sit and check timers only set
 * scriptPending, and the move script runs once drinking is false again.
 */
package app.cat

import animation.AnimationEvent
import armature.SitArmature
import common.FloatRange
import context.ContextDelta
import randomutil.randomIn
import rs.core.event.DataEvent
import rs.core.event.EventListener
import rs.lib.mp.pixi.PointerEvent
import theme.Behavior
import theme.Man
import theme.MoveScript

class CatSitBehavior(man: Man, private val catActor: CatActor?): Behavior(man) {

	/**
	 * Set by startDrinkUp and cleared only when the Sit armature reports that "drinkDown"
	 * completed; while it is true, canStartDrinking fails and no move script starts.
	 */
	private var drinking = false
	/**
	 * Assigned in onActivate; onDeactivate needs it, so deactivating before any activation would
	 * fail on the uninitialised lateinit.
	 */
	private lateinit var sitArmature: SitArmature
	private var scriptPending = false
	/**
	 * Timers hold the milliseconds still to wait, and -1 means off; each one that passes below
	 * zero is reset to -1 before it acts, so it fires once per arming.
	 */
	private var drinkTimer: Long = -1
	private var raiseTimer: Long = -1
	private var idleTimer: Long = -1
	private var sitTimer: Long = -1
	private var checkTimer: Long = -1

	companion object {
		/**
		 * Delays in milliseconds, drawn with randomIn and truncated to Long when a timer is armed.
		 */
		private val drinkDelayRange = FloatRange(5000f, 60000f)
		private val raiseDelayRange = FloatRange(2000f, 4000f)
		private val idleDelayRange = FloatRange(5000f, 60000f)
		private val sitCheckDelayRange = FloatRange(2000f, 10000f)
	}

	/**
	 * Any change of the sit state re-evaluates whether the leave-check countdown should run.
	 */
	private val stateListener = object: EventListener<Any?> {
		override fun onEvent(event: Any?) {
			refreshCheckTimer()
		}
	}

	private val contextListener = object: EventListener<DataEvent> {
		override fun onEvent(value: DataEvent) {
			val delta = value.data as ContextDelta
			// Only full or time changes of the context re-evaluate the check timer.
			if (delta.all || delta.time) {
				refreshCheckTimer()
			}
		}
	}

	private val animationListener = object: EventListener<DataEvent> {
		override fun onEvent(value: DataEvent) {
			val event = value as AnimationEvent
			if (drinking && event.getAnimationName() == "drinkDown") {
				drinking = false
			}
		}
	}

	private fun canStartDrinking(): Boolean {
		// True only when there is a cat actor with a drink source whose level is at least 2 and no
		// drinking is in progress; any null along the chain gives false.
		return catActor?.drinkSource?.getLevel()?.let { it >= 2 && !drinking } == true
	}

	/**
	 * Ends a drink by playing drinkDown at normal speed and re-arming the drink timer, so that
	 * another drinkUp follows after 5 to 60 seconds.
	 */
	private fun startDrinkDown() {
		val trackEntry = man.getBody().getArmature().getAnimation()
		trackEntry.setSpeed(1f)
		val animation = "drinkDown"
		val direction = 1
		trackEntry.play(animation, direction)
		resetDrinkTimer()
	}

	private fun startDrinkUp() {
		// A request while already drinking does not restart the clip; it only postpones the next
		// scheduled drink.
		if (drinking) {
			resetDrinkTimer()
			return
		}
		drinking = true
		val trackEntry = man.getBody().getArmature().getAnimation()
		trackEntry.setSpeed(1f)
		val animation = "drinkUp"
		val direction = 1
		trackEntry.play(animation, direction)
		// The raise timer later triggers startDrinkDown, 2 to 4 seconds after the drinkUp clip
		// starts.
		resetRaiseTimer()
	}

	private fun runMoveScript() {
		if (catActor == null) return
		// Finds a route-graph target for the man from the cat actor and walks there, which takes
		// the man away from this seat.
		val target = man.getWalker().getRouteGraph().findTarget(man, catActor)
		val path = man.getWalker().getRouteGraph().buildPath(catActor, target)
		val moveScript = MoveScript(man, path)
		man.runScript(moveScript)
	}

	private fun resetRaiseTimer() {
		raiseTimer = randomIn(raiseDelayRange).toLong()
	}

	private fun resetDrinkTimer() {
		drinkTimer = randomIn(drinkDelayRange).toLong()
	}

	private fun resetIdleTimer() {
		idleTimer = randomIn(idleDelayRange).toLong()
	}

	private fun tryDrink() {
		if (!canStartDrinking()) return
		// catActor cannot be null here because canStartDrinking returned true; the drink source
		// can still be null, and then nothing happens.
		val source = checkNotNull(catActor).drinkSource ?: run {
			return
		}
		source.drink(man)
		startDrinkUp()
	}

	/**
	 * Keeps the check timer running exactly while the sit state is not both available and allowed.
	 */
	private fun refreshCheckTimer() {
		if (catActor == null) return

		val state = checkNotNull(catActor.sitState)
		val shouldCheck = state.isAvailable() && state.isAllowed()
		// For example, if sitting is allowed and the timer is already off, or if it is disallowed
		// and the timer already runs, there is nothing to change.
		if (shouldCheck == (checkTimer == -1L)) return
		if (shouldCheck) {
			checkTimer = -1
			return
		}
		// Sitting has just become disallowed, so the man leaves 2 to 10 seconds later, when the
		// timer sets scriptPending.
		checkTimer = randomIn(sitCheckDelayRange).toLong()
	}

	override fun onTriggered(e: PointerEvent) {
		runMoveScript()
	}

	/**
	 * Same gate as the idle path, but it does not call the drink source's drink.
	 */
	fun requestDrinkUp() {
		if (!canStartDrinking()) return
		startDrinkUp()
	}

	override fun onDeactivate() {
		if (catActor != null) {
			catActor.occupant = null
		}
		// Removes exactly the listeners that onActivate added, so a later activation does not
		// register them twice.
		sitArmature.removeEventListener("complete", animationListener)
		if (catActor != null) {
			checkNotNull(catActor.sitState).onStateChange.remove(stateListener)
		}
		man.getContext().onChange.remove(contextListener)
	}

	override fun onActivate() {
		if (catActor != null) {
			catActor.occupant = man
		}
		man.setWalking(false)
		// Throws if the body has no "Sit" armature.
		sitArmature = checkNotNull(man.getBody().findArmature("Sit"))
		sitArmature.getAnimation().prepare("drinkUp")
		sitArmature.addEventListener("complete", animationListener)
		man.getBody().setSitting(true)
		val walker = man.getWalker()
		// The man is added to the walker only once, even across repeated activations.
		if (!walker.hasMan(man)) {
			walker.addMan(man)
		}
		if (catActor != null) {
			// Arms how long the man stays seated, from the sit state's own range.
			sitTimer = randomIn(checkNotNull(catActor.sitState).sitTimeRange).toLong()
		}
		man.getContext().onChange.add(contextListener)
		if (catActor != null) {
			checkNotNull(catActor.sitState).onStateChange.add(stateListener)
		}
		man.getBody().getArmature().getAnimation().reset()
		resetDrinkTimer()
		resetIdleTimer()
	}

	/**
	 * Timers are decremented independently in a fixed order, so several can fire in one update;
	 * for example, a drinkTimer of 10 with a deltaTime of 16 becomes -6, so it fires and is reset
	 * to -1.
	 */
	override fun onUpdate(deltaTime: Long) {
		if (drinkTimer != -1L) {
			drinkTimer -= deltaTime
			if (drinkTimer < 0) {
				drinkTimer = -1
				startDrinkUp()
			}
		}
		if (raiseTimer != -1L) {
			raiseTimer -= deltaTime
			if (raiseTimer < 0) {
				raiseTimer = -1
				startDrinkDown()
			}
		}
		if (idleTimer != -1L) {
			idleTimer -= deltaTime
			if (idleTimer < 0) {
				idleTimer = -1
				// tryDrink may do nothing, but the idle timer is re-armed either way, so drink
				// attempts keep recurring every 5 to 60 seconds.
				tryDrink()
				resetIdleTimer()
			}
		}
		if (sitTimer != -1L) {
			sitTimer -= deltaTime
			if (sitTimer < 0) {
				sitTimer = -1
				scriptPending = true
			}
		}
		if (checkTimer != -1L) {
			checkTimer -= deltaTime
			if (checkTimer < 0) {
				checkTimer = -1
				scriptPending = true
			}
		}
		// A leave request raised during a drink waits here until the drinkDown completion clears
		// drinking.
		if (scriptPending && !drinking) {
			scriptPending = false
			runMoveScript()
		}
	}
}

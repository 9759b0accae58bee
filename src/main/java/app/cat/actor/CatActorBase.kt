/*
 * Base for the cat's locomotion scripts. init fixes its walk tuning. doStart puts the skeleton on
 * the looping tree-idle clip, records the bone position of "character6" and then calls the
 * subclass hooks onStart and onActivate; doFinish detaches it and calls onFinish. When the action
 * queue empties, onTick and then onComplete let subclasses queue more work. Overrides for
 * transition delays, blend parameters and move durations shape the stop, turn and tree clips.
 * ActionRunner plays one entry of animNames and, by its index, eases the actor toward waypoint
 * node 8 or attaches or detaches the cat skeleton in the host's "cat" slot.
 */
package app.cat.actor

import action.ReturnAction
import action.Action
import action.MoveAction
import action.PlayAnimationAction
import rs.lib.mp.spine.SpineObject
import script.Script
import actors.ActorHandle
import character.LandscapeScene
import landscape.LandscapeView
import rs.lib.mp.pixi.Container
import character.LocomotionScript
import character.SpineVillageActor
import platform.BuildFlags
import nav.Direction
import geom.Transform
import geom.Vec2
import kotlin.math.exp
import kotlin.random.Random

abstract class CatActorBase(actor: ActorHandle): LocomotionScript("cat", actor, 0, null) {
	/**
	 * Indexed by position: 1 is the idle clip set in doStart, 2 gets a zero transition delay, 0, 2
	 * and 3 are special transitions, and ActionRunner plays the entry at its own index.
	 */
	private val animNames = arrayOf(
		"scene/tree/tree_up",
		"scene/tree/tree_idle",
		"scene/tree/tree_dwn",
		"#deleted",
		"walk/transition/0_to_0_tree",
		"walk/transition/0_tree_to_0",
		"scene/tree/tree_up_bird_1a",
		"walk/transition/0_tree_to_0_bench",
		"walk/transition/0_bench_to_0_tree",
		"walk/transition/0_bench_to_0_backyard",
		"walk/transition/0_backyard_to_0_bench",
	)
	/**
	 * Guards setAttachedToSlot, so that setting the same value again does nothing.
	 */
	private var attached = false
	protected val glActor: ActorHandle
		get() = spineActor
	fun getLandscapeScene(): LandscapeScene = LandscapeScene.of(landscapeView)

	/**
	 * The sub-script running beside this one (startScript), until it finishes; then this script,
	 * if it waits with nothing queued, plans its next step.
	 */
	var currentScript: Script? = null

	/**
	 * The finish listener clears currentScript only if no later startScript replaced it. It sets a
	 * fresh ReturnAction only while this script is active and its state class is ReturnAction.
	 */
	fun startScript(script: Script) {
		currentScript = script
		script.addListener {
			if (currentScript === it) currentScript = null
			if (isStarted && !isFinished && stateClass == ReturnAction::class) setAction(ReturnAction())
		}
		runScript(script)
	}

	fun addCommand(cmd: Action): Boolean = addAction(cmd)

	fun addCmd(cmd: Action): Boolean = addAction(cmd)

	fun clearCommands(): Boolean = removeCmd()

	fun getRandom(): Random = seededRandom

	/** Queues an exact move to a node, dx and dz from it. */
	fun addMoveToNodeSpeed(node: Int, dx: Float, dz: Float) = addExactMoveToNode(node, dx, dz)

	/** Queues a clip (played at once when playNow) and waits for its end. */
	fun playAnimation(name: String, playNow: Boolean): Boolean = addCommand(PlayAnimationAction(name, playNow))

	// The cat scripts move their actor through its skeleton object's names
	protected fun SpineObject.setWorldX(x: Float) = spineActor.setWorldX(x)

	protected fun SpineObject.setWorldZ(z: Float) = spineActor.setWorldZ(z)

	protected fun SpineObject.getWorldX(): Float = spineActor.getWorldX()

	protected fun SpineObject.getWorldZ(): Float = spineActor.getWorldZ()

	protected fun SpineObject.setScreenX(x: Float) = spineActor.setScreenX(x)

	protected fun SpineObject.getScreenX(): Float = spineActor.getScreenX()

	protected fun SpineObject.getScreenWidth(): Float = spineActor.getScreenWidth()

	/** Queues a move to a node, dx along x from it. */
	fun startMove(node: Int, dx: Float = 0f) {
		// The z offset is always 0 for this move.
		addAction(MoveAction(node, dx, 0f))
	}

	/** Subscribes to the bus when the script starts; unsubscribeEvents undoes it when it ends. */
	protected open fun registerEvents() {
	}

	protected open fun unregisterEvents() {
	}

	protected open fun subscribeEvents() {
	}

	protected open fun unsubscribeEvents() {
	}

	// The cat scripts' hooks: started (onStart, then onActivate), finished, and the queue run empty
	// (onTick or onComplete queue the next actions)
	protected open fun onStart() {
	}

	protected open fun onActivate() {
	}

	protected open fun onFinish() {
	}

	protected open fun onTick() {
	}

	protected open fun onComplete() {
	}

	/**
	 * Runs on each empty queue, with onTick before onComplete.
	 */
	override fun onQueueEmpty() {
		onTick()
		onComplete()
	}

	/**
	 * The setter is renamed on the JVM because its default name would clash with the
	 * setDebugLog(Boolean) function.
	 */
	@set:JvmName("assignDebugLog")
	var isDebugLog: Boolean
		get() = debugLog
		set(value) {
			debugLog = value
		}

	fun setDebugLog(value: Boolean) {
		debugLog = value
	}

	/** Whether the actor stays shown when the script finishes. */
	var isVisibleOnExit: Boolean
		get() = !disappearOnFinish
		set(value) {
			disappearOnFinish = !value
		}

	/**
	 * Renamed on the JVM because the default getter name would clash with getLandscapeScene().
	 */
	@get:JvmName("landscapeSceneValue")
	val landscapeScene: LandscapeScene
		get() = getLandscapeScene()

	/** The landscape view the cat's scripts place their own actors in (FlagActor). */
	protected val landscapeOwner: LandscapeView
		get() = landscapeView

	/** The village's display container. */
	protected val pixiContainer: Container
		get() = container

	/** Queues a clip and waits for its end. */
	protected fun queueAnimation(name: String) = addPlayAnimation(name)

	/**
	 * Renamed on the JVM for the same reason, a clash with getSpeedFactor().
	 */
	@get:JvmName("speedFactorValue")
	val speedFactor: Float
		get() = getSpeedFactor()

	/** The script runs: started and not finished. */
	protected val active: Boolean
		get() = isStarted && !isFinished

	/** The code an interaction request carries: the actor's flags. */
	protected val interactionCode: Int
		get() = flags.toInt()
	/**
	 * targetWorldZ and fadeTimer drive the Z easing in doTick; fadeTimer is in seconds.
	 */
	private var targetWorldZ = 0f
	private var fadeTimer = 0f

	init {
		setWalkFactor(60f)

		setOffsetY(400f)

		setTurnMode(SpineVillageActor.TurnMode.BY_ANIMATION)

		// Each cat gets a walk speed between 0.9 and 1.1.
		setWalkSpeed(Random.nextFloat() * 0.2f + 0.9f)
		setAngleTolerance(2f)
	}

	override fun doStart() {
		super.doStart()
		registerEvents()
		subscribeEvents()
		// update(0f) applies the idle clip's pose before the bone position is read, so idleBonePos
		// reflects the idle pose.
		getSpineObject().getState().setAnimation(0, animNames[1], true)
		getSpineObject().update(0f)
		idleBonePos = getSpineActor().getBonePosition("character6")
		onStart()
		onActivate()
	}

	override fun doFinish() {
		super.doFinish()
		unregisterEvents()
		unsubscribeEvents()
		// Removes every post-update listener on the skeleton, including ones added by subclasses.
		getSpineObject().getOnPostUpdate().removeAll()
		setAttachedToSlot(false)
		onFinish()
	}

	override fun onInit() {
		super.onInit()
		if (BuildFlags.isDebug || isDebugEnabled) {
			spineObject.setAttachment("pivot", "spot")
		}
	}

	/**
	 * The first matching rule wins; for example, "walk/stop" followed by "idle/…" gives 0.4
	 * seconds, and unmatched pairs fall back to the parent.
	 */
	override fun getTransitionDelay(cur: String, next: String): Float {
		if (cur == "walk/0" && next == "walk/turn") return 0.1f
		if (cur == "run/0" && next == "run/turn") return 0.1f
		if (cur.startsWith("idle/") && next == "walk/start") return 0.3f
		if (cur == "walk/stop" && next.startsWith("idle/")) return 0.4f
		if (cur == "walk/0" && next.startsWith("idle/")) return 0.25f
		if (cur.startsWith("idle/") && next == "walk/0") return 0.25f
		if (next == animNames[2]) return 0f
		if (cur == "scene/grandma_pet/end") return 0f
		return super.getTransitionDelay(cur, next)
	}

	/**
	 * The stop clips keep moving at full speed until a cut-off and then stand; for example, with
	 * walk factor 60 and walk speed 1.0, "walk/stop" gives 60 up to 75 % progress and 0 after
	 * that. The shake and turn clips move only after their cut-off.
	 */
	override fun blendParam(name: String, progress: Float): Float {
		val walkSpeed = getWalkFactor() * getWalkSpeed()
		return when (name) {
			"walk/stop" -> if (progress < 0.75f) walkSpeed else 0f
			"run/stop" -> if (progress < 0.3f) getRunSpeed() else 0f
			"idle/shakes_off" -> if (progress > 0.75f) walkSpeed else 0f
			"idle/turn_back_and_back" -> if (progress > 0.8f) walkSpeed else 0f
			else -> super.blendParam(name, progress)
		}
	}

	override fun getMoveDuration(animName: String): Float {
		if (animName == "walk/stop") {
			// Uses the same speeds and cut-off fractions as blendParam, so the duration matches
			// the distance those clips cover.
			return turnDuration(animName, getWalkFactor() * getWalkSpeed(), 0.75f)
		}
		if (animName == "run/stop") {
			return turnDuration(animName, getRunSpeed(), 0.3f)
		}
		return super.getMoveDuration(animName)
	}

	open fun getSpeedFactor(): Float {
		return BuildFlags.speedFactor()
	}

	override fun getSpecialTransitions(): Set<String> {
		var set = super.getSpecialTransitions()
		// Adding a set drops duplicates, so the parent's entries are kept once.
		val addition = setOf(animNames[0], animNames[2], animNames[3])
		set = set + addition
		return set
	}

	override fun doTick(dt: Long) {
		super.doTick(dt)
		// dt is in milliseconds. While fadeTimer is positive, the gap to targetWorldZ shrinks by
		// exp(-2·d) per tick; for example, dt 16 gives a scale of about 0.969, so a gap of 100
		// becomes about 96.9.
		val d = dt * 0.001f
		if (fadeTimer > 0) {
			fadeTimer -= d
			val scale = exp(-d * 2)
			glActor.setWorldZ(targetWorldZ + (glActor.getWorldZ() - targetWorldZ) * scale)
		}
	}

	private fun computeDefaultPos(): Vec2 {
		val offset = Vec2(4f, -7f)
		// Offsets the recorded bone by (4, -7) and scales it by the host actor's scale;
		// setAttachedToSlot passes this as the slot offset.
		return spineActor.getBonePosition("character6").sub(offset).mul(getLandscapeScene().getHostActor().getScale())
	}

	/**
	 * Needs idleBonePos, which is set only in doStart.
	 */
	private fun computeIdleBonePos(): Vec2 {
		val offset = Vec2(4f, -14f)
		val slotPos = getLandscapeScene().getHostActor().getSlotPosition("cat")
		val parentPos = idleBonePos.copy()
		// Mirrors the recorded bone x by the actor's direction sign, so a cat facing the other way
		// lands on the other side of the slot.
		parentPos.getXy()[0] *= Direction.sign(getSpineActor().getDirection())
		return slotPos.add(parentPos).sub(offset)
	}

	protected fun setTargetWorldZ(value: Float) {
		targetWorldZ = value
	}

	private fun setAttachedToSlot(value: Boolean) {
		if (value == attached) return
		attached = value
		// Throws when the host has no spine object.
		val hostSpine = getLandscapeScene().getHostSpineObject() ?: throw IllegalArgumentException("Required value was null.")
		if (value) {
			val pos = computeDefaultPos()
			hostSpine.attachSkeletonToSlot(
				"cat", "cat", 0f, -glActor.getScale() / getLandscapeScene().getStage().getScale(), 0f, 0f, 0f,
				pos.getXy()[0], pos.getXy()[1], 0f, true, getSpineObject()
			)
			glActor.setVisible(false)
			return
		}
		// A disposed actor is not repositioned, but its skeleton is still removed from the slot.
		if (!glActor.isDisposed()) {
			glActor.setWorldPosition(Transform(computeIdleBonePos(), glActor.worldZ))
			glActor.setVisible(true)
		}
		hostSpine.removeSkeletonFromSlot("cat")
	}

	private lateinit var idleBonePos: Vec2

	protected fun setFadeTimer(value: Float) {
		fadeTimer = value
	}

	/**
	 * Each runner is bound to one entry of animNames by its index, which it also shows in its
	 * name.
	 */
	inner class ActionRunner: Action {
		private val index: Int
		private val label: String

		constructor(index: Int) {
			this.index = index
			this.label = "action($index)"
		}

		fun getActionIndex(): Int = index

		override val name: String get() = label

		override fun updateFrame(moment: Float) {
			val cat = this@CatActorBase
			if (isFinished) {
				throw IllegalArgumentException("Failed requirement.")
			}
			// Index 0 pulls the actor toward the idle slot position, with depth taken from node
			// 8's y.
			if (index == 0) {
				val entry = cat.trackAnimations()[0] ?: throw IllegalStateException("Required value was null.")
				// The fraction of the current loop of track 0; easing is its fourth power, so pull
				// is weak early and strong late, and at 0.5 the actor covers 6.25 % of the gap
				// this frame.
				val progress = (entry.getTrackTime() / entry.getTrackDuration()) % 1.0f
				val ease = progress * (progress * progress * progress)
				val bonePos = cat.computeIdleBonePos()
				val target = Transform(bonePos, cat.waypointsSet.getNode(8).position.copy().getXy()[1])
				val pos = cat.glActor.getWorldPosition()
				val delta = Transform(
					target.getXyz()[0] - pos.getXyz()[0],
					target.getXyz()[1] - pos.getXyz()[1],
					target.getXyz()[2] - pos.getXyz()[2],
				)
				val step = Transform(delta.getXyz()[0] * ease, delta.getXyz()[1] * ease, delta.getXyz()[2] * ease)
				cat.glActor.setWorldPosition(
					Transform(
						pos.getXyz()[0] + step.getXyz()[0],
						pos.getXyz()[1] + step.getXyz()[1],
						pos.getXyz()[2] + step.getXyz()[2],
					)
				)
				val vel = cat.getVelocity()
				// Velocity loses 30 % each frame while this runs.
				cat.setVelocity(Transform(vel.getXyz()[0] * 0.7f, vel.getXyz()[1] * 0.7f, vel.getXyz()[2] * 0.7f))
			}
			else if (index == 2) {
				val target = cat.waypointsSet.getNode(8).position.copy()
				val view = cat.glActor
				view.setWorldX(target.getXy()[0] + (view.getWorldX() - target.getXy()[0]) * exp(-moment * 1f))
				view.setWorldY((view.getWorldY() - 0f) * exp(-moment * 1f) + 0f)
				view.setWorldZ(target.getXy()[1] + (view.getWorldZ() - target.getXy()[1]) * exp(-moment * 1f))
			}

			updateAndCheck(0, moment) {
				if (cat.isFinished) {
					throw IllegalArgumentException("Failed requirement.")
				}
				// In the callback given to updateAndCheck, indices 2 and 6 flip the facing
				// direction.
				if (index == 2 || index == 6) {
					cat.setDirection(Direction.opposite(cat.getDirection()))
					cat.updateDirection()
				}
			}
		}

		override fun start() {
			glActor.setVisible(true)
			// Plays on track 0; then index 1 attaches the skeleton to the host slot and index 2
			// detaches it.
			playAnimation(0, animNames[index], false)
			when (index) {
				0 -> glActor.setVisible(true)
				1 -> setAttachedToSlot(true)
				2 -> setAttachedToSlot(false)
			}
		}
	}
}

/*
 * Runs grandpa's bench scene, where the stage picks plain sitting and sleeping, guitar, balalaika
 * or a book. setup either spawns him at the seat or walks him there, seats him, queues the stage's
 * opening animation and subscribes to bus events. Whenever the queue runs dry, onQueueEmpty adds
 * another round of loops, or the get-up-and-go-home sequence once rain has come or the time limit
 * has passed. Rain, approaches and bus events interrupt the queue. Each ActionTask plays one
 * animation and starts or stops the music loop. doFinish stops the sound and withdraws the sticky
 * events.
 */
package app.grandpa

import action.EndAction
import action.IdleAction
import action.MoveAction
import action.ReturnAction
import action.RouteAction
import action.SetModeAction
import actors.ActorHandle
import app.dog.Dog as DogActor
import app.grandma.GrandmaScript
import character.Character
import character.CharacterActor
import character.SpineVillageActor
import events.EventBus
import geom.Vec2
import mood.Mood
import rs.lib.mp.gl.actor.Actor
import sound.Sound
import random.RandomHelper

// stage: 0 = bench idle/sleep, 1 = guitar, 2 = balalaika, 3 = book
class GrandpaBench(controller: GrandpaDirector,
                   actor: ActorHandle,
                   private val stage: Int,
                   private val mood: Mood,
                   flags: Int = 0,
) : GrandpaScene(
    "grandpa_bench", controller, actor, flags
), EventBus.Listener<EventBus.Event> {
    // Action codes are indices into this array
    private val animations: Array<String> = arrayOf(
        "bench/bench_sit", "bench/bench_idle_1", "bench/bench_idle_2", "bench/bench_idle_3",
        "bench/bench_idle_apple", "bench/bench_idle_feed_chicken",
        "bench/bench_sleep_start", "bench/bench_sleep_finish", "bench/bench_sleep",
        "balalayika/balalayka", "balalayika/balalayka_start", "balalayika/balalayka_finish",
        "guitar/guitar_start", "guitar/guitar_finish", "guitar/guitar", "guitar/guitar2",
        "reading/book_start", "reading/book_finish", "reading/book_idle",
        "reading/reaction_fear", "reading/reaction_surprise", "reading/reaction_thought",
        "reading/leaf_through",
        "bench/bench_sleep_reaction", "bench/bench_sleep_reaction2",
        "bench/bench_sleep_reaction3", "bench/bench_sleep_reaction4", "bench/pet_dog"
    )
    /**
     * Set only by the "rain" event. Once true, isIdle reports false and the next empty queue ends
     * the scene.
     */
    private var rainActive = false
    /**
     * Looping sound started by ActionTask. The null checks in enter keep a repeated loop code from
     * starting a second copy. Codes 11 and 13 stop it, and so does doFinish.
     */
    private var music: Sound? = null
    /**
     * False only between BookFearTask.enter and the moment its animation reaches the fall frame,
     * so "book_fall" is sent once per fear reaction.
     */
    private var bookFallDone = true

    init {
        gravityEnabled = false
        walkSpeed = 0.65f
        getTargets().add(landscapeScene.grandmaActor)
    }

    /**
     * Queues sleep start (6), then a run of sleep loops (8), then sleep finish (7). The range 0..n
     * is inclusive, so a draw of 9 gives ten sleep loops.
     */
    private fun queueSitSequence() {
        addAction(ActionTask(6))
        for (i in 0..seededRandom.nextInt(8, 12)) {
            addAction(ActionTask(8))
        }
        addAction(ActionTask(7))
    }

    /**
     * True while the running command is sleep start or the sleep loop. Grandma's interaction
     * request is accepted only then.
     */
    private fun isInSleepAction(): Boolean {
        val cmd = currentCmd
        if (cmd is ActionTask) {
            val code = cmd.code
            if (code == 6 || code == 8) {
                return true
            }
        }
        return false
    }

    /**
     * True only for the plain bench stage, with no rain and no paired scene. This is what the
     * dog's request is answered with.
     */
    private fun isIdle(): Boolean {
        if (stage == 0 && !rainActive && currentPairedScene == null) {
            return true
        }
        return false
    }

    /**
     * Idle codes are the ones the "rain" event may drop from the queue: sit and bench idles 0..5,
     * the sleep loop, the balalaika and guitar loops, book idle, and the fear and surprise
     * reactions. Start and finish codes such as 6, 7, 13 or 17 stay, so the exit sequence still
     * closes the activity.
     */
    private fun isIdleAction(action: action.Action): Boolean {
        if (action !is ActionTask) {
            return false
        }
        val code = action.code
        if (code in 0..5 || listOf(8, 9, 14, 15, 18, 19, 20).contains(code)) {
            return true
        }
        return false
    }

    /**
     * Acts only if track 0 is playing sleep start or the sleep loop. It turns the head toward the
     * given actor (8000 passed as the duration argument), drops the running command, and queues
     * sleep finish, three bench_idle_1 animations and a ReturnAction.
     */
    private fun wakeUpFacing(actor: Actor) {
        if (listOf(animations[6], animations[8]).contains(trackNames[0])) {
            setHeadVariation(CharacterActor.HeadVariation.TARGET, actor, 8000)
            removeCmd()
            addAction(ActionTask(7))
            addAction(ActionTask(1))
            addAction(ActionTask(1))
            addAction(ActionTask(1))
            addAction(ReturnAction())
            setAction(ReturnAction())
        }
    }

    /**
     * Turning while in bench_sit uses "rotation/0" backward only. Forward gets no rotation
     * animation.
     */
    override fun getRotationAnimation(walkAnim: String, backward: Boolean): String? {
        if (walkAnim == animations[0]) {
            if (backward) {
                return "rotation/0"
            }
            return null
        }
        return super.getRotationAnimation(walkAnim, backward)
    }

    /**
     * Fires for approaches registered in setup. Only grandma coming within range wakes him, facing
     * her.
     */
    override fun onApproach(data: SpineVillageActor.ApproachData) {
        val approached = checkNotNull(data.cachedActor)
        if (approached.getName() == "grandma") {
            wakeUpFacing(approached)
        }
    }

    /**
     * Events other than the six subscribed names fall through with no effect.
     */
    override fun onEvent(e: EventBus.Event) {
        when (e.name) {
            "appear" -> {
                val actor = checkNotNull(e.sender).actor
                if (actor.getName() == "tractor") {
                    setHeadVariation(CharacterActor.HeadVariation.TARGET, actor)
                }
                return
            }
            "disappear" -> {
                val actor = checkNotNull(e.sender).actor
                // Resets the head to random only if it was still aimed at the leaving tractor, so
                // a different head target is kept.
                if (actor.getName() == "tractor" && getHeadTarget() == actor) {
                    setHeadVariation(CharacterActor.HeadVariation.RANDOM)
                }
                return
            }
            "rain" -> {
                rainActive = true
                removeCmd { action -> isIdleAction(action) }
                addAction(SetModeAction("run"))
                return
            }
            "dog_bark", "beware_road" -> {
                wakeUpFacing(checkNotNull(e.sender?.actor))
                return
            }
            "interaction_request" -> {
                val sender = checkNotNull(e.sender)
                val actor = sender.actor
                val script = checkNotNull(actor.getScript())
                if (actor == landscapeScene.grandmaActor && script is GrandmaScript) {
                    // Replies 1 only when grandma's script is ready and grandpa is asleep, else 0.
                    eventBus.dispatch(EventBus.Event("interaction_response", this, if (script.isReadyForInteraction() && isInSleepAction()) 1 else 0))
                } else if (actor == landscapeScene.dogActor && sender is DogActor && sender.visitedHuman == Character.GRANDPA) {
                    // The dog is answered only when it follows grandpa, and the answer is positive
                    // only for a dry, idle bench scene with no paired scene.
                    eventBus.dispatch(EventBus.Event("interaction_response", this, if (isIdle()) 1 else 0))
                }
                return
            }
        }
    }

    /**
     * Repeating bench_sit blends over 0.1 and switching into the apple idle cuts in at once.
     * Everything else uses the base delay.
     */
    override fun getTransitionDelay(cur: String, next: String): Float {
        if (cur == next && cur == animations[0]) {
            return 0.1f
        }
        if (next == animations[4]) {
            return 0f
        }
        return super.getTransitionDelay(cur, next)
    }

    override fun onQueueEmpty() {
        // Example: the balalaika stage leaves after elapsedTime passes 30, every other stage after
        // 180. Rain ends any stage at once.
        val timeLimit = if (stage == 2) 30f else 180f
        if (rainActive || elapsedTime > timeLimit) {
            // Each stage first plays its own finish animation. Stage 0 uses sleep finish.
            if (stage == 0) {
                addAction(ActionTask(7))
            } else if (stage == 1) {
                addAction(ActionTask(13))
            } else if (stage == 2) {
                addAction(ActionTask(11))
            } else if (stage == 3) {
                addAction(ActionTask(17))
            }
            addAction(GetUpTask())
            addAction(RouteAction(2))
            addAction(IdleAction())
            addAction(HomeInState())
            addAction(EndAction())
            return
        }
        if (stage != 0) {
            if (stage == 1) {
                // With an exclusive upper bound, variant is 2 or 3, giving code 14 or 15. These
                // are the two guitar loops, which ActionTask also treats as music codes.
                val variant = seededRandom.nextInt(2, 4)
                for (i in 0..seededRandom.nextInt(2, 5)) {
                    addAction(ActionTask(12 + variant))
                }
            } else if (stage == 2) {
                for (i in 0..seededRandom.nextInt(2, 5)) {
                    addAction(ActionTask(9))
                }
            } else if (stage == 3) {
                // Each round is book idle, a page turn, then a draw out of 16: 0 gives fear (1 in
                // 16), 1–2 surprise, 3–4 thought (2 in 16 each), and the other 11 values add no
                // reaction.
                for (i in 0..seededRandom.nextInt(7, 10)) {
                    addAction(ActionTask(18))
                    addAction(BookLeafTask())
                    val reaction = seededRandom.nextInt(16)
                    if (reaction == 0) {
                        addAction(BookFearTask())
                    } else if (reaction == 1 || reaction == 2) {
                        addAction(BookSurpriseTask())
                    } else if (reaction == 3 || reaction == 4) {
                        addAction(ActionTask(21))
                    }
                }
            }
            return
        }
        // One empty queue in five starts the sleep sequence. Otherwise a single idle from codes 1
        // up to the bound is queued.
        if (seededRandom.nextInt(5) == 0) {
            queueSitSequence()
            return
        } else {
            addAction(ActionTask(seededRandom.nextInt(1, 5)))
        }
    }

    /**
     * Music is stopped before the base finish, then both sticky events are cleared so later
     * subscribers no longer see grandpa on the bench or music playing.
     */
    override fun doFinish() {
        music?.stop()
        super.doFinish()
        eventBus.clearSticky("music_play")
        eventBus.clearSticky("grandpa_bench")
        eventBus.unsubscribe(this)
    }

    override fun setup() {
        direction = 1
        updateDirection()
        addAction(SkelManSkin())
        addAction(DefaultSkin())
        // Seat point: the x offset comes from landscapeScene for this actor, and y is fixed at 65.
        val dest = Vec2(landscapeScene.seatOffset(actor), 65.0f)
        // When flag 1 is already set, the actor is placed at the bench directly instead of
        // walking there.
        if (hasFlag(1)) {
            spawn(34, dest)
        } else {
            addHomeOutSpawn()
            // The stretch is skipped while an item is carried.
            if (mood.needsStretch() && !isCarryingItem()) {
                addAction(StretchAction())
            }
            val action = MoveAction(34, MoveAction.MoveType.MOVE_OFFSET_EXACT)
            action.setOffset(dest)
            addAction(action)
        }
        addAction(SitTask())
        // Opening animation per stage: guitar start (12), balalaika start (10) or book start (16).
        // Stage 0 starts straight from the sit.
        if (stage == 1) {
            addAction(ActionTask(12))
        } else if (stage == 2) {
            addAction(ActionTask(10))
        } else if (stage == 3) {
            addAction(ActionTask(16))
        }
        eventBus.subscribe("rain", this)
        eventBus.subscribe("appear", this)
        eventBus.subscribe("disappear", this)
        eventBus.subscribe("dog_bark", this)
        eventBus.subscribe("beware_road", this)
        eventBus.subscribe("interaction_request", this)
        val data = SpineVillageActor.ApproachData("grandma", dist = 100.0f)
        // Makes onApproach fire when grandma comes within 100 units.
        addApproach(data)
        // Sticky, so listeners subscribing later still learn that grandpa is on the bench until
        // doFinish clears it.
        eventBus.dispatch(EventBus.Event("grandpa_bench", this, sticky = true))
    }

    /**
     * Keeps the looping music following the actor every tick, even after it was stopped, since
     * music is not cleared.
     */
    override fun doTick(dt: Long) {
        super.doTick(dt)
        val current = music
        if (current != null) {
            updateSoundPosition(current)
        }
    }

    /**
     * Sleep, book idle, the reading reactions and the sleep reactions keep their own head motion
     * instead of tracking a target.
     */
    override fun shouldTrackHead(baseAnim: String): Boolean {
        if (listOf(
                animations[6], animations[7],
                animations[8], animations[18],
                animations[19], animations[20],
                animations[21], animations[23],
                animations[24], animations[25],
                animations[26]
            ).contains(baseAnim)) {
            return false
        }
        return super.shouldTrackHead(baseAnim)
    }

    override fun getAnimationSpeed(track: Int, name: String): Float {
        // Every bench animation divides out the base speed multiplier, e.g. a multiplier of 2
        // plays it at 0.5. Other names use the base speed.
        return if (name in animations) 1f / getBaseSpeedMultiplier() else super.getAnimationSpeed(track, name)
    }

    // Plays animations[code]; guitar and balalaika codes also drive the music loop
    internal inner class ActionTask(val code: Int) : action.Action() {
        override val name: String get() = "action($code)"

        override fun enter() {
            // Guitar and balalaika start codes announce music with a sticky event. The finish
            // codes 11 and 13 clear it.
            if (code == 10 || code == 12) {
                eventBus.dispatch(EventBus.Event("music_play", this@GrandpaBench, sticky = true))
            }
            // Codes 14 and 15 start the guitar loop only if no sound is held yet. This branch
            // plays the same animation as the end of enter and just returns early.
            if (music == null && code in 14 until 16) {
                music = playVillageSound("village_guitar_loop.ogg", true)
                playAnimation(0, animations[code], false)
                return
            } else if (music == null && code == 9) {
                music = playVillageSound("balalaika.ogg", true)
            } else if (code == 13 || code == 11) {
                eventBus.clearSticky("music_play")
                music?.stop()
            }
            playAnimation(0, animations[code], false)
        }

        override fun update(dt: Float) {
            updateTrack(0, dt)
            separateTargets(dt)
        }
    }

    internal inner class BookFearTask : action.Action() {
        override val name: String get() = "bookFear"

        override fun enter() {
            bookFallDone = false
            playAnimation(0, animations[19], false)
        }

        override fun update(dt: Float) {
            val entry = trackAnimations[0]
            // the book falls at frame 121 of the fear reaction (30 fps)
            if (!bookFallDone && entry != null && entry.getTrackTime() >= 121 / 30f) {
                bookFallDone = true
                eventBus.dispatch(EventBus.Event("book_fall", this@GrandpaBench))
            }
            updateTrack(0, dt)
            separateTargets(dt)
            // Sets the depth to the second coordinate of the nearest waypoint plus 1, so the actor
            // draws just past that node.
            actor.setWorldZ(waypointsSet.getNode(waypointsSet.findNearest(worldPosition)).position.toArray()[1] + 1f)
        }
    }

    internal inner class BookLeafTask : action.Action() {
        override val name: String get() = "bookLeafThrough"

        override fun enter() {
            // The pool holds a single name, so the page-turn sound is always the same.
            val name = RandomHelper.pick(arrayOf<String>("leaf_through1"))
            // The sound is delayed by 1200 (a Long) so it lines up with the page turn rather than
            // the start of the animation.
            playVillageSoundDelayed(1200L, name + ".ogg")
            playAnimation(0, animations[22], false)
        }

        override fun update(dt: Float) {
            updateTrack(0, dt)
        }
    }

    internal inner class BookSurpriseTask : action.Action() {
        override val name: String get() = "bookSurprise"

        override fun enter() {
            // One of two voice lines, picked at random and played once from the "ru/" folder.
            val path = RandomHelper.pick(arrayOf<String>("nu_i_nu", "yo_mayo"))
            playVillageSoundOnce("ru/" + path + ".ogg")
            playAnimation(0, animations[20], false)
        }

        override fun update(dt: Float) {
            updateTrack(0, dt)
        }
    }

    internal inner class GetUpTask : action.Action() {
        override val name: String get() = "getup"

        override fun enter() {
            // Reuses the sit animation with two extra flags for getting up. Unlike SitTask, this
            // is what the exit sequence runs before the route home.
            playAnimation(0, animations[0], false, false, true)
        }

        override fun update(dt: Float) {
            updateTrack(0, dt)
            separateTargets(dt)
        }
    }

    internal inner class SitTask : action.Action() {
        override val name: String get() = "sit"

        override fun enter() {
            // Plays after the walk or spawn in setup, and before any stage's opening animation.
            playAnimation(0, animations[0], false)
        }

        override fun update(dt: Float) {
            updateTrack(0, dt)
            separateTargets(dt)
        }
    }

    companion object {
    }


}

/*
 * Runs a scripted scene in which the character goes to the tree at waypoint 8 and kicks and shakes
 * it; in summer it also collects apples and then eats or juggles them. seededRandom and the
 * current season decide how many moves happen and which ones. setup builds the whole action queue.
 * Each TreeAction or MegaShakeAction plays a character animation on track 0, a matching animation
 * on the tree_spn skeleton and, for some autumn and winter moves, one on the tree_add overlay,
 * then waits for both main animations to finish before looping the tree's idle. A rain event
 * replaces the queue with an umbrella walk home, and an empty queue sends the character home while
 * doTick fades the overlay.
 */
package app.grandpa

import character.CharacterActor
import action.Action
import action.EndAction
import action.IdleAction
import action.RouteAction
import events.EventBus
import mood.Mood
import geom.Transform
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import color.ColorMath
import actors.ActorHandle
import kotlin.math.exp

/**
 * flags is handed to GrandpaScene; setup reads flag 1 through hasFlag to start at the tree instead
 * of walking from home.
 */
class AppleTree(
    controller: GrandpaDirector,
    actor: ActorHandle,
    mood: Mood,
    flags: Int = 0
) : GrandpaScene("grandpa_apple_tree", controller, actor, flags), EventBus.EventListener {
    /**
     * Set by onQueueEmpty and never cleared here; while true, doTick lowers the overlay alpha on
     * every tick.
     */
    private var fadingOut = false
    private val mood: Mood = mood
    /**
     * Overlay skeleton loaded in onEnter; until then it is null, so every use goes through safe
     * calls.
     */
    private var treeAddActor: ActorHandle? = null

    /**
     * Character animations indexed by TreeAction ids and adjustIndexForWinter: 0 kick, 1 shake, 2
     * mega shake, 3 juggle, 4 look in the sky, 5 and 6 the winter kick and mega shake, 7
     * collection, 8 eat. getAnimationSpeed, getRotationAnimation and getTransitionDelay test names
     * against this array.
     */
    private val animationNames = arrayOf(
        "mini_scene/kick_the_apple_tree",
        "apple/shake_apple_tree",
        "apple/shake_apple_tree_mega",
        "apple/juggle apples",
        "mini_scene/look_in_the_sky",
        "mini_scene/kick_the_winter_tree",
        "mini_scene/shake_winter_tree_mega",
        "apple/collection",
        "apple/eat"
    )

    /**
     * Tree skeleton animations chosen by getShakeIndexFor and MegaShakeAction; index 8 is the
     * looping idle that both completion checks restore.
     */
    private val actionNames = arrayOf(
        "kick_apple_tree",
        "shake_apple_tree",
        "shake_apple_tree_mega",
        "shake_apple_tree_mega2",
        "kick_autumn_tree",
        "shake_autumn_tree_mega",
        "kick_winter_tree",
        "shake_winter_tree_mega",
        "idle"
    )

    /**
     * Overlay animations indexed by getTreeAddIndexFor: 0 for the winter kick or shake, 1 for the
     * autumn mega shake, 2 for the winter mega shake.
     */
    private val shakeAnimationNames = arrayOf(
        "kick_winter_tree",
        "shake_autumn_tree_mega",
        "shake_winter_tree_mega"
    )

    /**
     * Only the exact name summer matches; it keeps the plain shake pick and adds the apple ending
     * in setup.
     */
    private val summerSeasons = listOf("summer")
    /**
     * Computed once at construction; for example scale 0.5 gives 2, which getAnimationSpeed
     * returns for every animation in animationNames.
     */
    private var speedFactor = 1f / scale

    override fun onEnter() {
        super.onEnter()
        loadUmbrella()
        // The overlay actor is looked up with the winter mega-shake animation name. It starts
        // hidden in onInit and is shown only when getTreeAddIndexFor returns an index.
        treeAddActor = loadSkeleton("tree_add", shakeAnimationNames[2], 1f)
    }

    /**
     * For this scene's animations a backward turn uses rotation/0 and a forward one gets null;
     * other walk animations are left to GrandpaScene.
     */
    override fun getRotationAnimation(walkAnim: String, backward: Boolean): String? {
        if (animationNames.contains(walkAnim)) {
            return if (backward) "rotation/0" else null
        }
        return super.getRotationAnimation(walkAnim, backward)
    }

    /**
     * Juggling and eating start with no delay after the previous animation; every other pair keeps
     * the base delay.
     */
    override fun getTransitionDelay(cur: String, next: String): Float {
        if (next == animationNames[3] || next == animationNames[8]) {
            return 0f
        }
        return super.getTransitionDelay(cur, next)
    }

    /**
     * Ignores events not named rain, and rain that arrives while stateClass is already HomeInState
     * or EndAction. Otherwise removeCmd drops the pending moves and the umbrella routine walks to
     * waypoint 2 and home.
     */
    fun onRain(e: EventBus.Event) {
        if (e.name == "rain") {
            val classes = listOf(CharacterActor.HomeInState::class, EndAction::class)
            if (classes.contains(stateClass)) return
            removeCmd()
            addAction(UmbrellaOpenAction())
            addAction(RouteAction(2))
            addAction(UmbrellaCloseAction())
            addAction(IdleAction())
            addAction(HomeInState())
            addAction(EndAction())
        }
    }

    /**
     * Starts the overlay fade and sends the character to waypoint 2, then idle, home and the scene
     * end.
     */
    override fun onQueueEmpty() {
        fadingOut = true
        addAction(RouteAction(2))
        addAction(IdleAction())
        addAction(HomeInState())
        addAction(EndAction())
    }

    /**
     * Hides the overlay so it shows only after an action calls setVisible(true); if treeAddActor
     * is still null the safe call does nothing.
     */
    override fun onInit() {
        super.onInit()
        eventBus.subscribe(this)
        val treeAdd = getTreeAddSpineObject()
        treeAdd?.setVisible(false)
    }

    /**
     * Builds the entire queue before super.setup(); seededRandom decides counts and variants, so
     * the same seed gives the same sequence.
     */
    override fun setup() {
        addAction(SkelManSkin())
        addAction(DefaultSkin())

        var number = 0
        // When flag 1 is already set, the character is placed directly at waypoint 8 facing
        // direction 1. Otherwise it walks there, and it only stretches first if it is raining and
        // carries no item.
        if (hasFlag(1)) {
            direction = 1
            updateDirectionStatic()
            spawn(8, 0f, -1f)
            // TreeAction(4) is the look into the sky, which plays no tree animation.
            addAction(TreeAction(4))
        } else {
            addHomeOutSpawn()
            if (mood.isRaining() && !isCarryingItem()) {
                addAction(StretchAction())
            }
            addAction(RouteAction(8))
        }

        // The loop runs number + 1 times because of <=; with number 2 it queues three kicks, each
        // followed by a look into the sky when the coin flip is true.
        run {
            number = seededRandom.nextInt(1, 3)
            var i = 0
            while (i <= number) {
                addAction(TreeAction(0))
                if (seededRandom.nextBoolean()) {
                    addAction(TreeAction(4))
                }
                i++
            }
        }

        // Winter sets both apple slots to zero alpha and queues number + 1 plain shakes plus one
        // mega shake. Spring and naked only hide the apples. Every other season name takes the
        // random mix below.
        val season = landscapeView.context.season.name
        if (season == "winter") {
            getTreeSpineObject().setSlotColorTransform("apple_1", ColorMath.fromAlpha(0f))
            getTreeSpineObject().setSlotColorTransform("apple_2", ColorMath.fromAlpha(0f))
            var i = 0
            number = seededRandom.nextInt(1, 3)
            while (i <= number) {
                addAction(TreeAction(1))
                i++
            }
            addAction(TreeAction(2))
        } else if (listOf("spring", "naked").contains(season)) {
            getTreeSpineObject().setSlotColorTransform("apple_1", ColorMath.fromAlpha(0f))
            getTreeSpineObject().setSlotColorTransform("apple_2", ColorMath.fromAlpha(0f))
        } else {
            var i = 0
            number = seededRandom.nextInt(3, 6)
            while (i <= number) {
                val pick = seededRandom.nextInt(3)
                // pick 0 is the plain shake, but outside summer it is turned into id 1, so there
                // it queues TreeAction(2) instead; for example autumn picks 0 and 1 both give
                // TreeAction(2), and 2 gives MegaShakeAction.
                val actionId = if (pick == 0 && !summerSeasons.contains(season)) 1 else pick
                when (actionId) {
                    0 -> addAction(TreeAction(1))
                    1 -> addAction(TreeAction(2))
                    2 -> addAction(MegaShakeAction())
                }
                i++
            }
            // Summer ends with the apple collection, then either juggling or eating on a coin
            // flip.
            if (summerSeasons.contains(season)) {
                addAction(TreeAction(7))
                if (seededRandom.nextBoolean()) {
                    addAction(TreeAction(3))
                } else {
                    addAction(TreeAction(8))
                }
            }
        }

        // The tree_shake event is dispatched before super.setup(). The rain listener is
        // registered only after the whole queue has been built.
        eventBus.dispatch(EventBus.Event("tree_shake", this, urgent = true))

        super.setup()
        eventBus.subscribe("rain", this)
    }

    /**
     * Converts milliseconds to seconds and subtracts dt/12 from the overlay alpha each tick, so an
     * alpha of 1 reaches 0 after about 12 seconds.
     */
    override fun doTick(timeMs: Long) {
        super.doTick(timeMs)
        val dt = timeMs.toFloat() / 1000f
        val treeAdd = getTreeAddSpineObject()
        if (fadingOut && treeAdd != null) {
            treeAdd.alpha = treeAdd.alpha - (dt / 12f)
        }
    }

    /**
     * Every value is cast to EventBus.Event; any other type throws ClassCastException.
     */
    override fun onEvent(value: Any) {
        onRain(value as EventBus.Event)
    }

    /**
     * Only this scene's own animations are scaled by speedFactor.
     */
    override fun getAnimationSpeed(track: Int, name: String): Float {
        if (animationNames.contains(name)) {
            return speedFactor
        }
        return super.getAnimationSpeed(track, name)
    }

    /**
     * Swaps the kick (0) and mega shake (2) for their winter versions; other ids and seasons pass
     * through. Example: 2 in winter becomes 6, mini_scene/shake_winter_tree_mega.
     */
    private fun adjustIndexForWinter(actionIndex: Int): Int {
        var result = actionIndex
        if (result == 0) {
            val season = landscapeView.context.season.name
            if (season == "winter") result = 5
        } else if (result == 2) {
            val season = landscapeView.context.season.name
            if (season == "winter") result = 6
        }
        return result
    }

    private fun getTreeSpineObject(): SpineObject {
        return getTreeActor().getSpineObject()
    }

    /**
     * The cast throws if no child named tree_spn exists or it is not an ActorHandle.
     */
    private fun getTreeActor(): ActorHandle {
        return container.getChildByName("tree_spn") as ActorHandle
    }

    private fun getTreeAddSpineObject(): SpineObject? {
        return treeAddActor?.getSpineObject()
    }

    // Returns -1 when the extra tree overlay has no animation for this action and season
    private fun getTreeAddIndexFor(animIndex: Int): Int {
        if (animIndex == 0) {
            val season = landscapeView.context.season.name
            if (season == "winter") return 0
        } else if (animIndex == 1) {
            val season = landscapeView.context.season.name
            if (season == "winter") return 0
        } else if (animIndex == 2 || animIndex == 3) {
            val season = landscapeView.context.season.name
            if (season == "autumn") return 1
            if (season == "winter") return 2
        }
        return -1
    }

    /**
     * Kick 0 becomes kick_autumn_tree (4) or kick_winter_tree (6), and shake ids 2 and 3 become
     * the autumn (5) or winter (7) mega shake. Anything else is used unchanged, so id 1 gives
     * shake_apple_tree and summer id 2 gives shake_apple_tree_mega.
     */
    private fun getShakeIndexFor(actionIndex: Int): Int {
        var result = actionIndex
        if (result == 0) {
            val season = landscapeView.context.season.name
            if (season == "autumn") result = 4
            else if (season == "winter") result = 6
        } else if (result == 2 || result == 3) {
            val season = landscapeView.context.season.name
            if (season == "autumn") result = 5
            else if (season == "winter") result = 7
        }
        return result
    }

    /**
     * Queued only from setup's random mix. It uses the same movement as TreeAction but picks its
     * tree animation from the season directly and always listens with treeShake2Event.
     */
    inner class MegaShakeAction : Action() {
        private val label = "shakeMega2"

        override val name: String get() = label

        override fun update(dt: Float) {
            // Ease the actor towards the spot in front of the tree
            val wp = waypointsSet.getNode(8).getPosition()
            val targetX = wp.getData()[0]
            actor.worldX = targetX + (actor.worldX - targetX) * exp(-dt * 2f)
            val targetZ = wp.getData()[1] - 1f
            actor.worldZ = targetZ + (actor.worldZ - targetZ) * exp(-dt * 2f)
            val vel = velocity
            // Damps velocity by 0.7 on every update so leftover motion dies out while the actor is
            // held near the tree.
            velocity = Transform(vel.getData()[0] * 0.7f, vel.getData()[1] * 0.7f, vel.getData()[2] * 0.7f)
            runUntil(dt, ::megaReturnToIdle)
            // The overlay copies the actor's freshly eased position, one unit lower in z.
            treeAddActor?.worldX = actor.worldX
            treeAddActor?.worldY = actor.worldY
            treeAddActor?.worldZ = actor.worldZ - 1f
        }

        override fun enter() {
            // Zeroes the x and z velocity in place before the animations start; the y component is
            // left alone.
            val vel = velocity
            vel.getData()[0] = 0f
            vel.getData()[2] = 0f

            val animIndex = adjustIndexForWinter(2)
            val track = this@AppleTree.playAnimation(0, animationNames[animIndex], false)
            track?.setListener(::treeShake2Event)

            val season = landscapeView.context.season.name
            // Autumn 5 and winter 7 match getShakeIndexFor(2), but any other season plays
            // shake_apple_tree_mega2 (index 3), not the shake_apple_tree_mega that TreeAction(2)
            // uses.
            val shakeIdx = when (season) {
                "autumn" -> 5
                "winter" -> 7
                else -> 3
            }
            val shake = getTreeSpineObject().setAnimation(0, actionNames[shakeIdx], false, false)
            shake.setListener(::kick2Event)

            // Only autumn and winter return an overlay index here; elsewhere the overlay stays
            // hidden.
            val addIdx = getTreeAddIndexFor(2)
            if (addIdx >= 0) {
                treeAddActor?.setVisible(true)
                treeAddActor?.setScale(actor.scale)
                val add = getTreeAddSpineObject()
                add?.setAnimation(0, shakeAnimationNames[addIdx], false, false)
            }
        }

        /**
         * Returns false while the character's track 0 or the tree's track 0 is unfinished; a null
         * tree entry counts as finished. Once both are done, it loops the tree idle and returns
         * true to runUntil.
         */
        private fun megaReturnToIdle(): Boolean {
            val track0 = trackAnimations()[0]
            val mainAnimation = this@AppleTree.getTreeSpineObject().getState().getCurrent(0)
            if ((track0?.isComplete == false) || (mainAnimation != null && mainAnimation.isComplete == false)) {
                return false
            }
            this@AppleTree.getTreeSpineObject().setAnimation(0, this@AppleTree.actionNames[8], true, false)
            return true
        }

        private fun treeShake2Event(ts: SpineAnimationState, trackIndex: Int, entry: SpineTrackEntry, evtName: String) {
            // Only "snd" events raised on track 5 play a sound. Each playback goes through
            // playVillageSound.
            if (trackIndex == 5 && evtName == "snd") {
                val track = this@AppleTree.playVillageSound("treeshake2.ogg")
                this@AppleTree.updateSoundPosition(track)
            }
        }

        private fun kick2Event(ts: SpineAnimationState, trackIndex: Int, entry: SpineTrackEntry, evtName: String) {
            if (trackIndex == 5 && evtName == "snd") {
                val track = this@AppleTree.playVillageSound("kick2.ogg")
                this@AppleTree.updateSoundPosition(track)
            }
        }
    }

    /**
     * actionIndex is an index into animationNames before the winter swap: 0 to 2 also animate the
     * tree, while 3, 4, 7 and 8 only animate the character.
     */
    inner class TreeAction(private val actionIndex: Int) : Action() {
        private val description = "action(${actionIndex})"

        override val name: String get() = description

        override fun update(dt: Float) {
            // Ease the actor towards the spot in front of the tree
            val wp = waypointsSet.getNode(8).getPosition()
            val targetX = wp.getData()[0]
            // Each update keeps exp(-2 dt) of the gap to the target; with dt 0.5 the factor
            // exp(-1) leaves about 37 percent, so the actor slides in rather than jumping.
            actor.worldX = targetX + (actor.worldX - targetX) * exp(-dt * 2f)
            val targetZ = wp.getData()[1] - 1f
            actor.worldZ = targetZ + (actor.worldZ - targetZ) * exp(-dt * 2f)
            val vel = velocity
            velocity = Transform(vel.getData()[0] * 0.7f, vel.getData()[1] * 0.7f, vel.getData()[2] * 0.7f)
            runUntil(dt, ::returnToIdle)
            treeAddActor?.worldX = actor.worldX
            treeAddActor?.worldY = actor.worldY
            treeAddActor?.worldZ = actor.worldZ - 1f
        }

        override fun enter() {
            val vel = velocity
            vel.getData()[0] = 0f
            vel.getData()[2] = 0f

            // Example: actionIndex 0 in winter becomes 5 and gets kickEvent; the tree plays
            // kick_winter_tree, and the overlay plays kick_winter_tree too.
            val animIndex = adjustIndexForWinter(actionIndex)
            val track = this@AppleTree.playAnimation(0, animationNames[animIndex], false)
            // Only indexes 0, 1, 2 and 5 attach a sound listener to the character track.
            when (animIndex) {
                0, 5 -> track?.setListener(::kickEvent)
                1 -> track?.setListener(::treeShakeEvent)
                2 -> track?.setListener(::treeShake2Event)
            }

            // Only the kick and shake actions move the tree itself
            if (actionIndex < 3) {
                val shakeIndex = getShakeIndexFor(actionIndex)
                val shake = getTreeSpineObject().setAnimation(0, actionNames[shakeIndex], false, false)
                // Whatever the move, snd events on the tree track play kick2.ogg.
                shake.setListener(::kick2Event)
                val addIdx = getTreeAddIndexFor(actionIndex)
                if (addIdx >= 0) {
                    treeAddActor?.setVisible(true)
                    treeAddActor?.setScale(actor.scale)
                    val add = getTreeAddSpineObject()
                    add?.setAnimation(0, shakeAnimationNames[addIdx], false, false)
                }
            }
        }

        /**
         * Plays kick.ogg and places it with updateSoundPosition, the same pattern the other
         * listeners use with their own files.
         */
        private fun kickEvent(ts: SpineAnimationState, trackIndex: Int, entry: SpineTrackEntry, evtName: String) {
            if (trackIndex == 5 && evtName == "snd") {
                val track = this@AppleTree.playVillageSound("kick.ogg")
                this@AppleTree.updateSoundPosition(track)
            }
        }

        private fun treeShakeEvent(ts: SpineAnimationState, trackIndex: Int, entry: SpineTrackEntry, evtName: String) {
            if (trackIndex == 5 && evtName == "snd") {
                val track = this@AppleTree.playVillageSound("treeshake.ogg")
                this@AppleTree.updateSoundPosition(track)
            }
        }

        private fun treeShake2Event(ts: SpineAnimationState, trackIndex: Int, entry: SpineTrackEntry, evtName: String) {
            if (trackIndex == 5 && evtName == "snd") {
                val track = this@AppleTree.playVillageSound("treeshake2.ogg")
                this@AppleTree.updateSoundPosition(track)
            }
        }

        private fun kick2Event(ts: SpineAnimationState, trackIndex: Int, entry: SpineTrackEntry, evtName: String) {
            if (trackIndex == 5 && evtName == "snd") {
                val track = this@AppleTree.playVillageSound("kick2.ogg")
                this@AppleTree.updateSoundPosition(track)
            }
        }

        /**
         * runUntil calls this on every update; it reports completion only when both track 0
         * entries are complete, and then switches the tree to its looping idle animation.
         */
        private fun returnToIdle(): Boolean {
            val track0 = trackAnimations()[0]
            val mainAnimation = this@AppleTree.getTreeSpineObject().getState().getCurrent(0)
            if ((track0?.isComplete == false) || (mainAnimation != null && mainAnimation.isComplete == false)) {
                return false
            }
            this@AppleTree.getTreeSpineObject().setAnimation(0, this@AppleTree.actionNames[8], true, false)
            return true
        }
    }

    companion object
}

/*
 * Stages the village scenes: playShot poses actors for a still shot, and playTrack starts scripted
 * behaviour for a season and then sets the stage fog. Every actor setup is registered through
 * whenReady on a handle held by the shared LifePart, so each one runs with that actor's
 * ActorHandle. Shot setups place an actor relative to a map node, set one non-looping animation,
 * stop its entry and write trackTime so the pose holds at one moment; some also tint or light the
 * spine. Track setups attach a controller with runScript and hand it a season script.
 */
package character

import app.cat.actor.CatScheduler
import app.cat.actor.CatTreeBird
import cat.CatWinterScript
import app.dog.RunInScript
import dog.DogFeedScript
import app.dog.WalkAcrossScript
import app.dog.ScriptHost
import app.grandma.GrandmaController
import app.grandma.GrandmaBench
import app.grandma.GrandmaMilkCow
import app.grandpa.GrandpaFishing
import app.grandpa.GrandpaDirector
import app.grandpa.GrandpaSkiActor
import app.grandpa.IceSkatingScene
import app.grandpa.GrandpaWorkoutScene
import app.village.horse.HorseActor
import app.village.horse.ScriptHorseController
import village.cow.CowActor
import village.cow.WanderController
import actors.ActorHandle
import geom.Vec2
import color.ColorMath
import lighting.applyLight
import scene.SceneFlags
import landscape.GameContext
import map.MapController
import animation.AnimationNames
import rs.core.task.DelayTimer
import rs.core.task.Timer
import rs.core.task.TimerEvent

/**
 * Holds no state of its own; every scene, map, actor and factory lookup goes through life.
 */
class VillageDirector(private val life: LifePart) {
    /**
     * Read from life on each access rather than cached, as is sceneMap below.
     */
    val gameContext: GameContext
        get() = life.gameContext
    val sceneMap: MapController
        get() = life.mapController

    /**
     * Night still: flags the scene, makes sure the snowman spine is attached, dims ambient light
     * to 0.25, filters the sky colour, aims the camera, then freezes and tints the snowman before
     * posing four actors around node 0.
     */
    private fun applyNewYearShot() {
        SceneFlags.newYearActive = true
        // checkNotNull throws IllegalStateException when life has no snowman spine, so this shot
        // cannot run without one.
        val spine = checkNotNull(life.snowmanSpine)
        // Attaches only when the spine has no parent yet, so replaying the shot does not add it
        // twice; the parent lookup further down depends on this step.
        if (spine.parent == null) life.factory.addSnowmanSpine(spine)

        val context = gameContext.context
        context.light.ambient.setIntensity(0.25)
        val skyColor = 0x6C798A
        context.colorFilter.setColor(skyColor)

        // Set camera for the New Year shot
        val camera = gameContext.world.camera()
        val focusXFactor = 0.68f
        val focusYOffset = 60f
        // Focus x is 68 percent of camera width and y sits 60 world-scaled units above the bottom;
        // a 1000 by 600 camera at scale 1 gives (680, 540).
        camera.focus = Vec2(camera.width * focusXFactor, camera.height - focusYOffset * gameContext.world.scale)
        camera.zoom = 60f
        camera.refresh()
        camera.apply()

        // Hide the tree and freeze spine
        life.treeActor.visible = false
        spine.playing = false
        // The cast fails if the parent is some other type, and checkNotNull throws if there is
        // none.
        val parent = checkNotNull(spine.parent as ActorHandle?)
        parent.direction = 2
        parent.x += 0.0f
        parent.setFlipped(false)
        val colorTransform = spine.requestColorTransform()
        val tintColor = 8422819
        val blend = 1.0f
        // Full blend of 1.0 with tintColor; the dog and cat below get this same value, while
        // grandpa and grandma get 9474192.
        ColorMath.tint(colorTransform, tintColor, blend)
        spine.colorTransform = colorTransform
        // Anchor is node 0 shifted by 50 in x and by 50 in the second component, which later
        // becomes worldZ. With node 0 at (0, 0) the anchor is (50, 50), grandpa stands at (-30,
        // 50), grandma at (50, 50), and the cat, placed from node 0 directly, at (-100, 50).
        val anchor = Vec2(sceneMap.node(0).position())
        val dx = 50
        anchor.components()[0] += dx
        val dz = 50f
        anchor.components()[1] += dz
        // Both grandparents hold the same animation at the same track time and differ only in
        // skin, x offset and facing.
        life.grandpaActor.whenReady { grandpa ->
            this.setupWinterPattyCake(anchor, 9474192, grandpa)
        }

        life.grandmaActor.whenReady { grandma ->
            this.setupWinterPlayer(anchor, 9474192, grandma)
        }


        life.dogActor.whenReady { setupHowlingDog(this, tintColor, it) }
        life.catActor.whenReady { setupSeatLick(this, tintColor, it) }
        return
    }

    /**
     * Poses the cat at the start of the seat lick loop, 100 left of node 0 with 50 added to z,
     * tinted with the shot colour.
     */
    private fun setupSeatLick(director: VillageDirector, color: Int, actor: ActorHandle) {
        val point = director.sceneMap.node(0).position()
        val dx = 100
        val resultX = point.components()[0] - dx
        actor.worldX = resultX
        val dz = 50f
        actor.worldZ = point.components()[1] + dz
        actor.direction = 2
        val spine = actor.spineObject
        // Every pose method sets the animation with loop false, stops the entry and then writes
        // trackTime, so the skeleton shows one fixed moment instead of playing.
        val entry = spine.setAnimation(0, "seat/seat_lick_front_loop", false)
        entry.stop()

        // 0 / 30f divides an integer zero by a float, giving 0f, the first moment of the
        // animation.
        entry.trackTime = 0 / 30f
        val colorTransform = spine.requestColorTransform()
        val blend = 1.0f
        ColorMath.tint(colorTransform, color, blend)
        spine.colorTransform = colorTransform
        return
    }

    /**
     * Grandpa's winter pose: slot colour transforms are reset before the skin change so earlier
     * slot tints do not carry into the shot.
     */
    private fun setupWinterPattyCake(target: Vec2, color: Int, actor: ActorHandle) {
        val spine = actor.spineObject
        val items = AnimationNames.slotNames()
        for (name in items) {
            // A fresh array is built for each slot, so no two slots share one matrix instance.
            val matrix = floatArrayOf(1.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f)
            spine.setSlotColorTransform(name, matrix)
        }
        val skin = "winter2"
        actor.spineObject.skeleton.setSkin(skin)
        // Resetting to the setup pose after setSkin makes the skeleton show the new skin's
        // attachments.
        spine.skeleton.setToSetupPose()
        val dx = 80
        val resultX = target.components()[0] - dx
        actor.worldX = resultX
        actor.worldZ = target.components()[1]
        actor.direction = 2
        val entry = spine.setAnimation(0, "patty_cake/confused", false)
        entry.stop()

        // 124 / 30f is about 4.13, so grandpa holds the confused pose that far into the track.
        entry.trackTime = 124 / 30f
        val colorTransform = spine.requestColorTransform()
        val blend = 1.0f
        ColorMath.tint(colorTransform, color, blend)
        spine.colorTransform = colorTransform
        return
    }

    /**
     * Grandma stands exactly on the anchor facing direction 1, opposite grandpa's 2, and holds the
     * same confused moment.
     */
    private fun setupWinterPlayer(target: Vec2, color: Int, actor: ActorHandle) {
        val skin = "winter"
        actor.spineObject.skeleton.setSkin(skin)
        actor.worldX = target.components()[0]
        actor.worldZ = target.components()[1]
        actor.direction = 1
        val entry = actor.spineObject.setAnimation(0, "patty_cake/confused", false)
        entry.stop()

        entry.trackTime = 124 / 30f
        val colorTransform = actor.spineObject.requestColorTransform()
        val blend = 1.0f
        ColorMath.tint(colorTransform, color, blend)
        actor.spineObject.colorTransform = colorTransform
        return
    }

    /**
     * Places the dog apart from the group, 50 left of node 13 and 450 lower in z, and holds the
     * howl at 56 / 30f, about 1.87.
     */
    private fun setupHowlingDog(director: VillageDirector, color: Int, actor: ActorHandle) {
        val point = director.sceneMap.node(13).position()
        val dx = 50
        val resultX = point.components()[0] - dx
        actor.worldX = resultX
        val dz = 450
        val resultZ = point.components()[1] - dz
        actor.worldZ = resultZ
        actor.visible = true
        actor.direction = 1
        val spine = actor.spineObject
        val entry = spine.setAnimation(0, "idle/howls", false)
        entry.stop()
        entry.trackTime = 56 / 30f
        val colorTransform = spine.requestColorTransform()
        val blend = 1.0f
        ColorMath.tint(colorTransform, color, blend)
        spine.colorTransform = colorTransform
        return
    }

    /**
     * Daytime stills with no tint: grandparents on the node 34 bench, dog by node 5, cat at node 8
     * and cow by node 42.
     */
    private fun applySummerShot() {
        life.grandpaActor.whenReady { actor ->
            setupBenchSleep(this, actor)
        }
        life.grandmaActor.whenReady { actor ->
            setupBenchIdle(this, actor)
        }
        life.dogActor.whenReady { actor ->
            setupLyingDog(this, actor)
        }
        life.catActor.whenReady { actor ->
            setupTreeIdle(this, actor)
        }
        life.cowActor.whenReady { actor ->
            setupPastureGrazing(this, actor)
        }
        return
    }

    /**
     * Grandpa holds the sleep start animation at 60 / 30f, which is 2.0, while grandma in the next
     * method holds bench idle at 0.
     */
    private fun setupBenchSleep(director: VillageDirector, actor: ActorHandle) {
        val point = director.sceneMap.node(34).position()
        // X comes from the life part's seat offset for this actor, so grandpa and grandma
        // each take their own seat on the node 34 bench.
        val resultX = point.components()[0] + director.life.seatOffset(actor)
        actor.worldX = resultX
        // Both bench sitters share this z offset of 65, so only the seat offset separates them in
        // x.
        val dz = 65f
        actor.worldZ = point.components()[1] + dz
        actor.visible = true
        actor.direction = 1
        val entry = actor.spineObject.setAnimation(0, "bench/bench_sleep_start", false)
        entry.stop()

        entry.trackTime = 60 / 30f
        return
    }

    private fun setupBenchIdle(director: VillageDirector, actor: ActorHandle) {
        val point = director.sceneMap.node(34).position()
        val resultX = point.components()[0] + director.life.seatOffset(actor)
        actor.worldX = resultX
        val dz = 65f
        actor.worldZ = point.components()[1] + dz
        actor.visible = true
        actor.direction = 1
        val entry = actor.spineObject.setAnimation(0, "bench/idle", false)
        entry.stop()

        entry.trackTime = 0 / 30f
        return
    }

    private fun setupLyingDog(director: VillageDirector, actor: ActorHandle) {
        // The dog lies 180 to the right of node 5, at the node's own z.
        val point = director.sceneMap.node(5).position()
        val dx = 180
        val resultX = point.components()[0] + dx
        actor.worldX = resultX
        actor.worldZ = point.components()[1]
        actor.visible = true
        actor.direction = 1
        val entry = actor.spineObject.setAnimation(0, "idle/lie_default", false)
        entry.stop()

        entry.trackTime = 0 / 30f
        return
    }

    private fun setupTreeIdle(director: VillageDirector, actor: ActorHandle) {
        val pathPoint = director.sceneMap.node(8).position()
        // Takes x and z straight from the node point, with no offset.
        actor.setWorldPositionXZ(pathPoint)
        actor.visible = true
        actor.direction = 2
        val entry = actor.spineObject.setAnimation(0, "idle/tree_idle", false)
        entry.stop()

        entry.trackTime = 0 / 30f
        return
    }

    private fun setupPastureGrazing(director: VillageDirector, actor: ActorHandle) {
        val point = director.sceneMap.node(42).position()
        val dx = 150
        val resultX = point.components()[0] + dx
        actor.worldX = resultX
        val resultZ = point.components()[1]
        actor.worldZ = resultZ
        actor.visible = true
        actor.direction = 1
        // Instead of a fixed tint, the cow is lit as the ground layer for its distance in metres,
        // and applyColorTransform then pushes that result onto the spine.
        val spine = actor.spineObject
        val colorTransform = spine.requestColorTransform()
        val context = director.gameContext.context
        val distance = actor.distanceMeters
        val layer = "ground"
        context.applyLight(colorTransform, distance, layer)
        spine.applyColorTransform()
        val entry = spine.setAnimation(0, "pasture/default_head_pinching_grass", false)
        entry.stop()
        entry.trackTime = 0 / 30f
        return
    }

    /**
     * Summer track runs live scripts instead of frozen poses; the cat gets no script here.
     */
    private fun applySummerTrack() {
        life.grandpaActor.whenReady { actor ->
            setupFlowerPicking(this, actor)
        }
        life.grandmaActor.whenReady { actor ->
            setupGrandmaBench(this, actor)
        }
        life.dogActor.whenReady { actor ->
            setupResting(this, actor)
        }
        life.cowActor.whenReady { actor ->
            setupFarGrazing(this, actor)
        }
        return
    }

    /**
     * The director script starts on the actor first, so the golden fish script is then run inside
     * a director that is already running.
     */
    private fun setupFlowerPicking(director: VillageDirector, actor: ActorHandle) {
        val grandpaScene = GrandpaDirector(actor)
        grandpaScene.setSeasonOverride("naked_flowers")
        actor.runScript(grandpaScene)
        val goldenFishScene = GrandpaFishing(grandpaScene, director.life.grandpaActor, 1)
        goldenFishScene.catchType = "goldenFish"
        grandpaScene.runScript(goldenFishScene)
        return
    }

    private fun setupGrandmaBench(director: VillageDirector, actor: ActorHandle) {
        val grandmaScene = GrandmaController(actor)
        actor.runScript(grandmaScene)
        // The bench script is attached only after the controller is running on the actor.
        grandmaScene.attach(GrandmaBench(grandmaScene, director.life.grandmaActor, 0, 1))
        return
    }

    /**
     * The dog is placed 180 left of node 18 and 10 lower in z before the walk script is set, so
     * the walk begins from that spot.
     */
    private fun setupResting(director: VillageDirector, actor: ActorHandle) {
        val dogScript = ScriptHost(actor)
        actor.runScript(dogScript)
        val node = director.life.mapController.node(18)
        val point = node.position()
        val resultX = point.components()[0] - 180
        actor.worldX = resultX
        val resultZ = point.components()[1] - 10
        actor.worldZ = resultZ
        actor.visible = true
        actor.direction = 2
        dogScript.setScript(WalkAcrossScript(director.life.dogActor))
        return
    }

    /**
     * The cow starts with type 0 and the far_graze start animation under a wander controller.
     */
    private fun setupFarGrazing(director: VillageDirector, actor: ActorHandle) {
        val cowScene = WanderController(actor)
        actor.runScript(cowScene)
        val startType = 0
        val cowActor = CowActor(director.life.cowActor, startType)
        cowActor.startAnimation = "far_graze"
        cowScene.runScript(cowActor)
        return
    }

    /**
     * Winter track gives every actor a script, including the horse.
     */
    private fun applyWinterTrack() {
        life.grandpaActor.whenReady { actor ->
            setupRunThrough(actor)
        }
        life.grandmaActor.whenReady { actor ->
            setupStandingWait(actor)
        }
        life.dogActor.whenReady { actor ->
            setupDelayedEntry(this, actor)
        }
        life.catActor.whenReady { actor ->
            setupHerdWalk(actor)
        }
        life.horseActor.whenReady { actor ->
            setupFarWalk(this, actor)
        }
        return
    }

    private fun setupRunThrough(actor: ActorHandle) {
        val grandpaScene = GrandpaDirector(actor)
        actor.runScript(grandpaScene)
        val skiScript = GrandpaSkiActor(grandpaScene, actor, grandpaScene.mood, 1)
        skiScript.setSequence("run_through")
        // The timer is started before the ski script runs, so its delay counts from this setup,
        // and the jump scene then runs on the same grandpa director.
        val timer: Timer = DelayTimer(2700L)
        // After the delay the grandpa switches to the jump sequence
        timer.setOnFinishCallbackFun { evt: TimerEvent ->
            val jumpScene = IceSkatingScene(grandpaScene, actor, grandpaScene.mood, 1)
            jumpScene.setCurrentAnim("jump")
            grandpaScene.runScript(jumpScene)
        }
        timer.start()
        grandpaScene.runScript(skiScript)
        return
    }

    private fun setupStandingWait(actor: ActorHandle) {
        val grandmaScene = GrandmaController(actor)
        actor.runScript(grandmaScene)
        // Grandma's controller gets only an unsigned delay of 3; no other script is attached.
        val delay = 3.toUInt()

        grandmaScene.setDelay(delay)
        return
    }

    private fun setupDelayedEntry(director: VillageDirector, actor: ActorHandle) {
        val dogScript = ScriptHost(actor)
        actor.runScript(dogScript)
        // A delay of zero, widened to Long for RunInScript, so the run-in starts with no wait.
        val delay = 0
        dogScript.setScript(RunInScript(director.life.dogActor, delay.toLong()))
        return
    }

    private fun setupHerdWalk(actor: ActorHandle) {
        val catScheduler = CatScheduler(actor)
        actor.runScript(catScheduler)
        catScheduler.playScript(CatWinterScript(actor))
        return
    }

    private fun setupFarWalk(director: VillageDirector, actor: ActorHandle) {
        val horseScheduler = ScriptHorseController(actor)
        actor.runScript(horseScheduler)
        // The horse starts with type 6 and the far_walk start variant.
        val startType = 6
        val horseActor = HorseActor(director.life.horseActor, startType)
        horseActor.setStartVariant("far_walk")
        horseScheduler.add(horseActor)
        return
    }

    /**
     * Autumn is the only track for which playTrack turns fog on.
     */
    private fun applyAutumnTrack() {
        life.grandpaActor.whenReady { actor ->
            setupAutumnScene(this, actor)
        }
        life.cowActor.whenReady { actor ->
            initCow(actor)
        }
        life.catActor.whenReady { actor ->
            initAnimalAction(actor)
        }
        life.dogActor.whenReady { actor ->
            initFeedScript(this, actor)
        }
        return
    }

    private fun setupAutumnScene(director: VillageDirector, actor: ActorHandle) {
        val grandpaScene = GrandpaDirector(actor)
        actor.runScript(grandpaScene)
        val workoutScene = GrandpaWorkoutScene(
            grandpaScene,
            director.life.grandpaActor,
            1,
            grandpaScene.mood,
            1
        )
        workoutScene.season = "autumn"
        grandpaScene.runScript(workoutScene)
        return
    }

    /**
     * Grandma's milking is registered only inside the cow's ready callback, so it waits for the
     * cow and then for grandma before it runs.
     */
    private fun initCow(actor: ActorHandle) {
        val cowScene = WanderController(actor)
        actor.runScript(cowScene)
        life.grandmaActor.whenReady { grandma ->
            initInstantMilk(this, grandma)
        }
        return
    }

    private fun initInstantMilk(director: VillageDirector, actor: ActorHandle) {
        val milkScene = GrandmaController(actor)
        actor.runScript(milkScene)
        // The milking script is built with 3 and switched to instant_milk mode before being
        // attached.
        val milkScript = GrandmaMilkCow(milkScene, director.life.grandmaActor, 3).apply { setMode("instant_milk") }
        milkScene.attach(milkScript)
        return
    }

    private fun initAnimalAction(actor: ActorHandle) {
        val catScheduler = CatScheduler(actor)
        actor.runScript(catScheduler)
        catScheduler.playScript(CatTreeBird(actor))
        return
    }

    /**
     * The dog runs the feed script under a fresh ScriptHost.
     */
    private fun initFeedScript(director: VillageDirector, actor: ActorHandle) {
        val feedScene = ScriptHost(actor)
        actor.runScript(feedScene)
        feedScene.setScript(DogFeedScript(director.life.dogActor))
    }

    /**
     * Only two shot ids are handled; any other id does nothing.
     */
    fun playShot(shotId: String) {
        if (shotId == "village_summer") {
            applySummerShot()
        } else if (shotId == "village_new_year") {
            applyNewYearShot()
        }
    }

    /**
     * An unknown track id starts no scripts but still reaches the fog settings below.
     */
    fun playTrack(trackId: String) {
        when (trackId) {
            "summer" -> applySummerTrack()
            "winter" -> applyWinterTrack()
            "autumn" -> applyAutumnTrack()
        }

        val fogSettings = this.gameContext.game.stage.fog()
        // Fog is enabled only for autumn; density 0.16, distance 250 and falloff 0.5 are written
        // on every call, even when fog ends up disabled.
        val enabled = trackId == "autumn"
        fogSettings.setEnabled(enabled)
        val density = 0.16f
        fogSettings.setDensity(density)
        val distance = 250f
        fogSettings.setDistance(distance)
        val falloff = 0.5f
        fogSettings.setFalloff(falloff)
        return
    }
}

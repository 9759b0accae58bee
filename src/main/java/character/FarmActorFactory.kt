/*
 * Builds the farm's animated actors and scenery for the village landscape, reading the container,
 * landscape view and shadow color from the LifePart each time they are used. Each create* method
 * configures a new ActorHandle with its asset folder, skeleton files, first animation, layer and
 * scale. It then registers onLoad callbacks that add timed sound events and onReady callbacks that
 * set skins and shadow tints before adding the actor to the container. The load* methods return a
 * SpineLoadTask for one skeleton from grandpa.zip and pass its object to the caller only if the
 * task was not cancelled and succeeded. The add*Spine methods wrap such objects in ActorHandles
 * placed at numbered map points, with the skin chosen from the current season's name.
 */
package character

import actors.ActorHandle
import platform.BuildFlags
import app.chicken.Chicken
import color.ColorMath
import color.Colors
import geom.Vec2
import app.grandpa.GrandpaDirector
import app.grandpa.SnowmanScene
import landscape.LandscapeView
import rs.core.event.EventListener
import rs.core.task.TaskEvent
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.Polyline
import rs.lib.mp.pixi.Quad
import rs.lib.mp.spine.SpineAnimationData
import rs.lib.mp.spine.SpineLoadTask
import rs.lib.mp.spine.SpineObject

class FarmActorFactory(private val life: LifePart) {

    /**
     * These are getters, not stored fields, so each access goes back to life and follows whatever
     * container, landscape or view it returns at that moment.
     */
    private val container: Container
        get() = life.getContainer()

    private val villageLandscape: VillageLandscape
        get() = life.getVillageLandscape()

    private val view: LandscapeView
        get() = villageLandscape.view

    /**
     * All load* methods read their skeletons from this one archive under the "grandpa" folder
     * name, so moving the archive affects every loaded scenery piece.
     */
    private val grandpaZipPath: String
        get() = villageLandscape.assetsPath() + "/grandpa.zip"

    /**
     * The cat starts at world position (-54, 0, 326), the same spot given to the dog, and gets the
     * "orange" skin once ready.
     */
    fun createCat(): ActorHandle =
        ActorHandle(view).apply {
            setName("cat")
            setAssetName("cat")
            setFolder("cat")
            setSkeletonFiles(arrayOf("cat.skel"))
            setAnimation("walk/default")
            setLayer(2)
            setScale(0.32812497f)
            setWorldX(-54f)
            setWorldY(0f)
            setWorldZ(326f)
            // Skinning and adding to the container wait for the ready callback, because the spine
            // object is only queried there.
            callbacks().onReady { actor ->
                val spine = actor.getSpineObject()
                spine.getSkeleton().setSkin("orange")
                container.addChild(actor)
            }
        }

    /**
     * skel is the skeleton base name without extension: "hen" becomes "hen.skel". All chickens
     * share name, folder and asset, and are not interactive.
     */
    fun createChicken(skel: String): ActorHandle =
        ActorHandle(view).apply {
            setName("chicken")
            setAssetName("chicken")
            setFolder("chicken")
            setSkeletonFiles(arrayOf("$skel.skel"))
            setAnimation("walk")
            setLayer(1)
            setScale(0.1f)
            setInteractive(false)
            callbacks().onReady { actor ->
                val spine = actor.getSpineObject()
                // The "circle" attachment is tinted with the landscape's shadow color, so chickens
                // match the other actors' shadows.
                spine.setAttachmentColor("circle", life.getShadowColor())
                container.addChild(actor)
            }
            // The Chicken script is attached from the builder itself, right after the ready
            // callback is registered, not from inside that callback.
            runScript(Chicken(this))
        }

    /**
     * The cow gets no world position here, unlike the cat and dog, and only its "shadow"
     * attachment is tinted when ready.
     */
    fun createCow(): ActorHandle =
        ActorHandle(view).apply {
            setName("cow")
            setAssetName("cow")
            setFolder("cow")
            setSkeletonFiles(arrayOf("cow.skel"))
            setAnimation("walk/default")
            setLayer(2)
            setScale(0.124999985f)
            callbacks().onReady { actor ->
                val spine = getSpineObject()
                spine.setAttachmentColor("shadow", life.getShadowColor())
                container.addChild(actor)
            }
        }

    fun createDog(): ActorHandle =
        ActorHandle(view).apply {
            setAnimation("walk/default")
            setName("dog")
            setAssetName("dog")
            setFolder("dog")
            setSkeletonFiles(arrayOf("dog.skel"))
            setLayer(2)
            setScale(0.09374999f)
            setWorldX(-54f)
            setWorldY(0f)
            setWorldZ(326f)
            callbacks().onReady { actor ->
                val spine = actor.getSpineObject()
                // An alpha-zero color transform hides this slot without removing it from the
                // skeleton.
                spine.setSlotColorTransform("Dog_profile-sausage_1", ColorMath.fromAlpha(0f))
                spine.setSlotColorTransform("Shadow", ColorMath.tint(life.getShadowColor()))
                // The dog is hidden as soon as it is ready and this factory never shows it, so
                // some other caller has to make it visible.
                actor.setVisible(false)
                container.addChild(actor)
            }
        }

    /**
     * Grandma uses the "russian" skin and a larger scale than the animals.
     */
    fun createGrandma(): ActorHandle =
        ActorHandle(view).apply {
            setName("grandma")
            setAssetName("grandma")
            setFolder("grandma")
            setSkeletonFiles(arrayOf("grandma.skel"))
            setAnimation("walk/0")
            setLayer(1)
            setScale(0.78124994f)
            // The "flip" event is added to the animation data at load time, at position 50 of
            // "home_out/default2", before the ready callback runs its setup.
            callbacks().onLoad { actor ->
                actor.getSpineObject().getStateData().addEvent("home_out/default2", 50, "flip")
            }
            callbacks().onReady { actor ->
                val spine = actor.getSpineObject()
                spine.getSkeleton().setSkin("russian")
                spine.setAttachmentColor("shadow", life.getShadowColor())
                // Tapping grandma calls the listener returned by life.getGrandmaSkinChanged().
                actor.onTap.add(life.getGrandmaSkinChanged())
                container.addChild(actor)
                // Applies the landscape's current trace setting, so a trace polyline is created
                // right away if traces are already switched on.
                this@FarmActorFactory.setTraceVisible(this@apply, life.getVillageLandscape().isTraceVisible())
            }
        }

    fun createGrandpa(): ActorHandle =
        ActorHandle(view).apply {
            setName("grandpa")
            setAssetName("grandpa")
            setFolder("grandpa")
            // Grandpa loads two skeleton files, and every animation name used in the event table
            // below must exist in one of them.
            setSkeletonFiles(arrayOf("grandpa.skel", "fisherman.skel"))
            setAnimation("walk/0")
            setLayer(1)
            setScale(0.78124994f)
            // Sound events are keyed by animation name and position; "apple/shake_apple_tree" gets
            // four "snd" events at 16, 39, 62 and 82.
            callbacks().onLoad { actor ->
                val stateData = actor.getSpineObject().getStateData()
                stateData.addEvent("woodcutter/choop_wood", 160, "snd")
                stateData.addEvent("woodcutter/choop_wood_fail", 99, "snd")
                stateData.addEvent("woodcutter/choop_wood_fail_2", 161, "snd")
                stateData.addEvent("mini_scene/kick_the_apple_tree", 13, "snd")
                stateData.addEvent("mini_scene/kick_the_winter_tree", 15, "snd")
                stateData.addEvent("apple/shake_apple_tree", 16, "snd")
                stateData.addEvent("apple/shake_apple_tree", 39, "snd")
                stateData.addEvent("apple/shake_apple_tree", 62, "snd")
                stateData.addEvent("apple/shake_apple_tree", 82, "snd")
                stateData.addEvent("apple/shake_apple_tree_mega", 30, "snd")
                // The digging events are kept in helpers; together they add 2 + 18 + 2 + 2 events,
                // and one more follows for the treasure drop.
                addDigEvents(stateData)
                addDigHoleEvents(stateData)
                addThrowOutShovelEvents(stateData)
                addHoleShovelEvents(stateData)
                stateData.addEvent("diging/throw_out_treasure", 26, "snd_ground_drop")
            }
            callbacks().onReady { actor ->
                val spine = getSpineObject()
                spine.getSkeleton().setSkin("holiday")
                // The hat, hat_1 and wite slots are hidden with alpha-zero transforms on top of
                // the "holiday" skin.
                spine.setSlotColorTransform("hat", ColorMath.fromAlpha(0f))
                spine.setSlotColorTransform("hat_1", ColorMath.fromAlpha(0f))
                spine.setSlotColorTransform("wite", ColorMath.fromAlpha(0f))
                spine.setAttachmentColor("fx_0003_glare_1", life.getShadowColor())
                // The handle is initialized before it is added to the container and before its
                // trace is set up.
                actor.initialize()
                container.addChild(actor)
                this@FarmActorFactory.setTraceVisible(this@apply, life.getVillageLandscape().isTraceVisible())
            }
        }

    fun createHorse(): ActorHandle =
        ActorHandle(view).apply {
            setName("horse")
            setAssetName("horse")
            setFolder("horse")
            setSkeletonFiles(arrayOf("horse.skel"))
            setAnimation("walk/default")
            setLayer(2)
            setScale(0.124999985f)
            callbacks().onReady { actor ->
                val spine = getSpineObject()
                spine.getSkeleton().setSkin("grey")
                spine.setAttachmentColor("shadow_horse", life.getShadowColor())
                container.addChild(actor)
            }
        }

    /**
     * The pig is hidden both before loading and again once ready, and stays hidden until another
     * caller shows it.
     */
    fun createPig(): ActorHandle =
        ActorHandle(view).apply {
            setName("pig")
            setAssetName("pig")
            setFolder("pig")
            setSkeletonFiles(arrayOf("pig.skel"))
            setAnimation("walk_1")
            setLayer(2)
            setScale(0.78124994f)
            setVisible(false)
            callbacks().onReady { actor ->
                val spine = getSpineObject()
                // Playback is switched on, but all tracks are cleared, empty animations are set
                // with a zero mix and the skeleton is reset to its setup pose, so nothing plays
                // until another call sets an animation.
                spine.setPlaying(true)
                spine.getState().clearTracks()
                spine.getState().setEmptyAnimations(0f)
                spine.getSkeleton().setToSetupPose()
                actor.setVisible(false)
                container.addChild(actor)
            }
        }

    fun createTractor(): ActorHandle =
        ActorHandle(view).apply {
            setAnimation("default")
            setName("tractor")
            setAssetName("tractor")
            setFolder("tractor")
            setSkeletonFiles(arrayOf("tractor.skel"))
            setLayer(2)
            setScale(0.17187499f)
            callbacks().onReady { actor ->
                val spine = actor.getSpineObject()
                spine.setAttachmentColor("shadow_tractor", life.getShadowColor())
                container.addChild(actor)
            }
        }

    /**
     * Unlike the other load* methods, this one uses TaskFinishListener, so onLoaded gets a
     * non-null object and an IllegalStateException is thrown if a successful task has none.
     */
    fun loadDoor(onLoaded: (SpineObject) -> Unit): SpineLoadTask {
        val task =
            SpineLoadTask(
                villageLandscape.getRenderer(),
                villageLandscape.spineManager(),
                grandpaZipPath,
                "grandpa",
                arrayOf("door.skel")
            )
        task.onFinishSignal.addListener(TaskFinishListener(task, onLoaded))
        return task
    }

    /**
     * Everything here waits until the grandpa actor is ready: tapping calls the grandpa skin
     * listener, and the GrandpaDirector script is attached to drive the actor.
     */
    fun bindScene() {
        life.getGrandpaActor().whenReady { actor ->
            actor.onTap.add(life.getGrandpaSkinChanged())
            actor.runScript(GrandpaDirector(actor))
            // Debug-only mood bar above the grandpa actor
            if (BuildFlags.debug && !BuildFlags.release) {
                // The black bar is 100 wide and 5 high, centered by x = -50, and sits at -1.3
                // times the hit-rect height: a height of 200 puts it at y = -260, and no hit rect
                // puts it at 0.
                val indicator = Quad().apply {
                    width = 100f
                    height = 5f
                    x = -50f
                    y = (life.getGrandpaActor().getHitRect()?.getHeight() ?: 0f) * -1.3f
                    color = Colors.rgbToInt(0f, 0f, 0f)
                }
                actor.addChild(indicator)

                // The white child fills the whole bar and is named "mood_indicator" so it can be
                // looked up by that name.
                val moodIndicator = Quad().apply {
                    setName("mood_indicator")
                    width = indicator.getWidth()
                    height = indicator.getHeight()
                    x = 0f
                    y = 0f
                    color = 0xFFFFFF
                }
                indicator.addChild(moodIndicator)
            }
        }
    }

    /**
     * Only a non-cancelled, successful task reaches onLoaded, and the object may still be null,
     * which addSnowmanSpine accepts by returning early.
     */
    fun loadSnowman(onLoaded: (SpineObject?) -> Unit): SpineLoadTask {
        val task =
            SpineLoadTask(
                villageLandscape.getRenderer(),
                villageLandscape.spineManager(),
                grandpaZipPath,
                "grandpa",
                arrayOf("snowman.skel")
            )
        task.setOnFinishCallbackFun { event ->
            if (!task.isCancelled() && task.isSuccess()) {
                onLoaded(task.getObj())
            }
        }
        return task
    }

    fun loadWoodLog(onLoaded: (SpineObject?) -> Unit): SpineLoadTask {
        val task =
            SpineLoadTask(
                villageLandscape.getRenderer(),
                villageLandscape.spineManager(),
                grandpaZipPath,
                "grandpa",
                arrayOf("wood_log.skel")
            )
        task.setOnFinishCallbackFun { event ->
            if (!task.isCancelled() && task.isSuccess()) {
                onLoaded(task.getObj())
            }
        }
        return task
    }

    /**
     * The tree's sound events are added inside the finish callback, before onLoaded sees the
     * object. A successful task with no object throws IllegalArgumentException there.
     */
    fun loadTree(onLoaded: (SpineObject?) -> Unit): SpineLoadTask {
        val task =
            SpineLoadTask(
                villageLandscape.getRenderer(),
                villageLandscape.spineManager(),
                grandpaZipPath,
                "grandpa",
                arrayOf("tree.skel")
            )
        task.setOnFinishCallbackFun { event ->
            if (!task.isCancelled() && task.isSuccess()) {
                val obj = task.getObj() ?: throw IllegalArgumentException("Required value was null.")
                val stateData = obj.getStateData()
                // "shake_apple_tree_mega" and "shake_apple_tree_mega2" each get six "snd" events,
                // one or two positions apart from each other.
                stateData.addEvent("kick_apple_tree", 57, "snd")
                stateData.addEvent("shake_apple_tree", 63, "snd")
                stateData.addEvent("shake_apple_tree_mega", 70, "snd")
                stateData.addEvent("shake_apple_tree_mega", 80, "snd")
                stateData.addEvent("shake_apple_tree_mega", 90, "snd")
                stateData.addEvent("shake_apple_tree_mega", 100, "snd")
                stateData.addEvent("shake_apple_tree_mega", 112, "snd")
                stateData.addEvent("shake_apple_tree_mega", 117, "snd")
                stateData.addEvent("shake_apple_tree_mega2", 69, "snd")
                stateData.addEvent("shake_apple_tree_mega2", 79, "snd")
                stateData.addEvent("shake_apple_tree_mega2", 89, "snd")
                stateData.addEvent("shake_apple_tree_mega2", 99, "snd")
                stateData.addEvent("shake_apple_tree_mega2", 111, "snd")
                stateData.addEvent("shake_apple_tree_mega2", 116, "snd")
                onLoaded(task.getObj())
            }
        }
        return task
    }

    fun loadTreeAdd(onLoaded: (SpineObject?) -> Unit): SpineLoadTask {
        val task =
            SpineLoadTask(
                villageLandscape.getRenderer(),
                villageLandscape.spineManager(),
                grandpaZipPath,
                "grandpa",
                arrayOf("tree_add.skel")
            )
        task.setOnFinishCallbackFun { event ->
            if (!task.isCancelled() && task.isSuccess()) {
                onLoaded(task.getObj())
            }
        }
        return task
    }

    fun loadWell(onLoaded: (SpineObject?) -> Unit): SpineLoadTask {
        val task =
            SpineLoadTask(
                villageLandscape.getRenderer(),
                villageLandscape.spineManager(),
                grandpaZipPath,
                "grandpa",
                arrayOf("well.skel")
            )
        task.setOnFinishCallbackFun { event ->
            if (!task.isCancelled() && task.isSuccess()) {
                onLoaded(task.getObj())
            }
        }
        return task
    }

    /**
     * The actor's spine object must already exist, so call this only after the actor is ready.
     */
    fun applyShadow(actor: ActorHandle) {
        actor.getSpineObject().setAttachmentColor("shadow", life.getShadowColor())
    }

    /**
     * Both cart shadow attachments get the same landscape shadow color.
     */
    fun applyCartShadows(actor: ActorHandle) {
        val spine = actor.getSpineObject()
        spine.setAttachmentColor("shadow_cart", life.getShadowColor())
        spine.setAttachmentColor("shadow_cart2", life.getShadowColor())
    }

    /**
     * Adds or removes a green polyline named after the owner plus "_trace". The line goes into the
     * factory container, not into the actor, and is tracked through owner.trace.
     */
    private fun setTraceVisible(owner: ActorHandle, visible: Boolean) {
        val currentTrace = owner.trace
        // Returns early when the state already matches: a trace exists and visible is true, or
        // none exists and visible is false. Repeated calls therefore never stack polylines.
        if ((currentTrace != null) == visible) return
        if (visible) {
            val trace = Polyline().apply {
                color = Colors.rgbToInt(0f, 1f, 0.2f)
                alpha = 1f
                setLineWidth(2f)
                name = owner.getName() + "_trace"
            }
            container.addChild(trace)
            owner.trace = trace
        } else {
            val trace = owner.trace
            if (trace == null) {
                throw IllegalStateException("Required value was null.")
            }
            // The trace is detached and forgotten, so a later call with visible true draws anew.
            container.removeChild(trace)
            owner.trace = null
        }
    }

    /**
     * Each of the nine stroke starts gets a spade tick 20 after it and a ground drop 50 after it;
     * start 70 gives events at 90 and 120, 18 events in all.
     */
    private fun addDigHoleEvents(data: SpineAnimationData) {
        val strokeStarts = arrayOf(0, 70, 144, 214, 286, 363, 438, 525, 615)
        for (i in strokeStarts) {
            data.addEvent("diging/dig_hole", i + 20, "snd_spade_tick")
            data.addEvent("diging/dig_hole", i + 50, "snd_ground_drop")
        }
    }

    private fun addHoleShovelEvents(data: SpineAnimationData) {
        // The event name is built by concatenation and becomes "snd_ru/hoo", used at positions 30
        // and 60.
        data.addEvent("diging/hole_shovel", 30, "snd_${"ru".plus("/hoo")}")
        data.addEvent("diging/hole_shovel", 60, "snd_${"ru".plus("/hoo")}")
    }

    private fun addDigEvents(data: SpineAnimationData) {
        data.addEvent("diging/dig", 20, "snd_spade_tick")
        data.addEvent("diging/dig", 50, "snd_ground_drop")
    }

    private fun addThrowOutShovelEvents(data: SpineAnimationData) {
        data.addEvent("diging/throw_out_shovel", 19, "snd_spade_tick")
        data.addEvent("diging/throw_out_shovel", 46, "snd_spade_tick")
    }

    /**
     * A null object is ignored, matching the nullable result that loadSnowman passes on.
     */
    fun addSnowmanSpine(spineObject: SpineObject?) {
        if (spineObject == null) return
        // The snowman sits at map point 8, shifted by (90, -80): a point of (500, 300) gives world
        // x 590 and, after the +1 below, z 221.
        val point =
            life
                .getMapController()
                .pointOf(8)
                .position()
                .add(Vec2(90f, -80f))
        val actor = ActorHandle(view, spineObject)
        actor.setName("snowman_spn")
        actor.setAnimation("idle")
        actor.setZOrderUpdateEnabled(true)
        actor.setScale(0.78124994f)
        actor.setLayer(1)
        actor.setWorldX(point.toArray()[0])
        actor.setWorldY(0f)
        // The +1 on z places the snowman just off the tree, which uses the same map point with no
        // offset.
        actor.setWorldZ(point.toArray()[1] + 1f)
        actor.initialize()
        container.addChild(actor)
        // The snowman is added in every season but shown only when the season name is "winter".
        actor.setVisible(
            villageLandscape.getContext().season.name == "winter"
        )
        spineObject.setDefaultMix(0f)
        spineObject.setPlaying(true)
        // Blinking and head turning are started only after playback is on and the default mix is
        // zero.
        SnowmanScene.blink(spineObject)
        SnowmanScene.turnHead(spineObject)
    }

    /**
     * The stump's skin is the season's name, so each season name must exist as a skin in stump's
     * skeleton.
     */
    fun addStumpSpine(stumpObj: SpineObject) {
        val season =
            villageLandscape.getContext().season.name
        stumpObj.getSkeleton().setSkin(season)
        // The setup pose is applied after the skin change so the slots show the new skin's
        // attachments before the looping "animation" starts on track 0.
        stumpObj.getSkeleton().setToSetupPose()
        stumpObj.getState().setAnimation(0, "animation", true)
        val point = life.getMapController().pointOf(35).position()
        val actor = ActorHandle(view, stumpObj)
        actor.setAnimation("animation")
        actor.setName("stump_spn")
        actor.setZOrderUpdateEnabled(true)
        actor.setScale(0.78124994f)
        actor.setWorldX(point.toArray()[0])
        actor.setWorldY(0f)
        actor.setWorldZ(point.toArray()[1] + 2f)
        actor.initialize()
        container.addChild(actor)
    }

    /**
     * This is the only add*Spine method that returns its handle, so callers can keep controlling
     * the tree.
     */
    fun addTreeSpine(treeObj: SpineObject): ActorHandle {
        val point = life.getMapController().pointOf(8).position()
        val actor = ActorHandle(view, treeObj)
        actor.setName("tree_spn")
        actor.setAnimation("idle")
        actor.setZOrderUpdateEnabled(true)
        actor.setScale(0.78124994f)
        actor.setWorldX(point.toArray()[0])
        // The tree is raised to y = 20 and uses map point 8 with no z offset, while the snowman
        // and tree_add sit one unit further on z.
        actor.setWorldY(20f)
        actor.setWorldZ(point.toArray()[1])
        actor.initialize()
        container.addChild(actor)
        val season =
            villageLandscape.getContext().season.name
        treeObj.setDefaultMix(0.25f)
        treeObj.setPlaying(true)
        treeObj.getSkeleton().setSkin(season)
        treeObj.getSkeleton().setToSetupPose()
        treeObj.setAttachmentColor("tree_shadow", life.getShadowColor())
        treeObj.getState().setAnimation(0, "idle", true)
        // idle_storm loops on track 1 with alpha 0, so it has no visible effect until a caller
        // raises that track's alpha over the idle base on track 0.
        treeObj.getState().setAnimation(1, "idle_storm", true).setAlpha(0f)
        treeObj.setAttachment("swing", "")
        treeObj.setAttachment("swing2", "")
        return actor
    }

    /**
     * The extra tree layer shares map point 8 with the tree and snowman, with z + 1, and loops
     * "storm_leaf".
     */
    fun addTreeAddSpine(spineObject: SpineObject) {
        val point = life.getMapController().pointOf(8).position()
        val actor = ActorHandle(view, spineObject)
        actor.setName("tree_add_spn")
        actor.setAnimation("storm_leaf")
        actor.setZOrderUpdateEnabled(true)
        actor.setScale(0.78124994f)
        actor.setWorldX(point.toArray()[0])
        actor.setWorldY(0f)
        actor.setWorldZ(point.toArray()[1] + 1f)
        actor.initialize()
        container.addChild(actor)
        val season =
            villageLandscape.getContext().season.name
        // Visible only when the season name is "autumn" or "winter"; in other seasons it is added
        // but hidden.
        actor.setVisible(setOf("autumn", "winter").contains(season))
        spineObject.setDefaultMix(0f)
        spineObject.setPlaying(true)
        // Culling is turned off for this object, so it is not skipped based on its bounds.
        spineObject.setUseCulling(false)
    }

    /**
     * The well takes the season's name as its skin like the stump, and sits at map point 33 with z
     * + 2.
     */
    fun addWellSpine(wellObj: SpineObject) {
        val season =
            villageLandscape.getContext().season.name
        wellObj.getSkeleton().setSkin(season)
        wellObj.getSkeleton().setToSetupPose()
        wellObj.setSlotColorTransform("well", floatArrayOf(1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f))
        val point = life.getMapController().pointOf(33).position()
        val actor = ActorHandle(view, wellObj)
        actor.setName("well_spn")
        actor.setAnimation("animation")
        actor.setZOrderUpdateEnabled(true)
        actor.setScale(0.78124994f)
        actor.setWorldX(point.toArray()[0])
        actor.setWorldY(0f)
        actor.setWorldZ(point.toArray()[1] + 2f)
        actor.initialize()
        container.addChild(actor)
    }

    /**
     * This listener is registered by loadDoor only. It forwards the object when the task finished
     * without cancellation and succeeded. A null object in that case throws instead of reaching
     * onLoaded.
     */
    private class TaskFinishListener(
        private val task: SpineLoadTask,
        private val onLoaded: (SpineObject) -> Unit,
    ) : EventListener<TaskEvent> {
        override fun onEvent(value: TaskEvent) {
            if (!task.isCancelled() && task.isSuccess()) {
                val obj = task.getObj()
                if (obj == null) {
                    throw IllegalStateException("Required value was null.")
                }
                onLoaded(obj)
            }
        }
    }

    companion object
}

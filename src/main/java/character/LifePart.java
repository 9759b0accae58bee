package character;

import actors.ActorHandle;
import app.cat.actor.CatScheduler;
import app.dog.ScriptHost;
import app.grandma.GrandmaMilkBowlController;
import app.village.horse.ScriptHorseController;
import java.util.ArrayList;
import java.util.List;
import landscape.GameContext;
import map.MapController;
import rs.core.event.EventListener;
import rs.lib.mp.pixi.Container;
import rs.lib.mp.pixi.InteractionEvent;
import rs.lib.mp.spine.SpineObject;
import rs.lib.mp.spine.SpineSkeleton;
import village.cow.WanderController;
import village.vehicle.VehicleSpawner;

/**
 * The life of the village: builds its actors and props through the factory, starts grandpa's
 * director and holds what the characters read (actor handles, map, game context, container,
 * shadow colour, tap listeners, chicken flock). Java, so that Kotlin callers may use both the
 * property and the call form.
 */
public class LifePart {
    /**
     * A tap cycles through these in order, and a skin missing from the list starts again at the
     * first.
     */
    private static final String[] GRANDPA_SKINS = {"holiday", "normal", "american", "winter2"};
    private static final String[] GRANDMA_SKINS = {"russian", "american", "winter"};
    private static final int CHICKENS = 3;

    private final VillageLandscape villageLandscape;
    private final GameContext gameContext;
    private final FarmActorFactory factory;
    private final VillageDirector director;
    private final ChickenFlock chickenFlock = new ChickenFlock();
    private final ActorHandle grandpaActor;
    private final ActorHandle grandmaActor;
    private final ActorHandle dogActor;
    private final ActorHandle catActor;
    private final ActorHandle cowActor;
    private final ActorHandle horseActor;
    private final ActorHandle pigActor;
    private final ActorHandle tractorActor;
    private final ActorHandle sled;
    private ActorHandle treeActor;
    private SpineObject snowmanSpine;
    private final HomeDoor homeDoor;
    private final EventListener<InteractionEvent> grandpaSkinChanged = e -> nextSkin(getGrandpaActor(), GRANDPA_SKINS);
    private final EventListener<InteractionEvent> grandmaSkinChanged = e -> nextSkin(getGrandmaActor(), GRANDMA_SKINS);
    private final List<ActorHandle> all;

    /**
     * The factory gets this part before any actor field is set, so an actor getter it calls here
     * returns null. The director is made last, once every actor exists.
     */
    public LifePart(VillageLandscape villageLandscape) {
        this.villageLandscape = villageLandscape;
        gameContext = new GameContext(villageLandscape.getView());
        factory = new FarmActorFactory(this);
        homeDoor = new HomeDoor(villageLandscape.getView());
        grandpaActor = factory.createGrandpa();
        grandmaActor = factory.createGrandma();
        dogActor = factory.createDog();
        catActor = factory.createCat();
        cowActor = factory.createCow();
        horseActor = factory.createHorse();
        pigActor = factory.createPig();
        tractorActor = factory.createTractor();
        // The sled is not put in all, so start() does not load it, and it stays hidden until
        // something shows it.
        sled = new ActorHandle(villageLandscape.getView());
        sled.setName("sled");
        sled.setFolder("grandpa");
        sled.setAtlasName("grandpa");
        sled.setSkeletonFiles(new String[] {"sled.skel"});
        sled.setAnimation("idle");
        sled.setVisible(false);
        // This is a mutable copy because the chickens are appended below, and List.of alone cannot
        // grow.
        all = new ArrayList<>(List.of(grandpaActor, grandmaActor, dogActor, catActor, cowActor, horseActor, pigActor, tractorActor));
        // Each chicken goes into both the flock and all, so start() loads it with the other
        // actors.
        for (int i = 0; i < CHICKENS; i++) {
            ActorHandle chicken = factory.createChicken("chicken");
            // The flock starts at its yard spot, so no chicken ticks at the world's origin.
            geom.Vec2 yard = getMapController().pointOf(25).position();
            // The waypoint's second coordinate becomes the world z, the depth, not y.
            chicken.setWorldX(yard.toArray()[0]);
            chicken.setWorldZ(yard.toArray()[1]);
            chickenFlock.add(chicken);
            all.add(chicken);
        }
        director = new VillageDirector(this);
    }

    /** Loads the actors and props and starts grandpa's director, once the landscape holds this part. */
    public void start() {
        // treeActor and snowmanSpine stay null until their load callbacks have run.
        for (ActorHandle actor : all) actor.load();
        factory.loadTree(obj -> {
            treeActor = factory.addTreeSpine(obj);
            // The callbacks are Kotlin functions returning Unit, so from Java they return
            // Unit.INSTANCE.
            return kotlin.Unit.INSTANCE;
        }).start();
        factory.loadTreeAdd(obj -> {
            factory.addTreeAddSpine(obj);
            return kotlin.Unit.INSTANCE;
        }).start();
        factory.loadWell(obj -> {
            factory.addWellSpine(obj);
            return kotlin.Unit.INSTANCE;
        }).start();
        factory.loadWoodLog(obj -> {
            factory.addStumpSpine(obj);
            return kotlin.Unit.INSTANCE;
        }).start();
        factory.loadSnowman(obj -> {
            snowmanSpine = obj;
            factory.addSnowmanSpine(obj);
            return kotlin.Unit.INSTANCE;
        }).start();
        factory.loadDoor(obj -> {
            addDoor(obj);
            return kotlin.Unit.INSTANCE;
        }).start();
        factory.bindScene();
        catActor.runScript(new CatScheduler(catActor));
        dogActor.runScript(new ScriptHost(dogActor));
        horseActor.runScript(new ScriptHorseController(horseActor));
        tractorActor.runScript(new VehicleSpawner(tractorActor));
        grandmaActor.runScript(new GrandmaMilkBowlController(grandmaActor));
        cowActor.runScript(new WanderController(cowActor));
    }

    /** The house door the characters go in and out by (HomeDoor plays its animations), at its waypoint. */
    private void addDoor(SpineObject obj) {
        // The door goes at the door waypoint's x, on the ground at y 0, at the house depth, so it
        // lines up with HomeDoor.getEntrance.
        geom.Vec2 point = getMapController().pointOf(HomeDoor.DOOR_NODE).position();
        ActorHandle door = new ActorHandle(villageLandscape.getView(), obj);
        // HomeDoor and LandscapeScene find the door by this name, so it must stay "door".
        door.setName("door");
        door.setAnimation("idle");
        door.setScale(0.78124994f);
        door.setWorldX(point.toArray()[0]);
        door.setWorldY(0f);
        door.setWorldZ(VillageLandscape.homeWorldZ);
        door.initialize();
        getContainer().addChild(door);
    }

    private static void nextSkin(ActorHandle actor, String[] skins) {
        SpineSkeleton skeleton = actor.getSpineObject().getSkeleton();
        // For a skin not in the list, indexOf gives -1, so the next index is 0. The last skin
        // wraps to the first: grandma on "winter" goes to "russian".
        int i = java.util.Arrays.asList(skins).indexOf(skeleton.getSkin());
        skeleton.setSkin(skins[(i + 1) % skins.length]);
    }

    public VillageLandscape getVillageLandscape() { return villageLandscape; }
    public Container getContainer() { return villageLandscape.getView().getContainer(); }
    public Container getPixiContainer() { return getContainer(); }
    public MapController getMapController() { return villageLandscape.getMapController(); }
    public GameContext getGameContext() { return gameContext; }
    public FarmActorFactory getFactory() { return factory; }

    /** Poses the village's still shots and plays its seasonal tracks (the overflow menu's shots and video capture). */
    public VillageDirector getDirector() { return director; }

    /** The colour of the actors' shadows on the ground. */
    public int getShadowColor() { return 0x2A3B1F; }

    public EventListener<InteractionEvent> getGrandpaSkinChanged() { return grandpaSkinChanged; }
    public EventListener<InteractionEvent> getGrandmaSkinChanged() { return grandmaSkinChanged; }

    public ActorHandle getGrandpaActor() { return grandpaActor; }
    public ActorHandle getGrandmaActor() { return grandmaActor; }
    public ActorHandle getDogActor() { return dogActor; }
    public ActorHandle getCatActor() { return catActor; }
    public ActorHandle getCowActor() { return cowActor; }
    public ActorHandle getHorseActor() { return horseActor; }
    public ActorHandle getPigActor() { return pigActor; }
    public ActorHandle getTractorActor() { return tractorActor; }
    public ActorHandle getTreeActor() { return treeActor; }
    public SpineObject getSnowmanSpine() { return snowmanSpine; }

    /** The village keeps a skeleton a scene made (the snowman) after the scene ends. */
    public void adoptSpineObject(SpineObject spineObject) { snowmanSpine = spineObject; }

    /** The sled grandpa rides in winter, loaded by the scene that needs it. */
    public ActorHandle getSled() { return sled; }

    /**
     * The part is disposed only with its view.
     */
    public boolean isDisposed() { return villageLandscape.getView().isDisposed(); }

    /** An actor's seat on the bench (node 34), as an x offset. */
    public float seatOffset(ActorHandle actor) {
        // Every actor other than grandpa gets grandma's seat.
        Character who = actor == grandpaActor ? Character.GRANDPA : Character.GRANDMA;
        // Unboxing throws if the bench offsets hold no entry for who.
        return people.Person.INSTANCE.getBenchOffsets().get(who);
    }

    /** Routes across the village from the left edge to the right, each a chain of linked waypoints: along the road, and along the farther path through the yard. */
    public List<Integer> getRoadRoute() { return List.of(24, 5, 0, 23, 1, 21, 22); }
    /**
     * The yard route passes the bench node 34 and the door waypoint 2.
     */
    public List<Integer> getYardRoute() { return List.of(19, 18, 20, 36, 9, 34, 2, 3, 4, 29, 30, 40); }

    /** The one grandpa plays with: the dog. */
    public ActorHandle getPartnerActor() { return dogActor; }

    /** Grandma's milk bowl by the house (the one the cat drinks from). */
    public MilkBowlEffects getEffectsController() { return LandscapeScene.Companion.of(villageLandscape.getView()).getEffectsController(); }

    /** The house door, which plays its part of grandma's milk bowl serve. */
    public HomeDoor getHomeDoor() { return homeDoor; }

    /**
     * getChickens returns this same flock under a second name.
     */
    public ChickenFlock getChickenFlock() { return chickenFlock; }
    public ChickenFlock getChickens() { return chickenFlock; }
}

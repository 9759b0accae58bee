package mood;

import landscape.LandscapeView;
import rs.lib.mp.weather.CurrentWeather;

/**
 * A character's mood through the day: a level from 0.05 (just up) to 1 that rises with the
 * seconds spent in scenes and waits, and what the scenes read from it. Java, so that Kotlin
 * callers may use both the property and the call form (isHappy, isTired).
 */
public class Mood {
    public enum Outfit { NAKED, HEADBAND, WINTER_HAT }

    /** Seconds from just up to the full level. */
    private static final float DAY_SECONDS = 600f;
    /**
     * The level never falls below this. getStage's 0.1 threshold sits just above it.
     */
    private static final float START = 0.05f;

    private final LandscapeView view;
    private float level = START;

    public Mood(LandscapeView view) {
        this.view = view;
    }

    /**
     * The weather is read from the view's context on every call, not kept.
     */
    private CurrentWeather weather() { return view.getContext().getWeather(); }

    public float getLevel() { return level; }
    public float level() { return level; }

    /**
     * Clamped to START..1. Only reset writes the level otherwise.
     */
    public void setLevel(float level) { this.level = Math.max(START, Math.min(1f, level)); }

    /** The mood moves on by the given seconds. */
    public void advance(float seconds) { setLevel(level + seconds / DAY_SECONDS); }

    public void adjust(float delta) { setLevel(level + delta); }

    public void reset() { level = START; }

    /** 0 just up (only the door scenes), 1 during the day, 2 late in the day. */
    public int getStage() { return level < 0.1f ? 0 : level < 0.7f ? 1 : 2; }

    /** 1 fresh, 2 warmed up, 3 worn out. */
    public int getPhase() { return level < 0.35f ? 1 : level < 0.7f ? 2 : 3; }

    /**
     * Pace runs from 0.91 at START to 1.1 at the full level.
     */
    public float getPace() { return 0.9f + 0.2f * level; }
    public float getEnergy() { return level; }
    public float intensity() { return level; }
    public float getActivity() { return level; }
    public float getCalmness() { return 1f - level; }

    public boolean isTired() { return level >= 0.9f; }
    public boolean isRelaxed() { return getStage() == 2; }
    public boolean isThirsty() { return weather().getTemperature() >= 25f; }
    public boolean isHappy() { return !isBadWeather() && level >= 0.3f; }
    public boolean isEnergetic() { return getPhase() == 2; }

    /** Stiff from sitting: he stretches before he walks out. */
    public boolean needsStretch() { return level < 0.35f || isTired(); }
    public boolean canStretch() { return needsStretch(); }
    public boolean isActive() { return needsStretch(); }
    public boolean isGood() { return needsStretch(); }
    public boolean isCalm() { return needsStretch(); }

    public boolean isRaining() { return weather().isRaining(); }
    public boolean isRainy() { return isRaining(); }
    public boolean isBadWeather() { return isRaining() || weather().getStorm(); }

    public Outfit getOutfit() {
        // Winter decides first, whatever the temperature.
        if ("winter".equals(view.getContext().getSeason().getName())) return Outfit.WINTER_HAT;
        // 22° or more gives NAKED, anything cooler HEADBAND.
        return weather().getTemperature() >= 22f ? Outfit.NAKED : Outfit.HEADBAND;
    }
}

/*
 * UI container that shows the current location's info id in a text field whenever that location
 * fires a change. The location listener writes the id, shows the field, reapplies the stage colour
 * and alpha, and restarts the timer. The timer listener hides the field when it ticks. Both
 * listeners are attached in the constructor and detached in doDispose.
 */
package weather;

import backgrounds.Background;
import backgrounds.DefaultBackground;

import java.util.Objects;

import location.Location;

import rs.core.event.Event;
import rs.core.event.EventListener;
import rs.lib.mp.ui.UiContainer;

import styles.Style;

import text.TextField;
import text.TextFieldFactory;

import rs.core.task.Timer;

public class WeatherScreen extends UiContainer {
    private ScreenHost host;
    public TextField contentView;
    private Timer timer;
    // Shows the location info text when the location changes.
    private EventListener locationListener = new EventListener() {
        @Override
        public void onEvent(Object e) {
            onLocationEvent(e);
        }

        public void onLocationEvent(Object event) {
            // Reads the host model's current location when the event arrives and ignores the event
            // object itself.
            Location location = getHost(WeatherScreen.this).model.currentLocation.get();
            location.getId();
            // While the renderer is paused the whole event is dropped, including the host update
            // at the end.
            if (WeatherScreen.this.getStage().getRenderer().isPaused()) {
                return;
            }
            if (location.getInfo() == null) {
                throw new RuntimeException("locataion.getInfo() is null, id=" + location.getId() + ", resolvedId=" + location.getResolvedId());
            }
            String infoId = location.getInfo().getId();
            // Only a different id rewrites the text and restarts the timer. A repeat of the same
            // id skips straight to the host update, and Objects.equals also copes with a null
            // text.
            if (!Objects.equals(WeatherScreen.this.contentView.getText(), infoId)) {
                WeatherScreen.this.contentView.setText(infoId);
                WeatherScreen.this.contentView.setVisible(true);
                refreshStyle(WeatherScreen.this);
                WeatherScreen.this.invalidate();
                // The reset comes before the start, so the countdown starts fresh for each new id.
                getTimer(WeatherScreen.this).reset();
                getTimer(WeatherScreen.this).start();
            }
            // Runs after every unpaused change, whether or not the text changed.
            getHost(WeatherScreen.this).update();
        }
    };
    // Hides the text again once the timer fires.
    private final EventListener timerListener = new EventListener() {
        @Override
        public void onEvent(Object e) {
            onTimerEvent((Timer) e);
        }

        public void onTimerEvent(Timer event) {
            WeatherScreen.this.contentView.setVisible(false);
        }
    };

    /**
     * Static helpers that the listeners call with WeatherScreen.this to reach the timer, the host
     * and the style refresh.
     */
    static Timer getTimer(WeatherScreen screen) {
        return screen.timer;
    }

    static ScreenHost getHost(WeatherScreen screen) {
        return screen.host;
    }

    static void refreshStyle(WeatherScreen screen) {
        screen.applyStyle();
    }

    private static Background createDefaultBackground() {
        return new DefaultBackground();
    }

    public WeatherScreen(ScreenHost host) {
        super(createDefaultBackground());
        this.host = host;
        TextField contentView = TextFieldFactory.INSTANCE.create(host.getStage().getStyle().getFontSet().getDefaultFont());
        this.contentView = contentView;
        contentView.setText("");
        addChild(contentView);
        timer = new Timer(2000L, 1);
        timer.onTick.add(timerListener);
        // Subscribes only to the location that is current at construction time.
        host.model.currentLocation.get().onChange.add(locationListener);
    }

    private void applyStyle() {
        // Without a stage there is no style to read, so the colour and alpha stay as they were.
        if (getStage() == null) {
            return;
        }
        Style style = getStage().getStyle();
        int color = style.getInt("color");
        float alpha = style.getFloat("alpha");
        contentView.setColor(color);
        contentView.setAlpha(alpha);
    }

    @Override
    protected void doDispose() {
        // Both listeners are detached before the timer is disposed, so no later tick or location
        // change reaches the disposed timer.
        host.model.currentLocation.get().onChange.remove(locationListener);
        timer.onTick.remove(timerListener);
        timer.dispose();
        timer = null;
    }
}

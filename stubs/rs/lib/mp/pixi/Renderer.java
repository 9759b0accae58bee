// Plain stand-in for the engine's renderer: holds the stage and the ticker, draws nothing.
package rs.lib.mp.pixi;

public class Renderer {
    private final Stage stage;
    private final Ticker ticker = new Ticker();

    public Renderer() {
        stage = new Stage(this);
    }

    public Stage getStage() { return stage; }
    public Ticker getTicker() { return ticker; }
    public boolean isPaused() { return ticker.isPaused(); }

    public void dispose() {
        ticker.stop();
        stage.dispose();
    }
}

// Plain stand-in for the engine's atlas load task: reads the atlas file <path>.atlas shipped with
// the app (on the classpath).
package rs.lib.mp.pixi;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import rs.core.RsError;
import rs.core.task.Task;

public class TextureAtlasLoadTask extends Task {
    private final String path;
    private TextureAtlas atlas;

    public TextureAtlasLoadTask(Renderer renderer, String path, int mipLevels) {
        this.path = path;
    }

    public TextureAtlas getAtlas() { return atlas; }

    @Override
    protected void doStart() {
        InputStream in = TextureAtlasLoadTask.class.getClassLoader().getResourceAsStream(path + ".atlas");
        if (in == null) {
            errorFinish(new RsError("loadError", "atlas not found: " + path + ".atlas"));
            return;
        }
        try (Scanner s = new Scanner(in, StandardCharsets.UTF_8.name())) {
            atlas = new TextureAtlas(s.useDelimiter("\\A").hasNext() ? s.next() : "");
        }
        done();
    }
}

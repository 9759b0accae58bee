// Plain stand-in for the engine's texture atlas: the regions named in an atlas file.
package rs.lib.mp.pixi;

import java.util.LinkedHashMap;
import java.util.Map;

public class TextureAtlas {
    private final Map<String, Texture> textures = new LinkedHashMap<>();

    /** Reads the region names of an atlas text: unindented lines after the page's own lines. */
    public TextureAtlas(String text) {
        boolean page = true;
        for (String line : text.split("\n")) {
            if (line.trim().isEmpty()) {
                page = true;
                continue;
            }
            if (Character.isWhitespace(line.charAt(0)) || line.contains(":")) continue;
            if (page) {
                page = false;
                continue;
            }
            textures.put(line.trim(), new Texture(line.trim()));
        }
    }

    /** The named region, or null. */
    public Texture getTexture(String name) {
        return textures.get(name);
    }
}

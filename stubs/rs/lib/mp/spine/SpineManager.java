// Plain stand-in for the engine's spine manager: reads skeleton and atlas files shipped with the
// app (on the classpath), from a folder or from a zip archive.
package rs.lib.mp.spine;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class SpineManager {
    /** The text of path/folder/file, or of the entry folder/file of the zip at path; null when absent. */
    public String read(String path, String folder, String file) {
        try {
            if (path.endsWith(".zip")) {
                InputStream in = open(path);
                if (in == null) return null;
                try (ZipInputStream zip = new ZipInputStream(in)) {
                    String name = folder + "/" + file;
                    for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                        if (e.getName().equals(name)) return readAll(zip);
                    }
                }
                return null;
            }
            InputStream in = open(path + "/" + folder + "/" + file);
            if (in == null) return null;
            try (InputStream s = in) {
                return readAll(s);
            }
        } catch (IOException e) {
            return null;
        }
    }

    private InputStream open(String path) {
        return SpineManager.class.getClassLoader().getResourceAsStream(path);
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n = in.read(buf); n > 0; n = in.read(buf)) out.write(buf, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}

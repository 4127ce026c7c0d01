/*
 * Loads a fixed list of GIF images once, at construction, into a map keyed by file name.
 */
package cbsw.pbw;

import java.awt.Image;
import java.io.IOException;
import java.util.HashMap;

import javax.imageio.ImageIO;

// Images of the program, loaded from the classpath beside this class
public class AppletResourceDB {
    HashMap<String, Image> imageCache;

    public AppletResourceDB() {
        imageCache = new HashMap<String, Image>();
        String[] imageNames = { "redsquare16.gif", "greencircle16.gif" };
        for (String imageName : imageNames) {
            try {
                // Names resolve relative to this class's package. A read failure only prints a
                // warning, leaving that name without an entry in the map.
                imageCache.put(imageName, ImageIO.read(AppletResourceDB.class.getResource(imageName)));
            } catch (IOException e) {
                System.err.println("Warning: " + e.getMessage());
            }
        }
    }
}

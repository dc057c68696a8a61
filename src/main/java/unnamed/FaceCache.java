package unnamed;

import java.util.Vector;

/**
 * Small LRU cache of face images.
 *
 * <p>Keeps at most seven face images loaded and releases the least recently used one
 * when a new face has to be loaded.
 */
public final class FaceCache {
    /** Media key corresponding to each face index. */
    public static String[] faceNames = new String[41];

    /**
     * Media keys ordered from most to least recently used.
     */
    public static Vector faceCache;

    static {
        for (int i = 0; i < faceNames.length; ++i) {
            faceNames[i] = "Face_" + i;
        }

        faceCache = new Vector();
    }

    /**
     * faceIdx must be 0 to 40, the size of faceNames.
     */
    public static SpriteSheet loadFace(int faceIdx) {
        String entry = faceNames[faceIdx];

        for (int i = 0; i < faceCache.size(); ++i) {
            String cached = (String) faceCache.elementAt(i);

            // A hit moves the key to the front, so it is evicted last.
            if (cached.equals(entry)) {
                faceCache.removeElementAt(i);
                faceCache.insertElementAt(cached, 0);
                return GameData.getMedia(cached);
            }
        }

        int imageCount = faceCache.size();

        // At most 7 faces are held; the last entry, the least recently used, is removed from
        // GameData before the new one loads.
        if (imageCount >= 7) {
            String toEvict = (String) faceCache.elementAt(imageCount - 1);
            faceCache.removeElementAt(imageCount - 1);
            GameData.removeMedia(toEvict);
        }

        String key = faceNames[faceIdx];

        String imagePath = "/face.bin";

        if (faceIdx > 30) {
            GameData.loadMediaWithColumns(imagePath, key, 3);
        } else {
            GameData.loadMedia(imagePath, key);
        }

        faceCache.insertElementAt(key, 0);

        return GameData.getMedia(key);
    }

    /**
     * Only empties the key list; media already loaded stay in GameData.
     */
    public static void clearFaceCache() {
        faceCache.removeAllElements();
    }
}

/*
 * Loads a tile map with its actors and encounter data from streams, scrolls a camera over it and
 * paints it through two off-screen buffers. loadMap reads a header stream, pulls the tile layers
 * from a record of /mapdata.bin through readMapData, builds one Actor per spawn plus the player as
 * id 0, then unloads media the new map does not list and loads what it does. Each update advances
 * tile animations, either steps a pan started by startPan or recentres on focusSprite, then
 * updates every actor. paint draws tiles into GameUtil.graphics[bufferIndex], by a full redraw or
 * by shifting the previous buffer and filling the exposed edges, then draws markers, actors,
 * overlay and touch icons onto the screen and swaps bufferIndex. offsetX/offsetY,
 * lastOffsetX/lastOffsetY and needsRedraw carry scroll state between scrollBy and paint.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Map screen.
 *
 * <p>Loads and draws the tile map, holds every actor on the map and runs their updates,
 * provides position-based trigger lookup, drives random encounters, and handles
 * screen scroll and canvas drawing.
 */
public final class MapScreen extends BaseScreen {
    /** Animation cycle counter. */
    private int frameCounter;

    /** Whether a scroll is in progress. */
    private boolean panning;

    /** Scroll step speed. */
    private int panSpeed;

    /**
     * Map pixel point that stepPan brings to the screen centre.
     */
    private int panTargetX;
    private int panTargetY;
    /**
     * Remaining distance seen by the previous pan step; an unchanged value means scrollBy's
     * clamping has stopped the pan, so it ends.
     */
    private int lastStepX;
    private int lastStepY;

    /** Map tile range visible on the current screen. */
    private int firstCol;
    /**
     * End column and the row bounds are exclusive; paint recomputes them each frame and drawStrip
     * reads them.
     */
    private int endCol;
    private int firstRow;
    private int endRow;

    /**
     * Offsets from the previous paint, also saved by scrollBy before it moves; paint shifts the
     * old buffer by offset minus these.
     */
    private int lastOffsetX;
    private int lastOffsetY;

    /**
     * Map size in tiles; every layer array is cols * rows bytes in row-major order.
     */
    public int levelId;
    public int cols;
    public int rows;

    /** Number of tile layers. */
    public int layerCount;

    /** Ground tile index list. */
    public byte[] groundTiles;

    /** Overlay tile index list. */
    public byte[] overlayTiles;

    /** Object tile layer, shared with the actors for collision. */
    public byte[] objectTiles;
    /** Current frame of each tile animation. */
    public byte[] animFrames;
    /** Encounter data of the map. */
    public short[] mapData;

    /**
     * Counted down by tickEncounter; a fight starts once it has gone below zero.
     */
    public int encounterTimer;

    /**
     * Read from the map header stream in loadMap.
     */
    public boolean hasBattles;
    /** Spawn point coordinates. */
    public short[] spawnPoints;

    /** Map event table. */
    public Object[] events;

    /**
     * Screen position of the map's top-left pixel; zero or negative when the map is larger than
     * the screen, centred when it is smaller.
     */
    public int offsetX;
    public int offsetY;

    /** Actor the camera follows. */
    public Actor focusSprite;
    /**
     * PairTable entries from readTriggers, or null when the map has no trigger text.
     */
    private Object[] triggers;
    /**
     * Key of the tile sheet, "mappic_" plus an unsigned byte from the header.
     */
    public String mapPicName = "";
    /** Animation definitions for map tiles. */
    private Vector animSequences = new Vector();
    /**
     * Media keys this screen has loaded; loadMap unloads any key the next map does not need.
     */
    public Vector loadedImages = new Vector();
    /**
     * Every actor on the map; loadMap appends the player, id 0, after all spawns.
     */
    public Vector sprites = new Vector();
    /**
     * Rebuilt by every paint with only the on-screen actors, in draw order.
     */
    private Vector drawQueue = new Vector();

    /**
     * Forces paint to redraw all tiles instead of shifting the previous buffer.
     */
    private boolean needsRedraw = true;

    /** Double-buffer index currently in use. */
    private int bufferIndex = 0;

    /** Encounter odds per enemy count. */
    private byte[][] encounterTable;

    public MapScreen(GameEngine gameEngine) {
        super(gameEngine);
    }

    /** Parses the binary map data (header + tile layers + animations). */
    private void readMapData(DataInputStream reader) {
        // Stream layout: int cols, int rows, byte layer count, the ground layer, the overlay layer
        // only when there are more than two layers, the object layer, then a byte animation count
        // and the sequences. Any exception is swallowed, leaving whatever fields were already set.
        try {
            cols = reader.readInt();
            rows = reader.readInt();
            layerCount = reader.readByte();

            int tileCount = cols * rows;

            groundTiles = new byte[tileCount];
            reader.readFully(groundTiles, 0, tileCount);

            // With two or fewer layers overlayTiles stays null, as loadMap cleared it, and paint
            // then skips the overlay.
            if (layerCount > 2) {
                overlayTiles = new byte[tileCount];
                reader.readFully(overlayTiles, 0, tileCount);
            }

            objectTiles = new byte[tileCount];
            reader.readFully(objectTiles, 0, tileCount);

            byte animCount = reader.readByte();
            if (animCount > 0) {
                animSequences.removeAllElements();
                // Slot 0 is never written; sequence i updates slot i + 1 in update.
                animFrames = new byte[animCount + 1];

                for (int i = 0; i < animCount; ++i) {
                    // A count byte n is followed by n + 1 bytes: the first is the frame delay
                    // update divides by, the rest are frames; n = 3 reads a delay and three
                    // frames.
                    byte[] frames = new byte[reader.readByte() + 1];

                    for (int j = 0; j < frames.length; ++j) {
                        frames[j] = reader.readByte();
                    }

                    animSequences.addElement(frames);
                }
            }

            // Closes the stream it was given; loadMap calls GameUtil.closeReader afterwards as
            // well.
            reader.close();
        } catch (Exception e) {
        }
    }

    /** Draws a horizontal or vertical tile strip when scrolling. */
    private void drawStrip(Graphics graphics, SpriteSheet sheet, boolean sideways, int from, int to, int line) {
        int linePixel = line * 16;

        while (from < to) {
            int tileIndex, drawPixelX, drawPixelY;

            // Sideways draws row line across columns from to to - 1; otherwise it draws column
            // line down rows from to to - 1. Only the ground layer is used, and tile 0 is left
            // empty.
            if (sideways) {
                tileIndex = cols * line + from;
                drawPixelX = this.offsetX + from * 16;
                drawPixelY = this.offsetY + linePixel;
            } else {
                tileIndex = cols * from + line;
                drawPixelX = this.offsetX + linePixel;
                drawPixelY = this.offsetY + from * 16;
            }

            // Strips read only the ground layer; the overlay is painted straight onto the screen
            // later in paint.
            byte tile = groundTiles[tileIndex];

            if (tile > 0) {
                sheet.drawFrame(graphics, tile, drawPixelX, drawPixelY);
            }

            ++from;
        }
    }

    /** Draws one tile layer over the visible region. */
    private void drawTileLayer(Graphics graphics, SpriteSheet sheet, byte[] tiles) {
        // Pixel x of the first visible column, relative to the map.
        int firstColX = firstCol * 16;
        // Screen y of the first visible row; firstCol, endCol, firstRow and endRow must already be
        // set by paint.
        int startPixelY = offsetY + firstRow * 16;

        for (int row = firstRow; row < endRow; ++row) {
            // x restarts at the first visible column's screen x on every row.
            int x = offsetX + firstColX;

            int rowStart = cols * row;

            for (int col = firstCol; col < endCol; ++col) {
                byte tile = tiles[rowStart + col];

                if (tile > 0) {
                    sheet.drawFrame(graphics, tile, x, startPixelY);
                }

                x += 16;
            }

            startPixelY += 16;
        }
    }

    /** Scrolls the map by (dx, dy) within the view bounds. */
    private void scrollBy(int dx, int dy) {
        // On each axis a map no wider or taller than the screen is centred whatever the delta;
        // otherwise the delta is added and the offset clamped to between screen size minus map
        // size and 0. With a 240-pixel screen and 20 columns (320 pixels), offsetX -50 plus dx -60
        // gives -110, clamped to -80.
        int screenW = DeviceConfig.regionWidth;
        int screenH = DeviceConfig.regionHeight;

        // Saved before moving so paint can shift the old buffer by exactly this scroll.
        lastOffsetX = offsetX;
        lastOffsetY = offsetY;

        int mapW = cols * 16;

        if (mapW <= screenW) {
            offsetX = (screenW - mapW) / 2;
        } else {
            offsetX += dx;

            if (offsetX > 0) {
                offsetX = 0;
            }

            if (offsetX + mapW < screenW) {
                offsetX = screenW - mapW;
            }
        }

        int mapH = rows * 16;

        if (mapH <= screenH) {
            offsetY = (screenH - mapH) / 2;
        } else {
            offsetY += dy;

            if (offsetY > 0) {
                offsetY = 0;
            }

            if (offsetY + mapH < screenH) {
                offsetY = screenH - mapH;
            }
        }
    }

    /** Reads the tile-event triggers from the stream. */
    private static Object[] readTriggers(DataInputStream reader) {
        // The raw text is split with '$' and '#' into groups; each group's first field becomes
        // coordinate pairs split by '/' and ',', and its second becomes script entries split by
        // ';' and ' '.
        String raw = GameUtil.readString(reader);

        if (raw != null && raw.length() > 0) {
            Object[] groups = GameUtil.parseTable(raw, '$', '#');
            Object[] all = new Object[groups.length];

            for (int i = 0; i < all.length; ++i) {
                Object[] positions = GameUtil.parseTable(((String[]) groups[i])[0], '/', ',');

                Object[] points = new Object[positions.length];

                for (int j = 0; j < points.length; ++j) {
                    String[] coords = (String[]) positions[j];
                    // Coordinates are parsed as int and narrowed to short.
                    points[j] = new short[]{(short) Integer.parseInt(coords[0]), (short) Integer.parseInt(coords[1])};
                }

                Object[] scripts = GameUtil.parseTable(((String[]) groups[i])[1], ';', ' ');
                // One PairTable per group pairs its points with its scripts; findTriggers queries
                // them in this order.
                all[i] = new PairTable(points, scripts);
            }

            return all;
        } else {
            // A null or empty string gives no trigger table, so findTriggers returns null for
            // every position.
            return null;
        }
    }

    /**
     * Scrolls so the focus actor's point (pixelXBase + 9, pixelYBase + 16) lands at the screen
     * centre, subject to scrollBy's clamping. With a 240-pixel screen, offsetX 0 and pixelXBase
     * 160, dx is 120 - 0 - 160 - 9 = -49.
     */
    private void centerOnFocus() {
        int dx = DeviceConfig.regionWidth / 2 - this.offsetX - this.focusSprite.pixelXBase - 9;
        int dy = DeviceConfig.regionHeight / 2 - this.offsetY - this.focusSprite.pixelYBase - 16;

        if (dx != 0 || dy != 0) {
            scrollBy(dx, dy);
        }
    }

    /**
     * Returns true when the pan is done. A speed of zero or less jumps straight to the target;
     * otherwise the longer axis moves up to panSpeed pixels and the other axis is scaled to match,
     * so remaining (40, 10) at speed 8 steps (8, 2).
     */
    private boolean stepPan() {
        int remainingX = DeviceConfig.regionWidth / 2 - this.offsetX - this.panTargetX;
        int remainingY = DeviceConfig.regionHeight / 2 - this.offsetY - this.panTargetY;

        boolean finished;

        if (panSpeed > 0) {
            // Both remaining values zero is caught here, so the divisor below is never zero: the
            // larger-magnitude axis is then nonzero.
            if ((lastStepX == remainingX && lastStepY == remainingY) || (remainingX == 0 && remainingY == 0)) {
                finished = true;
            } else {
                int stepX, stepY;

                if (Math.abs(remainingX) >= Math.abs(remainingY)) {
                    stepX = Math.abs(remainingX) > panSpeed ? GameUtil.sign(remainingX) * panSpeed : remainingX;
                    stepY = (remainingY * stepX) / remainingX;
                } else {
                    stepY = Math.abs(remainingY) > panSpeed ? GameUtil.sign(remainingY) * panSpeed : remainingY;
                    stepX = (remainingX * stepY) / remainingY;
                }

                scrollBy(stepX, stepY);

                lastStepX = remainingX;
                lastStepY = remainingY;

                finished = false;
            }
        } else {
            scrollBy(remainingX, remainingY);
            finished = true;
        }

        return finished;
    }

    /**
     * Each tile animation frame is sequence[(frameCounter / delay) % frameCount + 1]; for {2, 5,
     * 6, 7} at frameCounter 4 that is 4 / 2 = 2, 2 % 3 = 2, index 3, frame 7.
     */
    @Override
    public final void update() {
        if (animFrames != null) {
            for (int i = 0; i < animSequences.size(); ++i) {
                byte[] sequence = (byte[]) animSequences.elementAt(i);
                animFrames[i + 1] = sequence[(frameCounter / sequence[0]) % (sequence.length - 1) + 1];
            }
        }

        ++frameCounter;

        // While panning the camera does not follow focusSprite; on finishing, the lock taken in
        // startPan is released.
        if (panning) {
            if (stepPan()) {
                panning = false;
                --owner.lockCount;
            }
        } else if (focusSprite != null) {
            centerOnFocus();
        }

        // Actors update after the camera moves this frame.
        for (int i = 0; i < sprites.size(); ++i)
            ((Actor) sprites.elementAt(i)).update();
    }

    /**
     * Ignored while a pan runs, so the lock count rises once per pan. focusSprite is cleared, so
     * after the pan update follows no actor until one is set again.
     */
    public final void startPan(int targetX, int targetY, int speed) {
        if (!panning) {
            panTargetX = targetX;
            panTargetY = targetY;
            panSpeed = speed;
            focusSprite = null;
            panning = true;
            ++owner.lockCount;
        }
    }

    /** Sets a single tile on the chosen layer and marks the screen for redraw. */
    public final void setTile(int layer, int x, int y, int index) {
        // Layer 0 is the ground, 1 the overlay, any other value the object layer shared with the
        // actors; the index is stored narrowed to a byte.
        byte[] tiles;

        switch (layer) {
            case 0:
                tiles = groundTiles;

                if (index > 0) {
                    int drawX = offsetX + x * 16;
                    int drawY = offsetY + y * 16;

                    SpriteSheet image = GameData.getMedia(mapPicName);
                    // Draws into the buffer the next paint uses; needsRedraw below makes that
                    // paint redraw everything anyway.
                    image.drawFrame(GameUtil.graphics[bufferIndex], index, drawX, drawY);
                }
                break;

            case 1:
                tiles = overlayTiles;
                break;

            default:
                tiles = objectTiles;
        }

        tiles[cols * y + x] = (byte) index;
        needsRedraw = true;
    }

    /** Loads a complete map: tiles, events, encounters, and sprites. */
    public final void loadMap(DataInputStream reader
            , int levelId, int x, int y, int direction) {
        // Header stream layout: unsigned byte for the tile sheet, unsigned byte record index in
        // /mapdata.bin, encounter short list, battle flag, trigger text, event tokens, int spawn
        // count and spawn records. An exception is swallowed and the media steps below still run.
        sprites.removeAllElements();

        animSequences.removeAllElements();

        events = null;
        triggers = null;

        objectTiles = groundTiles = overlayTiles = null;

        System.gc();

        this.levelId = levelId;
        Vector pendingMedia = new Vector();

        try {
            mapPicName = "mappic_" + reader.readUnsignedByte();
            pendingMedia.addElement(mapPicName);

            GameUtil.openResource("/mapdata.bin", reader.readUnsignedByte());
            readMapData(GameUtil.reader);
            GameUtil.closeReader();

            System.gc();
            mapData = GameUtil.readShortList(reader);

            if (mapData != null) {
                // mapData[0] is the fallback tickEncounter uses; after it come groups of four: the
                // value written into a fight slot, then odds rows for one, two and three enemies.
                // A length of 9 gives (9 - 1) / 4 = 2 groups.
                encounterTable = new byte[3][(mapData.length - 1) / 4];

                for (int i = 0; i < encounterTable[0].length; ++i) {
                    encounterTable[0][i] = (byte) (mapData[i * 4 + 2]);
                    encounterTable[1][i] = (byte) (mapData[i * 4 + 3]);
                    encounterTable[2][i] = (byte) (mapData[i * 4 + 4]);
                }
            }

            hasBattles = reader.readBoolean();

            triggers = readTriggers(reader);
            events = GameUtil.readTokens(reader);

            int spawnCount = reader.readInt();

            spawnPoints = new short[spawnCount * 2];

            // Only tile x and y of each spawn go into spawnPoints, two shorts per spawn.
            for (int i = 0; i < spawnCount; ++i) {
                byte spawnId = reader.readByte();
                String label = GameUtil.readString(reader);
                short spawnTileX = reader.readShort();
                spawnPoints[i * 2] = spawnTileX;
                short spawnTileY = reader.readShort();
                spawnPoints[i * 2 + 1] = spawnTileY;
                byte spawnDirection = reader.readByte();
                byte spawnVariant = reader.readByte();
                byte stepSize = reader.readByte();
                byte frameDelay = reader.readByte();
                FrameTable animation = GameData.getScript(GameUtil.readString(reader));
                String spriteImageKey = "sprite_" + GameUtil.readString(reader);
                pendingMedia.addElement(spriteImageKey);
                SpriteMover mover = GameData.getTracker(GameUtil.readString(reader));
                RingBuffer queue = GameUtil.readQueue(reader);
                byte moveRange = reader.readByte();
                Object[] attributes = GameUtil.readTokens(reader);

                Actor spawn = new Actor(spawnId, label, spawnTileX, spawnTileY, spawnDirection, spawnVariant, stepSize, frameDelay, animation, spriteImageKey, mover, queue, moveRange, attributes);

                // Each actor gets the object layer array itself, so occupancy marks and collisions
                // are shared by all actors.
                spawn.setMap(cols, rows, objectTiles);
                sprites.addElement(spawn);
            }

            // The player's sheet is kept in the needed list so the cleanup below does not unload
            // it.
            pendingMedia.addElement(owner.spriteName);

            String playerImageKey = owner.spriteName;

            // The player is always actor 0, named after the first party member and placed at the
            // x, y passed in.
            Actor focus = new Actor(0, ((Fighter) owner.party.elementAt(0)).name, x, y, (byte) direction, (byte) 0, owner.playerSpeed, (byte) 2, GameData.getScript(owner.playerAnimation), playerImageKey, GameData.getTracker("manual"), null, (byte) 0, null);

            focus.setMap(cols, rows, objectTiles);
            sprites.addElement(focus);

            focusSprite = focus;

            // Sets the offsets before the first paint so the player starts centred.
            centerOnFocus();

            reader.close();
        } catch (Exception e) {
        }

        System.gc();

        // Unloads every listed key the new map does not need; i-- keeps the loop on the element
        // that slid into the removed slot.
        for (int i = 0; i < loadedImages.size(); ++i) {
            if (pendingMedia.indexOf(loadedImages.elementAt(i)) == -1) {
                GameData.removeMedia((String) loadedImages.elementAt(i));
                loadedImages.removeElementAt(i--);
            }
        }

        System.gc();

        // Battle effects and HUD images are loaded only when the map has encounter data, and
        // released otherwise.
        if (mapData != null) {
            GameUtil.openResource("/effect.bin", -1);
            GameData.loadEffects(GameUtil.reader);
            GameUtil.closeReader();

            GameData.loadMediaWithColumns("/other/23.png", "cursor", 2);
            GameData.loadMediaWithColumns("/other/24.png", "cursor1", 4);
            GameData.loadMediaWithColumns("/other/43.png", "subhp", 10);
            GameData.loadMediaWithColumns("/other/44.png", "addhp", 10);
            GameData.loadMediaWithColumns("/other/45.png", "submp", 10);
            GameData.loadMediaWithColumns("/other/46.png", "addmp", 10);
            GameData.loadMediaWithColumns("/other/36.png", "fightnums", 10);
            GameData.loadMedia("/other/37.png", "barback");
            GameData.loadMedia("/other/52.png", "miss");
            GameData.loadMediaWithParams("/other/38.png", "menufont", 34, 18);
        } else {
            GameData.releaseData();

            GameData.removeMedia("cursor");
            GameData.removeMedia("cursor1");
            GameData.removeMedia("subhp");
            GameData.removeMedia("addhp");
            GameData.removeMedia("submp");
            GameData.removeMedia("addmp");
            GameData.removeMedia("fightnums");
            GameData.removeMedia("barback");
            GameData.removeMedia("menufont");
            GameData.removeMedia("miss");
        }

        System.gc();

        // Tile sheets use 16 by 16 frames from /mappic.bin and actor sheets 18 by 32 from
        // /sprite.bin. Every needed key is loaded again, even one already listed; only the list
        // itself skips duplicates.
        for (int i = 0; i < pendingMedia.size(); ++i) {
            String key = (String) pendingMedia.elementAt(i);

            if (key.indexOf("mappic") > -1) {
                GameData.loadMediaWithParams("/mappic.bin", key, 16, 16);
            } else {
                GameData.loadMediaWithParams("/sprite.bin", key, 18, 32);
            }

            if (loadedImages.indexOf(key) == -1) {
                loadedImages.addElement(key);
            }
        }

        System.gc();

        // A fresh map starts with a full redraw into buffer 0 and the animation counter at zero.
        resetEncounterTimer();

        bufferIndex = 0;
        frameCounter = 0;
        needsRedraw = true;

        owner.maskEnabled = false;
    }

    /**
     * Changes actor 0's sheet, loading it only when this screen has not listed it yet; with no
     * actor 0 nothing happens.
     */
    public final void setPlayerImage(String key) {
        Actor player = findSprite(0);

        if (player != null) {
            player.imageName = key;

            if (loadedImages.indexOf(key) == -1) {
                GameData.loadMediaWithParams("/sprite.bin", key, 18, 32);
                loadedImages.addElement(key);
            }
        }
    }

    /**
     * Visible range: firstCol = -offsetX / 16 and endCol = cols - ((cols - firstCol) * 16 -
     * screenW) / 16 + 1. With 30 columns, offsetX -100 and a 240-pixel screen, firstCol is 6 and
     * endCol 30 - 9 + 1 = 22, so 16 columns cover pixels -4 to 252.
     */
    @Override
    public final void paint(Graphics graphics) {
        int screenW = DeviceConfig.regionWidth;
        int screenH = DeviceConfig.regionHeight;
        SpriteSheet mapImage = GameData.getMedia(mapPicName);
        /* Buffer currently off-screen (to be swapped next paint). */
        int otherBuffer = (bufferIndex + 1) % 2;

        Graphics g = GameUtil.graphics[bufferIndex];

        g.setClip(0, 0, screenW, screenH);
        g.setColor(0);
        g.fillRect(0, 0, screenW, screenH);

        if (mapImage != null) {
            firstCol = -offsetX / 16;

            if (firstCol < 0) {
                firstCol = 0;
            }

            endCol = cols - ((cols - firstCol) * 16 - screenW) / 16 + 1;

            if (endCol > cols) {
                endCol = cols;
            }

            firstRow = -offsetY / 16;

            if (firstRow < 0) {
                firstRow = 0;
            }

            endRow = rows - ((rows - firstRow) * 16 - screenH) / 16 + 1;

            if (endRow > rows) {
                endRow = rows;
            }

            // Edge filling redraws only two strips per side, so a move of more than 16 pixels
            // forces a full redraw.
            if (Math.abs(lastOffsetX - offsetX) > 16 || Math.abs(lastOffsetY - offsetY) > 16) {
                needsRedraw = true;
            }

            if (needsRedraw) {
                drawTileLayer(g, mapImage, groundTiles);

                if (overlayTiles != null) {
                    drawTileLayer(g, mapImage, overlayTiles);
                }

                needsRedraw = false;
            } else {
                // The previous frame's buffer is copied shifted by the scroll delta, then the
                // exposed edge is redrawn: dx < 0 fills the last two columns, dx > 0 the first
                // two, and likewise rows for dy.
                int dx = offsetX - lastOffsetX;
                int dy = offsetY - lastOffsetY;

                g.drawImage(GameUtil.images[otherBuffer], dx, dy, 0);

                if (dx < 0) {
                    drawStrip(g, mapImage, false, firstRow, endRow, endCol - 1);
                    drawStrip(g, mapImage, false, firstRow, endRow, endCol - 2);
                }

                if (dx > 0) {
                    drawStrip(g, mapImage, false, firstRow, endRow, firstCol);
                    drawStrip(g, mapImage, false, firstRow, endRow, firstCol + 1);
                }

                if (dy < 0) {
                    drawStrip(g, mapImage, true, firstCol, endCol, endRow - 1);
                    drawStrip(g, mapImage, true, firstCol, endCol, endRow - 2);
                }

                if (dy > 0) {
                    drawStrip(g, mapImage, true, firstCol, endCol, firstRow);
                    drawStrip(g, mapImage, true, firstCol, endCol, firstRow + 1);
                }
            }

            lastOffsetX = offsetX;
            lastOffsetY = offsetY;
        }

        // Only this composed buffer reaches the screen; everything below is drawn straight onto
        // graphics.
        graphics.drawImage(GameUtil.images[bufferIndex], 0, 0, 0);

        Vector markers = owner.markers;

        // Marker frames cycle 0, 1, 2, each shown for three frames.
        int markerFrame = frameCounter / 3 % 3;

        // markers holds groups of four values: layer value, face index, tile x, tile y. Values up
        // to 50 draw here beneath the actors; larger ones draw after the overlay.
        for (int i = 0; i < markers.size(); i += 4) {
            if ((Integer) markers.elementAt(i) <= 50) {
                int faceId = (Integer) markers.elementAt(i + 1);
                int tileX = (Integer) markers.elementAt(i + 2);
                int tileY = (Integer) markers.elementAt(i + 3);

                SpriteSheet markerImage = FaceCache.loadFace(faceId);

                // The face is centred on its tile horizontally and its bottom sits on the tile's
                // bottom edge.
                markerImage.drawFrame(graphics, markerFrame, tileX * 16 + offsetX - (markerImage.getFrameWidth() - 16) / 2, tileY * 16 + offsetY + 16 - markerImage.getFrameHeight());
            }
        }

        drawQueue.removeAllElements();

        for (int i = 0; i < sprites.size(); ++i) {
            Actor sprite = (Actor) sprites.elementAt(i);

            SpriteSheet image = GameData.getMedia(sprite.imageName);

            int spriteWidth = image.getFrameWidth();
            int spriteHeight = image.getFrameHeight();
            // An 18-pixel-wide frame starts 1 pixel left of the tile, and a 32-pixel-tall frame
            // rises 16 pixels above it.
            int drawX = offsetX + sprite.pixelXBase + sprite.drawOffsetX - (spriteWidth - 16) / 2;
            int drawY = offsetY + sprite.pixelYBase + sprite.drawOffsetY - spriteHeight + 16;

            // Actors entirely off screen are neither queued nor drawn.
            if (drawX > -spriteWidth && drawX < screenW && drawY > -spriteHeight && drawY < screenH) {
                int j;

                // Insertion sort: an actor goes before the first queued actor that must draw after
                // it. Two actors with pixelYBase 32 and 48 draw 32 first, so the lower one
                // overlaps; equal keys keep list order since the tests are strict.
                for (j = 0; j < drawQueue.size(); ++j) {
                    Actor queuedSprite = (Actor) drawQueue.elementAt(j);

                    /* Draw order: by y, or by x among visible actors; visible actors come after the rest. */
                    if (!queuedSprite.passThrough && !sprite.passThrough && queuedSprite.pixelYBase > sprite.pixelYBase || queuedSprite.passThrough && sprite.passThrough && queuedSprite.pixelXBase > sprite.pixelXBase || queuedSprite.passThrough && !sprite.passThrough) {
                        break;
                    }
                }

                drawQueue.insertElementAt(sprite, j);
            }
        }

        for (int i = 0; i < drawQueue.size(); ++i) {
            Actor queuedSprite = (Actor) drawQueue.elementAt(i);
            queuedSprite.draw(graphics, offsetX, offsetY);
        }

        // The overlay goes on top of the actors, painted directly onto the screen.
        if (overlayTiles != null && mapImage != null) {
            drawTileLayer(graphics, mapImage, overlayTiles);
        }

        for (int i = 0; i < markers.size(); i += 4) {
            if ((Integer) markers.elementAt(i) > 50) {
                int faceId = (Integer) markers.elementAt(i + 1);
                int tileX = (Integer) markers.elementAt(i + 2);
                int tileY = (Integer) markers.elementAt(i + 3);

                SpriteSheet markerImage = FaceCache.loadFace(faceId);

                markerImage.drawFrame(graphics, markerFrame, tileX * 16 + offsetX - (markerImage.getFrameWidth() - 16) / 2, tileY * 16 + offsetY + 16 - markerImage.getFrameHeight());
            }
        }

        graphics.setClip(0, 0, screenW, screenH);

        Actor player = findSprite(0);

        // The touch pad icons show only while actor 0 has its mover enabled.
        if (player != null && player.moverEnabled) {
            SpriteSheet touchPad = GameData.getMedia("menuicon");

            // Not mirrored puts frame 1 in the bottom-left corner and frame 0 in the bottom-right;
            // mirrored swaps them.
            int left = 0, right = 1;

            if (!DeviceConfig.mirrorLayout) {
                left = 1;
                right = 0;
            }

            touchPad.drawFrame(graphics, left, 0, DeviceConfig.regionHeight - touchPad.getFrameHeight());
            touchPad.drawFrame(graphics, right, DeviceConfig.regionWidth - touchPad.getFrameWidth(), DeviceConfig.regionHeight - touchPad.getFrameHeight());
        }

        graphics.setClip(0, 0, screenW, screenH);

        // The next paint draws into the other buffer and shifts this one.
        bufferIndex = otherBuffer;
    }

    /**
     * An actor already in the list is not added twice.
     */
    public final void addSprite(Actor sprite) {
        if (sprites.indexOf(sprite) < 0) {
            sprites.addElement(sprite);
        }
    }

    /**
     * Reactivation forces a full redraw into buffer 0, since the buffers may hold other content.
     */
    @Override
    public final void onActiveChanged(boolean activated) {
        if (activated) {
            bufferIndex = 0;
            frameCounter = 0;
            needsRedraw = true;
        }
    }

    /** Looks up the triggers listed for an (x, y) map position. */
    public final Object[] findTriggers(int x, int y) {
        // The first table with an entry for (x, y) wins, in stream order.
        if (triggers != null) {
            for (int i = 0; i < triggers.length; ++i) {
                Object[] found = ((PairTable) triggers[i]).find(x, y);

                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public final void resetEncounterTimer() {
        encounterTimer = GameUtil.nextRandom(6) + 12;
    }

    /**
     * Removes only the first actor with that id, as findSprite returns the first match.
     */
    public final void removeSprite(int spriteId) {
        Actor sprite = findSprite(spriteId);

        if (sprite != null) {
            sprite.restoreTile();

            sprites.removeElementAt(sprites.indexOf(sprite));
        }
    }

    public final void setMoversEnabled(boolean running) {
        // Writes the flag into moverEnabled, which paint also checks on actor 0 for the touch pad.
        for (int i = 0; i < sprites.size(); ++i) {
            ((Actor) sprites.elementAt(i)).moverEnabled = running;
        }
    }

    /** Finds a sprite on the map by ID. */
    public final Actor findSprite(int id) {
        // Linear search returning the first match, or null when no actor has the id.
        for (int i = 0; i < sprites.size(); ++i) {
            Actor sprite = (Actor) sprites.elementAt(i);

            if (sprite.spriteId == id) {
                return sprite;
            }
        }
        return null;
    }

    /**
     * The timer is tested before it is decremented, so a timer of 12 lets 13 calls pass and fires
     * on the 14th.
     */
    public final void tickEncounter() {
        if (mapData != null && encounterTimer-- < 0) {
            resetEncounterTimer();

            // A roll below 29 gives one enemy, 29 to 68 two, and 69 or more three.
            int roll = GameUtil.nextRandom(100);
            int enemyCount = 1;

            if (roll >= 29) {
                enemyCount = 2;
            }

            if (roll >= 69) {
                enemyCount = 3;
            }

            // Layout: "fight", "1", "1", player tile, enemy count, then one enemy id per slot.
            String[] fightEvent = new String[5 + enemyCount];

            fightEvent[0] = "fight";
            fightEvent[1] = "1";
            fightEvent[2] = "1";

            // A zero tile falls back to mapData[0].
            int playerTile = owner.getPlayerTile();
            if (playerTile == 0) {
                fightEvent[3] = String.valueOf(mapData[0]);
            } else {
                fightEvent[3] = String.valueOf(playerTile);
            }

            fightEvent[4] = String.valueOf(enemyCount);

            // For each slot a new roll is compared with running totals of the odds row; with odds
            // {30, 70} a roll of 25 picks group 0 and 50 picks group 1. If no total reaches the
            // roll, that slot stays null.
            byte[] odds = encounterTable[enemyCount - 1];

            for (int i = 0; i < enemyCount; ++i) {
                roll = GameUtil.nextRandom(100);
                int total = 0;

                for (int j = 0; j < odds.length; ++j) {
                    if (roll <= (total += odds[j])) {
                        fightEvent[i + 5] = String.valueOf(mapData[j * 4 + 1]);
                        break;
                    }
                }
            }

            // Held keys are released before the fight script is pushed onto owner.
            TouchControls.releaseAllKeys();
            owner.pushScript(fightEvent, false);
        }
    }
}

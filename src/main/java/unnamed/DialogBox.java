/*
 * Draws and steps a modal text box over the game. open builds the text, picks size and position
 * and raises the engine's two lock counters; draw renders the box, face icon, text and either an
 * end marker or a row of options every frame, and also drives the typewriter reveal; update reads
 * keys, turns pages or moves the selection, and on finishing writes the chosen option to the
 * engine and lowers the counters. draw and update share charsShown, textStart and revealing: draw
 * ends a page by clearing revealing, and update starts the next page from where it stopped.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// DialogBox: an in-game text box. Can be "compact" (just text, auto-closes),
// non-compact (wrapped text, revealed page by page, waits for confirm), or with a row of options to pick from.
public final class DialogBox {
    public int x;
    public int y;
    private int iconId;
    private int timer;
    private int width;
    private int height;
    public GameEngine game;
    private boolean active;
    private boolean compact;
    private String text;
    private String options;
    private int selected;
    private boolean revealing;
    private int charsShown;
    private int tick;
    private int textStart;
    private Vector optionList = new Vector();
    /**
     * Stripe colours for drawBorder, index 0 being the outermost one-pixel line.
     */
    private static int[] borderColors = new int[]{0xD1D273, 0x26290D, 0x9CA73A, 0x26290D};

    public DialogBox(GameEngine engine) {
        this.game = engine;
    }

    /**
     * Draws four one-pixel side stripes, then the four corners from the textborder sheet (frames 0
     * to 3: top-left, top-right, bottom-left, bottom-right), then resets the clip to the whole
     * region. Every call in this class passes inset 0.
     */
    public static void drawBorder(Graphics g, int x, int y, int w, int h, int inset) {
        SpriteSheet sheet = GameData.getMedia("textborder");
        int tileW = sheet.getFrameWidth();
        int tileH = sheet.getFrameHeight();
        int sideTop = y + 4;
        int sideBottom = y + h - 8;
        for (int i = 0; i < 4; i++) {
            g.setColor(borderColors[i]);
            // hairline side stripes between the corners
            g.drawLine((x - inset) - 3 + i, sideTop, (x - inset) - 3 + i, sideBottom);
            g.drawLine(((x + w) + inset + 2) - i, sideTop, ((x + w) - inset) + 2 - i, sideBottom);
        }
        sheet.drawFrame(g, 0, (x - inset) - 4, (y - inset) - 2);
        sheet.drawFrame(g, 1, ((x + w) + inset + 4) - tileW, (y - inset) - 2);
        sheet.drawFrame(g, 2, (x - inset) - 4, ((y + h) + 3 + inset) - tileH);
        sheet.drawFrame(g, 3, ((x + w) + inset + 4) - tileW, ((y + h) + 3 + inset) - tileH);
        g.setClip(0, 0, DeviceConfig.regionWidth, DeviceConfig.regionHeight);
    }

    /**
     * Fills the box, then frames it with three nested one-pixel rectangles, each one pixel further
     * out on the left and top than the last.
     */
    public static void drawShadowBox(Graphics g, int x, int y, int w, int h, int inset) {
        int pad = inset * 2;
        g.setColor(0x8FA685);
        g.fillRect((x - inset) - 1, (y - inset) + 1, (w + pad) + 2, h + pad);
        g.setColor(0x13340D);
        g.drawRect((x - inset) - 2, y - inset,(w + pad) + 2 + 1, h + pad);
        g.setColor(0x9CA73A);
        g.drawRect((x - inset) - 3, (y - inset) - 1, (w + pad) + 4 + 1, (h + pad) + 2);
        g.setColor(0x13340D);
        g.drawRect((x - inset) - 4, (y - inset) - 2, (w + pad) + 6 + 1, pad + h + 4);
    }

    public final void open(String title, int faceId, String body, String options, boolean compact) {
        // A second open while a box is showing is ignored, so the counters rise once per box and
        // fall once in update.
        if (active) return;
        iconId = faceId;
        game.lockCount++;
        game.inputLockCount++;
        StringBuffer buf = new StringBuffer();
        if (title != null) {
            // The title is wrapped in '(' and ')', which draw treats as colour switches, so the
            // title and its colon appear in the highlight colour.
            buf.append('(').append(title).append('：').append(')');
        }
        // body must be non-null; an empty body adds nothing.
        if (body.length() > 0) {
            buf.append(body);
        }
        text = buf.toString();
        this.options = options;
        this.compact = compact;
        revealing = true;
        active = true;
        timer = 0;
        charsShown = 0;
        textStart = 0;
        if (compact) {
            // Width is measured from body alone, and all of it counts as shown at once because
            // compact boxes are never revealed character by character.
            width = GameUtil.textWidth(body) + 4;
            height = DeviceConfig.lineSpacing;
            x = (DeviceConfig.regionWidth - width) / 2;
            y = (DeviceConfig.regionHeight - height) / 2;
            charsShown = body.length();
        } else {
            // Non-compact boxes span the region less 4 px each side, two lines tall, and sit 3 px
            // above the bottom.
            width = DeviceConfig.regionWidth - 8;
            height = (DeviceConfig.lineSpacing * 2) + 6;
            x = 4;
            y = (DeviceConfig.regionHeight - height) - 3;
        }
        if (options != null) {
            // In full-screen mode the text becomes a fixed prompt, and update confirms with key 0
            // instead of key 6.
            if (GameData.fullScreen) {
                text = "请按(左软键)选择";
            }
            optionList.removeAllElements();
            int prev = 0;
            int i = 0;
            // Splits on '|': "Yes|No" gives Yes and No, "A||B" gives A, an empty option and B, and
            // a string with no '|' gives one option.
            while (i < options.length()) {
                if (options.charAt(i) == '|') {
                    optionList.addElement(options.substring(prev, i));
                    prev = i + 1;
                }
                i++;
            }
            optionList.addElement(options.substring(prev, options.length()));
            selected = 0;
        }
    }

    public final void draw(Graphics g) {
        if (!active) return;
        if (compact) {
            drawShadowBox(g, x - 2, y - 2, width + 4, height + 4, 0);
        } else {
            drawShadowBox(g, x, y, width, height, 0);
        }
        if (iconId > 0) {
            SpriteSheet face = FaceCache.loadFace(iconId);
            // Faces with an id above 10 go at the left edge, the others at the right edge,
            // standing 2 px above the box.
            face.draw(g, iconId > 10 ? 0 : DeviceConfig.regionWidth - face.getFrameWidth(), y - face.getFrameHeight() - 2);
        }
        g.setColor(0xFFFFFF);
        if (compact) {
            GameUtil.drawText(text, 0, 0, 0, g, x + 2, y + 1);
        } else {
            SpriteSheet glyphs = GameData.getMedia("ascii");
            int lineCount = 0;
            int yCursor = y + 4;
            int xCursor = x + 3;
            int i = 0;
            // Every character up to charsShown is scanned each frame, including those on earlier
            // pages, so a colour switch before textStart still applies on the current page.
            while (i < charsShown) {
                char ch = text.charAt(i);
                // '(' and ')' switch the highlight colour; '|' skips a full box width;
                // only characters from textStart on are laid out.
                if (ch == '(') {
                    g.setColor(0xFFF082);
                } else if (ch == ')') {
                    g.setColor(0xFFFFFF);
                } else if (ch == '|' && i >= textStart) {
                    // This puts the cursor past the wrap limit, so the next drawn character starts
                    // a new line: '|' works as a line break.
                    xCursor += width;
                } else if (ch != '"' && i >= textStart) {
                    // Double quotes are neither drawn nor given space. A line wraps once a wide
                    // character would no longer end at least 3 px inside the right edge.
                    if (xCursor - x > (width - DeviceConfig.wideCharWidth) - 3) {
                        lineCount++;
                        // Only two lines fit. The character that would start a third ends the
                        // page: it is not drawn nor counted in charsShown, and update makes it the
                        // first character of the next page.
                        if (lineCount >= 2) {
                            charsShown = i;
                            revealing = false;
                            break;
                        }
                        xCursor = x + 3;
                        yCursor += DeviceConfig.lineSpacing;
                    }
                    // Characters above U+00FF use the device font, drawn four times one pixel off
                    // in a dark colour to form an outline, then once in the current colour.
                    if (ch > '\u00FF') {
                        int prevColor = g.getColor();
                        g.setColor(0x313D21);
                        g.drawChar(ch, xCursor, yCursor + 1, 0);
                        g.drawChar(ch, xCursor, yCursor - 1, 0);
                        g.drawChar(ch, xCursor + 1, yCursor, 0);
                        g.drawChar(ch, xCursor - 1, yCursor, 0);
                        g.setColor(prevColor);
                        g.drawChar(ch, xCursor, yCursor, 0);
                        xCursor += DeviceConfig.wideCharWidth;
                    } else {
                        // Other characters come from the ascii sheet, where frame 0 is '!' (code
                        // 33); the clip is reset after each glyph.
                        glyphs.drawFrame(g, ch - 33, xCursor, yCursor + 1);
                        g.setClip(0, 0, DeviceConfig.regionWidth, DeviceConfig.regionHeight);
                        xCursor += DeviceConfig.narrowCharWidth;
                    }
                }
                i++;
            }
            if (!revealing) {
                if (options == null) {
                    // Without options, a marker below the box bobs 0 to 3 px with tick to show
                    // that a key press is awaited.
                    SpriteSheet flag = GameData.getMedia("flag");
                    flag.draw(g, DeviceConfig.regionWidth / 2 - 5, (DeviceConfig.regionHeight - 9) + (tick % 4));
                } else {
                    // Options sit in one row, a line below the last text line, each as wide as its
                    // text plus 8 px, the selected one on a filled background.
                    int optY = yCursor + DeviceConfig.lineSpacing;
                    int optX = x + 3;
                    for (int k = 0; k < optionList.size(); k++) {
                        String opt = (String) optionList.elementAt(k);
                        int optW = GameUtil.textWidth(opt) + 4 + 4;
                        if (k == selected) {
                            g.setColor(0x916C48);
                            g.fillRect(optX, optY, optW, DeviceConfig.lineSpacing);
                        }
                        g.setColor(0x313D21);
                        g.drawString(opt, optX + 4, optY + 1, 0);
                        g.drawString(opt, optX + 4, optY - 1, 0);
                        g.drawString(opt, optX + 4 + 1, optY, 0);
                        g.drawString(opt, optX + 4 - 1, optY, 0);
                        g.setColor(0xFFFFFF);
                        g.drawString(opt, optX + 4, optY, 0);
                        optX += optW;
                    }
                }
            } else {
                // reveal two more characters per frame until the whole text is shown
                int length = text.length();
                // When charsShown reaches the end, the following frame clears revealing, so the
                // marker or options appear one frame after the last characters.
                if (charsShown < length) {
                    charsShown += 2;
                    if (charsShown >= length) {
                        charsShown = length;
                    }
                } else {
                    revealing = false;
                }
            }
        }
        if (compact) {
            drawBorder(g, x - 2, y - 2, width + 4, height + 4, 0);
        } else {
            drawBorder(g, x, y, width, height, 0);
        }
    }

    public final boolean isClosed() {
        return !active;
    }

    public final void update() {
        if (!active) return;
        boolean done = false;
        if (compact) {
            timer++;
            // Compact boxes close on the 26th update after opening, with no key needed.
            if (timer > 25) {
                done = true;
            }
        } else if (!revealing) {
            // Keys are read only after draw has ended the page or shown all text.
            int key = options != null ? (GameData.fullScreen ? 0 : 6) : 6;
            if (TouchControls.isKeyPressed(key)) {
                revealing = true;
                // The next page starts where draw stopped; if the whole text was already shown,
                // this press closes the box instead.
                textStart = charsShown;
                if (charsShown == text.length()) {
                    done = true;
                }
                TouchControls.releaseAllKeys();
            }
            if (options != null) {
                if (TouchControls.isKeyPressed(4)) {
                    // Keys 4 and 5 step the selection back and forward with wrap-around: from
                    // option 0, key 4 goes to the last option.
                    if (--selected < 0) {
                        selected = optionList.size() - 1;
                    }
                    TouchControls.releaseAllKeys();
                }
                if (TouchControls.isKeyPressed(5)) {
                    if (++selected >= optionList.size()) {
                        selected = 0;
                    }
                    TouchControls.releaseAllKeys();
                }
            }
        }
        if (done) {
            if (options != null) {
                // The engine receives the chosen index, and the counters are lowered to match the
                // rise in open.
                game.cursorPos = selected;
            }
            active = false;
            game.lockCount--;
            game.inputLockCount--;
        }
        // tick only drives the bobbing of the end marker in draw.
        tick++;
    }
}

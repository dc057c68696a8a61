/*
 * Drives the title menu in two phases. Until the static started flag is set, update and paint show
 * only a two-choice sound prompt; its answer sets the AudioPlayer volume and starts the looping
 * title track. After that, update reads the nested MenuList each frame and acts on the list at the
 * current depth: title actions, save-slot messages, volume, GameCanvas.soundOn, and two scrollable
 * text pages. drawPart draws the icon row and animations for the top list, and the text pages
 * using scroll state that update sets from keys. onActiveChanged loads and frees the title images
 * and music.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MenuScreen extends BaseScreen {
    /**
     * Static, so once the prompt is answered, later MenuScreen instances skip it and
     * onActiveChanged restarts the title track.
     */
    public static boolean started;

    private Vector mainOptions = new Vector();
    private Vector saveSlotNames = new Vector();
    private Vector stages = new Vector();
    private Vector volumeOptions = new Vector();
    private Vector proxyOptions = new Vector();
    private Vector levelOptions = new Vector();
    /**
     * Shared placeholder that is the only item of the stages and levelOptions lists; the
     * constructor sets its category to -1.
     */
    private Item noneEntry = new Item(0, (byte) 0, "无", "", (short) 0, null, null);

    /**
     * Six lists in one nested menu; each short row pairs with the Vector in the same position.
     */
    private MenuList optionList = new MenuList(
            new Vector[]{mainOptions, saveSlotNames, stages, volumeOptions, proxyOptions, levelOptions},
            new short[][]{
                    {70, 4, 0, 1, 1, -1, -1},
                    {104, 3, 0, 1, 0, -1, -1},
                    {0, 1, 0, 0, 0, -1, -1},
                    {48, 3, 0, 1, 1, -1, -1},
                    {48, 2, 0, 1, 1, -1, -1},
                    {0, 1, 0, 0, 0, -1, -1}
            });

    /**
     * Vertical offset of the titleText page. Whenever drawPart applies a step, it is clamped
     * between visibleLines - totalHeight and 0, so 10 visible lines and 25 of text allow -15 to 0.
     */
    private int scrollOffset;
    private int scrollDelta;
    /**
     * A fresh key press sets this to 3, and the same update bumps it to 4. drawPart's check for
     * more than 3 then applies one step and sets it to 1. The next update sees a nonzero timer,
     * zeroes the delta and resets the timer to 0. If drawPart runs once between updates, a held
     * key scrolls one step every second update.
     */
    private int scrollTimer;
    private int scrollBarTimer;
    private String titleText = GameData.title;

    /**
     * Counts updates; drawPart shows animation frame (frameCounter / 3) % 4, so 7 gives frame 2.
     */
    private int frameCounter;

    private Vector soundOptions = new Vector();
    private MenuList soundList = new MenuList(
            new Vector[]{soundOptions},
            new short[][]{
                    {80, 2, 0, 1, 1, -1, -1}
            });
    private int countdown;

    /**
     * Same scrolling scheme as the fields above, for the GameData.extraText page.
     */
    private int scrollOffsetX;
    private int scrollDeltaX;
    private int scrollTimerX;
    private int scrollBarFlagX;

    public MenuScreen(GameEngine owner) {
        super(owner);
        // Only the first titleLists entry equal to 1 is changed to -1, before fillMenu reads the
        // array.
        for (int i = 0; i < GameData.titleLists.length; i++) {
            if (GameData.titleLists[i] == 1) {
                GameData.titleLists[i] = -1;
                break;
            }
        }
        GameUtil.fillMenu(mainOptions, GameData.titleLabels, null, GameData.titleLists);
        GameUtil.fillMenu(saveSlotNames, new String[]{"存档一", "存档二", "存档三"}, null, null);
        noneEntry.category = -1;
        stages.addElement(noneEntry);
        levelOptions.addElement(noneEntry);
        GameUtil.fillMenu(volumeOptions, new String[]{"关闭", "较小", "较大"}, null, null);
        GameUtil.fillMenu(proxyOptions, new String[]{"直连", "代理"}, null, null);
        GameUtil.fillMenu(soundOptions, new String[]{"开启声音", "关闭声音"}, null, null);
        // Preselects the second sound choice when the stored volume level is 0, otherwise the
        // first.
        soundList.setItemValue(0, GameCanvas.volumeLevel == 0 ? 1 : 0);
        optionList.padding = 5;
    }

    @Override
    public final void update() {
        countdown--;
        frameCounter++;

        if (!started) {
            if (owner.dialog.isClosed()) {
                int action = soundList.handleInput();
                int soundChoice = soundList.getValue(0);
                // An action of 2 with choice 0 turns sound on: level 0 is raised to 1, giving
                // volume 33, and level 2 gives 66. Any other action of 2 or more mutes. Either way
                // the looping title track is requested; at volume 0 that only records its name for
                // a later setVolume to replay.
                if (action >= 2) {
                    if (action == 2 && soundChoice == 0) {
                        if (GameCanvas.volumeLevel == 0) {
                            GameCanvas.volumeLevel = 1;
                        }
                        AudioPlayer.getInstance().setVolume(GameCanvas.volumeLevel * 33);
                    } else {
                        AudioPlayer.getInstance().setVolume(0);
                    }
                    started = true;
                    AudioPlayer.getInstance().play("0.mid", -1);
                    TouchControls.releaseAllKeys();
                }
            }
            return;
        }

        if (owner.dialog.isClosed()) {
            int action = optionList.handleInput();
            int col = optionList.getListId(optionList.depth);
            int val = optionList.getValue(optionList.depth);

            if (col == 0) {
                optionList.compact = true;
            } else {
                optionList.compact = false;
            }

            switch (col) {
                case 0:
                    if (action == 2) {
                        // Dispatches on the titleActions value of the selected entry, not on its
                        // position.
                        switch (GameData.titleActions[val]) {
                            case 1:
                                // Actions 1 and 8 both reset the base time to 0 and push the
                                // script trigger 0.
                                GameUtil.setBaseTime(0L);
                                owner.pushScript(new String[]{"trigger", "0"}, false);
                                break;
                            case 2:
                                String text = owner.readRecord(1, null);
                                if (text != null) {
                                    owner.showMessage(-1, 0, text, null, true);
                                }
                                break;
                            case 3:
                                // Actions 3 and 7 seed the volume list and list 4 with the current
                                // settings, so they start on the stored choice.
                                optionList.setItemValue(3, GameCanvas.volumeLevel);
                                break;
                            case 4:
                                owner.pushScript(new String[]{"stage", String.valueOf(0), String.valueOf(7)}, false);
                                break;
                            case 7:
                                optionList.setItemValue(4, GameCanvas.soundOn ? 1 : 0);
                                break;
                            case 8:
                                GameUtil.setBaseTime(0L);
                                owner.pushScript(new String[]{"trigger", "0"}, false);
                                break;
                            case 9:
                                scrollBarTimer = 1;
                                break;
                            case 10:
                                // Action 10 stops the engine only when platformRequest returns
                                // true, after a one-second sleep; action 11 stops it at once.
                                if (owner.platformRequest(GameData.version)) {
                                    try {
                                        Thread.sleep(1000L);
                                    } catch (Exception e) {
                                    }
                                    owner.stop();
                                }
                                break;
                            case 11:
                                owner.stop();
                                break;
                            case 12:
                                scrollBarFlagX = 1;
                                break;
                        }
                    }
                    break;
                case 1:
                    if (action == 2) {
                        // Save slot index val reads record val + 1, so the third slot reads record
                        // 3; a missing record shows nothing.
                        String msg = owner.readRecord(val + 1, null);
                        if (msg != null) {
                            owner.showMessage(-1, 0, msg, null, true);
                        }
                    }
                    break;
                case 2:
                    // Keys 2 and 3 scroll the text page by +1 and -1; see scrollTimer for how
                    // often a held key steps.
                    if (TouchControls.isKeyPressed(2) && scrollTimer == 0) {
                        scrollDelta = 1;
                        scrollTimer = 3;
                    } else if (TouchControls.isKeyPressed(3) && scrollTimer == 0) {
                        scrollDelta = -1;
                        scrollTimer = 3;
                    } else {
                        scrollDelta = 0;
                    }
                    if (scrollDelta != 0) {
                        scrollTimer++;
                        scrollBarTimer = 2;
                    } else {
                        scrollTimer = 0;
                    }
                    if (action == 2) {
                        optionList.pendingPops = 1;
                    }
                    break;
                case 3:
                    if (action == 2) {
                        // Volume choice v maps to v * 33, so 2 gives 66, while choice 0 releases
                        // the player and the play call then only stores the track name. The
                        // release before play drops the stored name, so play does not return early
                        // and builds a fresh player at the new level.
                        AudioPlayer.getInstance().setVolume(val * 33);
                        AudioPlayer.getInstance().release();
                        AudioPlayer.getInstance().play("0.mid", -1);
                        GameCanvas.volumeLevel = val;
                        optionList.pendingPops = 1;
                    }
                    break;
                case 4:
                    if (action == 2) {
                        GameCanvas.soundOn = val != 0;
                        optionList.pendingPops = 1;
                    }
                    break;
                case 5:
                    if (TouchControls.isKeyPressed(2) && scrollTimerX == 0) {
                        scrollDeltaX = 1;
                        scrollTimerX = 3;
                    } else if (TouchControls.isKeyPressed(3) && scrollTimerX == 0) {
                        scrollDeltaX = -1;
                        scrollTimerX = 3;
                    } else {
                        scrollDeltaX = 0;
                    }
                    if (scrollDeltaX != 0) {
                        scrollTimerX++;
                        scrollBarFlagX = 2;
                    } else {
                        scrollTimerX = 0;
                    }
                    if (action == 2) {
                        optionList.pendingPops = 1;
                    }
                    break;
            }
        }
    }

    @Override
    public final void paint(Graphics g) {
        // Before the prompt is answered, only the sound list is drawn on black. Afterwards the
        // title image is drawn under every list except list id 2.
        g.setClip(0, 0, DeviceConfig.regionWidth, DeviceConfig.regionHeight);
        if (!started) {
            g.setColor(0);
            g.fillRect(0, 0, DeviceConfig.regionWidth, DeviceConfig.regionHeight);
            soundList.paintItems(this, g);
        } else {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, DeviceConfig.regionWidth, DeviceConfig.regionHeight);
            if (optionList.getListId(optionList.depth) != 2) {
                GameData.getMedia("title").draw(g, 0, 0);
            }
            optionList.paintItems(this, g);
        }
    }

    @Override
    public final void onActiveChanged(boolean active) {
        if (active) {
            // Images are loaded on activation and removed on deactivation under the same five
            // keys.
            GameData.loadMedia("/other/3.png", "title");
            GameData.loadMediaWithColumns("/other/4.png", "title2", 4);
            GameData.loadMediaWithColumns("/other/5.png", "title3", 4);
            // Each titleIcons entry v uses frames 2v (selected) and 2v+1, so the sheet needs
            // (last+1)*2 frames, e.g. last 3 gives 8.
            GameData.loadMediaWithColumns("/other/6.png", "title4", (GameData.titleIcons[GameData.titleIcons.length - 1] + 1) * 2);
            GameData.loadMedia("/other/7.png", "title5");
            // Restarts music only once the prompt has been answered; play returns early if 0.mid
            // is still the stored name.
            if (started) {
                AudioPlayer.getInstance().play("0.mid", -1);
            }
            // If any of the three save records exists, the top list starts on its entry 1 instead
            // of 0.
            if (GameUtil.loadRecord("record1") != null || GameUtil.loadRecord("record2") != null || GameUtil.loadRecord("record3") != null) {
                optionList.setItemValue(0, 1);
            }
            TouchControls.releaseAllKeys();
        } else {
            // Releasing here clears the stored track name, so reactivation plays the title track
            // from a fresh player.
            AudioPlayer.getInstance().release();
            GameData.removeMedia("title");
            GameData.removeMedia("title2");
            GameData.removeMedia("title3");
            GameData.removeMedia("title4");
            GameData.removeMedia("title5");
        }
    }

    @Override
    public final boolean accepts(int level) {
        // Accepts the root level and the current depth, not the levels between them.
        return level == 0 || level == optionList.depth;
    }

    @Override
    public final boolean drawPart(Graphics g, int level) {
        int col = optionList.getListId(level);

        // Keys 4 and 5 move the top-level selection by -1 and +1 only while no sublist is open.
        // All keys are released after each move.
        if (started && col == 0) {
            if (optionList.depth == 0) {
                if (TouchControls.isKeyPressed(4)) {
                    TouchControls.releaseAllKeys();
                    int val = optionList.getValue(0);
                    optionList.setItemValue(0, val - 1);
                }
                if (TouchControls.isKeyPressed(5)) {
                    TouchControls.releaseAllKeys();
                    int val = optionList.getValue(0);
                    optionList.setItemValue(0, val + 1);
                }
            }
            SpriteSheet img = GameData.getMedia("title4");
            // Draws up to four icons starting at the list's scroll offset, at x 74, 100, 126 and
            // 152 on y 195. The selected entry uses frame titleIcons[i] * 2 and the others use the
            // next frame.
            int first = optionList.getOffset(0);
            int cur = optionList.getValue(0);
            int x = 74;
            for (int i = first; i < first + 4 && i < mainOptions.size(); i++) {
                if (cur == i) {
                    img.drawFrame(g, GameData.titleIcons[i] * 2, x, 195);
                } else {
                    img.drawFrame(g, GameData.titleIcons[i] * 2 + 1, x, 195);
                }
                x += 26;
            }
            int frame = (frameCounter / 3) % 4;
            GameData.getMedia("title2").drawFrame(g, frame, 26, 255);
            GameData.getMedia("title3").drawFrame(g, frame, 193, 255);
            img = GameData.getMedia("title5");
            img.draw(g, 0, DeviceConfig.regionHeight - img.getFrameHeight());
            g.setClip(0, 0, DeviceConfig.regionWidth, DeviceConfig.regionHeight);
            return true;
        } else if (col == 2) {
            // Text area inside the padding: a 240 by 320 region with padding 5 gives w 223, h 307,
            // left 11 and top 7.
            int w = DeviceConfig.regionWidth - 7 - optionList.padding * 2;
            int h = DeviceConfig.regionHeight - 3 - optionList.padding * 2;
            int left = optionList.padding + 6;
            int top = optionList.padding + 2;
            int limit = w - 4;
            int barX = left + w + 2;

            // Whole lines of DeviceConfig.lineSpacing that fit in h, so 307 with a spacing of 16
            // gives 19.
            int visibleLines = h / DeviceConfig.lineSpacing;
            scrollBarTimer = 1;

            int totalHeight;
            if (scrollBarTimer == 1) {
                g.setClip(0, 0, DeviceConfig.regionWidth, DeviceConfig.regionHeight);
                g.setColor(0);
                g.fillRect(0, 0, DeviceConfig.regionWidth, DeviceConfig.regionHeight);
                MenuList.drawShadow(g, 4, 2, DeviceConfig.regionWidth - 8, DeviceConfig.regionHeight - 5, 0);
                totalHeight = GameUtil.drawText(titleText, limit, -scrollOffset, 16, g, left, top + 4);
            } else {
                totalHeight = GameUtil.drawText(titleText, limit, 99, 16, g, left, top + 4);
            }

            // A step is applied only once update has pushed scrollTimer past 3. It is then clamped
            // so the offset never exceeds 0 and never goes below visibleLines - totalHeight.
            if (scrollTimer > 3) {
                scrollOffset += scrollDelta;
                if (scrollOffset < visibleLines - totalHeight) {
                    scrollOffset = visibleLines - totalHeight;
                }
                if (scrollOffset > 0) {
                    scrollOffset = 0;
                }
                scrollTimer = 1;
            }

            if (scrollBarTimer == 1) {
                g.setClip(0, 0, DeviceConfig.regionWidth, DeviceConfig.regionHeight);
                g.setColor(6710886);
                g.fillRect(barX - 5, top, 3, h);
                g.setColor(11184810);
                // The thumb scales the offset and the visible lines by h / totalHeight, and a
                // bottom within 2 pixels of the track end is snapped to it. With h 199,
                // totalHeight 30, visibleLines 10 and offset -20, barY is 132 and barH is 66,
                // ending at 198, so barH becomes 67.
                int barY = (-scrollOffset * h) / totalHeight;
                int barH = (visibleLines * h) / totalHeight;
                if (Math.abs((barY + barH) - h) < 2) {
                    barH = h - barY;
                }
                g.fillRect(barX - 5, barY + top, 3, barH);
            }
            MenuList.drawBorder(g, 4, 2, DeviceConfig.regionWidth - 8, DeviceConfig.regionHeight - 5, 0);
            if (scrollBarTimer > 0) {
                scrollBarTimer--;
            }
            return true;
        } else if (col == 5) {
            int w = DeviceConfig.regionWidth - 7 - optionList.padding * 2;
            int h = DeviceConfig.regionHeight - 3 - optionList.padding * 2;
            int left = optionList.padding + 6;
            int top = optionList.padding + 2;
            int limit = w - 4;
            int barX = left + w + 2;

            int visibleLines = h / DeviceConfig.lineSpacing;
            scrollBarTimer = 1;

            int totalHeight;
            if (scrollBarTimer == 1) {
                g.setClip(0, 0, DeviceConfig.regionWidth, DeviceConfig.regionHeight);
                g.setColor(0);
                g.fillRect(0, 0, DeviceConfig.regionWidth, DeviceConfig.regionHeight);
                MenuList.drawShadow(g, 4, 2, DeviceConfig.regionWidth - 8, DeviceConfig.regionHeight - 5, 0);
                totalHeight = GameUtil.drawText(GameData.extraText, limit, -scrollOffsetX, 16, g, left, top + 4);
            } else {
                totalHeight = GameUtil.drawText(GameData.extraText, limit, 99, 16, g, left, top + 4);
            }

            if (scrollTimerX > 3) {
                scrollOffsetX += scrollDeltaX;
                if (scrollOffsetX < visibleLines - totalHeight) {
                    scrollOffsetX = visibleLines - totalHeight;
                }
                if (scrollOffsetX > 0) {
                    scrollOffsetX = 0;
                }
                scrollTimerX = 1;
            }

            if (scrollBarFlagX == 1) {
                g.setClip(0, 0, DeviceConfig.regionWidth, DeviceConfig.regionHeight);
                g.setColor(6710886);
                g.fillRect(barX - 5, top, 3, h);
                g.setColor(11184810);
                int barY = (-scrollOffsetX * h) / totalHeight;
                int barH = (visibleLines * h) / totalHeight;
                if (Math.abs((barY + barH) - h) < 2) {
                    barH = h - barY;
                }
                g.fillRect(barX - 5, barY + top, 3, barH);
            }
            MenuList.drawBorder(g, 4, 2, DeviceConfig.regionWidth - 8, DeviceConfig.regionHeight - 5, 0);
            if (scrollBarFlagX > 0) {
                scrollBarFlagX--;
            }
            return true;
        }
        return false;
    }
}

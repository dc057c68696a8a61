/*
 * Shows a centred end-of-game message on a filled background and, after 32 update ticks, pushes
 * the "reset" script to the owner. onActiveChanged must run first: it releases audio and picks the
 * message from whether the first party member is defeated (result 0) or not (result 1).
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class EndScreen extends BaseScreen {
    private int result;
    /**
     * Counts update calls from construction; the reset push happens only on the tick where it
     * equals 32, since later ticks keep increasing it.
     */
    private int timer;

    public EndScreen(final GameEngine gameHost) {
        super(gameHost);
    }

    @Override
    public final void update() {
        if (this.result == 0 && this.timer == 32) {
            this.owner.pushScript(new String[] { "reset" }, true);
        }
        if (this.result == 1 && this.timer == 32) {
            this.owner.pushScript(new String[] { "reset" }, true);
        }
        ++this.timer;
    }

    @Override
    public final void paint(final Graphics graphics) {
        graphics.setClip(0, 0, DeviceConfig.regionWidth, DeviceConfig.regionHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, DeviceConfig.regionWidth, DeviceConfig.regionHeight);
        if (this.result == 0) {
            graphics.setColor(16777215);
            // Centres the text horizontally with textWidth and vertically with wideCharWidth taken
            // as the line height.
            graphics.drawString("\u6e38\u620f\u7ed3\u675f", (DeviceConfig.regionWidth - GameUtil.textWidth("\u6e38\u620f\u7ed3\u675f")) / 2, (DeviceConfig.regionHeight - DeviceConfig.wideCharWidth) / 2, 0);
        }
        if (this.result == 1) {
            graphics.setColor(16777215);
            graphics.drawString("\u6e38\u620f\u901a\u5173", (DeviceConfig.regionWidth - GameUtil.textWidth("\u6e38\u620f\u901a\u5173")) / 2, (DeviceConfig.regionHeight - DeviceConfig.wideCharWidth) / 2, 0);
        }
    }

    @Override
    public final void onActiveChanged(final boolean active) {
        AudioPlayer.getInstance().release();
        if (active) {
            final Fighter fighter = (Fighter)this.owner.party.elementAt(0);
            if (fighter.defeated) {
                this.result = 0;
            }
            if (!fighter.defeated) {
                this.result = 1;
            }
        }
    }
}

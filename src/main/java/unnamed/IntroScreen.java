/*
 * Plays a short splash sequence: each of three images loaded from "/other.bin" is centred on a
 * filled background in turn, then the owner is given the "stage" script with arguments "0" and
 * "1". Activation loads the images and restarts at the first; deactivation removes them.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class IntroScreen extends BaseScreen {
    private int frame;
    private int imageIndex;
    private String[] labels = {"other_0", "other_1", "other_2"};
    
    public IntroScreen(final GameEngine gameHost) {
        super(gameHost);
    }
    
    @Override
    public final void update() {
        // The last image is held twice as long: advancing needs frame above 32 for the first two
        // images and above 64 for the last.
        final int holdFactor = (imageIndex == 2) ? 4 : 2;
        if (frame > holdFactor * 16) {
            if (imageIndex < labels.length - 1) {
                ++imageIndex;
                frame = 0;
            }
            else {
                owner.pushScript(new String[] { "stage", "0", "1" }, false);
            }
        }
        ++frame;
    }
    
    @Override
    public final void paint(final Graphics graphics) {
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, DeviceConfig.regionWidth, DeviceConfig.regionHeight);
        final SpriteSheet media = GameData.getMedia(labels[imageIndex]);
        media.draw(graphics, (DeviceConfig.regionWidth - media.getFrameWidth()) / 2, (DeviceConfig.regionHeight - media.getFrameHeight()) / 2);
    }
    
    @Override
    public final void onActiveChanged(final boolean active) {
        if (active) {
            for (int i = 0; i < labels.length; ++i) {
                GameData.loadMedia("/other.bin", labels[i]);
            }
            imageIndex = 0;
            frame = 0;
        }
        else {
            for (int j = 0; j < labels.length; ++j) {
                GameData.removeMedia(labels[j]);
            }
        }
    }
}

/*
 * Runs the game as a MIDlet. The first startApp builds one GameCanvas, shows it and runs it on its
 * own thread; later startApp and pauseApp calls forward showNotify and hideNotify to that canvas.
 */
package engine;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

public class GameMIDlet20100909202133359 extends MIDlet {

	private GameCanvas gameScreen;

	public GameMIDlet20100909202133359() {
	}

	@Override
	public void startApp() {
		if (gameScreen == null) {
			try {
				gameScreen = new GameCanvas(this);
				Display.getDisplay(this).setCurrent(gameScreen);
				new Thread(gameScreen).start();
			} catch (Exception e) {
				notifyDestroyed();
			}
		} else {
			gameScreen.showNotify();
		}
	}

	@Override
	public void pauseApp() {
		gameScreen.hideNotify();
	}

	@Override
	public void destroyApp(boolean unconditional) {
	}
}

package lhq.j2me.game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet base of the game: shows the first screen and runs the frame loop.
 */
public abstract class MIDlhq extends MIDlet implements Runnable {

	private static final int FRAME_MILLIS = 66;
	private volatile boolean running;

	public void startApp() {
		// startApp runs again after every resume, so the canvas, save store, first screen and
		// frame thread are made only on the first call. Each later call only shows the canvas
		// again.
		if (Screen.midlet == null) {
			Screen.midlet = this;
			Screen.canvas = new InputManager();
			Screen.canvas.setFullScreenMode(true);
			InputManager.saveData = new SaveStore(InputManager.appInfo.id);
			InputManager.firstScreen.show(null);
			running = true;
			new Thread(this).start();
		}
		Display.getDisplay(this).setCurrent(Screen.canvas);
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		running = false;
	}

	/** the canvas calls it when the game is hidden */
	public void hideNotify() {
	}

	public void run() {
		while (running) {
			long start = System.currentTimeMillis();
			synchronized (Screen.canvas) {
				Screen.currentScreen.update();
			}
			Screen.canvas.repaint();
			Screen.canvas.serviceRepaints();
			// The frame time is taken from a 66 ms budget. An update and paint of 50 ms sleeps 16
			// ms. A frame longer than 61 ms still sleeps 5 ms.
			long left = FRAME_MILLIS - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(left > 5 ? left : 5);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}

package lhq.j2me.game;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The engine's Canvas: hands keys and painting to the current screen and keeps
 * the time each key went down, so that a screen can ask how long it is held.
 */
public class InputManager extends Canvas {

	public static int leftSoftKey;
	public static int rightSoftKey;
	public static Screen firstScreen;
	public static AppInfo appInfo;
	public static SaveStore saveData;

	private static Hashtable pressedAt = new Hashtable();

	/** how long the key has been held, 0 when it is up */
	public long getKeyHoldTime(int keyCode) {
		Long at = (Long) pressedAt.get(new Integer(keyCode));
		return at == null ? 0 : System.currentTimeMillis() - at.longValue() + 1;
	}

	/** forgets the keys held */
	public static void resetKeys() {
		pressedAt.clear();
	}

	public static void exitGame() {
		Screen.midlet.destroyApp(true);
		Screen.midlet.notifyDestroyed();
	}

	public void keyPressed(int keyCode) {
		Integer key = new Integer(keyCode);
		if (!pressedAt.containsKey(key)) {
			pressedAt.put(key, new Long(System.currentTimeMillis()));
		}
		synchronized (this) {
			Screen.currentScreen.handleKey(keyCode);
		}
	}

	public void keyReleased(int keyCode) {
		pressedAt.remove(new Integer(keyCode));
		synchronized (this) {
			Screen.currentScreen.keyReleased(keyCode);
		}
	}

	protected void paint(Graphics g) {
		synchronized (this) {
			Screen.currentScreen.paint(g);
		}
	}

	protected void hideNotify() {
		Screen.midlet.hideNotify();
	}
}

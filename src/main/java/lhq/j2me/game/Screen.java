package lhq.j2me.game;

import javax.microedition.lcdui.Graphics;

/**
 * One screen of the game. The current screen is updated once a frame, painted,
 * and gets the keys; a screen remembers the one it was shown from.
 */
public class Screen {

	public static int screenWidth;
	public static int screenHeight;
	/** the engine's Canvas */
	public static InputManager canvas;
	public static Screen currentScreen;
	public static MIDlhq midlet;

	/** the screen to return to */
	public Screen previous;

	/** remembers <code>from</code> and becomes the current screen */
	public void show(Screen from) {
		previous = from;
		currentScreen = this;
	}

	/** makes the remembered screen current again */
	public void goBack() {
		currentScreen = previous;
	}

	public void update() {
	}

	public void paint(Graphics g) {
	}

	public void handleKey(int keyCode) {
	}

	public void keyReleased(int keyCode) {
	}

	public void onDialogResult(int result) {
	}

	/** a map script's command; true stops the script for this frame */
	public boolean handleScriptCommand(String name, String[] params) {
		return false;
	}
}

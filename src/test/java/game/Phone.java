package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import lhq.j2me.game.InputManager;
import lhq.j2me.game.Screen;

/**
 * Starts the game once in MicroEmulator without a window, then lets a test play it
 * frame by frame: the test runs the frames the MIDlet's loop would run.
 */
final class Phone {

	static final int LEFT_SOFT = -6;
	static final int RIGHT_SOFT = -7;
	private static Image screen;
	private static Graphics g;

	/**
	 * The emulator starts once per test run, and later calls reuse it. The lock keeps two tests
	 * from starting it together.
	 */
	static synchronized void start() throws Exception {
		if (g == null) {
			org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--device",
					"org/microemu/device/large/device.xml", "game.main" });
			// The splash is awaited for up to about 5 s.
			for (int i = 0; i < 500 && !(Screen.currentScreen instanceof SplashScreen); i++) {
				Thread.sleep(10);
			}
			// This stops the MIDlet's own frame loop so that only the tests run frames. The 200 ms
			// outlasts one 66 ms frame sleep.
			Screen.midlet.destroyApp(false);
			Thread.sleep(200);
			// Frames paint into an off-screen image, since there is no window.
			screen = Image.createImage(Screen.screenWidth, Screen.screenHeight);
			g = screen.getGraphics();
		}
	}

	/** whether the game has told the phone it ended */
	static boolean ended() {
		// The emulator's current MIDlet changes once the game ends.
		return org.microemu.MIDletBridge.getCurrentMIDlet() != Screen.midlet;
	}

	/** after the game ended: the phone starts it again */
	static void restart() throws Exception {
		org.microemu.MIDletBridge.setCurrentMIDlet(Screen.midlet);
	}

	/** the colour last painted at (x, y) */
	static int pixel(int x, int y) {
		int[] rgb = new int[1];
		screen.getRGB(rgb, 0, 1, x, y, 1, 1);
		// The mask drops the alpha byte.
		return rgb[0] & 0xffffff;
	}

	static int key(int gameAction) {
		return Screen.canvas.getKeyCode(gameAction);
	}

	static void frame() {
		// This takes the same lock as the MIDlet's loop around update.
		synchronized (Screen.canvas) {
			Screen.currentScreen.update();
			Screen.currentScreen.paint(g);
		}
	}

	static void frames(int n) {
		for (int i = 0; i < n; i++) {
			frame();
		}
	}

	/** presses and releases a key, then runs a frame */
	static void press(int keyCode) {
		Screen.canvas.keyPressed(keyCode);
		Screen.canvas.keyReleased(keyCode);
		frame();
	}

	static void fire() {
		press(key(Canvas.FIRE));
	}

	/** holds a key down for that many frames */
	static void hold(int keyCode, int n) throws InterruptedException {
		Screen.canvas.keyPressed(keyCode);
		for (int i = 0; i < n; i++) {
			Thread.sleep(2);
			frame();
		}
		Screen.canvas.keyReleased(keyCode);
	}

	/** runs frames until the screen is current, at most about ten seconds */
	static boolean until(Screen screen) throws InterruptedException {
		// 1000 rounds of a frame plus 10 ms come to about ten seconds.
		for (int i = 0; i < 1000 && Screen.currentScreen != screen; i++) {
			frame();
			Thread.sleep(10);
		}
		return Screen.currentScreen == screen;
	}

	/** the main menu, with no game loaded */
	static void toMainMenu() throws Exception {
		start();
		// The splash answers only after half a second. The right soft key then picks sound option
		// 1.
		if (Screen.currentScreen instanceof SplashScreen) {
			Thread.sleep(600);
			frame();
			press(RIGHT_SOFT);
			until(MainMenu.getInstance());
		}
		// A loaded game goes back through the loading screen, which clears it.
		if (MapScreen.hero != null) {
			LoadingScreen.getInstance().startScene(Screen.currentScreen);
			until(MainMenu.getInstance());
		}
		// Keys held from an earlier test would otherwise carry over.
		InputManager.resetKeys();
		MainMenu.getInstance().show(null);
	}

	/** goes to the map through the loading screen, firing through its opening dialogs */
	static void enter(String map, int x, int y) throws Exception {
		LoadingScreen.getInstance().startWithResource(Screen.currentScreen, map, x, y);
		// The map screen may already be showing another map, so its name has to match too.
		for (int i = 0; i < 1000 && (Screen.currentScreen != MapScreen.getInstance() || !map.equals(MapScreen.map.getName())); i++) {
			frame();
			if (Screen.currentScreen == DialogScreen.getInstance() || Screen.currentScreen == MessageScreen.getInstance()) {
				fire();
			}
			Thread.sleep(5);
		}
	}

	/** the enemies' sprites of the map */
	static java.util.Vector enemies() {
		java.util.Vector v = new java.util.Vector();
		for (int i = 0; i < MapScreen.map.getObjectCount(); i++) {
			// Enemies are the objects whose "anfile" starts with "dr_".
			if (MapScreen.map.getProperty(i, "anfile").startsWith("dr_")) {
				v.addElement(MapScreen.map.getObjectSprite(i));
			}
		}
		return v;
	}

	/** moves every enemy of the map to (x, y) */
	static void moveEnemies(int x, int y) {
		java.util.Vector v = enemies();
		for (int i = 0; i < v.size(); i++) {
			((lhq.j2me.game.Sprite) v.elementAt(i)).x = x;
			((lhq.j2me.game.Sprite) v.elementAt(i)).y = y;
		}
	}

	/** moves every enemy of the map to its far end */
	static void parkEnemies() {
		moveEnemies(MapScreen.map.getWidth() - 40, 160);
	}

	/** a new game on the first map, its opening scripts played */
	static void newGame() throws Exception {
		toMainMenu();
		lhq.j2me.game.GameEngine.scriptVars.put("intro", "1");
		MainMenu.getInstance().menuIndex = 0;
		fire();
		until(MapScreen.getInstance());
	}
}

/*
 * Shows a tutorial prompt and holds input until one chosen key is pressed. showPrompt turns a key
 * name into a key code and a hint, then makes this the current screen. While it is up, update
 * keeps the hero and map view moving if the screen behind is MapScreen, and paint blinks the
 * prompt over that screen. The right key is passed on to the previous screen, and control then
 * goes to GameEngine with that screen as its previous screen.
 */
package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import lhq.j2me.game.GameEngine;
import lhq.j2me.game.InputManager;
import lhq.j2me.game.Screen;
import lhq.j2me.game.Sprite;

/**
 * 按键教学场景，用以显示按键提示并等待正确按键输入。
 */
public final class KeyTutorialScene extends Screen {

	private static KeyTutorialScene instance;
	private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static Sprite prompt;

	private int requiredKey;
	private TextBox message;
	private int textY;
	private int frame;

	public static KeyTutorialScene getInstance() {
		if (instance == null) {
			instance = new KeyTutorialScene();
		}
		return instance;
	}

	private KeyTutorialScene() {
		loadResources();
	}

	public static void loadResources() {
		if (prompt == null) {
			prompt = Sprite.load("ui.an");
			prompt.setAnimation("dh2", 0);
			prompt.y = -100;
		}
	}

	/**
	 * Named keys map to soft-key codes or to canvas codes for directions and fire; any other name
	 * uses its first character as the code, for example "5" gives 53, the same value as
	 * Canvas.KEY_NUM5, and the hint "5键".
	 */
	public void showPrompt(String keyName, String hint) {
		String displayKey;
		if ("leftsoft".equals(keyName)) {
			requiredKey = InputManager.leftSoftKey;
			displayKey = "左软键";
		} else if ("rightsoft".equals(keyName)) {
			requiredKey = InputManager.rightSoftKey;
			displayKey = "右软键";
		} else if ("up".equals(keyName)) {
			requiredKey = canvas.getKeyCode(Canvas.UP);
			displayKey = "导航键上";
		} else if ("down".equals(keyName)) {
			requiredKey = canvas.getKeyCode(Canvas.DOWN);
			displayKey = "导航键下";
		} else if ("left".equals(keyName)) {
			requiredKey = canvas.getKeyCode(Canvas.LEFT);
			displayKey = "导航键左";
		} else if ("right".equals(keyName)) {
			requiredKey = canvas.getKeyCode(Canvas.RIGHT);
			displayKey = "导航键右";
		} else if ("fire".equals(keyName)) {
			requiredKey = canvas.getKeyCode(Canvas.FIRE);
			displayKey = "确定键";
		} else {
			requiredKey = keyName.charAt(0);
			displayKey = keyName + "键";
		}
		// A null hint is replaced by a standard prompt built from the key's display name.
		if (hint == null){
			hint = "[教学]请按【" + displayKey + "】";
		}
		message = new TextBox(hint, 200, 0, 4, font, false);
		message.setColor(0xffff00);
		// Centres the text box vertically; paint then draws it 10 pixels higher.
		textY = (screenHeight - message.getHeight()) / 2;
		// With no screen behind it, the prompt falls back to MapScreen so paint and update still
		// have something to draw and drive.
		if (previous == null) {
			previous = MapScreen.getInstance();
		}
		currentScreen = this;
		InputManager.resetKeys();
	}

	public void update() {
		// 显示提示时更新游戏画面
		if (previous == MapScreen.getInstance()) {
			MapScreen.hero.update();
			MapScreen.map.setView(MapScreen.hero.sprite.x - Screen.screenWidth / 2, MapScreen.hero.sprite.y - Screen.screenHeight / 2);
		} else {
			previous.update();
		}
	}

	public void paint(Graphics g) {
		previous.paint(g);
		// frame runs 0 to 10, so the prompt is drawn for frames 0 to 6 and hidden for 7 to 10, 7
		// of every 11 frames.
		if (frame < 7) {
			prompt.paint(g, 0, 0);
			prompt.nextFrame();
			g.setFont(font);
			g.setColor(0x19caff);
			g.setClip(0, 0, screenWidth, screenHeight);
			message.paint(g, 20, textY - 10);
		}
		frame++;
		if (frame > 10) {
			frame = 0;
		}
	}

	public void handleKey(int keyCode) {
		InputManager.resetKeys();
		// Only an exact key-code match ends the prompt; other keys are ignored.
		if (requiredKey == keyCode) {
			previous.handleKey(requiredKey);
			// If the forwarded key switched screens, GameEngine returns to that new screen instead
			// of the old previous screen.
			if (currentScreen != this) {
				previous = currentScreen;
			}
			GameEngine.getInstance().previous = previous;
			currentScreen = GameEngine.getInstance();
		}
	}

	public void keyReleased(int keyCode) {
		int action = canvas.getGameAction(keyCode);
		if (action == Canvas.UP || action == Canvas.DOWN
				|| action == Canvas.LEFT || action == Canvas.RIGHT) {
			// Because the hero keeps updating under the prompt, releasing a direction key must
			// still stop it.
			MapScreen.hero.stop();
		}
	}
}

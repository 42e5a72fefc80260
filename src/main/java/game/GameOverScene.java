/*
 * Lays a game-over image over the previous screen while update advances timer, which doubles as
 * the image's bottom edge so the image slides down the screen. Once timer reaches 20 a blinking
 * prompt appears and FIRE is accepted, which sets the main menu index to 1 and starts the loading
 * screen from this scene.
 */
package game;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import lhq.j2me.game.Screen;

public final class GameOverScene extends Screen {

	private static GameOverScene instance;
	private static Image image;
	private int timer;
	private static String message = "按5键退出";

	public static GameOverScene getInstance() {
		if (instance == null) {
			instance = new GameOverScene();
		}
		return instance;
	}

	private GameOverScene() {
	}

	public void show(Screen fromScene) {
		timer = 0;
		super.show(fromScene);
	}

	public void update() {
		timer++;
		if (timer > 100) {
			// Wrapping to 20 rather than 0 keeps timer at or above 20 after the first pass, so the
			// prompt and FIRE stay enabled.
			timer = 20;
		}
	}

	public void paint(Graphics g) {
		previous.paint(g);// 绘制地图
		GraphicsUtil.tileImage(g, GraphicsUtil.darkMask, 0, 0, screenWidth, screenHeight);
		if (image == null) {
			try {
				image = Image.createImage("/youxishibai.png");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (image != null) {
			g.drawImage(image, screenWidth / 2, timer, Graphics.HCENTER
					| Graphics.BOTTOM);
		}
		// timer % 5 <= 3 shows the prompt four ticks out of every five, for example hidden at 24
		// and 29.
		if (timer >= 20 && timer % 5 <= 3) {
			g.setColor(0xFF0000);
			g.drawString(message, (screenWidth - g.getFont().stringWidth(message)) / 2,
					screenHeight - g.getFont().getHeight() - 2, 0);
		}
	}

	public void handleKey(int keyCode) {
		int gameKey = canvas.getGameAction(keyCode);
		if (timer >= 20 && gameKey == Canvas.FIRE) {
			MainMenu.getInstance().menuIndex = 1;
			LoadingScreen.getInstance().startScene(this);
			// Cleared so the image is loaded again the next time this scene paints.
			image = null;
		}
	}
}

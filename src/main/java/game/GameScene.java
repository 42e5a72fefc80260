/*
 * Draws a status panel over the previous screen: it tiles darkMask across the screen, paints two
 * animated sprites and prints the hero's level, attack, health, energy and experience at fixed
 * spots. Either soft key goes back; LEFT opens the main menu scene and RIGHT opens the story
 * screen, both with MapScreen as their previous screen.
 */
package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import lhq.j2me.game.InputManager;
import lhq.j2me.game.Screen;
import lhq.j2me.game.Sprite;

public final class GameScene extends Screen {

	public static Sprite[] sprites;
	private static GameScene instance;

	public static GameScene getInstance() {
		if (instance == null) {
			instance = new GameScene();
		}
		return instance;
	}

	private GameScene() {
		loadResources();
	}

	/**
	 * The sprites are static and load only while sprites is null, so every caller shares one set;
	 * the constructor calls this, and other code can call it to load them early.
	 */
	public static void loadResources() {
		if (sprites == null) {
			sprites = new Sprite[2];
			sprites[0] = Sprite.load("ui.an");
			sprites[0].setAnimation("sx", 0);
			sprites[1] = Sprite.load("zj.an");
			sprites[1].setAnimation("ydzl", 0);
		}
	}

	public void show(Screen fromScene) {
		super.show(fromScene);
	}

	public void paint(Graphics g) {
		previous.paint(g);// 绘制地图
		g.setClip(0, 0, screenWidth, screenHeight);
		// Adding 1 covers the remainder, for example a 240-pixel width with a 50-pixel mask gives
		// 4 + 1 = 5 columns covering 250 pixels.
		int nX = screenWidth / GraphicsUtil.darkMask.getWidth() + 1;
		int nY = screenHeight / GraphicsUtil.darkMask.getHeight() + 1;
		int y = 0;
		for (int i = 0; i < nY; i++) {
			for (int j = 0; j < nX; j++) {
				g.drawImage(GraphicsUtil.darkMask, j
						* GraphicsUtil.darkMask.getWidth(), y, 0);
			}
			y += GraphicsUtil.darkMask.getHeight();
		}
		// nextFrame follows each paint, so the animations advance once per repaint.
		sprites[0].paint(g, 0, 0);
		sprites[0].nextFrame();
		sprites[1].paint(g, -68, -173);
		sprites[1].nextFrame();
		MapScreen.drawText(g, String.valueOf(MapScreen.hero.level), 155, 100);
		// Attack shown is the hero's own attack plus the attack of equipment slot 0, so that slot
		// must be filled when this paints.
		MapScreen.drawText(
				g,
				String.valueOf(MapScreen.hero.getAttack()
						+ MapScreen.hero.equipment[0].attack), 155, 118);
		MapScreen.drawText(g, String.valueOf(MapScreen.hero.health), 155, 139);
		MapScreen.drawText(g, String.valueOf(MapScreen.hero.energy), 155, 158);
		// Experience is shown as current/needed, for example 40/100.
		MapScreen.drawText(g, String.valueOf(MapScreen.hero.exp) + "/"
				+ String.valueOf(MapScreen.hero.expForNextLevel()), 155, 178);
	}

	public void handleKey(int keyCode) {
		if (keyCode == InputManager.leftSoftKey) {
			goBack();
			return;
		}
		if (keyCode == InputManager.rightSoftKey) {
			goBack();
			return;
		}
		int gameKey = canvas.getGameAction(keyCode);
		if (gameKey == Canvas.UP) {

		} else if (gameKey == Canvas.DOWN) {

		} else if (gameKey == Canvas.LEFT) {
			MainMenuScene.getInstance().show(MapScreen.getInstance());
		} else if (gameKey == Canvas.RIGHT) {
			StoryScreen.getInstance().show(MapScreen.getInstance());
		} else if (gameKey == Canvas.FIRE) {

		}
	}
}

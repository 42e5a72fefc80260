/*
 * Plays the intro: setState(0) loads a background image and a scrolling text box from a text
 * resource, and paint draws them each frame. When the scroll ends, or 0 is pressed in state 0,
 * LoadingScreen starts loading the map resource. Holding DOWN raises the scroll speed to 6, and
 * releasing any key sets it back to 2. setState(0) has to run before this scene paints, because
 * that is where background and textBox are set.
 */
package game;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import lhq.j2me.game.Screen;

public final class IntroScene extends Screen {

	private static IntroScene instance;

	private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static TextBox textBox;
	public static Image background;
	private static int state = 0;

	public static IntroScene getInstance() {
		if (instance == null) {
			instance = new IntroScene();
		}
		return instance;
	}

	public static void setState(int state) {
		IntroScene.state = state;
		if (state == 0) {// 打开背景
			if (background == null) {
				try {
					background = Image.createImage("/cg.png");
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			String storyText = GraphicsUtil.loadText("/cg.txt", "utf-8", "cg1");
			textBox = new TextBox(storyText, 200, 100, 4, null, true);
			// The scroll offset starts at the box's own height before scrolling begins at speed 2.
			textBox.setScrollY(textBox.getHeight());
			textBox.setColor(0xffffff);
			textBox.startScroll();
			textBox.setScrollSpeed(2);
		}
	}

	private IntroScene() {
	}

	public void show(Screen fromScene) {
		super.show(fromScene);
	}

	public void paint(Graphics g) {
		g.setFont(font);
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0x000000);// 清屏
		g.fillRect(0, 0, screenWidth, screenHeight);
		// The background is drawn only in state 0.
		if (state == 0) {
			g.drawImage(background, 0, 0, 0);
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		if(textBox != null&&state==0){
			textBox.paint(g, (screenWidth - textBox.getWidth()) / 2, 180);
			if(textBox.isScrollDone()){
				// Clearing textBox makes later paints skip this block, so the load starts only
				// once.
				textBox = null;
				LoadingScreen.getInstance().startWithResource(this, "m011.m", 30, 220);
			}
		}
		// The skip hint is drawn in every state except 3.
		if(state!=3){
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0xFFFF00);
			g.drawString("按0键跳过", (screenWidth - font.stringWidth("按0键跳过")) / 2, screenHeight
					- font.getHeight() - 2, 0);
		}
	}

	public void handleKey(int keyCode) {
		if (keyCode == Canvas.KEY_NUM0) {
			// Skipping works only in state 0 and starts the same load as the end of the scroll.
			if(state==0){
				LoadingScreen.getInstance().startWithResource(this, "m011.m", 30, 220);
			}
			return;
		}
		int gameKey = canvas.getGameAction(keyCode);
		if (gameKey == Canvas.DOWN) {
			if(textBox != null){
				textBox.setScrollSpeed(6);
			}
		}
	}

	public void keyReleased(int keyCode) {
		if (textBox != null) {
			textBox.setScrollSpeed(2);
		}
	}

}

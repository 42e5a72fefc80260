/*
 * Shows either an about text or a key-help text in a scrollable white text box over an animated
 * background sprite, and goes back to the previous screen on the right soft key. One lazily
 * created instance is reused, and open must run before paint or handleKey, because both use the
 * text box and background that open creates.
 */
package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import lhq.j2me.game.InputManager;
import lhq.j2me.game.Screen;
import lhq.j2me.game.Sprite;

public final class AboutScreen extends Screen {
	private static AboutScreen instance;
	private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private static TextBox textBox;
	private static String helpText;
    private static String aboutText;
	private static Sprite background;

	public static AboutScreen getInstance() {
		if (instance == null) {
			instance = new AboutScreen();
		}
		return instance;
	}

	private AboutScreen() {

	}
	/* page 0 shows the about text, any other value the help text */
	public final void open(Screen back,int page) {
		// Both texts are built only once and kept in static fields, so later openings reuse the
		// same strings.
		if(helpText==null){
			helpText = "方向键上/数字键2:向上移动\n方向键下/数字键8:向下移动\n方向键左/数字键4:向左移动\n方向键右/数字键6:向右移动\n左软键：菜单/确定\n右软键：返回";
		}
		if(aboutText==null){
			aboutText=" 示例游戏工作室\n联系电话：000-0000-0000\n信箱 :support@studio.example\n示例游戏工作室为捕狐惊魂游戏的软件著作权人。\n示例游戏工作室授权示例运营商在中国大陆从事本游戏的商业运营。\n示例运营商同时负责处理本游戏运营的相关客户服务及技术支持。";
		}
		 // Each call loads the sprite again and builds a new text box, so the scroll position
		 // starts at the top every time the screen is opened.
		 if(page==0){
			 textBox = new TextBox(aboutText, 160, 140,4, null, false);
			 background = Sprite.load("ui.an");
			 background.setAnimation("gy1", 0);
		 }else{
			 textBox = new TextBox(helpText, 160, 140,4, null, false);
			 background = Sprite.load("ui.an");
			 background.setAnimation("bz1", 0);
		 }
		textBox.setColor(0xffffff);
		super.show(back);
	}

	public final void paint(Graphics g) {
		g.setFont(font);
		// Resets the clip to the whole screen so the black fill covers everything, whatever clip
		// an earlier paint left behind.
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0x000000);
		g.fillRect(0, 0, screenWidth, screenHeight);
		background.paint(g, 0, 0);
		// Advancing the frame on each paint makes the background animation move one frame per
		// repaint.
		background.nextFrame();
		g.setClip(0, 0, screenWidth, screenHeight);
			textBox.paint(g, 30, 90);
	}

	public final void handleKey(int key) {
		/* The right soft key goes back to the previous screen */
		if (key == InputManager.rightSoftKey) {
			goBack();
			return;
		}
		// Only UP and DOWN game actions have an effect here and scroll the text; every other key
		// is ignored.
		int action = canvas.getGameAction(key);

		if (action == Canvas.UP) {
			textBox.scrollUp();
		} else if (action == Canvas.DOWN) {
			textBox.scrollDown();
		}
	}

}

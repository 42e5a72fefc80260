/*
 * A singleton modal message. show wraps the text in a red two-line TextBox over the screen passed
 * in, paint draws that screen, an animated sprite and the box, and FIRE pages through the text
 * before going back.
 */
package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import lhq.j2me.game.Screen;
import lhq.j2me.game.Sprite;

public final class MessageScreen extends Screen {
	
	private static MessageScreen instance;
	
	private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private static TextBox dialog ;
	
	public static MessageScreen getInstance() {
		if (instance == null) {
			instance = new MessageScreen();
		}
		return instance;
	}
	
	private MessageScreen() {
		
	}
	
	public void show(Screen to, String s) {
		int w = 200;
		// Fits two lines plus 8 of padding: a font height of 12 gives 32.
		int h = (font.getHeight() << 1) + 8;
		dialog = new TextBox(s, w, h, 4, font, false);
		dialog.setColor(0xff0000);
		super.show(to);
	}
	
	public static Sprite sprite;
	
	public void paint(Graphics g) {
		previous.paint(g);
		int boxY = (screenHeight - dialog.getHeight()) / 2 - 7;
		if (sprite == null) {
			// Loaded lazily on the first paint and kept in a static field for all later messages.
			sprite = Sprite.load("ui.an");
			sprite.setAnimation("dh2", 0);
			sprite.y = -100;
		}
		sprite.paint(g, 0, 0);
		sprite.nextFrame();
		dialog.paint(g, 20, boxY);
	}
	
	public void handleKey(int keyCode) {
		int action = canvas.getGameAction(keyCode);
		if (action == Canvas.FIRE) {
			if (dialog.hasMoreLines()) {
				// Two scrolls per press, matching the two visible lines.
				dialog.scrollDown();
				dialog.scrollDown();
			} else {
				// Closing the message also ends a pause and resumes the music.
				if (main.paused) {
					main.paused = false;
					MusicPlayer.replay();
				}
				goBack();
			}
		}
	}
}

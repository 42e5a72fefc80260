/*
 * Shows the game logo, adds a prompt image after half a second and waits for a soft key, then
 * plays the logo animation and opens the main menu. stage goes from 0 to 1 by time in paint and
 * from 1 to 2 by key in handleKey. In stage 2, the end of the animation frees the images and
 * sprite, starts the menu music and shows the menu.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import lhq.j2me.game.InputManager;
import lhq.j2me.game.Screen;
import lhq.j2me.game.Sprite;

public final class SplashScreen extends Screen {

	private long startTime = 0L;
	private Image gameLogo;
	private Image askLogo;
	private int stage = 0;
	private static Sprite sprite;

	public final void show(Screen from) {
		try {
			this.startTime = System.currentTimeMillis();
			sprite = Sprite.load("logo.an");
			gameLogo = Image.createImage("/logoGame.png");
			askLogo = Image.createImage("/logoAsk.png");
			sprite.x = screenWidth / 2;
			sprite.y = screenHeight / 2;
		} catch (Exception error) {
			// Load failures are only printed, and the screen is shown anyway.
			error.printStackTrace();
		}
		super.show(from);
	}

	public final void update() {
	}

	public final void paint(Graphics g) {

		if (this.stage == 0) {
			g.drawImage(this.gameLogo, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
			// The timer is checked only during paint, so the switch happens on the first paint
			// after 500 ms.
			if (System.currentTimeMillis() - this.startTime > 500L) {
				this.stage = 1;
			}
		} else if (this.stage == 1) {
			g.drawImage(this.gameLogo, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
			g.drawImage(this.askLogo, screenWidth / 2, screenHeight, Graphics.HCENTER | Graphics.BOTTOM);
		} else {
			sprite.paint(g, 0, 0);
			sprite.nextFrame();
			if (sprite.isAnimationDone()) {
				this.gameLogo = null;
				this.askLogo = null;
				// The current track stops before the menu music starts.
				MusicPlayer.stop();
				MusicPlayer.playTrack("0.mid");
				// The sprite is released and nulled here, so show must run again before another
				// splash.
				Sprite.release(sprite);
				sprite = null;
				MainMenu.getInstance().show(null);
			}
		}
	}

	public final void handleKey(int k) {
		if (this.stage == 1) {
			// the first choice turns sound on, the second turns it off
			if (k == InputManager.leftSoftKey) {
				MusicPlayer.setVolume(6);
				MusicPlayer.playTrack("logo.mid");
				// Records the sound choice for the menu scene.
				MainMenuScene2.selection = 0;
				sprite.setAnimation("logo", 1);
				this.stage = 2;
			} else if (k == InputManager.rightSoftKey) {
				MusicPlayer.setVolume(0);
				MusicPlayer.stop();
				MainMenuScene2.selection = 1;
				sprite.setAnimation("logo", 1);
				this.stage = 2;
			}
		}
	}

	public final void keyReleased(int key) {
	}
}

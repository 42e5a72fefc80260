/*
 * A singleton screen. It fades in, starts a SceneSwitchTask thread on the first update after the
 * fade reaches mode 2, draws a progress bar, then fades out and switches to a screen chosen by
 * mode. Each start method resets progress and loaded, records its mode and parameters, and shows
 * the screen. progress is private and advances only in paint, by 3 per painted frame. update
 * starts the fade-out once progress reaches 99, which is 33 frames from 0.
 */
package game;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import lhq.j2me.game.GameEngine;
import lhq.j2me.game.Screen;

public final class LoadingScreen extends Screen {
	
	private static LoadingScreen instance;
	private FadeEffect fade;
	/**
	 * Ranges over 0..99 and is clamped to 99 in paint.
	 */
	private int progress = 0;
	// read and set by SceneSwitchTask, the loading thread
	String resource;
	int startX;
	int startY;
	boolean loaded = false;
	int targetX;
	int targetY;
	/**
	 * Read in update. Mode 2 returns to the previous screen, 1 opens the world map at the target,
	 * 3 to 6 show the intro scene, and any other value, such as 0, runs script 1000 on the map
	 * screen.
	 */
	int mode = 0;
	
	private Image loadBar1;
	private Image loadBar2;
	
	public static LoadingScreen getInstance() {
		if (instance == null) {
			instance = new LoadingScreen();
		}
		return instance;
	}
	
	private LoadingScreen() {
		fade = new FadeEffect();
	}
	
	public void startWithResource(Screen from, String resource, int startX, int startY) {
		this.mode = 0;
		this.resource = resource;
		this.startX = startX;
		this.startY = startY;
		this.progress = 0;
		this.loaded = false;
		fade.startFadeIn();
		super.show(from);
	}
	
	public void startAt(Screen from, int x, int y) {
		this.targetX = x;
		this.targetY = y;
		this.mode = 1;
		this.progress = 0;
		this.loaded = false;
		fade.startFadeIn();
		super.show(from);
	}
	
	public void startScene(Screen from) {
		this.mode = 2;
		this.progress = 0;
		this.loaded = false;
		fade.startFadeIn();
		super.show(from);
	}
	
	public void startMode(Screen from, int mode) {
		this.mode = 6;
		this.progress = 0;
		this.loaded = false;
		fade.startFadeIn();
		super.show(from);
	}
	
	public void update() {
		if (fade.mode == 2) {
			if (progress >= 99) {
				fade.startFadeOut();
			}
			// starts the loading task once, on the first frame of the load
			if (!loaded) {
				loaded = true;
				// The task runs on its own thread, so it may still be working while paint keeps
				// drawing the bar.
				new Thread(new SceneSwitchTask(this)).start();
			}
		} else if (loaded && fade.mode == 0) {
			// Cleared first so the switch below runs only once per load.
			loaded = false;

			if (mode == 2) {
				currentScreen = previous;
			} else if (mode == 1) {
 				WorldMapScreen.getInstance().open(null, targetX, targetY);
			} else if (mode == 3 || mode == 4 || mode == 5 || mode == 6) {
				IntroScene.getInstance().show(null);
			} else {
				StoryScreen.getInstance().previous = null;
				GameEngine.getInstance().runScript(MapScreen.getInstance(), 1000);
			}
			
			// Dropped after use; paint reloads the images the next time the bar is drawn.
			loadBar1 = null;
			loadBar2 = null;
		}
	}
	
	public void paint(Graphics g) {
		if(fade.mode == 2) {
			progress += 2;
			
			if(loadBar1 == null || loadBar2 == null) {
				try {
					loadBar1 = Image.createImage("/load1.png");
					loadBar2 = Image.createImage("/load2.png");
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			g.setClip(0, 0, screenWidth, screenHeight);
			g.drawImage(loadBar1, screenWidth - 10, screenHeight - loadBar1.getHeight() - 20, Graphics.TOP | Graphics.RIGHT);
			// The clip width grows with progress so only that share of the bar shows: a 100-pixel
			// bar at progress 48 shows 48*100/99 = 48 pixels.
			g.setClip(screenWidth - loadBar2.getWidth() - 10, screenHeight - loadBar2.getHeight() - 20, loadBar2.getWidth() * progress / 99, loadBar2.getHeight());
			g.drawImage(loadBar2, screenWidth - 10, screenHeight - loadBar2.getHeight() - 20, Graphics.TOP | Graphics.RIGHT);
			g.setClip(0, 0, screenWidth, screenHeight);
			
			// The text shows only once progress passes 5, and the cap at 99 means it never reads
			// 100.
			if (++progress > 5) {
				if (progress > 99) {
					progress = 99;
				}
				g.setColor(0xffff00);
				String msg = new StringBuffer().append("读取进度：").append(progress).append("%").toString();
				g.drawString(msg, (screenWidth - g.getFont().stringWidth(msg)) / 2, screenHeight / 2 - 30, 0);
			}
		} else {
			// Outside mode 2, the screen underneath is drawn with the fade on top.
			previous.paint(g);
			fade.render(g);
		}
	}
}

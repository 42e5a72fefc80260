/*
 * Tracks a target's hit points and draws a frame plus a fill whose width is proportional to the
 * remaining HP. Each hit that leaves the target alive makes this bar the one MapScreen shows.
 */
package game;

import javax.microedition.lcdui.Graphics;

import lhq.j2me.game.Screen;
import lhq.j2me.game.Sprite;

/**
 * 血条
 *
 */
public final class HealthBar {
	private Sprite sprite;
	private int maxHp;
	private int currentHp;
	private int barWidth;
	public long lastHitTime;
	private static Sprite[] sprites;

	public HealthBar(int maxHp, Sprite s) {
		this.sprite = s;
		this.maxHp = maxHp;
		this.currentHp = maxHp;
	}

	public void damage(int damage) {
		// Once HP reaches 0, later hits change nothing, including the bar width and hit time.
		if (currentHp <= 0) {
			return;// 已被击杀
		}
		currentHp -= damage;
		// Scales HP to a 105-pixel fill, for example 150 of 200 HP gives 150 * 105 / 200 = 78;
		// barWidth stays 0 until the first hit.
		barWidth = currentHp * 105 / maxHp;
		lastHitTime = System.currentTimeMillis();
		if (currentHp > 0) {// 设为当前显示的血条
			MapScreen.shownHealthBar = this;
		}
	}

	public boolean isDead() {
		return currentHp <= 0;
	}

	public void draw(Graphics g, int x, int y) {
		if (sprite != null) {
			sprite.x = 28;
			sprite.y = y - 20;
			sprite.paint(g, 0, 0);
		}
		g.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
		// The frame and fill sprites are static, shared by every bar and loaded on the first draw.
		if (sprites == null) {
			sprites = new Sprite[2];
			sprites[0] = Sprite.load("ui.an");
			sprites[0].setAnimation("gwxtk", 0);
			sprites[1] = Sprite.load("ui.an");
			sprites[1].setAnimation("guxtx", 0);
		}
		sprites[0].paint(g, -118, 0);
		// The clip rectangle limits the fill sprite to barWidth pixels, which is what makes the
		// bar shrink.
		Sprite.setClipRect(142, 12, barWidth, 7);
		sprites[1].paint(g, -142, -12);
		Sprite.clearClipRect();
	}
}

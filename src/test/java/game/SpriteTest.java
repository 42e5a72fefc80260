/*
 * tests the sprite and map engine against its packaged resources. the sprite tests cover animation
 * play counts, queued animations, pauses, flip-mirrored hit boxes and move offsets, string split
 * and random range. the map tests cover terrain codes, view clamping, maps read from a package,
 * and y-ordered drawing that holds frames while the map is paused. Phone.start runs before every
 * test.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

import lhq.j2me.game.GameMap;
import lhq.j2me.game.Sprite;

/** the engine's sprites and maps, as the fight and the moves use them */
public class SpriteTest {

	@Before
	public void phone() throws Exception {
		Phone.start();
	}

	@Test
	public void animationsPlayTheirTimesLoopQueueAndPause() {
		Sprite s = Sprite.load("zj.an");
		// with a play count of 1, two steps leave "pt" running and the third ends it.
		s.setAnimation("pt", 1);
		assertEquals(s.findAction("pt"), s.currentAnimationIndex());
		s.nextFrame();
		s.nextFrame();
		assertFalse(s.isAnimationDone());
		s.nextFrame();
		assertTrue("played once", s.isAnimationDone());

		s.setAnimation("bp", 0);
		// a count of 0 never finishes; after nine steps the frame index is 1, so the frames
		// wrapped.
		for (int i = 0; i < 9; i++) {
			s.nextFrame();
		}
		assertFalse("0 loops for ever", s.isAnimationDone());
		assertEquals(1, s.getFrameIndex());

		s.setAnimation("pt", 2);
		// "pt" plays twice, which is three steps each as above, so the queued "lj1" is current
		// after six steps.
		s.queueAnimation(s.findAction("lj1"), 1);
		for (int i = 0; i < 6; i++) {
			s.nextFrame();
		}
		assertEquals("the queued one follows the second play", "lj1", s.currentAnimationName());
		// a pause of 2 holds the frame for two steps, and the third step moves it from 0 to 1.
		s.setPauseTicks(2);
		s.nextFrame();
		s.nextFrame();
		assertEquals("held while paused", 0, s.getFrameIndex());
		s.nextFrame();
		assertEquals(1, s.getFrameIndex());

		// an unknown name leaves no current animation, index -1 and no frame boxes.
		s.setAnimation("nothing", 0);
		assertEquals(-1, s.currentAnimationIndex());
		assertNull(s.getFrameBoxes());
	}

	@Test
	public void flippedSpritesMirrorTheirBoxesAndMovesAndCollide() {
		Sprite hero = Sprite.load("zj.an");
		Sprite enemy = Sprite.load("dr_lm.an");
		hero.setAnimation("lj2", 0);
		hero.nextFrame();
		hero.x = 100;
		hero.y = 200;
		enemy.x = 140;
		enemy.y = 200;
		int[] out = new int[4];
		// box type 1 of the hero is tested against type 2 of the enemy, and out gets the four
		// values 128, 160, 22, 40.
		assertTrue(Sprite.collides(hero, 1, enemy, 2, out));
		assertArrayEquals(new int[] { 128, 160, 22, 40 }, out);
		assertEquals(6, hero.getMoveOffset()[0]);
		// flipping negates the move offset from 6 to -6 and mirrors the boxes, so the enemy at x
		// 140 is missed and one at x 60 is hit.
		hero.flipped = true;
		assertFalse("facing away", Sprite.collides(hero, 1, enemy, 2, null));
		assertEquals(-6, hero.getMoveOffset()[0]);
		enemy.x = 60;
		assertTrue(Sprite.collides(hero, 1, enemy, 2, null));
		assertFalse("no box of that type", Sprite.collides(hero, 7, enemy, 2, null));
	}

	@Test
	public void splitKeepsEmptyPartsAndAnswersNullForNothing() {
		// an empty part between two separators is kept, while empty or null input gives null, not
		// an empty array.
		assertArrayEquals(new String[] { "a", "", "b" }, Sprite.split("a||b", '|'));
		assertNull(Sprite.split("", ','));
		assertNull(Sprite.split(null, ','));
		for (int i = 0; i < 50; i++) {
			// both bounds are inclusive.
			int r = Sprite.random(3, 5);
			assertTrue(r >= 3 && r <= 5);
		}
	}

	@Test
	public void mapTerrainHasWallsRegionsAndGroundAndTheViewStaysOnTheMap() {
		GameMap map = new GameMap("m011.m");
		Sprite hero = Sprite.load("zj.an");
		hero.x = 30;
		hero.y = 220;
		// terrain codes here are 1 for ground, 0 for a wall, 801 for a region and 20 for an exit.
		assertEquals(1, map.checkTerrain(hero, 0, null));
		hero.y = 152;
		assertEquals("the wall", 0, map.checkTerrain(hero, 0, null));
		hero.x = 150;
		hero.y = 212;
		assertEquals("beside the elder", 801, map.checkTerrain(hero, 0, null));
		hero.x = 665;
		hero.y = 220;
		assertEquals("the way out", 20, map.checkTerrain(hero, 0, null));
		assertEquals(720, map.getWidth());
		assertEquals("dr_lm.an", map.getProperty(5, "anfile"));
		assertEquals("10", map.getProperty(5, "level"));
		assertEquals(420, map.getObjectSprite(5).x);

		// the view is clamped only on updateView: x -50 becomes 0, and x 1000 becomes 720 - 240 =
		// 480.
		map.setView(-50, 40);
		map.updateView();
		assertEquals(0, map.viewX);
		assertEquals(0, map.viewY);
		map.setView(1000, 0);
		map.updateView();
		assertEquals(720 - 240, map.viewX);
	}

	@Test
	public void packagedMapsReadFromTheirPackage() {
		// the two-argument constructor reads m013.m out of maps.pk.
		GameMap map = new GameMap("maps.pk", "m013.m");
		assertEquals(480, map.getWidth());
		assertEquals(2, map.getObjectCount());
		assertEquals("15", map.getProperty(0, "level"));
	}

	@Test
	public void mapDrawsSpritesInYOrderAndHoldsThemWhilePaused() {
		GameMap map = new GameMap("m012.m");
		Sprite front = Sprite.load("zj.an");
		front.y = 290;
		front.setAnimation("bp", 0);
		map.addSprite(front);
		Sprite back = map.getObjectSprite(1);
		back.y = 150;
		// a map pause of 2 holds every sprite's frame for two draws, and the third draw advances
		// it.
		map.setPauseTicks(2);
		javax.microedition.lcdui.Graphics g = Image.createImage(240, 320).getGraphics();
		map.drawSprites(g);
		map.drawSprites(g);
		assertEquals("held while the map is paused", 0, front.getFrameIndex());
		map.drawSprites(g);
		assertEquals(1, front.getFrameIndex());
		// drawing sorts by y, so back at 150 comes before front at 290.
		assertEquals(back, map.getSprites().firstElement());
		assertEquals(front, map.getSprites().lastElement());
		map.removeSprite(front);
		assertFalse(map.getSprites().contains(front));
	}
}

/*
 * Starts a new game and checks the first map's setup, then walks the hero with held arrow keys.
 * Setting the "intro" script variable to "1" skips the opening dialogs, so loading lands straight
 * on the map. The movement test parks the enemies and then checks facing, the stand animation and
 * stops at the map's edge, a wall, a tree, and that the view keeps the hero centred.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import lhq.j2me.game.Screen;
import lhq.j2me.game.Sprite;

public class NewGameTest {

	@Test
	public void newGameLoadsTheFirstMapWithHeroDogAndHud() throws Exception {
		Phone.toMainMenu();
		// With "intro" already "1", the new game skips the opening dialogs and the loading screen
		// ends on the map.
		lhq.j2me.game.GameEngine.scriptVars.put("intro", "1");
		MainMenu.getInstance().menuIndex = 0;
		Phone.fire();
		assertSame(LoadingScreen.getInstance(), Screen.currentScreen);
		assertTrue(String.valueOf(Screen.currentScreen), Phone.until(MapScreen.getInstance()));
		assertEquals("m011.m", MapScreen.map.getName());
		assertEquals(30, MapScreen.hero.sprite.x);
		assertEquals(220, MapScreen.hero.sprite.y);
		Sprite dog = null;
		for (int i = 0; i < MapScreen.map.getSprites().size(); i++) {
			Sprite s = (Sprite) MapScreen.map.getSprites().elementAt(i);
			if ("dog.an".equals(s.getName())) {
				dog = s;
			}
		}
		assertNotNull(dog);
		// The dog starts 40 pixels left of the hero.
		assertEquals(MapScreen.hero.sprite.x - 40, dog.x);
		assertEquals(1, MapScreen.hero.level);
		assertEquals(MapScreen.hero.getMaxHealth(), MapScreen.hero.health);
		assertNotNull(MapScreen.hudSprite);
	}

	@Test
	public void arrowsMoveTheHeroUntilWallsObjectsAndEdgesStopHimAndTheViewFollows() throws Exception {
		Phone.newGame();
		Phone.parkEnemies();
		Sprite hero = MapScreen.hero.sprite;
		Phone.hold(Phone.key(Canvas.RIGHT), 10);
		// Ten frames of RIGHT move him past x 80, facing unflipped; three frames of LEFT flip him.
		assertTrue(hero.x > 80);
		assertTrue(!hero.flipped);
		int x = hero.x;
		Phone.hold(Phone.key(Canvas.LEFT), 3);
		assertTrue(hero.x < x);
		assertTrue(hero.flipped);
		Phone.frames(2);
		assertEquals("stands once the key is up", Hero.standAction, hero.currentAnimationIndex());

		hero.x = 40;
		Phone.hold(Phone.key(Canvas.LEFT), 5);
		// From x 40, five frames of LEFT stop him at 30, where the first map starts him.
		assertEquals("while enemies live the map's edge stops him", 30, hero.x);

		Phone.hold(Phone.key(Canvas.UP), 20);
		// Twenty frames of UP stop him on a y from 156 to 161.
		assertTrue("the wall's foot stops him", hero.y >= 156 && hero.y < 162);

		hero.x = 330;
		hero.y = 180;
		Phone.hold(Phone.key(Canvas.RIGHT), 10);
		// Starting at x 330 and y 180, he stops at 350.
		assertEquals("the tree stops him", 350, hero.x);
		// The view follows so the hero sits half a screen from its left edge.
		assertEquals(hero.x - Screen.screenWidth / 2, MapScreen.map.viewX);
	}
}

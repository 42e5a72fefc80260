/*
 * Drives whole games through the Phone test helper, stepping frames and pressing keys, and checks
 * combat rules on the live MapScreen state. The rules checked are enemy chase, attack and death,
 * the strike combo, the energy cost of skills, hit effects, levelling, drops and game over. Each
 * test starts with Phone.newGame(), and most then park the enemies so that only the set-up sprites
 * interact.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import lhq.j2me.game.Screen;
import lhq.j2me.game.Sprite;

public class FightTest {

	@Test
	public void everyEnemyClassChasesAttacksIsHurtAndDies() throws Exception {
		Phone.newGame();
		// Both maps are run so that every enemy kind placed on them is fought once.
		String[] maps = { "m011.m", "m012.m" };
		for (int m = 0; m < maps.length; m++) {
			Phone.enter(maps[m], 100, 230);
			Hero hero = MapScreen.hero;
			Vector enemies = Phone.enemies();
			for (int e = 0; e < enemies.size(); e++) {
				Sprite enemy = (Sprite) enemies.elementAt(e);
				// Enemies after the current one are moved to the far side of the map, 40 pixels
				// from its right edge, so that only one enemy fights at a time.
				for (int o = e + 1; o < enemies.size(); o++) {
					((Sprite) enemies.elementAt(o)).x = MapScreen.map.getWidth() - 40;
				}
				// placed only once it stands, so that no step it has begun carries it out of the chase range
				for (int i = 0; i < 300 && !"ydzl".equals(enemy.currentAnimationName()); i++) {
					Phone.frame();
				}
				hero.sprite.x = 100;
				hero.sprite.y = 230;
				hero.health = 100000;
				// The enemy starts 100 pixels right of the hero and must close to under 60 within
				// 300 frames. The hero's huge health keeps it alive for the whole fight.
				enemy.x = 200;
				enemy.y = 230;
				for (int i = 0; i < 300 && enemy.x - hero.sprite.x >= 60; i++) {
					Phone.frame();
				}
				assertTrue(enemy.getName() + " chases", enemy.x - hero.sprite.x < 60);
				boolean hurt = false;
				for (int i = 0; i < 200 && !hurt; i++) {
					int health = hero.health;
					// The enemy is held on the hero's row every frame so that its attack can land.
					enemy.y = hero.sprite.y;
					Phone.frame();
					hurt = hero.health < health;
				}
				assertTrue(enemy.getName() + " attacks", hurt);
				// Level and experience are folded into one rising number, so a level-up that
				// resets experience still counts as a gain; for example level 1 with 900 gives
				// 1900 and level 2 with 0 gives 2000.
				int exp = hero.exp + hero.level * 1000;
				for (int i = 0; i < 600 && MapScreen.map.getSprites().contains(enemy); i++) {
					enemy.y = hero.sprite.y;
					// The hero turns toward the enemy and fires only when standing, so each strike
					// starts fresh.
					hero.sprite.flipped = enemy.x < hero.sprite.x;
					if (hero.sprite.currentAnimationIndex() == Hero.standAction) {
						Phone.fire();
					}
					Phone.frame();
				}
				assertFalse(enemy.getName() + " dies", MapScreen.map.getSprites().contains(enemy));
				assertTrue(enemy.getName() + " gives experience", hero.exp + hero.level * 1000 > exp);
			}
		}
	}

	@Test
	public void fireChainsTheComboAndSkillsNeedEnergy() throws Exception {
		Phone.newGame();
		Phone.parkEnemies();
		Sprite hero = MapScreen.hero.sprite;
		Phone.fire();
		assertEquals(Hero.strike1Action, hero.currentAnimationIndex());
		// A second fire during the first strike must lead to the second strike within 10 frames,
		// and after 10 more frames the hero stands again.
		Phone.fire();
		for (int i = 0; i < 10 && hero.currentAnimationIndex() == Hero.strike1Action; i++) {
			Phone.frame();
		}
		assertEquals("the second strike follows", Hero.strike2Action, hero.currentAnimationIndex());
		Phone.frames(10);
		assertEquals(Hero.standAction, hero.currentAnimationIndex());

		// The test expects 99 energy to be too little for key 7 and 149 too little for key 9,
		// while full energy starts each skill.
		MapScreen.hero.energy = 99;
		Phone.press('7');
		assertEquals("too little energy", Hero.standAction, hero.currentAnimationIndex());
		MapScreen.hero.energy = MapScreen.hero.getMaxEnergy();
		Phone.press('7');
		assertEquals(Hero.skill1Action, hero.currentAnimationIndex());
		Phone.frames(10);
		MapScreen.hero.energy = 149;
		Phone.press('9');
		assertEquals(Hero.standAction, hero.currentAnimationIndex());
		MapScreen.hero.energy = MapScreen.hero.getMaxEnergy();
		Phone.press('9');
		assertEquals(Hero.skill2Action, hero.currentAnimationIndex());
	}

	@Test
	public void hitsShowEffectShakeComboAndTheEnemysHealth() throws Exception {
		Phone.newGame();
		Phone.parkEnemies();
		EnemySprite enemy = (EnemySprite) EnemySprite.enemies.elementAt(0);
		Sprite hero = MapScreen.hero.sprite;
		MapScreen.hero.health = 100000;
		// Clearing the shown bar first makes the assertSame below prove that the hit set it.
		MapScreen.shownHealthBar = null;
		// The enemy stands 30 pixels from the hero on the same row, within reach of the skill
		// started by key 7.
		enemy.sprite.x = hero.x + 30;
		enemy.sprite.y = hero.y;
		MapScreen.hero.energy = MapScreen.hero.getMaxEnergy();
		Phone.press('7');
		boolean effect = false;
		for (int i = 0; i < 12; i++) {
			Phone.frame();
			for (int s = 0; s < MapScreen.map.getSprites().size(); s++) {
				effect |= "jn.an".equals(((Sprite) MapScreen.map.getSprites().elementAt(s)).getName());
			}
		}
		assertTrue("the hit's effect", effect);
		assertTrue("a heavy hit shakes", MapScreen.shakeTicks > 0);
		assertTrue("consecutive hits count", MapScreen.comboCount > 1);
		assertSame("the enemy's health shows", enemy.healthBar, MapScreen.shownHealthBar);

		// Effects are emptied first so that element 0 can only come from the 200 rolls, enough for
		// at least one critical.
		MapScreen.effects.removeAllElements();
		for (int i = 0; i < 200; i++) {
			MapScreen.hero.rollCritical(0, 0);
		}
		assertTrue("critical hits pop up", MapScreen.effects.size() > 0);
		assertEquals("baoji", ((Sprite) MapScreen.effects.elementAt(0)).currentAnimationName());
	}

	@Test
	public void killsLevelTheHeroUpWithFullHealth() throws Exception {
		Phone.newGame();
		Hero hero = MapScreen.hero;
		// Health is set to 1 so that finding full health after the third kill proves that
		// levelling refills it.
		hero.health = 1;
		MapScreen.checkTaskKills(hero.sprite, 10);
		MapScreen.checkTaskKills(hero.sprite, 10);
		assertEquals(1, hero.level);
		assertEquals(100, hero.exp);
		MapScreen.checkTaskKills(hero.sprite, 10);
		assertEquals(2, hero.level);
		assertEquals(0, hero.exp);
		assertEquals(hero.getMaxHealth(), hero.health);
		assertTrue(hero.getMaxHealth() > 200);
	}

	@Test
	public void theDogBringsDropsBackMaterialToItemsHealingToHealth() throws Exception {
		Phone.newGame();
		Phone.parkEnemies();
		Hero hero = MapScreen.hero;
		hero.items.removeAllElements();
		Sprite at = Sprite.load("hs.an");
		at.x = hero.sprite.x + 100;
		at.y = hero.sprite.y + 20;
		// The two drops end as one stack of index 0 holding 12, the sum of 5 and 7.
		MapScreen.spawnDrops("0,100,5", at);
		MapScreen.spawnDrops("0,100,7", at);
		for (int i = 0; i < 60 && hero.items.size() == 0; i++) {
			Phone.frame();
		}
		Phone.frames(30);
		assertEquals(1, hero.items.size());
		assertEquals(0, ((Item) hero.items.elementAt(0)).index);
		assertEquals(12, ((Item) hero.items.elementAt(0)).count);

		hero.health = 10;
		MapScreen.spawnDrops("1,100,1", at);
		Phone.frames(60);
		// Healing adds three tenths of the maximum with integer division; for example, a maximum
		// of 200 takes health from 10 to 70. The item count stays at 1, since the healing drop
		// adds no item.
		assertEquals(10 + hero.getMaxHealth() * 3 / 10, hero.health);
		assertEquals(1, hero.items.size());
	}

	@Test
	public void atZeroHealthTheGameIsOverAndFireReturnsToTheMenu() throws Exception {
		Phone.newGame();
		MapScreen.hero.health = 0;
		Phone.frame();
		assertSame(GameOverScene.getInstance(), Screen.currentScreen);
		// The 25 frames let the game-over scene settle before fire leaves it for the loading
		// screen and then the menu, with hero and map released.
		Phone.frames(25);
		Phone.fire();
		assertSame(LoadingScreen.getInstance(), Screen.currentScreen);
		assertTrue(Phone.until(MainMenu.getInstance()));
		assertEquals(null, MapScreen.hero);
		assertEquals(null, MapScreen.map);
	}
}

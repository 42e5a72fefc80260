/*
 * Checks the hero's combat and growth arithmetic and the drop tables against fixed numbers. Each
 * test gets a fresh hero, built from the "zj.an" sprite or taken from a new game's map. That lets
 * values such as level and exp be set directly before each call is checked.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import lhq.j2me.game.Sprite;

/** the rules of damage, experience, levels and drops */
public class HeroRulesTest {

	private Hero hero;

	@Before
	public void hero() throws Exception {
		// Boots the emulator only on the first call, so a fresh hero costs one sprite load per
		// test.
		Phone.start();
		hero = new Hero(Sprite.load("zj.an"));
	}

	@Test
	public void damageIsAttackAgainstDefenseAtLeastOne() {
		assertEquals(20, hero.getAttack());
		// With defense 2 this is (160 - 4) / 10 = 15.6, cut to 15 by integer division.
		assertEquals((20 * 8 - 2 * 2) / 10, hero.calcDamage(2));
		assertEquals(2 * 15, hero.calcDoubleDamage(2));
		// Against defense 500 the formula goes negative, so the result is held at its floor of 1;
		// the double hit's floor is 2.
		assertEquals(1, hero.calcDamage(500));
		assertEquals(2, hero.calcDoubleDamage(500));
	}

	@Test
	public void experienceDependsOnTheEnemysLevelAndStopsAtTwenty() {
		assertFalse(hero.addExp(3));
		// At level 1 a level-3 enemy gives 15 exp and addExp returns false, as no level is
		// reached.
		assertEquals(15, hero.exp);
		hero.level = 9;
		hero.addExp(3);
		assertEquals("an enemy five levels below gives 1", 16, hero.exp);
		// One short of the 9 * 130 = 1170 needed at level 9, so the next gain must level up.
		hero.exp = 9 * 130 - 1;
		assertTrue(hero.addExp(9));
		assertEquals(10, hero.level);
		assertEquals(0, hero.exp);
		assertEquals(380, hero.getMaxHealth());
		assertEquals(10 * 130, hero.expForNextLevel());
		hero.level = 20;
		// At level 20 addExp gains nothing and reports no level-up.
		assertFalse(hero.addExp(20));
		assertEquals(0, hero.exp);
	}

	@Test
	public void hitsHurtUnlessTheHeroCastsASkill() throws Exception {
		Phone.newGame();
		hero = MapScreen.hero;
		int hurt = 0;
		// Damage is random, so 50 hits are sampled; the bounds need more than 30 to land and at
		// least one to miss.
		for (int i = 0; i < 50; i++) {
			hero.health = 100;
			hero.hit(10, 0, 0);
			hurt += hero.health == 90 ? 1 : 0;
		}
		assertTrue("about one in ten misses", hurt > 30 && hurt < 50);
		hero.health = 100;
		hero.attacking = true;
		hero.hit(10, 0, 0);
		assertEquals(100, hero.health);
	}

	@Test
	public void dropTablesGiveOneEntryByCumulativeChance() throws Exception {
		Phone.newGame();
		// Enemies are parked away from the hero so no fight adds or removes sprites while they are
		// counted.
		Phone.parkEnemies();
		int before = MapScreen.map.getSprites().size();
		MapScreen.spawnDrops("", MapScreen.hero.sprite);
		assertEquals("an empty table drops nothing", before, MapScreen.map.getSprites().size());
		for (int i = 0; i < 20; i++) {
			// Each call must add exactly one sprite, so across its two entries every roll picks
			// something.
			MapScreen.spawnDrops("0,50,1,1,50,1", MapScreen.hero.sprite);
		}
		assertEquals(20, MapScreen.map.getSprites().size() - before);
	}
}

/*
 * Checks the save store on its own and the whole save-and-continue path of the game. The first
 * test writes Unicode strings and int and string arrays, commits, and reads them back through a
 * new store of the same name. The continue tests give the game a fresh start through restart(),
 * which leaves only what the "P25" record store holds. Continuing must then rebuild the hero,
 * equipment, items, tasks, world cells and script variables, or begin a new game when no save
 * exists.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import lhq.j2me.game.GameEngine;
import lhq.j2me.game.InputManager;
import lhq.j2me.game.SaveStore;
import lhq.j2me.game.Screen;

public class SaveTest {

	/** what a new start of the phone has: the save as the record store holds it, nothing else */
	private static void restart() throws Exception {
		// The loading screen leads back to the main menu, and the static game state is cleared by
		// hand so nothing carries over except the record store.
		LoadingScreen.getInstance().startScene(Screen.currentScreen);
		assertTrue(Phone.until(MainMenu.getInstance()));
		GameEngine.scriptVars.clear();
		Equipment.enhanceLevel = 0;
		InputManager.saveData = new SaveStore("P25");
	}

	@Test
	public void valuesCommittedReadBackInANewStore() throws Exception {
		Phone.start();
		SaveStore store = new SaveStore("test");
		store.put("name", "猎人");
		// Covers a negative value and one above the 16-bit range.
		store.putInts("ints", new int[] { 1, -2, 300000 });
		// An empty string sits between others to check it keeps its place.
		store.putStrings("texts", new String[] { "a", "", "丙" });
		store.commit();
		SaveStore again = new SaveStore("test");
		assertEquals("猎人", again.getString("name"));
		assertArrayEquals(new int[] { 1, -2, 300000 }, again.getIntArray("ints"));
		assertArrayEquals(new String[] { "a", "", "丙" }, again.getStringArray("texts"));
		assertNull(again.getString("missing"));
		// Clearing and committing empties the store for later readers.
		again.clear();
		again.commit();
		assertNull(new SaveStore("test").getIntArray("ints"));
	}

	@Test
	public void continueRestoresTheSavedGame() throws Exception {
		Phone.newGame();
		Phone.parkEnemies();
		Hero hero = MapScreen.hero;
		hero.level = 3;
		hero.exp = 77;
		hero.health = 123;
		hero.energy = 45;
		hero.money = 999;
		hero.items.removeAllElements();
		hero.addItem(Item.createItem(0, 40));
		hero.addItem(Item.createItem(1, 2));
		// Two enhances make level 2, and the weapon's attack becomes 10 + 8 + 11 = 29.
		hero.equipment[0].enhance();
		hero.equipment[0].enhance();
		Quest task = Quest.findById("1");
		MapScreen.tasks.addElement(task);
		// One wolf kill puts the task's count at "1".
		MapScreen.checkTaskKills(lhq.j2me.game.Sprite.load("dr_lm.an"), 10);
		// Level and exp are set again, so whatever the kill gave does not change the values
		// checked.
		hero.level = 3;
		hero.exp = 77;
		MapCell.getByIndex(1, 0).done = true;
		GameEngine.scriptVars.put("met", "yes");
		// Fire on this spot rests the hero and then offers to save; the left soft key saves.
		hero.sprite.x = 65;
		hero.sprite.y = 195;
		Phone.fire();
		assertTrue(Phone.until(ConfirmScreen.getInstance()));
		Phone.press(Phone.LEFT_SOFT);
		assertSame("saved and said so", MessageScreen.getInstance(), Screen.currentScreen);
		Phone.fire();

		restart();
		// After the restart the old task object is gone from the list, so it must be rebuilt from
		// the save.
		assertFalse(MapScreen.tasks.contains(task));
		MainMenu.getInstance().menuIndex = 1;
		Phone.fire();
		assertTrue(Phone.until(MapScreen.getInstance()));
		hero = MapScreen.hero;
		assertEquals("m011.m", MapScreen.map.getName());
		assertEquals(65, hero.sprite.x);
		assertEquals(195, hero.sprite.y);
		assertEquals(3, hero.level);
		assertEquals(77, hero.exp);
		// Resting heals to 200, so the saved health is 200, not the 123 set before.
		assertEquals("the rest before the save healed him", 200, hero.health);
		assertEquals(45, hero.energy);
		assertEquals(999, hero.money);
		assertEquals(2, Equipment.enhanceLevel);
		// The weapon gets its enhanced attack back and is the same object as the first equipment
		// slot.
		assertEquals(10 + 8 + 11, hero.weapon.attack);
		assertSame(hero.equipment[0], hero.weapon);
		assertEquals(2, hero.items.size());
		assertEquals(40, ((Item) hero.items.elementAt(0)).count);
		assertEquals(2, ((Item) hero.items.elementAt(1)).count);
		assertEquals(1, MapScreen.tasks.size());
		assertEquals("1", ((Quest) MapScreen.tasks.elementAt(0)).enemy[4]);
		assertTrue(MapCell.getByIndex(1, 0).done);
		assertFalse(MapCell.getByIndex(1, 1).done);
		assertEquals("yes", GameEngine.scriptVars.get("met"));
	}

	@Test
	public void continueWithoutASaveStartsANewGame() throws Exception {
		Phone.toMainMenu();
		// Deleting the record store and reopening it means there is no save at all.
		RecordStore.deleteRecordStore("P25");
		InputManager.saveData = new SaveStore("P25");
		MainMenu.getInstance().menuIndex = 1;
		Phone.fire();
		assertTrue(Phone.until(MapScreen.getInstance()));
		assertEquals("m011.m", MapScreen.map.getName());
		assertEquals(30, MapScreen.hero.sprite.x);
		assertEquals(1, MapScreen.hero.level);
	}
}

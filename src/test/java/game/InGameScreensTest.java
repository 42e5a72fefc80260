/*
 * Drives the in-game menu reached by the left soft key on the map, and its neighbouring screens,
 * through key presses and frames. Tests assert the current screen after each step: the menu's
 * entries, left/right cycling through status, story and task screens, the task details, enhancing
 * the weapon, and pausing. The enhance test also checks the material cost, the success and
 * fallback rules and that each attempt saves the game. Static state such as Equipment.enhanceLevel
 * outlives a test, so the test that changes it sets it back to 0.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import lhq.j2me.game.InputManager;
import lhq.j2me.game.Screen;

public class InGameScreensTest {

	/**
	 * Starts a new game with the enemies out of the way and opens the game menu from the map.
	 */
	private static void openMenu() throws Exception {
		Phone.newGame();
		Phone.parkEnemies();
		Phone.press(Phone.LEFT_SOFT);
		assertSame(MainMenuScene.getInstance(), Screen.currentScreen);
	}

	@Test
	public void gameMenuResumesOpensSoundAndHelpAndExitAsksFirst() throws Exception {
		openMenu();
		// The right soft key closes the menu; fire on its first entry does the same.
		Phone.press(Phone.RIGHT_SOFT);
		assertSame(MapScreen.getInstance(), Screen.currentScreen);
		Phone.press(Phone.LEFT_SOFT);
		Phone.fire();
		assertSame("resume", MapScreen.getInstance(), Screen.currentScreen);

		Phone.press(Phone.LEFT_SOFT);
		// The second entry opens the sound screen; the third opens the help screen.
		Phone.press(Phone.key(Canvas.DOWN));
		Phone.fire();
		assertSame(MainMenuScene2.getInstance(), Screen.currentScreen);
		Phone.press(Phone.RIGHT_SOFT);
		assertSame(MainMenuScene.getInstance(), Screen.currentScreen);
		// The cursor stays on the second entry after the sound screen closes, so one DOWN lands on
		// help.
		Phone.press(Phone.key(Canvas.DOWN));
		Phone.fire();
		assertSame(AboutScreen.getInstance(), Screen.currentScreen);
		Phone.press(Phone.RIGHT_SOFT);
		// From the third entry, two UPs reach the top and the third wraps to the last entry, exit.
		Phone.press(Phone.key(Canvas.UP));
		Phone.press(Phone.key(Canvas.UP));
		Phone.press(Phone.key(Canvas.UP));
		Phone.fire();
		assertSame("up wraps to exit", ConfirmScreen.getInstance(), Screen.currentScreen);
		Phone.press(Phone.RIGHT_SOFT);
		assertSame(MainMenuScene.getInstance(), Screen.currentScreen);
		// The cursor is still on exit, so fire asks again and the left soft key confirms.
		Phone.fire();
		Phone.press(Phone.LEFT_SOFT);
		assertSame(LoadingScreen.getInstance(), Screen.currentScreen);
		assertTrue(Phone.until(MainMenu.getInstance()));
		// Leaving the game through the loading screen clears the hero, the map and the scene's
		// sprites.
		assertNull(MapScreen.hero);
		assertNull(MapScreen.map);
		assertNull(GameScene.sprites);
	}

	@Test
	public void leftAndRightCycleMenuStatusStoryAndTasksOverTheMap() throws Exception {
		openMenu();
		// RIGHT visits these in order from the menu and wraps back to it; each one's previous
		// screen is the map, so closing any of them returns there.
		Screen[] cycle = { GameScene.getInstance(), StoryScreen.getInstance(), TaskListScreen.getInstance(),
				MainMenuScene.getInstance() };
		for (int i = 0; i < cycle.length; i++) {
			Phone.press(Phone.key(Canvas.RIGHT));
			assertSame(cycle[i], Screen.currentScreen);
			assertSame(MapScreen.getInstance(), cycle[i].previous);
		}
		// LEFT walks the cycle back from the task list to the status screen.
		for (int i = cycle.length - 2; i >= 0; i--) {
			Phone.press(Phone.key(Canvas.LEFT));
			assertSame(cycle[i], Screen.currentScreen);
		}
		Phone.press(Phone.LEFT_SOFT);
		assertSame("the status returns to the map", MapScreen.getInstance(), Screen.currentScreen);
		// Opened straight over the map, the story screen also closes back to it after a few
		// frames.
		StoryScreen.getInstance().show(MapScreen.getInstance());
		Phone.frames(3);
		Phone.press(Phone.RIGHT_SOFT);
		assertSame(MapScreen.getInstance(), Screen.currentScreen);
	}

	@Test
	public void taskListShowsOpenTasksAndTheFirstOnesDetails() throws Exception {
		openMenu();
		// Without an open task the list would have no first entry to open.
		MapScreen.tasks.addElement(Quest.findById("1"));
		// LEFT from the menu wraps backwards to the task list.
		Phone.press(Phone.key(Canvas.LEFT));
		assertSame(TaskListScreen.getInstance(), Screen.currentScreen);
		// The left soft key opens the details, which are scrolled down and up before the right
		// soft key closes them.
		Phone.press(Phone.LEFT_SOFT);
		Phone.press(Phone.key(Canvas.DOWN));
		Phone.press(Phone.key(Canvas.UP));
		Phone.press(Phone.RIGHT_SOFT);
		assertSame("the details close", TaskListScreen.getInstance(), Screen.currentScreen);
		Phone.press(Phone.RIGHT_SOFT);
		assertSame(MapScreen.getInstance(), Screen.currentScreen);
	}

	@Test
	public void enhancingTakesMaterialAndSucceedsOrFallsBackAndSaves() throws Exception {
		Phone.newGame();
		Phone.parkEnemies();
		Hero hero = MapScreen.hero;
		Equipment sword = hero.equipment[0];
		hero.items.removeAllElements();
		// Level 0 with no material: firing shows the shortage message, and a second fire returns
		// to the enhance screen.
		Equipment.enhanceLevel = 0;
		EnhanceScreen.getInstance().show(MapScreen.getInstance());
		Phone.fire();
		assertSame("too little material", MessageScreen.getInstance(), Screen.currentScreen);
		Phone.fire();
		assertSame(EnhanceScreen.getInstance(), Screen.currentScreen);

		boolean succeeded = false;
		boolean failed = false;
		// Enhancing is random, so up to 60 attempts run until both a success and a failure have
		// been seen.
		for (int i = 0; i < 60 && !(succeeded && failed); i++) {
			Equipment.enhanceLevel = 0;
			sword.attack = 10;
			// Once a success is seen, enhance() is called directly to reach level 9, so later
			// attempts test the higher fallback rules.
			while (Equipment.enhanceLevel < (succeeded ? 9 : 0)) {
				sword.enhance();
			}
			int level = Equipment.enhanceLevel;
			// Material needed is 100 + 50 per level, e.g. 100 at level 0 and 550 at level 9.
			int need = 100 + level * 50;
			hero.items.removeAllElements();
			// Odd attempts get one piece more than needed, leaving a stack of 1; even ones use the
			// stack up and remove it.
			hero.addItem(Item.createItem(0, need + i % 2));
			int attack = sword.attack;
			// The save data is emptied first, so a "map" value afterwards proves this attempt
			// saved.
			InputManager.saveData.clear();
			Phone.fire();
			assertTrue(Phone.until(MessageScreen.getInstance()));
			assertEquals("a used-up stack is removed", i % 2, hero.items.size());
			if (i % 2 == 1) {
				assertEquals(1, ((Item) hero.items.elementAt(0)).count);
			}
			assertEquals("saved", "m011.m", InputManager.saveData.getString("map"));
			if (Equipment.enhanceLevel == level + 1) {
				succeeded = true;
				// A success from level L adds (L + 1) * 3 + 5, e.g. 8 from level 0.
				assertEquals(attack + (level + 1) * 3 + 5, sword.attack);
			} else {
				failed = true;
				// A failure drops one level up to level 5, two at levels 6 to 8, and to 0 from
				// level 9; it never goes below 0.
				int down = level <= 5 ? level - 1 : level <= 8 ? level - 2 : 0;
				assertEquals(Math.max(down, 0), Equipment.enhanceLevel);
				// The attack is rebuilt from base 10 for the new level, e.g. level 2 gives 10 + 9
				// + 10 = 29.
				assertEquals(10 + 3 * Equipment.enhanceLevel * (Equipment.enhanceLevel + 1) / 2 + 5 * Equipment.enhanceLevel, sword.attack);
			}
			Phone.fire();
			assertSame(EnhanceScreen.getInstance(), Screen.currentScreen);
		}
		assertTrue(succeeded && failed);
		Phone.press(Phone.RIGHT_SOFT);
		assertSame(MapScreen.getInstance(), Screen.currentScreen);
		// The level is static, so it is reset to keep it from leaking into other tests.
		Equipment.enhanceLevel = 0;
	}

	@Test
	public void pausingStopsTheGameUntilFire() throws Exception {
		Phone.newGame();
		// Pausing marks the game paused and shows a message; fire both resumes and returns to the
		// map.
		Screen.midlet.pauseApp();
		assertTrue(main.paused);
		assertSame(MessageScreen.getInstance(), Screen.currentScreen);
		Phone.fire();
		assertFalse(main.paused);
		assertSame(MapScreen.getInstance(), Screen.currentScreen);
		// Losing the screen shows the same message without going through pauseApp.
		Screen.midlet.hideNotify();
		assertSame(MessageScreen.getInstance(), Screen.currentScreen);
		Phone.fire();
		assertSame(MapScreen.getInstance(), Screen.currentScreen);
	}
}

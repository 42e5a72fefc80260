/*
 * Plays the game's scripts: the engine's own commands, the opening dialogs and key tutorial,
 * resting, tasks, leaving maps, the world map and the ending. Scenes are reached by placing the
 * hero and pressing fire, or by moving the enemies off the map. The tests then step frames until
 * the expected screen is current. Script variables, MapCell.cellsByKey and the task list are
 * static, so several tests reset or set them before they start.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import lhq.j2me.game.GameEngine;
import lhq.j2me.game.GameMap;
import lhq.j2me.game.Screen;
import lhq.j2me.game.Sprite;

public class ScriptTest {

	/** puts the hero at (x, y) and presses fire there */
	private static void fireAt(int x, int y) {
		// The hero is teleported rather than walked, so fire hits what stands at that spot.
		MapScreen.hero.sprite.x = x;
		MapScreen.hero.sprite.y = y;
		Phone.fire();
		Phone.frame();
	}

	/** every enemy of the map leaves it */
	private static void killAll() throws Exception {
		// Putting every enemy at x -100 takes it off the map; two frames let the map notice they
		// are gone.
		Phone.moveEnemies(-100, 160);
		Phone.frames(2);
	}

	@Test
	public void engineRunsItsOwnCommandsPausesResumesAndHandsBack() throws Exception {
		Phone.start();
		final Vector said = new Vector();
		Screen handler = new Screen() {
			// Records the first parameter, or the name when there is none; returning true only for
			// "wait" makes the engine pause there.
			public boolean handleScriptCommand(String name, String[] params) {
				said.addElement(params.length > 0 ? params[0] : name);
				return "wait".equals(name);
			}
		};
		Screen back = new Screen();
		GameEngine engine = GameEngine.getInstance();
		engine.attachMap(new GameMap("script.m"), handler);
		// Script 1 runs in the engine, which becomes the current screen and hands back to back
		// when done.
		engine.runScript(back, 1);
		assertSame(engine, Screen.currentScreen);
		engine.update();
		// One update runs up to the wait; the engine handled the conditions itself and passed only
		// the other commands on.
		assertEquals("[yes, nested-else, wait]", said.toString());
		assertSame("paused on wait", engine, Screen.currentScreen);
		// The next update resumes after the wait, finishes the script and returns to back.
		engine.update();
		assertEquals("[yes, nested-else, wait, after]", said.toString());
		assertSame(back, Screen.currentScreen);
		engine.runScript(back, 2);
		engine.update();
		// Script 2 does not exist, so the engine hands back at once without calling the handler.
		assertSame("no such script hands straight back", back, Screen.currentScreen);
		assertEquals(4, said.size());
	}

	@Test
	public void openingDialogsTypeOutAndTheKeyPromptsWaitForTheirKeys() throws Exception {
		Phone.toMainMenu();
		// Without "intro" set, the new game plays its opening dialogs and key tutorial.
		GameEngine.scriptVars.remove("intro");
		MainMenu.getInstance().menuIndex = 0;
		Phone.fire();
		assertTrue(Phone.until(DialogScreen.getInstance()));
		Phone.parkEnemies();
		Phone.fire();
		// The first fire finishes typing out the text, and the second moves on to the next dialog.
		assertSame("the first fire shows the whole text", DialogScreen.getInstance(), Screen.currentScreen);
		Phone.fire();
		Phone.frame();
		assertSame("the second dialog", DialogScreen.getInstance(), Screen.currentScreen);
		// Twenty frames let the second dialog finish typing, so one fire closes it.
		Phone.frames(20);
		Phone.fire();
		Phone.frame();
		assertSame(KeyTutorialScene.getInstance(), Screen.currentScreen);
		// The tutorial waits for its own key; LEFT is ignored.
		Phone.press(Phone.key(Canvas.LEFT));
		assertSame("another key does nothing", KeyTutorialScene.getInstance(), Screen.currentScreen);
		Phone.fire();
		assertEquals("the key acts", Hero.strike1Action, MapScreen.hero.sprite.currentAnimationIndex());
		Phone.frames(8);
		assertSame(KeyTutorialScene.getInstance(), Screen.currentScreen);
		// After fire, eight frames go by and the tutorial waits again, this time for '7', which
		// starts the first skill.
		Phone.press('7');
		assertEquals(Hero.skill1Action, MapScreen.hero.sprite.currentAnimationIndex());
		assertTrue(Phone.until(MapScreen.getInstance()));
		// Finishing the tutorial sets "intro" to "1", which later new games use to skip it.
		assertEquals("1", GameEngine.scriptVars.get("intro"));
	}

	@Test
	public void restingFadesOutWaitsRestoresFadesInAndOffersTheSave() throws Exception {
		Phone.newGame();
		Phone.parkEnemies();
		// Health 1 makes the healing from the rest visible.
		MapScreen.hero.health = 1;
		fireAt(65, 195);
		Phone.frames(12);
		// During the wait the map keeps running underneath while the screen is black.
		assertSame("backtime lets the map run", MapScreen.getInstance(), Screen.currentScreen);
		assertEquals("faded out", 0, Phone.pixel(120, 200));
		assertTrue(Phone.until(ConfirmScreen.getInstance()));
		assertEquals(MapScreen.hero.getMaxHealth(), MapScreen.hero.health);
		Phone.frames(16);
		// Sixteen frames after the confirm appears, the fade-in has restored the map's colour at
		// that point.
		assertEquals("faded in", 0x4a8a3a, Phone.pixel(120, 200));
		Phone.press(Phone.RIGHT_SOFT);
		assertSame(MapScreen.getInstance(), Screen.currentScreen);
	}

	@Test
	public void tasksAreAcceptedCountedReportedCompletedAndPaid() throws Exception {
		Phone.newGame();
		Phone.parkEnemies();
		Hero hero = MapScreen.hero;
		hero.items.removeAllElements();
		int money = hero.money;
		// The first task giver stands here; its two dialogs are followed by a message, and the
		// task goes into the list.
		fireAt(150, 212);
		assertTrue(Phone.until(DialogScreen.getInstance()));
		Phone.fire();
		Phone.fire();
		assertTrue(Phone.until(MessageScreen.getInstance()));
		Phone.fire();
		assertTrue(Phone.until(MapScreen.getInstance()));
		Quest kill = Quest.findById("1");
		assertTrue(MapScreen.tasks.contains(kill));
		Sprite wolf = Sprite.load("dr_lm.an");
		MapScreen.checkTaskKills(wolf, 10);
		assertEquals("1", kill.enemy[4]);
		// A different enemy does not count towards the task, but a second wolf completes it.
		MapScreen.checkTaskKills(Sprite.load("dr_lm2.an"), 10);
		assertTrue(!Quest.checkReady(kill));
		MapScreen.checkTaskKills(wolf, 10);
		assertTrue(Quest.checkReady(kill));
		// Reporting back finishes the task, pays 200 and gives a stack of 100 of the first item.
		fireAt(150, 212);
		assertTrue(Phone.until(DialogScreen.getInstance()));
		assertTrue(kill.finished);
		assertEquals(money + 200, hero.money);
		assertEquals(100, ((Item) hero.items.elementAt(0)).count);
		Phone.fire();
		Phone.fire();
		assertTrue(Phone.until(MapScreen.getInstance()));

		// The smith at this spot gives task 2, which is ready at once, and opens the enhance shop.
		fireAt(260, 232);
		assertTrue(Phone.until(DialogScreen.getInstance()));
		Phone.fire();
		Phone.fire();
		assertTrue("the smith's shop follows", Phone.until(EnhanceScreen.getInstance()));
		Quest items = Quest.findById("2");
		assertTrue(MapScreen.tasks.contains(items) && Quest.checkReady(items));
		Phone.press(Phone.RIGHT_SOFT);
		fireAt(260, 232);
		assertTrue(Phone.until(MessageScreen.getInstance()));
		assertTrue(items.finished);
		// Completing task 2 takes 50 of the 100 and gives 3 of item 1.
		assertEquals(50, ((Item) hero.items.elementAt(0)).count);
		assertEquals(1, ((Item) hero.items.elementAt(1)).index);
		assertEquals(3, ((Item) hero.items.elementAt(1)).count);
		Phone.fire();
		assertTrue(Phone.until(EnhanceScreen.getInstance()));
		Phone.press(Phone.RIGHT_SOFT);
	}

	@Test
	public void theWayOutAsksFirstAndLoadsTheNextMapAfterEveryEnemyIsDead() throws Exception {
		Phone.newGame();
		Phone.parkEnemies();
		// Near the right edge, walking on with enemies alive shows a message instead of leaving.
		MapScreen.hero.sprite.x = 640;
		Phone.hold(Phone.key(Canvas.RIGHT), 3);
		assertTrue("enemies left", Phone.until(MessageScreen.getInstance()));
		Phone.fire();
		assertTrue(Phone.until(MapScreen.getInstance()));
		killAll();
		// With every enemy gone a message shows, and the way out then asks first.
		assertTrue("every enemy dead runs 700", Phone.until(MessageScreen.getInstance()));
		Phone.fire();
		assertTrue(Phone.until(MapScreen.getInstance()));
		MapScreen.hero.sprite.x = 640;
		Phone.hold(Phone.key(Canvas.RIGHT), 3);
		assertTrue(Phone.until(ConfirmScreen.getInstance()));
		Phone.frames(8);
		// No keeps the hero on the first map and sets "confirm" to "1".
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(Phone.until(MapScreen.getInstance()));
		assertEquals("1", GameEngine.scriptVars.get("confirm"));
		assertEquals("m011.m", MapScreen.map.getName());
		Phone.hold(Phone.key(Canvas.RIGHT), 3);
		assertTrue(Phone.until(ConfirmScreen.getInstance()));
		Phone.frames(8);
		// Yes goes through the loading screen to the second map, with the hero at (30, 220).
		Phone.press(Phone.LEFT_SOFT);
		assertSame(LoadingScreen.getInstance(), Screen.currentScreen);
		assertTrue(Phone.until(DialogScreen.getInstance()));
		assertEquals("m012.m", MapScreen.map.getName());
		assertEquals(30, MapScreen.hero.sprite.x);
		assertEquals(220, MapScreen.hero.sprite.y);
	}

	@Test
	public void theWorldMapOpensFromAScriptAndLeadsOnlyToReachedPlaces() throws Exception {
		Phone.newGame();
		// Clearing the cells and reloading the nodes makes every cell start not done.
		MapCell.cellsByKey = null;
		WorldMapScreen.loadNodes();
		Phone.enter("m012.m", 30, 220);
		killAll();
		assertTrue(Phone.until(DialogScreen.getInstance()));
		Phone.fire();
		Phone.fire();
		assertTrue(Phone.until(WorldMapScreen.getInstance()));
		// Clearing the second map marks both cells of row 1 done; two RIGHTs and fire then load
		// the third map.
		assertTrue(MapCell.getByIndex(1, 0).done && MapCell.getByIndex(1, 1).done);
		Phone.press(Phone.key(Canvas.RIGHT));
		Phone.press(Phone.key(Canvas.RIGHT));
		Phone.fire();
		assertTrue(Phone.until(DialogScreen.getInstance()));
		assertEquals("m013.m", MapScreen.map.getName());

		MapCell.cellsByKey = null;
		WorldMapScreen.loadNodes();
		// Opens the world map on cell (1, 0) with the cells reset.
		LoadingScreen.getInstance().startAt(MapScreen.getInstance(), 1, 0);
		assertTrue(Phone.until(WorldMapScreen.getInstance()));
		Phone.press(Phone.key(Canvas.RIGHT));
		Phone.fire();
		assertTrue(Phone.until(MapScreen.getInstance()));
		// One RIGHT then fire leaves the hero on the first map, as the place chosen is not
		// reached.
		assertEquals("the next place is not reached yet", "m011.m", MapScreen.map.getName());
	}

	@Test
	public void theLastMapEndsInTheEndingOrBackInTheMenu() throws Exception {
		Phone.newGame();
		// The first pass answers no, which ends in the main menu, and the second answers yes,
		// which breaks out to the ending.
		for (int answer = Phone.RIGHT_SOFT; ; answer = Phone.LEFT_SOFT) {
			Phone.enter("m013.m", 30, 220);
			killAll();
			assertTrue(Phone.until(DialogScreen.getInstance()));
			Phone.fire();
			Phone.fire();
			assertTrue(Phone.until(ConfirmScreen.getInstance()));
			Phone.frames(8);
			Phone.press(answer);
			if (answer == Phone.LEFT_SOFT) {
				break;
			}
			assertTrue("EndGame", Phone.until(MainMenu.getInstance()));
			// The no answer left the game, so a new game is needed before the last map is entered
			// again.
			Phone.newGame();
		}
		assertTrue("loadEndCG", Phone.until(IntroScene.getInstance()));
		Phone.fire();
		// Fire does not leave the ending.
		assertSame("a key on the ending", IntroScene.getInstance(), Screen.currentScreen);
		assertNotNull(LoadingScreen.getInstance());
	}
}

/*
 * Drives the title menu from the splash screen onwards and checks where each entry leads. choose()
 * sets the cursor directly and fires, so a test needs no knowledge of how to steer to an entry.
 * The seven entries wrap at both ends. Ending the game is checked through the emulator's current
 * MIDlet, and Phone.restart() puts it back so later tests can go on.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import lhq.j2me.game.Screen;

public class MainMenuTest {

	private static void choose(int entry) {
		MainMenu.getInstance().menuIndex = entry;
		Phone.fire();
	}

	@Test
	public void splashSoftKeysChooseSoundThenTheLogoLeadsToTheMenu() throws Exception {
		Phone.toMainMenu();
		int[] keys = { Phone.LEFT_SOFT, Phone.RIGHT_SOFT };
		for (int i = 0; i < keys.length; i++) {
			// A fresh splash screen per key, so each key's sound choice is tested from the start.
			SplashScreen splash = new SplashScreen();
			splash.show(null);
			Phone.press(keys[i]);
			// A key pressed before half a second has passed is ignored.
			assertSame("the question waits half a second", splash, Screen.currentScreen);
			Thread.sleep(600);
			Phone.frame();
			Phone.press(keys[i]);
			// The left soft key chooses selection 0 and the right one selection 1.
			assertEquals(i, MainMenuScene2.selection);
			assertTrue(Phone.until(MainMenu.getInstance()));
		}
	}

	@Test
	public void leftAndRightWrapThroughTheSevenEntries() throws Exception {
		Phone.toMainMenu();
		MainMenu menu = MainMenu.getInstance();
		menu.menuIndex = 0;
		Phone.press(Phone.key(Canvas.LEFT));
		// LEFT from entry 0 wraps to the last entry, 6; two RIGHTs then go 6 to 0 to 1.
		assertEquals(6, menu.menuIndex);
		Phone.press(Phone.key(Canvas.RIGHT));
		Phone.press(Phone.key(Canvas.RIGHT));
		assertEquals(1, menu.menuIndex);
	}

	@Test
	public void soundScreenSwitchesAndReturns() throws Exception {
		Phone.toMainMenu();
		// Entry 3 is the sound screen; fire and the right soft key both return to the menu.
		choose(3);
		assertSame(MainMenuScene2.getInstance(), Screen.currentScreen);
		Phone.press(Phone.key(Canvas.DOWN));
		assertEquals(1, MainMenuScene2.selection);
		Phone.press(Phone.key(Canvas.UP));
		assertEquals(0, MainMenuScene2.selection);
		Phone.fire();
		assertSame(MainMenu.getInstance(), Screen.currentScreen);
		choose(3);
		Phone.press(Phone.key(Canvas.DOWN));
		Phone.press(Phone.RIGHT_SOFT);
		assertSame(MainMenu.getInstance(), Screen.currentScreen);
	}

	@Test
	public void helpAndAboutShowTheirTextsAndReturn() throws Exception {
		Phone.toMainMenu();
		// Entries 4 and 5 both open AboutScreen, which scrolls with UP and DOWN and closes with
		// the right soft key.
		for (int entry = 4; entry <= 5; entry++) {
			choose(entry);
			assertSame(AboutScreen.getInstance(), Screen.currentScreen);
			Phone.press(Phone.key(Canvas.DOWN));
			Phone.press(Phone.key(Canvas.UP));
			Phone.press(Phone.RIGHT_SOFT);
			assertSame(MainMenu.getInstance(), Screen.currentScreen);
		}
	}

	@Test
	public void exitAsksAndNoReturnsToTheMenu() throws Exception {
		Phone.toMainMenu();
		choose(6);
		assertSame(ConfirmScreen.getInstance(), Screen.currentScreen);
		// A few frames run before the soft key is pressed on the confirm screen.
		Phone.frames(3);
		Phone.press(Phone.RIGHT_SOFT);
		assertSame(MainMenu.getInstance(), Screen.currentScreen);
		// Answering no leaves the game running.
		assertFalse(Phone.ended());
	}

	@Test
	public void exitYesAndMoreGamesEndTheGame() throws Exception {
		Phone.toMainMenu();
		choose(6);
		Phone.frames(3);
		Phone.press(Phone.LEFT_SOFT);
		assertTrue(Phone.ended());
		Phone.restart();
		// Entry 2 also ends the game, so the phone's MIDlet is reset once more afterwards.
		choose(2);
		assertTrue(Phone.ended());
		Phone.restart();
	}
}

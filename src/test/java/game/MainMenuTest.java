package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import lhq.j2me.game.Screen;

public class MainMenuTest {

	@Test
	public void startsWithTheSplashAndReachesTheMenu() throws Exception {
		Phone.toMainMenu();
		assertSame(MainMenu.getInstance(), Screen.currentScreen);
		assertEquals(1, MainMenuScene2.selection);
	}

	@Test
	public void upAndDownWrapThroughTheSevenEntries() throws Exception {
		Phone.toMainMenu();
		MainMenu menu = MainMenu.getInstance();
		menu.menuIndex = 0;
		Phone.press(Phone.key(Canvas.LEFT));
		assertEquals(6, menu.menuIndex);
		Phone.press(Phone.key(Canvas.RIGHT));
		Phone.press(Phone.key(Canvas.RIGHT));
		assertEquals(1, menu.menuIndex);
		assertTrue(Screen.currentScreen == menu);
	}
}

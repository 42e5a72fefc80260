/*
 * Sets up the engine's key codes, screen size and first screen once, and handles the platform
 * pausing or hiding the app. pauseApp and hideNotify do the same steps. The first call stops music
 * and shows a pause message over the current screen, and every call clears held keys and stops the
 * hero.
 */
package game;

import lhq.j2me.game.AppInfo;
import lhq.j2me.game.InputManager;
import lhq.j2me.game.MIDlhq;
import lhq.j2me.game.Screen;

public class main extends MIDlhq
{
    public static boolean paused = false;

    public void startApp() {
        // appInfo serves as the first-start flag, so later startApp calls skip setup and do not
        // call super.startApp again.
        if (InputManager.appInfo == null) {
            InputManager.appInfo = new AppInfo("P25");
            InputManager.leftSoftKey = -6;
            InputManager.rightSoftKey = -7;
            Screen.screenWidth = 240;
            Screen.screenHeight = 320;
            InputManager.firstScreen = new SplashScreen();
            super.startApp();
        }
    }

    public void pauseApp() {
        super.pauseApp();
        if (!main.paused) {
            main.paused = true;
            MusicPlayer.stop();
            // The pause message is not shown again when the message screen is already current.
            if (Screen.currentScreen != MessageScreen.getInstance()) {
                MessageScreen.getInstance().show(Screen.currentScreen, "\u6e38\u620f\u6682\u505c\uff01\n\u63095\u952e\u7ee7\u7eed\u6e38\u620f\u3002");
            }
        }
        InputManager.resetKeys();
        // The hero is stopped only when both it and its sprite exist.
        if (MapScreen.hero != null && MapScreen.hero.sprite != null) {
            MapScreen.hero.stop();
        }
        System.out.println("pauseApp");
    }

    @Override
    public final void hideNotify() {
        if (!main.paused) {
            main.paused = true;
            MusicPlayer.stop();
            if (Screen.currentScreen != MessageScreen.getInstance()) {
                MessageScreen.getInstance().show(Screen.currentScreen, "\u6e38\u620f\u6682\u505c\uff01\n\u63095\u952e\u7ee7\u7eed\u6e38\u620f\u3002");
            }
        }
        InputManager.resetKeys();
        if (MapScreen.hero != null && MapScreen.hero.sprite != null) {
            MapScreen.hero.stop();
        }
        System.out.println("hideNotify");
    }
}

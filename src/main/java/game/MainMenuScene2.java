/*
 * A single shared overlay that draws over the screen it was opened from and lets the player pick
 * one of two options with up and down. On confirm it turns music on or off, then returns. Its
 * sprites load on the first show into a static array that scene teardown can release, after which
 * the next show loads them again. The choice is static, so it carries over between visits.
 */
package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import lhq.j2me.game.InputManager;
import lhq.j2me.game.Screen;
import lhq.j2me.game.Sprite;

public final class MainMenuScene2 extends Screen
{
    private static MainMenuScene2 instance = null;
    /**
     * 0 is the upper option, which plays music on confirm; 1 is the lower option, which mutes and
     * stops it.
     */
    public static int selection = 0;
    public static Sprite[] sprites;

    public static MainMenuScene2 getInstance() {
        if (MainMenuScene2.instance == null) {
            MainMenuScene2.instance = new MainMenuScene2();
        }
        return MainMenuScene2.instance;
    }

    private MainMenuScene2() {
    }

    @Override
	public final void show(final Screen previous) {
        super.show(previous);
        // Each entry is a separate load of the same file, set to its own animation; loading
        // happens only while the array is null.
        if (MainMenuScene2.sprites == null) {
            MainMenuScene2.sprites = new Sprite[7];
            (MainMenuScene2.sprites[0] = Sprite.load("ui.an")).setAnimation("yxxx", 0);
            (MainMenuScene2.sprites[1] = Sprite.load("ui.an")).setAnimation("kai1", 0);
            (MainMenuScene2.sprites[2] = Sprite.load("ui.an")).setAnimation("kai2", 0);
            (MainMenuScene2.sprites[3] = Sprite.load("ui.an")).setAnimation("guan1", 0);
            (MainMenuScene2.sprites[4] = Sprite.load("ui.an")).setAnimation("guan2", 0);
            (MainMenuScene2.sprites[5] = Sprite.load("ui.an")).setAnimation("jtn", 0);
            (MainMenuScene2.sprites[6] = Sprite.load("ui.an")).setAnimation("queding", 0);
        }
    }

    @Override
	public final void paint(final Graphics graphics) {
        // previous must already be set by show, since the earlier screen is drawn first and then
        // darkened with a tiled mask.
        previous.paint(graphics);
        GraphicsUtil.tileImage(graphics, GraphicsUtil.darkMask, 0, 0, Screen.screenWidth, Screen.screenHeight);
        if (MainMenuScene2.sprites != null) {
        	MainMenuScene2.sprites[0].paint(graphics, 0, 0);
            // Each option draws its own pair of sprites; sprite 5 is drawn at y offset -110 for
            // option 0 and -170 for option 1.
            if (MainMenuScene2.selection == 0) {
            	MainMenuScene2.sprites[1].paint(graphics, -110, -110);
            	MainMenuScene2.sprites[4].paint(graphics, -110, -170);
            	MainMenuScene2.sprites[5].paint(graphics, -140, -110);
            }
            else if (MainMenuScene2.selection == 1) {
            	MainMenuScene2.sprites[2].paint(graphics, -110, -110);
            	MainMenuScene2.sprites[3].paint(graphics, -110, -170);
            	MainMenuScene2.sprites[5].paint(graphics, -140, -170);
            }
            MainMenuScene2.sprites[6].paint(graphics, 0, -Screen.screenHeight + 17);
            
        }
    }

    @Override
	public final void handleKey(final int key) {
        final int gameAction = canvas.getGameAction(key);
        // Left soft key or fire applies the choice, e.g. option 0 sets volume 6 and starts the
        // track; the right soft key goes back without touching music.
        if (key == InputManager.leftSoftKey || gameAction == Canvas.FIRE) {
            if (MainMenuScene2.selection == 0) {
                MusicPlayer.setVolume(6);
                MusicPlayer.playTrack("0.mid");
            }
            else {
                MusicPlayer.setVolume(0);
                MusicPlayer.stop();
            }
            this.goBack();
        }
        else if (key == InputManager.rightSoftKey) {
            this.goBack();
        }
        else if (gameAction == Canvas.DOWN) {
        	MainMenuScene2.selection = 1;
        }
        else if (gameAction == Canvas.UP) {
        	MainMenuScene2.selection = 0;
        }
    }

    @Override
	public final void keyReleased(final int key) {
    }
}

/*
 * Does the teardown and setup for one screen change, chosen by the owning loading screen's mode,
 * and stores the next screen in the owner's previous field. Mode 2 frees the whole game session
 * and reloads the main menu. Mode 1 resets the map and opens the world map at the owner's target.
 * Modes 3 to 6 switch the intro to states 0 to 3, and any other mode enters the owner's map
 * resource at its start point. An exception is printed and swallowed, leaving previous at whatever
 * it held when the step failed.
 */
package game;

import lhq.j2me.game.GameEngine;
import lhq.j2me.game.GameMap;
import lhq.j2me.game.Sprite;

final class SceneSwitchTask implements Runnable
{
    /**
     * Supplies the mode, targets and map resource, and receives the loaded flag and the next
     * screen.
     */
    private final LoadingScreen owner;

    SceneSwitchTask(final LoadingScreen owner) {
        super();
        this.owner = owner;
    }

    @Override
	public final void run() {
        try {
            // loaded is set before any work, so it is true even if the switch fails partway.
            this.owner.loaded = true;
            if (this.owner.mode == 2) {
                // back to the main menu: release everything the game session loaded
                GameEngine.cache.clear();
                // Equipment is cleared while hero still exists; hero is nulled a few steps later,
                // so this must come first.
                for (int i = 0; i < MapScreen.hero.equipment.length; ++i) {
                    MapScreen.hero.equipment[i] = null;
                }
                // getInstance is called before resetState, here and in modes 1 and 6.
                MapScreen.getInstance();
                MapScreen.resetState();
                // Each sprite is released and its field nulled, so a screen that loads on null, as
                // MainMenuScene2 does, loads it again next time.
                Sprite.release(MapScreen.hero.sprite);
                MapScreen.hero.sprite = null;
                MapScreen.hero = null;
                if (MapScreen.map != null) {
                    MapScreen.map.release();
                    MapScreen.map = null;
                }
                Sprite.release(MapScreen.hudSprite);
                MapScreen.hudSprite = null;
                Sprite.release(MapScreen.hpBarSprite);
                MapScreen.hpBarSprite = null;
                Sprite.release(MapScreen.mpBarSprite);
                MapScreen.mpBarSprite = null;
                Sprite.release(MapScreen.digitSprite);
                MapScreen.digitSprite = null;
                Sprite.release(MapScreen.shakeSprite);
                MapScreen.shakeSprite = null;
                Sprite.release(MapScreen.comboTensSprite);
                MapScreen.comboTensSprite = null;
                Sprite.release(MapScreen.comboOnesSprite);
                MapScreen.comboOnesSprite = null;
                Sprite.release(MapScreen.comboLabelSprite);
                MapScreen.comboLabelSprite = null;
                MapScreen.tasks.removeAllElements();
                Sprite.release(KeyTutorialScene.prompt);
                KeyTutorialScene.prompt = null;
                Sprite.release(MessageScreen.sprite);
                MessageScreen.sprite = null;
                Sprite.release(DialogScreen.uiAnim);
                DialogScreen.uiAnim = null;
                Sprite.release(WorldMapScreen.mapImage);
                WorldMapScreen.mapImage = null;
                Sprite.release(WorldMapScreen.cityImage);
                WorldMapScreen.cityImage = null;
                Sprite.release(WorldMapScreen.cursorImage);
                WorldMapScreen.cursorImage = null;
                WorldMapScreen.tileImage = null;
                // Arrays are released element by element and then dropped; the null check skips
                // arrays that are not loaded.
                if (EnhanceScreen.sprites != null) {
                    for (int i = 0; i < EnhanceScreen.sprites.length; ++i) {
                        Sprite.release(EnhanceScreen.sprites[i]);
                        EnhanceScreen.sprites[i] = null;
                    }
                    EnhanceScreen.sprites = null;
                }
                if (GameScene.sprites != null) {
                    for (int i = 0; i < GameScene.sprites.length; ++i) {
                        Sprite.release(GameScene.sprites[i]);
                        GameScene.sprites[i] = null;
                    }
                    GameScene.sprites = null;
                }
                if (MainMenuScene2.sprites != null) {
                    for (int i = 0; i < MainMenuScene2.sprites.length; ++i) {
                        Sprite.release(MainMenuScene2.sprites[i]);
                        MainMenuScene2.sprites[i] = null;
                    }
                    MainMenuScene2.sprites = null;
                }
                if (TaskListScreen.icons != null) {
                    for (int i = 0; i < TaskListScreen.icons.length; ++i) {
                        Sprite.release(TaskListScreen.icons[i]);
                        TaskListScreen.icons[i] = null;
                    }
                    TaskListScreen.icons = null;
                }
                if (MainMenuScene.sprites != null) {
                    for (int i = 0; i < MainMenuScene.sprites.length; ++i) {
                        Sprite.release(MainMenuScene.sprites[i]);
                        MainMenuScene.sprites[i] = null;
                    }
                    MainMenuScene.sprites = null;
                }
                Sprite.release(StoryScreen.sprite);
                StoryScreen.sprite = null;
                Sprite.release(StoryScreen.weaponSprite);
                StoryScreen.weaponSprite = null;
                // Static tables are nulled rather than emptied.
                Item.items = null;
                MapCell.cellsByKey = null;
                Quest.tasks = null;
                Equipment.table = null;
                GameMap.releaseAll();
                // A garbage collection and a 100 ms pause come before the main menu sprites load,
                // the same pattern used before other heavy loads here.
                System.gc();
                Thread.sleep(100L);
                MainMenu.getInstance().loadSprites();
                this.owner.previous = MainMenu.getInstance();
            }
            else if (this.owner.mode == 1) {
                // Going to the world map resets map state and releases maps but keeps the hero and
                // HUD sprites.
                MapScreen.getInstance();
                MapScreen.resetState();
                GameMap.releaseAll();
                System.gc();
                Thread.sleep(100L);
                WorldMapScreen.getInstance();
                WorldMapScreen.setStart(this.owner.targetX, this.owner.targetY);
                this.owner.previous = WorldMapScreen.getInstance();
            }
            else if (this.owner.mode == 3) {
                // Starting the intro frees the main menu sprites first.
                if (MainMenu.sprites != null) {
                    for (int i = 0; i < MainMenu.sprites.length; ++i) {
                        Sprite.release(MainMenu.sprites[i]);
                        MainMenu.sprites[i] = null;
                    }
                    MainMenu.sprites = null;
                }
                System.gc();
                IntroScene.setState(0);
                this.owner.previous = IntroScene.getInstance();
            }
            else if (this.owner.mode == 4) {
                // Intro steps 1 and 2 drop the old text box before switching state.
                IntroScene.textBox = null;
                System.gc();
                IntroScene.setState(1);
                this.owner.previous = IntroScene.getInstance();
            }
            else if (this.owner.mode == 5) {
                IntroScene.textBox = null;
                System.gc();
                IntroScene.setState(2);
                this.owner.previous = IntroScene.getInstance();
            }
            else if (this.owner.mode == 6) {
                // The same map reset as mode 1, but it leads to intro state 3.
                MapScreen.getInstance();
                MapScreen.resetState();
                GameMap.releaseAll();
                System.gc();
                Thread.sleep(100L);
                IntroScene.setState(3);
                this.owner.previous = IntroScene.getInstance();
            }
            else {
                // Coming from the intro, its menu sprites, text box and background are dropped
                // before the map loads.
                if (this.owner.previous == IntroScene.getInstance()) {
                    if (MainMenu.sprites != null) {
                        for (int i = 0; i < MainMenu.sprites.length; ++i) {
                            Sprite.release(MainMenu.sprites[i]);
                            MainMenu.sprites[i] = null;
                        }
                        MainMenu.sprites = null;
                    }
                    IntroScene.textBox = null;
                    IntroScene.background = null;
                    System.gc();
                    Thread.sleep(100L);
                }
                MapScreen.getInstance().enterMap(this.owner.resource, this.owner.startX, this.owner.startY);
                this.owner.previous = MapScreen.getInstance();
            }
        }
        catch (Exception ex) {
            // Failures only print a stack trace; run never throws.
            ex.printStackTrace();
        }
    }
}

/*
 * Shows the title menu: a background image, one visible label cut from a strip of seven, and two
 * looping sprite animations. LEFT and RIGHT cycle menuIndex through 0 to 6, and FIRE acts on the
 * current entry. Entry 1 rebuilds the hero, equipment, inventory, cleared map cells, quests and
 * script variables from InputManager.saveData, then loads the saved map. Entry 6 asks for
 * confirmation through ConfirmScreen, which calls back onDialogResult; the recorded action tells
 * that callback what was asked.
 */
package game;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import lhq.j2me.game.Screen;
import lhq.j2me.game.GameEngine;
import lhq.j2me.game.InputManager;
import lhq.j2me.game.Sprite;

public final class MainMenu extends Screen
{
  private static MainMenu instance;
  /**
   * Loaded once and shared by every instance.
   */
  public static Sprite[] sprites;
  public int          menuIndex;
  /**
   * Tells onDialogResult which request a dialog answer belongs to; "exit" is the only value set.
   */
  private String      action;
  public static Image background;
  public static Image titleImage;
  private int         frame;

  public static MainMenu getInstance() {
    if (instance == null)
      instance = new MainMenu();
    return instance;
  }

  MainMenu()
  {
  }

  public final void show(Screen prev)
  {
    loadSprites();
    super.show(prev);
  }

  public final void loadSprites()
  {
    if (sprites == null) {
      sprites = new Sprite[2];
      sprites[0] = Sprite.load("ui.an");
      sprites[0].setAnimation("jtn", 1);
      sprites[1] = Sprite.load("ui.an");
      sprites[1].setAnimation("jtn+1", 1);
    }

    // The menu track is requested on every show, outside the null check.
    MusicPlayer.playTrack("0.mid");
  }

  public final void update()
  {
  }

  public final void onDialogResult(int result)
  {
    currentScreen = this;
    if (("exit".equals(this.action)) && (result == 0))
      InputManager.exitGame();
  }

  public final void paint(Graphics g)
  {
    // Both images load on the first paint; an IOException is only printed.
    if (background == null)
      try {
        background = Image.createImage("/main.png");
        titleImage = Image.createImage("/ziti.png");
      } catch (IOException e) {
        e.printStackTrace();
      }
    g.drawImage(background, 0, 0, 0);

    // the title image holds seven stacked menu labels; show only the selected one
    g.setClip((screenWidth - titleImage.getWidth()) / 2, screenHeight - 60, 
      titleImage.getWidth(), titleImage.getHeight() / 7);
    switch (this.menuIndex)
    {
    case 0:
    case 1:
      g.drawImage(titleImage, screenWidth / 2, 
        screenHeight - 60 - this.menuIndex * titleImage.getHeight() / 7, 
        Graphics.TOP | Graphics.HCENTER);
      break;
    case 2:
      g.drawImage(titleImage, screenWidth / 2, 
        screenHeight - 60 - 6 * titleImage.getHeight() / 7, 
        Graphics.TOP | Graphics.HCENTER);
      break;
    case 3:
    case 4:
    case 5:
    case 6:
      g.drawImage(titleImage, screenWidth / 2, 
        screenHeight - 60 - (this.menuIndex - 1) * titleImage
        .getHeight() / 7, 
        Graphics.TOP | Graphics.HCENTER);
      break;
    }
    this.frame += 1;
    // repeat cycles 0 to 4 and shifts the two sprites in opposite directions.
    int repeat = this.frame % 5;
    sprites[0].paint(g, repeat - 100 + 40, 
      -screenHeight + 58);
    sprites[0].nextFrame();

    sprites[1].paint(g, 100 - screenWidth - repeat + 18 - 
      40, -screenHeight + 58);
    sprites[1].nextFrame();
  }

  public final void onPointer(int x, int y)
  {
  }

  public final void handleKey(int key)
  {
    int action = canvas.getGameAction(key);

    // Selection wraps: LEFT from 0 goes to 6, and RIGHT from 6 goes to 0.
    if (action == Canvas.LEFT) {
      this.menuIndex -= 1;
      if (this.menuIndex < 0) {
        this.menuIndex = 6;
      }
    } else if (action == Canvas.RIGHT) {
      this.menuIndex += 1;
      if (this.menuIndex > 6)
        this.menuIndex = 0;
    } else
      if (action == Canvas.FIRE)
        if (this.menuIndex == 0) {
          // A new game discards the hero and loads the starting map at 30, 220.
          MapScreen.hero = null;
          LoadingScreen.getInstance().startWithResource(this, "m011.m", 30, 220);
        }
        else if (this.menuIndex == 1)
        {
          String savedMap = InputManager.saveData.getString("map");
          // With no saved map, continuing behaves like a new game.
          if (savedMap == null) {
            LoadingScreen.getInstance().startWithResource(this, "m011.m", 30, 220); return;
          }

          // restore the saved hero, inventory, cleared maps, tasks and script variables
          MapScreen.hero = new Hero(null);
          // heromsg order: level, exp, health, energy, bonusPoints, money, then the map x and y.
          int[] heroData = InputManager.saveData.getIntArray("heromsg");
          MapScreen.hero.level = heroData[0];
          MapScreen.hero.exp = heroData[1];
          MapScreen.hero.health = heroData[2];
          MapScreen.hero.energy = heroData[3];
          MapScreen.hero.bonusPoints = heroData[4];
          MapScreen.hero.money = heroData[5];

          int x = heroData[6];
          int y = heroData[7];

          // Each "zhuangbei" + index record holds type, level, enhance level and attack. Because
          // the enhance level is static, the last stored slot's value is the one kept. The saved
          // attack replaces the base attack from create.
          for (int index = 0; index < MapScreen.hero.equipment.length; index++) {
            int[] equipData = InputManager.saveData
              .getIntArray(new 
              StringBuffer().append("zhuangbei")
              .append(index).toString());
            if (equipData != null) {
              MapScreen.hero.equipment[index] = Equipment.create(
                equipData[0], equipData[1]);
              Equipment.enhanceLevel = equipData[2];
              MapScreen.hero.equipment[index].attack = equipData[3];
            } else {
              MapScreen.hero.equipment[index] = null;
            }
          }

          // "curzb" stores the weapon's slot index as a string.
          String weaponIdx = InputManager.saveData.getString("curzb");
          if (weaponIdx != null) {
            MapScreen.hero.weapon = MapScreen.hero.equipment[Integer.parseInt(weaponIdx)];
          }
          else {
            MapScreen.hero.weapon = null;
          }

          MapScreen.hero.items.removeAllElements();
          // daoju is a flat list of item id and count pairs.
          int[] itemData = InputManager.saveData.getIntArray("daoju");
          if (itemData != null) {
            for (int i = 0; i < itemData.length; i += 2) {
              Item item = Item.createItem(itemData[i], itemData[(i + 1)]);
              MapScreen.hero.items.addElement(item);
            }
          }

          // okmaps holds the keys of cleared cells; loadNodes runs both before they are marked and
          // again afterwards.
          String[] maps = InputManager.saveData.getStringArray("okmaps");
          WorldMapScreen.loadNodes();
          for (int i = 0; i < maps.length; i++) {
            MapCell cell = MapCell.getByKey(maps[i]);
            if (cell != null)
              cell.done=true;
          }
          WorldMapScreen.loadNodes();

          // Quest records come in groups of four: id, finished flag, ready flag and
          // comma-separated enemy data, where "1" means true.
          String[] tasks = InputManager.saveData.getStringArray("task");
          if (tasks != null) {
            for (int i = 0; i < tasks.length; i += 4) {
              Quest task = Quest.findById(tasks[i]);
              task.finished = "1".equals(tasks[(i + 1)]);
              task.ready = "1".equals(tasks[(i + 2)]);
              task.enemy = Sprite.split(tasks[(i + 3)], ',');
              MapScreen.tasks.addElement(task);
            }
          }

          // Script variables are stored as name and value pairs.
          String[] vars = InputManager.saveData.getStringArray("scriptv");
          if (vars != null) {
            for (int i = 0; i < vars.length; i += 2) {
              GameEngine.scriptVars.put(vars[i], vars[(i + 1)]);
            }
          }
          LoadingScreen.getInstance().startWithResource(this, savedMap, x, y);
        } else if (this.menuIndex == 2) {
          try {
            // The game exits after the platform request, even if the request throws.
            midlet.platformRequest("http://wap.portal.example/gamecms/go/jpgd?cpId=YOUR_CP_ID&contentId=YOUR_CONTENT_ID");
          } catch (Exception e) {
            e.printStackTrace();
          }
          InputManager.exitGame();
        } else if (this.menuIndex == 3) {
          MainMenuScene2.getInstance().show(this);
        }
        else if (this.menuIndex == 4) {
          AboutScreen.getInstance().open(this, 1);
        } else if (this.menuIndex == 5) {
          AboutScreen.getInstance().open(this, 0);
        }
        else if (this.menuIndex == 6) {
          // The action is recorded before the dialog opens; a result of 0 from the first button
          // exits.
          this.action = "exit";
          ConfirmScreen.getInstance().openDialog(this, "确定要退出游戏吗？", 
            new String[] { "是", "否" });
          return;
        }
  }
}

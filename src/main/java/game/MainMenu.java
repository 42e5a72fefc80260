package game;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import lhq.j2me.game.Screen;
import lhq.j2me.game.GameEngine;
import lhq.j2me.game.InputManager;
import lhq.j2me.game.Sprite;

public final class MainMenu extends Screen
{
  private static MainMenu instance;
  public static Sprite[] sprites;
  public int          menuIndex;
  private String      action;
  public static Image background;
  public static Image titleImage;
  private int         frame;

  static {
    Font.getFont(0, 0, 8);
  }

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
        17);
      break;
    case 2:
      g.drawImage(titleImage, screenWidth / 2, 
        screenHeight - 60 - 6 * titleImage.getHeight() / 7, 
        17);
      break;
    case 3:
    case 4:
    case 5:
    case 6:
      g.drawImage(titleImage, screenWidth / 2, 
        screenHeight - 60 - (this.menuIndex - 1) * titleImage
        .getHeight() / 7, 
        17);
      break;
    }
    this.frame += 1;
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

    if (action == 2) {
      this.menuIndex -= 1;
      if (this.menuIndex < 0) {
        this.menuIndex = 6;
      }
    } else if (action == 5) {
      this.menuIndex += 1;
      if (this.menuIndex > 6)
        this.menuIndex = 0;
    } else
      if (action == 8)
        if (this.menuIndex == 0) {
          MapScreen.hero = null;
          LoadingScreen.getInstance().startWithResource(this, "m011.m", 30, 220);
        }
        else if (this.menuIndex == 1)
        {
          String s = InputManager.saveData.getString("map");
          if (s == null) {
            LoadingScreen.getInstance().startWithResource(this, "m011.m", 30, 220); return;
          }

          // restore the saved hero, inventory, cleared maps, tasks and script variables
          MapScreen.hero = new Hero(null);
          int[] jl = InputManager.saveData.getIntArray("heromsg");
          MapScreen.hero.level = jl[0];
          MapScreen.hero.exp = jl[1];
          MapScreen.hero.health = jl[2];
          MapScreen.hero.energy = jl[3];
          MapScreen.hero.bonusPoints = jl[4];
          MapScreen.hero.money = jl[5];

          int x = jl[6];
          int y = jl[7];

          for (int index = 0; index < MapScreen.hero.equipment.length; index++) {
            int[] zb = InputManager.saveData
              .getIntArray(new 
              StringBuffer().append("zhuangbei")
              .append(index).toString());
            if (zb != null) {
              MapScreen.hero.equipment[index] = Equipment.create(
                zb[0], zb[1]);
              Equipment.enhanceLevel = zb[2];
              MapScreen.hero.equipment[index].attack = zb[3];
            } else {
              MapScreen.hero.equipment[index] = null;
            }
          }

          String weaponIdx = InputManager.saveData.getString("curzb");
          if (weaponIdx != null) {
            MapScreen.hero.weapon = MapScreen.hero.equipment[Integer.parseInt(weaponIdx)];
          }
          else {
            MapScreen.hero.weapon = null;
          }

          MapScreen.hero.items.removeAllElements();
          int[] dj = InputManager.saveData.getIntArray("daoju");
          if (dj != null) {
            for (int index2 = 0; index2 < dj.length; index2 += 2) {
              Item item = Item.createItem(dj[index2], dj[(index2 + 1)]);
              MapScreen.hero.items.addElement(item);
            }
          }

          String[] maps = InputManager.saveData.getStringArray("okmaps");
          WorldMapScreen.loadNodes();
          for (int index3 = 0; index3 < maps.length; index3++) {
            MapCell nodePoint = MapCell.getByKey(maps[index3]);
            if (nodePoint != null)
              nodePoint.done=true;
          }
          WorldMapScreen.loadNodes();

          String[] tasks = InputManager.saveData.getStringArray("task");
          if (tasks != null) {
            for (int index3 = 0; index3 < tasks.length; index3 += 4) {
              Quest task = Quest.findById(tasks[index3]);
              task.finished = "1".equals(tasks[(index3 + 1)]);
              task.ready = "1".equals(tasks[(index3 + 2)]);
              task.enemy = Sprite.split(tasks[(index3 + 3)], ',');
              MapScreen.tasks.addElement(task);
            }
          }

          String[] vars = InputManager.saveData.getStringArray("scriptv");
          if (vars != null) {
            for (int index3 = 0; index3 < vars.length; index3 += 2) {
              GameEngine.scriptVars.put(vars[index3], vars[(index3 + 1)]);
            }
          }
          LoadingScreen.getInstance().startWithResource(this, s, x, y);
        } else if (this.menuIndex == 2) {
          try {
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
          this.action = "exit";
          ConfirmScreen.getInstance().openDialog(this, "确定要退出游戏吗？", 
            new String[] { "是", "否" });
          return;
        }
  }
}

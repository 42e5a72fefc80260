package game;

import java.util.Hashtable;

import lhq.j2me.game.Sprite;

public final class Quest
{
  public String    taskId;
  public String    title;
  public String    description;
  public boolean   finished=false;
  public boolean   ready=false;
  private int[]    needItem;
  public String[]  enemy;
  private int      reward;
  private int[]    rewardItems;
  public static Hashtable tasks;

  public static void loadAll()
  {
    if (tasks == null) {
      tasks = new Hashtable();
      try {
        String path = "/task.xml";
        XmlReader parser = new XmlReader(path);
        while (parser.findNextElement("task")) {
          Quest task = new Quest();
          task.taskId = parser.getAttribute("id");
          task.title = parser.getAttribute("name");
          task.description = parser.getAttribute("shuoming");
          parser.getAttribute("getmap");
          parser.getAttribute("getnpc");
          parser.getAttribute("putmap");
          parser.getAttribute("putnpc");
          task.reward = Integer.parseInt(parser
            .getAttribute("money"));

          String[] jl = Sprite.split(parser
            .getAttribute("jldaoju"), ',');
          if (jl != null) {
            task.rewardItems = new int[jl.length];
            for (int i = 0; i < task.rewardItems.length; i++) {
              task.rewardItems[i] = Integer.parseInt(jl[i]);
            }
          }
          String[] dj = Sprite.split(parser
            .getAttribute("daoju"), ',');
          if (dj != null) {
            task.needItem = new int[] { Integer.parseInt(dj[0]), 
              Integer.parseInt(dj[1]) };
          }
          String[] ens = Sprite.split(parser
            .getAttribute("enemy"), ',');
          if (ens != null) {
            if (("-".equals(ens[0])) || ("all".equals(ens[0].toLowerCase())))
            {
              ens[0] = "";
            }
            // the last entry counts the enemies defeated so far
            task.enemy = new String[] { ens[0], ens[1], ens[2], ens[3], 
              "0" };
          }
          tasks.put(task.taskId, task);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  public static Quest findById(String id) {
    loadAll();
    return (Quest)tasks.get(id);
  }

  public static boolean checkReady(Quest task) {
    if (task.ready) {
      return true;
    }
    if (task.needItem != null) {
      for (int i = 0; i < MapScreen.hero.items.size(); i++) {
        Item item = (Item)MapScreen.hero.items.elementAt(i);
        if (item.index == task.needItem[0]) {
          task.ready = (item.count >= task.needItem[1]);

          return task.ready;
        }
      }
    }
    if (task.enemy != null) {
      task.ready = (Integer.parseInt(task.enemy[4]) >= Integer.parseInt(task.enemy[3]));

      return task.ready;
    }
    return false;
  }

  public static void complete(Quest task) {
    if (task.needItem != null) {
      for (int i = 0; i < MapScreen.hero.items.size(); i++) {
        Item item = (Item)MapScreen.hero.items.elementAt(i);
        if (item.index == task.needItem[0]) {
          item.count -= task.needItem[1];
          if (item.count <= 0) {
            MapScreen.hero.items.removeElementAt(i);
          }
          break;
        }
      }
    }
    MapScreen.hero.money += task.reward;
    if (task.rewardItems != null) {
      for (int i = 0; i < task.rewardItems.length; i += 2) {
        Item item = Item.createItem(task.rewardItems[i], task.rewardItems[(i + 1)]);
        MapScreen.hero.addItem(item);
      }
    }
    task.finished = true;
  }
}

/*
 * Loads quest definitions once from /task.xml into a table keyed by id, then checks and applies
 * completion against the hero's inventory. A quest is ready when either a needed item count is
 * held (needItem holds an item index and a count) or enough enemies are defeated (enemy entry 3 is
 * the target and entry 4 the running count). checkReady stores a true result in ready. complete
 * takes the needed items, pays money and adds reward items.
 */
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
  /**
   * Entries 0 to 3 are copied from the file, with entry 0 blank for "-" or "all"; entry 4 counts
   * the enemies defeated so far.
   */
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
          task.reward = Integer.parseInt(parser
            .getAttribute("money"));

          // Reward items are a flat list of index and count pairs, which complete reads two at a
          // time.
          String[] rewardList = Sprite.split(parser
            .getAttribute("jldaoju"), ',');
          if (rewardList != null) {
            task.rewardItems = new int[rewardList.length];
            for (int i = 0; i < task.rewardItems.length; i++) {
              task.rewardItems[i] = Integer.parseInt(rewardList[i]);
            }
          }
          String[] needed = Sprite.split(parser
            .getAttribute("daoju"), ',');
          if (needed != null) {
            task.needItem = new int[] { Integer.parseInt(needed[0]), 
              Integer.parseInt(needed[1]) };
          }
          String[] enemyInfo = Sprite.split(parser
            .getAttribute("enemy"), ',');
          if (enemyInfo != null) {
            if (("-".equals(enemyInfo[0])) || ("all".equals(enemyInfo[0].toLowerCase())))
            {
              enemyInfo[0] = "";
            }
            // the last entry counts the enemies defeated so far
            task.enemy = new String[] { enemyInfo[0], enemyInfo[1], enemyInfo[2], enemyInfo[3], 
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
    // Loads the table on first use; an unknown id gives null from the Hashtable.
    loadAll();
    return (Quest)tasks.get(id);
  }

  public static boolean checkReady(Quest task) {
    if (task.ready) {
      return true;
    }
    // The first stack matching the needed item decides the result. If no stack matches, the enemy
    // check runs instead.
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
      // For example, target "5" with "3" defeated is not ready.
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
          // Only the first matching stack is charged, and it is removed once it reaches zero or
          // below.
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
      // For example, {3, 2, 7, 1} gives two of item 3 and one of item 7.
      for (int i = 0; i < task.rewardItems.length; i += 2) {
        Item item = Item.createItem(task.rewardItems[i], task.rewardItems[(i + 1)]);
        MapScreen.hero.addItem(item);
      }
    }
    task.finished = true;
  }
}

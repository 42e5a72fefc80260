/*
 * Loads equipment stats once from /quantao.xml into a table keyed "type_level" and hands out
 * copies of table entries. One enhancement level is shared by all instances through a static
 * field. enhance and refreshAttack change attack according to that level. refreshAttack reads the
 * table, so loadTable must already have run, as create does.
 */
package game;

import java.util.Hashtable;
import java.util.Vector;

public final class Equipment
{
  /**
   * Display names indexed [type][level]; a single name is defined, at [0][0].
   */
  private static String[][] names;
  public int                type;
  public int                level;
  public int                attack;
  private int               defend;
  private int               hp;
  private int               critRate;
  private Vector            extras;
  public static Hashtable   table;
  /**
   * Static, so every Equipment shares one level; MainMenu restores it from the save data.
   */
  public static int         enhanceLevel = 0;

  static
  {
    names = new String[][] { { "烈魂剑" } };
  }

  public static void loadTable()
  {
    // Parse errors are printed, and entries read before the failure stay in the table.
    if (table == null) {
      table = new Hashtable();
      try {
        String path = "/quantao.xml";
        XmlReader parser = new XmlReader(path);
        while (parser.findNextElement("quantao")) {
          Equipment item = new Equipment();
          item.type = Integer.parseInt(parser.getAttribute("type"));
          item.level = Integer.parseInt(parser.getAttribute("level"));
          item.attack = Integer.parseInt(parser.getAttribute("attack"));
          item.defend = Integer.parseInt(parser.getAttribute("defend"));
          item.hp = Integer.parseInt(parser.getAttribute("hp"));
          item.critRate = Integer.parseInt(parser.getAttribute("baoji"));
          table.put(new StringBuffer().append(item.type).append("_")
            .append(item.level).toString(), 
            item);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  private Equipment()
  {
    this.extras = new Vector();
  }

  public static Equipment create(int type, int level) {
    loadTable();
    // For example, type 1 level 2 is looked up under "1_2".
    Equipment orig = (Equipment)table.get(new StringBuffer()
      .append(type).append("_").append(level).toString());
    Equipment clone = new Equipment();
    clone.type = orig.type;
    clone.level = orig.level;
    clone.attack = orig.attack;
    clone.defend = orig.defend;
    clone.hp = orig.hp;
    clone.critRate = orig.critRate;
    // The extras reference is shared with the table entry rather than copied.
    clone.extras = orig.extras;
    return clone;
  }

  public final void enhance()
  {
    if (enhanceLevel >= 10)
    {
      return;
    }
    enhanceLevel += 1;

    // Per-level bonus: level 1 adds 8, level 2 adds 11.
    int bonus = enhanceLevel * 3 + 5;
    this.attack += bonus;
  }

  // a failed enhancement drops the level, then attack is rebuilt from the base value
  public final void refreshAttack() {
    // A failure costs one level at levels 1 to 5 and two at levels 6 to 8, and resets levels 9 and
    // 10 to 0; for example, 7 becomes 5.
    if (enhanceLevel > 0) {
      if (enhanceLevel <= 5)
        enhanceLevel -= 1;
      else if (enhanceLevel <= 8)
        enhanceLevel -= 2;
      else if (enhanceLevel <= 10)
        enhanceLevel = 0;
    }
  
    this.attack = ((Equipment)table.get(
      new StringBuffer()
      .append(this.type).append("_")
      .append(this.level).toString()))
      .attack;
    // Attack is rebuilt as base plus the bonus for each level i, i × 3 + 5; level 2 gives base + 8
    // + 11.
    for (int i = 1; i <= enhanceLevel; i++) {
      int bonus = i * 3 + 5;
      this.attack += bonus;
    }
  }
  public final String getDisplayName() {
    // For example, level 3 appends "[+3]" to the name.
    if (enhanceLevel > 0) {
      return new StringBuffer()
        .append(names[this.type][this.level]).append("[+").append(enhanceLevel)
        .append("]").toString();
    }
    return names[this.type][this.level];
  }
}

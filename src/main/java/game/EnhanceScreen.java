/*
 * Runs the enhancement screen for the hero's first equipment slot. It draws over the previous
 * screen, shows the material the next level needs, checks and spends that material when a confirm
 * key is pressed, and rolls for success. handleKey checks the inventory. onDialogResult takes the
 * material and sets succeeded, threshold and enhancing. update then advances timer each frame
 * until it ends the attempt: it calls enhance or refreshAttack on the equipment, saves and shows a
 * result message. While enhancing is true, every key is ignored.
 */
package game;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import lhq.j2me.game.Screen;
import lhq.j2me.game.InputManager;
import lhq.j2me.game.Sprite;

public final class EnhanceScreen extends Screen
{
  /**
   * Lazily created single instance returned by getInstance.
   */
  private static EnhanceScreen instance;
  private static Font         font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  /**
   * Shared by every instance: slot 0 is the background animation drawn on every paint, and slot 1
   * is the progress animation drawn only while enhancing.
   */
  public static Sprite[]      sprites;
  private int                 step;
  /**
   * Message box as x, y, width, height; it is used as the clip, and text is wrapped to width minus
   * 15.
   */
  private int[]               textRect = {36, 172, 166, 88 };
  /**
   * Wrapped lines as char arrays from buildMessage; it stays null until buildMessage runs with
   * equipment in slot 0.
   */
  private Vector              messageLines;
  private int                 scrollY;
  private boolean             enhancing = false;
  /**
   * timer grows by 4 per update; a failed attempt ends once it passes threshold, drawn by
   * Sprite.random(20, 100), and a successful one ends once it passes 130.
   */
  private int                 timer;
  private int                 threshold;
  private boolean             succeeded = false;

  public static EnhanceScreen getInstance()
  {
    if (instance == null)
      instance = new EnhanceScreen();
    return instance;
  }

  private EnhanceScreen() {
    loadSprites();
  }

  public static void loadSprites()
  {
    if (sprites == null) {
      // Both sprites load the same resource but select different animations.
      sprites = new Sprite[2];
      sprites[0] = Sprite.load("ui.an");
      sprites[0].setAnimation("wqsj", 0);
      sprites[1] = Sprite.load("ui.an");
      sprites[1].setAnimation("dh2", 0);
    }
  }

  public final void show(Screen prev)
  {
    this.step = 0;
    buildMessage();
    this.enhancing = false;
    super.show(prev);
  }

  public final void update()
  {
    if (this.enhancing) {
      // Success ends after 33 updates (4 × 33 = 132 > 130); a failure with threshold 50 ends after
      // 13 updates (52).
      this.timer += 4;
      if (this.succeeded) {
        if (this.timer > 130) {
          this.enhancing = false;
          this.timer = 0;
          // enhance runs before buildMessage so the message lists the material for the new level;
          // the save follows so the raised level is stored.
          MapScreen.hero.equipment[0].enhance();
          buildMessage();
          MapScreen.saveGame();
          MessageScreen.getInstance().show(this, "强化成功！");
        }
      } else if (this.timer > this.threshold) {
        this.enhancing = false;
        this.timer = 0;
        // refreshAttack lowers the shared enhance level and rebuilds attack from the table's base
        // value.
        MapScreen.hero.equipment[0].refreshAttack();
        MapScreen.saveGame();
        MessageScreen.getInstance().show(this, "强化失败！");
      }
    }
  }

  public final void paint(Graphics g)
  {
    previous.paint(g);
    g.setFont(font);

    g.setClip(0, 0, screenWidth, screenHeight);
    // The +1 covers the remainder: a 240-pixel screen with 50-pixel tiles needs 4 + 1 = 5 columns,
    // reaching 250.
    int width = screenWidth / GraphicsUtil.darkMask
      .getWidth() + 1;
    int height = screenHeight / GraphicsUtil.darkMask
      .getHeight() + 1;
    int y = 0;
    for (int i = 0; i < height; i++) {
      for (int j = 0; j < width; j++) {
        g.drawImage(
          GraphicsUtil.darkMask, 
          j * GraphicsUtil.darkMask.getWidth(), y, 0);
      }
      y += GraphicsUtil.darkMask.getHeight();
    }
    sprites[0].paint(g, 0, 0);
    sprites[0].nextFrame();
    g.setClip(0, 0, screenWidth, screenHeight);
    // Equipment names are placed relative to y, so 44 is the base when there is no message.
    y = 44;
    if (this.messageLines != null) {
      g.setClip(this.textRect[0], this.textRect[1], this.textRect[2], this.textRect[3]);
      g.setFont(font);
      // scroll the message upwards when it does not fit the box
      int msgHeight = this.messageLines.size() * (font.getHeight() + 2);
      // A message that fits is pinned 1 pixel below the box top; a taller one moves up 1 pixel per
      // paint and restarts at the box bottom once it has fully passed above the top.
      if (msgHeight < this.textRect[3]) {
        this.scrollY = (this.textRect[1] + 1);
      } else {
        this.scrollY -= 1;
        if (this.scrollY < this.textRect[1] - msgHeight) {
          this.scrollY = (this.textRect[1] + this.textRect[3]);
        }
      }
      y = this.scrollY;
      for (int p = 0; p < this.messageLines.size(); p++) {
        char[] line = (char[])this.messageLines.elementAt(p);
        // The first line, the heading, gets its own colour.
        if (p == 0) {
          g.setColor(15921223);
        } else
          g.setColor(16777215);
        g.drawChars(line, 0, line.length, this.textRect[0] + 5 + 10, y, 
          0);
        y += font.getHeight() + 2;
      }
    }
    // y continues from below the last message line; the name is lifted 43 pixels at level 10 and
    // 63 pixels otherwise.
    for (int i = 0; i < MapScreen.hero.equipment.length; i++) {
      if (MapScreen.hero.equipment[i] != null) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(15921223);
        g.setFont(font);

        if (Equipment.enhanceLevel == 10)
          g.drawString(MapScreen.hero.equipment[i]
            .getDisplayName(), 50, y - 
            43, 0);
        else
          g.drawString(MapScreen.hero.equipment[i]
            .getDisplayName(), 50, y - 
            63, 0);
      }
      // The progress animation and the large label are drawn once, during the pass for slot 0.
      if ((i == 0) && (this.enhancing)) {
        sprites[1].offsetY = -100;
        sprites[1].paint(g, 0, 0);
        sprites[1].nextFrame();
        g.setColor(16711680);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE));
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawString("强化中...", 50, y - 73, 0);
      }
      // y advances one line per slot, empty slots included.
      y += font.getHeight() + 2;
    }
  }

  public final void handleKey(int code)
  {
    // Keys are blocked until update finishes the running attempt.
    if (this.enhancing) return;
    if (code == InputManager.rightSoftKey) {
      goBack();
      return;
    }
    // UP and DOWN are consumed without effect.
    int action = canvas.getGameAction(code);
    if (action == Canvas.UP) {
      return;
    }
    if (action == Canvas.DOWN) {
      return;
    }
    if ((action == Canvas.FIRE) || (code == InputManager.leftSoftKey)) {
      if (MapScreen.hero.equipment[0] == null) {
        return;
      }
      // Level 10 is the cap; enhance refuses there as well.
      if (Equipment.enhanceLevel >= 10) {
        return;
      }

      // The cost is item 0 with a required count of 100 + level × 50; for example, level 3 needs
      // 250.
      Item material = Item.createItem(0, 100 + 
        Equipment.enhanceLevel * 50);

      boolean hasEnough = false;
      System.out.println(MapScreen.hero.items.size());
      // A single stack must hold the full count; counts from matching stacks are not added
      // together.
      for (int i = 0; i < MapScreen.hero.items.size(); i++) {
        Item item = (Item)MapScreen.hero.items.elementAt(i);
        if (material.index == item.index) {
          if (item.count >= material.count) {
            hasEnough = true;
          }
        }
      }
      if (!hasEnough) {
        MessageScreen.getInstance().show(this, 
          new 
          StringBuffer().append("强化失败！").append(material.name)
          .append("不够！").toString());
        return;
      }

      // Spending starts at once, without a confirmation dialog.
      onDialogResult(0);
    }
  }

  public final void onDialogResult(int result) {
    currentScreen = this;
    if (result == 0) {
      // use up the required material, then roll whether the enhancement succeeds
      Item material = Item.createItem(0, 100 + 
        Equipment.enhanceLevel * 50);
      // A stack that would drop to zero or below is removed and the scan stops. A larger stack is
      // reduced, for example 300 - 250 leaves 50, and the scan continues.
      for (int i = 0; i < MapScreen.hero.items.size(); i++) {
        Item item = (Item)MapScreen.hero.items.elementAt(i);
        if (material.index == item.index) {
          if (item.count - material.count <= 0) {
            item.count -= material.count;
            MapScreen.hero.items.removeElementAt(i);
            break;
          }
          item.count -= material.count;
        }
      }

      // Success needs rand below 9 × (11 - level): 99 at level 0, 18 at level 9.
      int rand = Sprite.random(0, 100);
      if (rand < 9 * (11 - Equipment.enhanceLevel)) {
        this.succeeded = true;
      } else {
        this.succeeded = false;

        // Only a failure uses a random animation length.
        this.threshold = Sprite.random(20, 100);
      }
      this.enhancing = true;
      this.timer = 0;
    }
  }

  private void buildMessage()
  {
    // Without equipment the previous message is left as it is.
    if (MapScreen.hero.equipment[0] == null) {
      return;
    }
    // At the cap, the box shows only the max-level notice.
    if (Equipment.enhanceLevel >= 10)
    {
      this.messageLines = GraphicsUtil.wrapText("最强化！", font, 
        this.textRect[2] - 15);
      this.scrollY = (this.textRect[1] + 10);
      return;
    }
    // Otherwise the heading is followed by an indented "name x count" line.
    String line = "强化需要材料：\n";
    Item material = Item.createItem(0, 100 + 
      Equipment.enhanceLevel * 50);
    line = new StringBuffer().append(line).append("  ").append(material.name)
      .append(" x ").append(material.count).toString();
    this.messageLines = GraphicsUtil.wrapText(line, font, 
      this.textRect[2] - 15);
    this.scrollY = (this.textRect[1] + 10);
  }
}

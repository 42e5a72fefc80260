/*
 * Overlays a darkened story panel on the previous screen. It shows a looping sprite and a fixed
 * description text that scrolls upward through a small clipped box. Each paint wraps the text
 * again and advances scrollOffset by one. The right soft key goes back, LEFT opens GameScene and
 * RIGHT opens TaskListScreen, both with MapScreen as their previous screen.
 */
package game;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import lhq.j2me.game.Screen;
import lhq.j2me.game.InputManager;
import lhq.j2me.game.Sprite;

public final class StoryScreen extends Screen
{
  private static StoryScreen instance;
  private static Font        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  public static Sprite       sprite;
  /**
   * A copy of sprite with the same animation; this screen does not draw it.
   */
  public static Sprite       weaponSprite;
  private String             text;
  private int                scrollOffset;

  public static StoryScreen getInstance()
  {
    if (instance == null)
      instance = new StoryScreen();
    return instance;
  }

  private StoryScreen() {
    loadSprites();
    this.text = 
      "还处于沉睡状态中的远古神器，没人知道解开封印以后会有怎样的后果。传说中它是一把上可灭神，下课斩魔的武器。带着它的人，是幸运？还是灾难？";
  }

  public static void loadSprites()
  {
    if (sprite == null) {
      sprite = Sprite.load("ui.an");
      sprite.setAnimation("wq1", 0);

      weaponSprite = sprite.copy();
      weaponSprite.setAnimation("wq1", 0);
    }
  }

  public final void show(Screen prev)
  {
    super.show(prev);
  }

  public final void paint(Graphics g)
  {
    previous.paint(g);
    g.setFont(font);

    g.setClip(0, 0, screenWidth, screenHeight);
    GraphicsUtil.tileImage(g, GraphicsUtil.darkMask, 0, 0, 
      screenWidth, screenHeight);
    sprite.paint(g, 0, 0);
    sprite.nextFrame();

    g.setClip(0, 0, screenWidth, screenHeight);
    g.setColor(16776960);
    // The clip limits the scrolling text to this box.
    g.setClip(47, 153, 138, 58);
    int lineWidth = 125;

    // break the text into lines of at most lineWidth pixels
    String msg = this.text;
    Vector result = new Vector();
    int len = msg.length();
    int ww = 0;
    String line = "";
    char c = 0;
    // Every character is counted as one wide glyph plus 1 pixel. A line is closed after the
    // character that pushes the width past 125, so with w = 13 the tenth character (130) ends the
    // line.
    int w = font.charWidth('国') + 1;
    for (int i = 0; i < len; i++) {
      c = msg.charAt(i);
      if (c == '\n') {
        result.addElement(line);
        line = "";
        ww = 0;
      }
      else {
        line = new StringBuffer().append(line).append(c).toString();
        ww += w;
        if (ww > lineWidth) {
          ww = 0;
          result.addElement(line);
          line = "";
        } else if (i == len - 1) {
          ww = 0;
          result.addElement(line);
          line = "";
        }
      }
    }
    String[] lines = new String[result.size()];
    for (int i = 0; i < result.size(); i++) {
      lines[i] = ((String)result.elementAt(i));
    }
    result.removeAllElements();
    this.scrollOffset += 1;
    // The offset returns to 0 once the full text height plus 20 pixels has scrolled by.
    if (this.scrollOffset > (font.getHeight() + 2) * lines.length + 20) {
      this.scrollOffset = 0;
    }
    // Lines start at y 210, at the box bottom (153 + 58), and rise into view as the offset grows.
    for (int i = 0; i < lines.length; i++)
      g.drawString(lines[i], 
        55, 210 + 
        i * (font.getHeight() + 2) - this.scrollOffset, 0);
  }

  public final void handleKey(int code)
  {
    if (code == InputManager.rightSoftKey) {
      goBack();
      return;
    }
    int action = canvas.getGameAction(code);

    // LEFT and RIGHT switch screens; no other game action has an effect here.
    if (action == Canvas.LEFT) {
      GameScene.getInstance().show(MapScreen.getInstance());
    }
    else if (action == Canvas.RIGHT)
      TaskListScreen.getInstance().show(MapScreen.getInstance());
  }
}

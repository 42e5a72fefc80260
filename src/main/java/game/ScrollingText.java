/*
 * Keeps parallel lists of titles and texts and draws one page of texts inside a fixed clip, with
 * the entry at index in the highlight colour. A highlighted text wider than the clip scrolls left
 * 2 pixels per render and wraps around, using scrollPos as state kept between renders.
 */
package game;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ScrollingText {

	private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	private Vector texts;
	private Vector titles;

	private int index = 0;
	private int clipWidth;
	private int clipHeight;
	private int linesPerPage;
	private int lineHeight;

	private int pageStart = 0;

	private int textColor = 0;
	private int highlightColor = 0xff0000;

	private int scrollPos = 0;

	public ScrollingText(int x, int y, int width, Font f) {
		texts = new Vector();
		titles = new Vector();

		clipWidth = 136;
		clipHeight = 180;
		lineHeight = font.getHeight() + 4;
		// For a font height of 14, lineHeight is 18 and 180/18 gives 10 lines per page.
		linesPerPage = ( clipHeight / lineHeight );

	}

	public void setColors(int text, int hl) {
		this.textColor = (0xf2f047);
		highlightColor = (0xff0000);
	}

	public String getFirstTitle() {
		// On an empty list, Vector.elementAt(0) throws ArrayIndexOutOfBoundsException.
		return (String) titles.elementAt(0);
	}

	public void add(String title, String text) {
		titles.addElement(title);
		texts.addElement(text);
	}

	public int size() {
		return titles.size();
	}

	public void render(Graphics g, int x, int y) {
		g.setFont(font);

		int top = 130;

		g.setClip(50, top, clipWidth, clipHeight);

		// The page is cut short at the end of the list.
		int end = pageStart + linesPerPage;
		if (end > texts.size()) {
			end = texts.size();
		}

		int textY = top;
		for (int i = pageStart; i < end; i++) {
			String text = (String) texts.elementAt(i);
			if (i == index) {
				g.setColor(highlightColor);
				int tw = font.stringWidth(text);
				// lines wider than the clip scroll left and wrap around
				if (tw > clipWidth) {
					g.drawString(text, 50 + scrollPos, textY, 0);
					scrollPos -= 2;
					// Once the text's right end passes left of the clip's midpoint it restarts
					// there. With a clip of 136 and text width 200, it scrolls from 0 to -134,
					// where -134 + 200 = 66 < 68, and then jumps to 68.
					if (scrollPos + tw < clipWidth / 2) {
						scrollPos = clipWidth / 2;
					}
				} else {
					g.drawString(text, 50, textY, 0);
				}

			} else {
				g.setColor(textColor);
				g.drawString(text, 50, textY, 0);
			}
			textY += lineHeight;
		}

	}
}

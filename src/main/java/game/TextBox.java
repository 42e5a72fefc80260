/*
 * Wraps a string into lines that fit the box width and paints them in one of two ways. As a page,
 * callers move it a line at a time with scrollUp and scrollDown. In auto-scroll mode, the text
 * moves up on each paint and restarts from the bottom. All layout is fixed in the constructor, and
 * the text cannot be changed afterwards.
 */
package game;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextBox
{
    private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Each element is a char array holding one wrapped line.
     */
    private Vector lines;
    private int width;
    private int height;
    private int visibleLines;
    private int lineHeight;
    private int scrollOffset = 0;
    private int color = 0;
    private boolean autoScroll = false;
    private boolean scrollForced = false;
    private boolean scrollDone = false;
    private int scrollY;
    private int textHeight;
    /**
     * Pixels the auto-scrolled text moves on each paint call.
     */
    private int scrollSpeed = 2;

    public TextBox(final String s, final int width, final int height, final int reserved, final Font customFont, final boolean scroll) {
        this.width = width;
        this.height = height;
        if (customFont != null) {
            this.font = customFont;
        }
        // Two pixels of width are left over when wrapping; a null result becomes an empty list.
        this.lines = GraphicsUtil.wrapText(s, this.font, this.width - 2);
        if (this.lines == null) {
            this.lines = new Vector();
        }
        this.lineHeight = this.font.getHeight() + 4;
        // A non-positive height sizes the box to the text: with a 12-pixel font, lineHeight is 16
        // and 3 lines give 48 - 4 = 44, since the last line needs no gap. Otherwise visibleLines
        // is height / lineHeight, e.g. 100 / 16 = 6.
        if (this.height <= 0 && this.lines.size() > 0) {
            this.height = this.lines.size() * this.lineHeight;
            if (this.lines.size() > 1) {
                this.height -= 4;
            }
            this.visibleLines = this.lines.size();
        }
        else {
            this.visibleLines = this.height / this.lineHeight;
        }
        this.autoScroll = scroll;
        this.textHeight = this.lines.size() * this.lineHeight;
        // Auto-scroll starts with the first line at the middle of the box.
        this.scrollY = this.height / 2;
    }


    /**
     * Makes the text move even when it fits inside the box.
     */
    public final void startScroll() {
        this.scrollForced = true;
        this.autoScroll = true;
    }

    public final void setColor(final int color) {
        this.color = color;
    }

    public final void setScrollY(final int scrollY) {
        this.scrollY = scrollY;
    }

    public final void setScrollSpeed(final int scrollSpeed) {
        this.scrollSpeed = scrollSpeed;
    }

    public final int getWidth() {
        return this.width;
    }

    public final int getHeight() {
        return this.height;
    }

    public final void scrollUp() {
        if (this.scrollOffset > 0) {
            --this.scrollOffset;
        }
    }

    public final void scrollDown() {
        // Stops once the last line is visible, so the offset never exceeds the line count minus
        // visibleLines.
        if (this.scrollOffset + this.visibleLines < this.lines.size()) {
            ++this.scrollOffset;
        }
    }

    public final boolean hasMoreLines() {
        if (this.scrollOffset + this.visibleLines < this.lines.size()) {
            return true;
        }
        return false;
    }

    public final boolean isScrollDone() {
        return this.scrollDone;
    }

    public final void paint(final Graphics g, final int left, final int top) {
        g.setFont(this.font);
        // limit the clip to the part of the box inside the current clip
        int clipLeft = left;
        int clipTop = top;
        int clipRight = left + this.width;
        int clipBottom = top + this.height;
        if (left < g.getClipX()) {
            clipLeft = g.getClipX();
        }
        if (top < g.getClipY()) {
            clipTop = g.getClipY();
        }
        if (clipRight > g.getClipX() + g.getClipWidth()) {
            clipRight = g.getClipX() + g.getClipWidth();
        }
        if (clipBottom > g.getClipY() + g.getClipHeight()) {
            clipBottom = g.getClipY() + g.getClipHeight();
        }
        // The clip is widened by one pixel on each side and stays set after paint returns, so
        // callers drawing afterwards must set their own clip.
        g.setClip(clipLeft - 1, clipTop - 1, clipRight - clipLeft + 2, clipBottom - clipTop + 2);
        if (this.autoScroll) {
            int lineY = top;
            // scroll the text upwards and restart from the bottom once it has left the box
            if (this.textHeight > this.height || this.scrollForced) {
                lineY = top + this.scrollY;
                this.scrollY -= this.scrollSpeed;
                // With height 100, textHeight 160 and speed 2, scrollY goes 50, 48 and so on, and
                // the reset fires on the 106th paint at -162; scrollDone then stays true.
                if (this.scrollY + this.textHeight < 0) {
                    this.scrollY = this.height;
                    this.scrollDone = true;
                }
            }
            for (int i = 0; i < this.lines.size(); ++i) {
                final char[] chars = (char[])this.lines.elementAt(i);
                g.setColor(this.color);
                g.drawChars(chars, 0, chars.length, left, lineY, 0);
                lineY += this.lineHeight;
            }
        }
        else {
            // end is capped at the line count so a short last page stops at the final line.
            int end = this.scrollOffset + this.visibleLines;
            if (end > this.lines.size()) {
                end = this.lines.size();
            }
            int lineY = top;
            for (int j = this.scrollOffset; j < end; ++j) {
                final char[] chars = (char[])this.lines.elementAt(j);
                g.setColor(this.color);
                g.drawChars(chars, 0, chars.length, left, lineY, 0);
                lineY += this.lineHeight;
            }
        }
    }
}

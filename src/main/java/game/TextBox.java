package game;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextBox
{
    private Font font = Font.getFont(0, 0, 8);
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
    private int scrollSpeed = 2;

    public TextBox(final String s, final int width, final int height, final int reserved, final Font customFont, final boolean scroll) {
        this.width = width;
        this.height = height;
        if (customFont != null) {
            this.font = customFont;
        }
        this.lines = GraphicsUtil.wrapText(s, this.font, this.width - 2);
        if (this.lines == null) {
            this.lines = new Vector();
        }
        this.lineHeight = this.font.getHeight() + 4;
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
        this.scrollY = this.height / 2;
    }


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

    public final void paint(final Graphics graphics, final int x, final int y) {
        final int top = y;
        final int left = x;
        final Graphics g = graphics;
        final TextBox box = this;
        g.setFont(this.font);
        // limit the clip to the part of the box inside the current clip
        int clipLeft = left;
        int clipTop = top;
        int clipRight = left + box.width;
        int clipBottom = top + box.height;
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
        g.setClip(clipLeft - 1, clipTop - 1, clipRight - clipLeft + 2, clipBottom - clipTop + 2);
        if (box.autoScroll) {
            int lineY = top;
            // scroll the text upwards and restart from the bottom once it has left the box
            if (box.textHeight > box.height || box.scrollForced) {
                lineY = top + box.scrollY;
                box.scrollY -= box.scrollSpeed;
                if (box.scrollY + box.textHeight < 0) {
                    box.scrollY = box.height;
                    box.scrollDone = true;
                }
            }
            for (int i = 0; i < box.lines.size(); ++i) {
                final char[] chars = (char[])box.lines.elementAt(i);
                g.setColor(box.color);
                g.drawChars(chars, 0, chars.length, left, lineY, 0);
                lineY += box.lineHeight;
            }
        }
        else {
            int end = box.scrollOffset + box.visibleLines;
            if (end > box.lines.size()) {
                end = box.lines.size();
            }
            int lineY = top;
            for (int j = box.scrollOffset; j < end; ++j) {
                final char[] chars = (char[])box.lines.elementAt(j);
                g.setColor(box.color);
                g.drawChars(chars, 0, chars.length, left, lineY, 0);
                lineY += box.lineHeight;
            }
        }
    }
}

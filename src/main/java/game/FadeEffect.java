/*
 * Draws a full-screen black overlay whose alpha steps by 20 on each render call. Mode 1 darkens
 * from clear to opaque, mode 2 holds solid black, and mode 3 lightens back to mode 0, where
 * nothing is drawn.
 */
package game;

import javax.microedition.lcdui.Graphics;
import lhq.j2me.game.Screen;

public final class FadeEffect {
    public int mode = 0;
    private int alpha;
    private int spare = 0;
    /**
     * One 40×40 tile of black pixels sharing a single alpha, stamped across the screen; edge tiles
     * are cut by the clip.
     */
    private int[] alphaBuffer = new int[40 * 40];

    public final void startFadeIn() { mode = 1; alpha = 0; for (int i = 0; i < alphaBuffer.length; i++) alphaBuffer[i] = alpha << 24; }
    public final void startFadeOut() { mode = 3; alpha = 255; for (int i = 0; i < alphaBuffer.length; i++) alphaBuffer[i] = alpha << 24; }

    public final void render(Graphics g) {
        g.setClip(0, 0, Screen.screenWidth, Screen.screenHeight); g.setColor(0);
        if (mode == 1) {
            // Reaches the clamp at 255 after 13 calls (13 × 20 = 260).
            alpha += 20; if (alpha >= 255) { alpha = 255; mode = 2; }
            for (int j = 0; j < alphaBuffer.length; j++) alphaBuffer[j] = alpha << 24;
            for (int y = 0; y < Screen.screenHeight; y += 40) for (int x = 0; x < Screen.screenWidth; x += 40) g.drawRGB(alphaBuffer, 0, 40, x, y, 40, 40, true);
        } else if (mode == 2) { g.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight); }
        else if (mode == 3) {
            alpha -= 20; if (alpha <= 0) { alpha = 0; mode = 0; return; }
            for (int j = 0; j < alphaBuffer.length; j++) alphaBuffer[j] = alpha << 24;
            for (int y = 0; y < Screen.screenHeight; y += 40) for (int x = 0; x < Screen.screenWidth; x += 40) g.drawRGB(alphaBuffer, 0, 40, x, y, 40, 40, true);
        }
    }
}

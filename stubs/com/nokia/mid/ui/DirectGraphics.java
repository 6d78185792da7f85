// Stand-in for the phone's Nokia UI API (no registry serves it): draws through a plain MIDP
// Graphics. Only manipulation 0 (none) is used by the game.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics {
    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
        // Ignores manipulation, unlike Nokia's DirectGraphics.
        graphics.drawImage(image, x, y, anchor);
    }
}

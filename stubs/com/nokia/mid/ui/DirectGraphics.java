// Stand-in for the Nokia UI API interface of this name (no artifact of it is served): only what the game calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
    // manipulation: 0, FLIP_HORIZONTAL 8192, FLIP_VERTICAL 16384 or ROTATE_180 180
    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}

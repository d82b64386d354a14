// Stand-in for the Nokia UI API class of this name (no artifact of it is served): draws with
// Graphics.drawRegion and the Sprite transform that matches the Nokia manipulation.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {
    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                int transform;
                switch (manipulation) {
                    case 8192:          // FLIP_HORIZONTAL
                        transform = Sprite.TRANS_MIRROR;
                        break;
                    case 16384:         // FLIP_VERTICAL
                        transform = Sprite.TRANS_MIRROR_ROT180;
                        break;
                    case 180:           // ROTATE_180
                    case 8192 | 16384:  // both flips
                        transform = Sprite.TRANS_ROT180;
                        break;
                    default:
                        transform = Sprite.TRANS_NONE;
                }
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
            }
        };
    }
}

/*
 * Static helpers for a 240 by 320 screen: a bounded random number, a rectangle overlap test,
 * line-drawn arrows, a pulsing mark, and text or half-image placement at the bottom corners or
 * centre. Each drawing helper resets the clip to the full screen first, because the corner-icon
 * helpers leave a narrowed clip behind.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GraphicsUtil {
    public static int randomBelow(int bound) {
        // A zero bound would make % throw ArithmeticException; otherwise results run from 0 to
        // |bound|-1, so nextInt() returning -7 with bound 5 gives 2.
        if (bound == 0) {
            return 0;
        }
        return Math.abs(GameState.random.nextInt() % bound);
    }

    public static byte rectsOverlap(int[] first, int[] second) {
        if (first == null || second == null) {
            return (byte) 0;
        }
        // Arrays hold x, y, width and height, and the doubled centre distance is compared with the
        // summed sizes. For {0,0,10,10} against {10,0,10,10} this gives 20 < 20, which is false,
        // so touching edges do not count; with x 9 it is 18 < 20, which gives 1.
        return (Math.abs(((first[0] - second[0]) << 1) + first[2] - second[2]) < first[2] + second[2] && Math.abs(((first[1] - second[1]) << 1) + first[3] - second[3]) < first[3] + second[3]) ? (byte) 1 : (byte) 0;
    }

    /**
     * 绘制水平方向箭头（type: 0=向左指, 1=向右指）
     */
    public static void drawDirectionArrow(Graphics graphics, int x, int y, int type, int color) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(color);

        switch (type) {
            case 0:
                // Five lines from (x, y+2) to the right-edge rows y through y+4 fan into a 5-pixel
                // triangle; types other than 0 and 1 draw nothing.
                for (int j = 0; j < 5; j++) {
                    graphics.drawLine(x, y + 2, x + 5, y + j);
                }
                break;
            case 1:
                for (int k = 0; k < 5; k++) {
                    graphics.drawLine(x, y + k, x + 5, y + 2);
                }
                break;
        }
    }

    /**
     * 绘制随帧数明暗、大小变化的闪烁标记
     */
    public static void drawPulseMark(Graphics graphics, int i, int i2) {
        graphics.setClip(0, 0, 240, 320);
        // d = |4 - (frameCounter & 7)| cycles 4,3,2,1,0,1,2,3, so the grey runs from 255 - 64 =
        // 191 up to 255 every eight frames.
        int i3 = 255 - (Math.abs(4 - (GameState.frameCounter & 7)) << 4);
        graphics.setColor(i3, i3, i3);
        // Rows d to 8-d are drawn: d 0 covers rows 0 to 8 and d 4 only row 4, so the two fans form
        // a 10-pixel-wide diamond that grows as it brightens.
        for (int abs = Math.abs(4 - (GameState.frameCounter & 7)); abs < 9 - Math.abs(4 - (GameState.frameCounter & 7)); abs++) {
            graphics.drawLine(i, i2 + 4, i + 5, i2 + abs);
        }
        for (int abs2 = Math.abs(4 - (GameState.frameCounter & 7)); abs2 < 9 - Math.abs(4 - (GameState.frameCounter & 7)); abs2++) {
            graphics.drawLine(i + 5, i2 + abs2, i + 10, i2 + 4);
        }
    }

    /**
     * 绘制垂直箭头（type: 0=向上指, 1=向下指）
     */
    public static void drawVerticalArrow(Graphics graphics, int x, int y, int type, int color) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(color);

        switch (type) {
            case 0:
                for (int j = 0; j < 5; j++) {
                    graphics.drawLine(x + 2, y, x + j, y + 5);
                }
                break;
            case 1:
                for (int k = 0; k < 5; k++) {
                    graphics.drawLine(x + k, y, x + 2, y + 5);
                }
                break;
        }
    }

    /**
     * 按方向绘制文字：1=右下角, 0=左下角, 其余=屏幕中央
     */
    public static void drawAlignedText(Graphics graphics, String str, int i, int i2) {
        int i3;
        int i4;
        int i5;
        graphics.setClip(0, 0, 240, 320);
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        // Anchors 40, 36 and 33 are RIGHT|BOTTOM, LEFT|BOTTOM and HCENTER|BOTTOM; the point sits 2
        // pixels up, so text ends at y 318, or at 158 when centred.
        if (KeyMap.toDirection(i) == 1) {
            i3 = 40;
            i4 = 238;
            i5 = 320;
        } else if (KeyMap.toDirection(i) == 0) {
            i3 = 36;
            i4 = 2;
            i5 = 320;
        } else {
            i3 = 33;
            i4 = 120;
            i5 = 160;
        }
        graphics.setColor(i2);
        graphics.drawString(str, i4, i5 - 2, i3);
    }

    /**
     * 按方向在右下角(1)或左下角(0)绘制图像的左半部分，带偏移
     */
    public static void drawCornerIconOffset(Graphics graphics, Image image, String label, int corner, int offsetX, int offsetY) {
        int anchor;
        int x;
        int y;
        graphics.setClip(0, 0, 240, 320);
        if (KeyMap.toDirection(corner) == 1) {
            anchor = 40;
            x = 238;
            y = 320;
            // The image's right edge lands at 236 + offsetX, so this clip keeps its right half,
            // while the left-corner branch keeps the left half. The clip stays set after return,
            // and other corner values draw nothing.
            graphics.setClip((x - (image.getWidth() >> 1)) - 2 + offsetX, (y - 2) - image.getHeight() + offsetY, image.getWidth() >> 1, image.getHeight());
            graphics.drawImage(image, (x - 2) + offsetX, (y - 2) + offsetY, anchor);
        } else if (KeyMap.toDirection(corner) == 0) {
            anchor = 36;
            x = 2;
            y = 320;
            graphics.setClip(x + 2 + offsetX, (y - 2) - image.getHeight() + offsetY, image.getWidth() >> 1, image.getHeight());
            graphics.drawImage(image, x + 2 + offsetX, (y - 2) + offsetY, anchor);
        }
    }

    /**
     * 按方向在右下角(1)或左下角(0)绘制图像的左半部分
     */
    public static void drawCornerIcon(Graphics graphics, Image image, String label, int corner) {
        int anchor;
        int x;
        int y;
        graphics.setClip(0, 0, 240, 320);
        if (KeyMap.toDirection(corner) == 1) {
            anchor = 40;
            x = 238;
            y = 320;
            // Same placement as drawCornerIconOffset with both offsets zero.
            graphics.setClip((x - (image.getWidth() >> 1)) - 2, (y - 2) - image.getHeight(), image.getWidth() >> 1, image.getHeight());
            graphics.drawImage(image, x - 2, y - 2, anchor);
        } else if (KeyMap.toDirection(corner) == 0) {
            anchor = 36;
            x = 2;
            y = 320;
            graphics.setClip(x + 2, (y - 2) - image.getHeight(), image.getWidth() >> 1, image.getHeight());
            graphics.drawImage(image, x + 2, y - 2, anchor);
        }
    }
}

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GraphicsUtil {
    public static int randomBelow(int i) {
        if (i == 0) {
            return 0;
        }
        return Math.abs(GameState.random.nextInt() % i);
    }

    public static byte rectsOverlap(int[] iArr, int[] iArr2) {
        if (iArr == null || iArr2 == null) {
            return (byte) 0;
        }
        return (Math.abs(((iArr[0] - iArr2[0]) << 1) + iArr[2] - iArr2[2]) < iArr[2] + iArr2[2] && Math.abs(((iArr[1] - iArr2[1]) << 1) + iArr[3] - iArr2[3]) < iArr[3] + iArr2[3]) ? (byte) 1 : (byte) 0;
    }

    /**
     * 绘制水平方向箭头（type: 0=向左指, 1=向右指）
     */
    public static void drawDirectionArrow(Graphics graphics, int i, int i2, int type, int color) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(color);

        switch (type) {
            case 0:
                for (int j = 0; j < 5; j++) {
                    graphics.drawLine(i, i2 + 2, i + 5, i2 + j);
                }
                break;
            case 1:
                for (int k = 0; k < 5; k++) {
                    graphics.drawLine(i, i2 + k, i + 5, i2 + 2);
                }
                break;
        }
    }

    /**
     * 绘制随帧数明暗、大小变化的闪烁标记
     */
    public static void drawPulseMark(Graphics graphics, int i, int i2) {
        graphics.setClip(0, 0, 240, 320);
        int i3 = 255 - (Math.abs(4 - (GameState.frameCounter & 7)) << 4);
        graphics.setColor(i3, i3, i3);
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
    public static void drawVerticalArrow(Graphics graphics, int i, int i2, int type, int color) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(color);

        switch (type) {
            case 0:
                for (int j = 0; j < 5; j++) {
                    graphics.drawLine(i + 2, i2, i + j, i2 + 5);
                }
                break;
            case 1:
                for (int k = 0; k < 5; k++) {
                    graphics.drawLine(i + k, i2, i + 2, i2 + 5);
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
    public static void drawCornerIconOffset(Graphics graphics, Image image, String str, int i, int i2, int i3) {
        int i4;
        int i5;
        int i6;
        graphics.setClip(0, 0, 240, 320);
        int i7 = 0;
        int i8 = 0;
        int i9 = 0;
        if (KeyMap.toDirection(i) == 1) {
            i4 = 40;
            i5 = 238;
            i6 = 320;
            graphics.setClip((i5 - (image.getWidth() >> 1)) - 2 + i2, (i6 - 2) - image.getHeight() + i3, image.getWidth() >> 1, image.getHeight());
            graphics.drawImage(image, (i5 - 2) + i2, (i6 - 2) + i3, i4);
        } else if (KeyMap.toDirection(i) == 0) {
            i4 = 36;
            i5 = 2;
            i6 = 320;
            graphics.setClip(i5 + 2 + i2, (i6 - 2) - image.getHeight() + i3, image.getWidth() >> 1, image.getHeight());
            graphics.drawImage(image, i5 + 2 + i2, (i6 - 2) + i3, i4);
        }
    }

    /**
     * 按方向在右下角(1)或左下角(0)绘制图像的左半部分
     */
    public static void drawCornerIcon(Graphics graphics, Image image, String str, int i) {
        int i2;
        int i3;
        int i4;
        graphics.setClip(0, 0, 240, 320);
        int i5 = 0;
        int i6 = 0;
        int i7 = 0;
        if (KeyMap.toDirection(i) == 1) {
            i2 = 40;
            i3 = 238;
            i4 = 320;
            graphics.setClip((i3 - (image.getWidth() >> 1)) - 2, (i4 - 2) - image.getHeight(), image.getWidth() >> 1, image.getHeight());
            graphics.drawImage(image, i3 - 2, i4 - 2, i2);
        } else if (KeyMap.toDirection(i) == 0) {
            i2 = 36;
            i3 = 2;
            i4 = 320;
            graphics.setClip(i3 + 2, (i4 - 2) - image.getHeight(), image.getWidth() >> 1, image.getHeight());
            graphics.drawImage(image, i3 + 2, i4 - 2, i2);
        }
    }
}

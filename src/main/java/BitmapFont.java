/*
 * Draws strings from per-character images on a fixed-width grid. A strip image or 61 separately
 * loaded images fill the glyph array, configure sets where letters, digits and a symbol list begin
 * in it, and drawText maps each character to its image. Glyph size is static, so the latest load
 * sets the cell size for every instance.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BitmapFont {
    Image[] glyphs;
    public byte firstLetterIndex = 0;
    public byte firstDigitIndex = 26;
    public byte firstSymbolIndex = 36;
    public char[] symbolChars;
    public static byte glyphWidth = 7;
    public static byte glyphHeight = 10;

    public void loadGlyphStrip(Image stripImage, int glyphWidth2, int glyphHeight2) {
        glyphWidth = (byte) glyphWidth2;
        glyphHeight = (byte) glyphHeight2;
        // Integer division drops leftover columns: a 75-pixel strip of 7-pixel glyphs gives 10
        // glyphs and ignores the last 5 pixels.
        glyphs = new Image[(stripImage.getWidth() / glyphWidth2)];
        for (int i = 0; i < stripImage.getWidth() / glyphWidth2; i++) {
            glyphs[i] = Image.createImage(stripImage, i * glyphWidth2, 0, glyphWidth2, glyphHeight2, 0);
        }
    }

    public void loadWordGlyphs(int glyphWidth2, int glyphHeight2) {
        glyphWidth = (byte) glyphWidth2;
        glyphHeight = (byte) glyphHeight2;
        // With the default starts, letters take 0 to 25 and digits 26 to 35, so a 25-character
        // symbol list ends at index 60, the last of these 61 images.
        glyphs = new Image[61];
        for (int i = 0; i < 61; i++) {
            glyphs[i] = GameState.assetLoader.loadImage("/word/" + i);
        }
    }

    public void clearGlyphs() {
        this.glyphs = null;
    }

    /**
     * A negative start turns that category off in drawText, which sends its characters to the
     * symbol search instead.
     */
    public void configure(int letterStart, int digitStart, int symbolStart, char[] symbols) {
        this.firstLetterIndex = (byte) letterStart;
        this.firstDigitIndex = (byte) digitStart;
        this.firstSymbolIndex = (byte) symbolStart;
        this.symbolChars = symbols;
    }

    public void drawText(Graphics g, String text, int x, int y, int anchor) {
        int startX = x;
        int startY = y;
        // Bits 1, 8, 2 and 32 are the Graphics HCENTER, RIGHT, VCENTER and BOTTOM anchors; "AB" at
        // x 100 with HCENTER and 7-pixel glyphs starts at 100 - 14/2 = 93.
        if ((anchor & 1) > 0) {
            startX = x - ((glyphWidth * text.length()) / 2);
        } else if ((anchor & 8) > 0) {
            startX = x - (glyphWidth * text.length());
        }
        if ((anchor & 2) > 0) {
            startY = y - (glyphHeight / 2);
        } else if ((anchor & 32) > 0) {
            startY = y - glyphHeight;
        }
        for (int i = 0; i < text.length(); i++) {
            if (((text.charAt(i) >= 'a' && text.charAt(i) <= 'z') || (text.charAt(i) >= 'A' && text.charAt(i) <= 'Z')) && this.firstLetterIndex > -1) {
                // Both cases share one glyph, so 'c' and 'C' both use firstLetterIndex + 2.
                if (text.charAt(i) >= 'a') {
                    g.drawImage(this.glyphs[this.firstLetterIndex + (text.charAt(i) - 'a')], startX + (glyphWidth * i), startY, 0);
                } else {
                    g.drawImage(this.glyphs[this.firstLetterIndex + (text.charAt(i) - 'A')], startX + (glyphWidth * i), startY, 0);
                }
            } else if (text.charAt(i) >= '0' && text.charAt(i) <= '9' && this.firstDigitIndex > -1) {
                g.drawImage(this.glyphs[this.firstDigitIndex + (text.charAt(i) - '0')], startX + (glyphWidth * i), startY, 0);
            } else {
                boolean drawn = false;
                // symbolChars must be set through configure first; while it is null, any character
                // that is not an enabled letter or digit throws NullPointerException here.
                for (int j = 0; j < this.symbolChars.length; j++) {
                    if (this.symbolChars[j] == text.charAt(i)) {
                        g.drawImage(this.glyphs[this.firstSymbolIndex + j], startX + (glyphWidth * i), startY, 0);
                        drawn = true;
                        break;
                    }
                }
                // 没有对应字形时用系统字体绘制
                if (!drawn) {
                    // The green colour stays set on g after this call; anchor 17 is TOP|HCENTER,
                    // which centres the character in its glyph cell.
                    g.setColor(0, 255, 0);
                    g.drawString(String.valueOf(text.charAt(i)), startX + (glyphWidth * i) + (glyphWidth / 2), startY, 17);
                }
            }
        }
    }
}

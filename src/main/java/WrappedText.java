/*
 * Wraps a string into lines for a fixed-size box, treating every character as
 * GameState.textRenderer.glyphWidth wide, breaking at spaces, splitting words longer than a line,
 * and honouring "/n" for a line break and "/p" for a page break. setText stores each line as an
 * inclusive start/end index pair in ranges and records in lineStarts the running line total at
 * each page boundary; a page also ends by itself once it holds maxLines lines. setSize and setFont
 * recompute the width limit and lines per page and re-wrap any stored text. The paint methods then
 * cut lines out with substring and draw them horizontally centred, either one page at a time or
 * all at once.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class WrappedText {
    /**
     * Two entries per line: index of its first character, then index of its last character,
     * inclusive.
     */
    private int[] ranges;
    private String text;
    private int width;
    private int height;
    private int lineWidthLimit;
    private int maxLines;
    private int wordLength;
    private int wordWidth;
    private int lineWidth;
    private int textLength;
    /**
     * Number of completed pages, including the last partial one.
     */
    private int lineCount;
    private int rangeIndex;
    private int lineIndex;
    private Font font;
    private int position;
    /**
     * Lines on the current page so far; it is reset to 0 whenever a page closes.
     */
    private int charsOnLine;
    /**
     * Total lines in all closed pages; also the line count that paintAll draws.
     */
    private int rows;
    /**
     * lineStarts[p] is the index of the first line of page p, so page p has lineStarts[p + 1] −
     * lineStarts[p] lines.
     */
    private int[] lineStarts;

    public WrappedText() {
        this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        this.setSize(24, 22);
    }

    public void clear() {
        this.text = null;
        this.lineStarts = null;
        this.ranges = null;
    }

    private void layout() {
        // Sizes below 24 × 22 are rejected and keep the previous limits.
        if (this.width < 24 || this.height < 22) {
            System.out.println("TextBox create failed: size too small.");
            return;
        }
        this.lineWidthLimit = this.width - 4;
        int usableHeight = this.height - 2;
        // Each line takes glyphHeight + 2 px: with height 22 and glyphHeight 8, (22 − 2) / 10
        // gives 2 lines per page.
        this.maxLines = usableHeight / (GameState.textRenderer.glyphHeight + 2);
        if (this.text != null) {
            this.setText(this.text);
        }
    }

    /**
     * Ends the current line at position − 2 × backStep and starts the next one after position;
     * backStep 1 is used for "/n" so the two-character marker is excluded from both lines.
     */
    private void breakLine(int backStep) {
        ++this.charsOnLine;
        this.lineWidth = 0;
        this.ranges[++this.rangeIndex] = this.position - (backStep << 1);
        this.ranges[++this.rangeIndex] = this.position + 1;
        // A full page closes automatically, adding its lines to rows and recording the boundary.
        if (this.charsOnLine == this.maxLines) {
            ++this.lineCount;
            this.rows += this.charsOnLine;
            this.lineStarts[++this.lineIndex] = this.rows;
            this.charsOnLine = 0;
        }
    }

    public void setText(String text) {
        this.text = text;
        this.textLength = text.length();
        // Empty text leaves two zero boundaries, so every page range is empty and getLineCount
        // reports 1.
        if (this.textLength == 0) {
            this.lineStarts = new int[2];
            this.rows = 0;
            this.lineCount = 0;
            return;
        }
        this.lineStarts = new int[this.textLength + 1];
        this.ranges = new int[this.textLength << 1];
        this.position = 0;
        this.wordLength = 0;
        this.wordWidth = 0;
        this.lineWidth = 0;
        this.charsOnLine = 0;
        this.rows = 0;
        this.rangeIndex = 0;
        this.lineIndex = 0;
        this.lineStarts[this.lineIndex] = 0;
        this.ranges[this.rangeIndex] = 0;
        this.lineCount = 0;
        while (this.position < this.textLength) {
            String token = text.substring(this.position, this.position + 1);
            if (token.equals(" ") || token.equals("/")) {
                if (token.equals("/")) {
                    // "/n" ends the line, "/p" ends the page
                    ++this.position;
                    if (this.position < this.textLength) {
                        String control = text.substring(this.position, this.position + 1);
                        if (control.equals("n")) {
                            // A marker at the very end stops scanning with position on the '/', so
                            // the final line ends at the character before it.
                            if (this.position == this.textLength - 1) {
                                --this.position;
                                break;
                            }
                            this.breakLine(1);
                        } else if (control.equals("p")) {
                            if (this.position == this.textLength - 1) {
                                --this.position;
                                break;
                            }
                            ++this.charsOnLine;
                            this.lineWidth = 0;
                            this.ranges[++this.rangeIndex] = this.position - 2;
                            this.ranges[++this.rangeIndex] = this.position + 1;
                            ++this.lineCount;
                            this.rows += this.charsOnLine;
                            this.lineStarts[++this.lineIndex] = this.rows;
                            this.charsOnLine = 0;
                        } else {
                            // A '/' not followed by 'n' or 'p' is measured as one ordinary glyph.
                            --this.position;
                            this.lineWidth += GameState.textRenderer.glyphWidth;
                            if (this.lineWidth >= this.lineWidthLimit) {
                                if (this.lineWidth > this.lineWidthLimit) {
                                    --this.position;
                                }
                                this.breakLine(0);
                            }
                        }
                        ++this.position;
                    }
                    continue;
                }
                this.lineWidth += GameState.textRenderer.glyphWidth;
                // A space that lands exactly on the limit ends the line with the space included;
                // one that goes past ends the line before it, and the space is scanned again as
                // the start of the next line.
                if (this.lineWidth >= this.lineWidthLimit) {
                    if (this.lineWidth > this.lineWidthLimit) {
                        --this.position;
                    }
                    this.breakLine(0);
                }
                ++this.position;
                continue;
            }
            // A word runs until the next space, '/' or the end of text.
            this.wordLength = 1;
            while (this.position + this.wordLength < this.textLength && !text.substring(this.position + this.wordLength, this.position + this.wordLength + 1).equals(" ") && !text.substring(this.position + this.wordLength, this.position + this.wordLength + 1).equals("/")) {
                ++this.wordLength;
            }
            this.wordWidth = GameState.textRenderer.glyphWidth * this.wordLength;
            // A word wider than a whole line is placed one glyph at a time, breaking whenever the
            // next glyph would cross the limit.
            if (this.wordWidth > this.lineWidthLimit) {
                int charIndex = 0;
                while (charIndex < this.wordLength) {
                    this.wordWidth = GameState.textRenderer.glyphWidth;
                    if (this.lineWidth + this.wordWidth > this.lineWidthLimit) {
                        --this.position;
                        this.breakLine(0);
                        ++this.position;
                        this.lineWidth = this.wordWidth;
                    } else {
                        this.lineWidth += this.wordWidth;
                    }
                    ++this.position;
                    ++charIndex;
                }
                continue;
            }
            // A word that fits a line but not the rest of this one ends the line just before the
            // word, so the word opens the next line.
            if (this.lineWidth + this.wordWidth > this.lineWidthLimit) {
                --this.position;
                this.breakLine(0);
                this.position += this.wordLength;
                this.lineWidth = this.wordWidth;
                continue;
            }
            this.position += this.wordLength;
            this.lineWidth += this.wordWidth;
        }
        // Closes the trailing line and page, using position − 1 as the last character.
        if (this.charsOnLine != 0 || this.lineWidth != 0) {
            ++this.lineCount;
            this.rows += this.charsOnLine + 1;
            this.ranges[++this.rangeIndex] = this.position - 1;
            this.lineStarts[++this.lineIndex] = this.rows;
        }
    }

    /**
     * The font is only passed to Graphics when painting; wrapping widths still come from
     * textRenderer.glyphWidth, not from this font.
     */
    public void setFont(Font font) {
        this.font = font;
        this.layout();
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        this.layout();
    }

    public int getLineCount() {
        // Returns at least 1 even when no page was produced.
        return Math.max(1, this.lineCount);
    }

    public void paintParagraph(Graphics g, int x, int y, int color, int paragraph) {
        g.setColor(color);
        g.setFont(this.font);
        int i = 0;
        while (i < this.lineStarts[paragraph + 1] - this.lineStarts[paragraph]) {
            // `<<` binds after `+`, so the index is (i + first line of page) × 2. Lines are
            // centred vertically in the box: with height 22, two lines and glyphHeight 8, they
            // start 1 px below y. Anchor 17 is HCENTER | TOP about x + width / 2.
            GameState.textRenderer.drawText(g, this.text.substring(this.ranges[i + this.lineStarts[paragraph] << 1], this.ranges[(i + this.lineStarts[paragraph] << 1) + 1] + 1), x + (this.width >> 1), y + (this.height - (this.lineStarts[paragraph + 1] - this.lineStarts[paragraph]) * (GameState.textRenderer.glyphHeight + 2) >> 1) + i * (GameState.textRenderer.glyphHeight + 2), 17);
            ++i;
        }
    }

    public void paintAll(Graphics g, int x, int y, int color) {
        g.setColor(color);
        g.setFont(this.font);
        int i = 0;
        while (i < this.rows) {
            // Draws every line top-down from y, with no page split and no vertical centring.
            GameState.textRenderer.drawText(g, this.text.substring(this.ranges[i << 1], this.ranges[(i << 1) + 1] + 1), x + (this.width >> 1), y + i * (GameState.textRenderer.glyphHeight + 2), 17);
            ++i;
        }
    }

    public void paintParagraphClipped(Graphics g, int x, int y, int color, int paragraph) {
        g.setColor(color);
        g.setFont(this.font);
        System.out.println(this.lineStarts[paragraph + 1] - this.lineStarts[paragraph]);
        int i = 0;
        while (i < this.lineStarts[paragraph + 1] - this.lineStarts[paragraph]) {
            // Same page selection as paintParagraph, but lines start at y without vertical
            // centring.
            GameState.textRenderer.drawText(g, this.text.substring(this.ranges[i + this.lineStarts[paragraph] << 1], this.ranges[(i + this.lineStarts[paragraph] << 1) + 1] + 1), x + (this.width >> 1), y + i * (GameState.textRenderer.glyphHeight + 2), 17);
            ++i;
        }
        // Resets the clip to the full 240 × 320 screen for whatever is drawn next.
        g.setClip(0, 0, 240, 320);
    }

    public int getHeight() {
        // Height of all lines at glyphHeight + 2 px each, ignoring page breaks.
        return this.rows * (GameState.textRenderer.glyphHeight + 2);
    }
}

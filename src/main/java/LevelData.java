/*
 * Turns a level resource of plain decimal numbers into a Sprite array with its animations loaded,
 * and records which sprites play the special roles. readNumbers pulls every integer out of the
 * text, and load groups them five to a sprite. It gathers the distinct kinds so the
 * AnimationLoader is loaded once for all of them before any Sprite is built on it, then fills each
 * sprite. release drops the animations and the sprites, so load must run again before the sprites
 * are read.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

// a level file holds one sprite a line: kind, cell x, cell y, group, state
public class LevelData {
    public int spriteCount;
    public Sprite[] sprites;
    public int layerCount;
    public int[] layerCells;
    public int gridColumns;
    public int playerIndex;
    public int anchorIndex;
    public int targetIndex;
    public int goalIndex;
    private AnimationLoader animation = new AnimationLoader();

    public void load(String path) {
        int[] values = this.readNumbers(path);
        // Integer division drops a trailing incomplete group: 12 numbers give 2 sprites.
        this.spriteCount = values[0] / 5;
        this.sprites = new Sprite[this.spriteCount];
        this.gridColumns = 15;
        // layer 0 holds the board, layer 1 the player; a cell is a row, -1 to 15
        this.layerCount = 2;
        this.layerCells = new int[]{17, 17};

        // Distinct kinds in first-seen order, found by linear search; there can be no more of them
        // than spriteCount.
        short[] kinds = new short[this.spriteCount];
        int kindCount = 0;
        for (int i = 0; i < this.spriteCount; i++) {
            int k = 0;
            while (k < kindCount && kinds[k] != values[1 + i * 5]) {
                k++;
            }

            if (k == kindCount) {
                kinds[kindCount++] = (short) values[1 + i * 5];
            }
        }

        this.animation.load(kindCount, kinds);

        for (int i = 0; i < this.spriteCount; i++) {
            int kind = values[1 + i * 5];
            Sprite sprite = new Sprite(this.animation, kind);
            // Kinds 2 to 5 share type 2 and keep their kind as the direction, so kind 4 gives type
            // 2, direction 4; any other kind is its own type.
            sprite.type = (byte) (kind >= 2 && kind <= 5 ? 2 : kind);
            if (sprite.type == 2) {
                sprite.direction = (byte) kind;
            }

            // Cells times 16: cell x 3 becomes 48.
            sprite.posX = values[2 + i * 5] << 4;
            sprite.posY = values[3 + i * 5] << 4;
            sprite.group = values[4 + i * 5];
            sprite.restState = (byte) values[5 + i * 5];
            sprite.setState(sprite.restState);
            // the tiles 1-5 are drawn from the "ditu" sheet, the rest by their own animation
            sprite.done = kind == 0 || kind > 5;
            // The player sprite (kind 0) starts inactive and on layer 1; every other sprite starts
            // active on layer 0.
            sprite.active = kind != 0;
            sprite.delayReset = 40;
            sprite.layer = kind == 0 ? 1 : 0;
            // Row -1 becomes cell 0 and row 15 becomes cell 16, the last of the 17 cells per
            // layer.
            sprite.cell = values[3 + i * 5] + 1;
            this.sprites[i] = sprite;
            // If several sprites share one of these kinds, the last one's index is kept.
            if (kind == 0) {
                this.playerIndex = i;
            } else if (kind == 6) {
                this.anchorIndex = i;
            } else if (kind == 7) {
                this.targetIndex = i;
                this.goalIndex = i;
            }
        }
    }

    public void release() {
        this.animation.release();
        this.sprites = null;
    }

    // all numbers of the file, their count first
    private int[] readNumbers(String path) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            InputStream in = this.getClass().getResourceAsStream(path);
            int b;
            while ((b = in.read()) != -1) {
                bytes.write(b);
            }

            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        byte[] data = bytes.toByteArray();
        // Each number needs a digit and a separator, so at most (length + 1) / 2 numbers fit, plus
        // slot 0 for the count; "1 2 3" (5 bytes) gives 4 slots.
        int[] values = new int[(data.length + 1) / 2 + 1];
        int number = 0;
        int sign = 1;
        boolean inNumber = false;
        // Runs one step past the end so that a number ending on the last byte is still stored.
        for (int i = 0; i <= data.length; i++) {
            if (i < data.length && data[i] >= '0' && data[i] <= '9') {
                number = number * 10 + data[i] - '0';
                inNumber = true;
            } else {
                if (inNumber) {
                    // values[0] counts the numbers, so the n-th number lands at index n.
                    values[++values[0]] = sign * number;
                }

                number = 0;
                inNumber = false;
                // A minus counts only right before the digits: "-3" gives -3, while "- 3" gives 3
                // because the space resets the sign.
                sign = i < data.length && data[i] == '-' ? -1 : 1;
            }
        }

        return values;
    }
}

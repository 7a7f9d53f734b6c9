/**
 * Holds the program's fixed values: key codes, screen size, image name lists, number tables,
 * colours, and ten symbol rows beside ten language names. Nothing here computes anything; the
 * tables matter only through how other code indexes them, so their lengths and row orders must
 * stay in step with that code.
 */
public final class GameConstants {
    /**
     * Each key is a distinct negative code from -2 down to -21, which leaves -1 free for KEY_NONE.
     */
    public static final byte KEY_UP = -2;
    public static final byte KEY_DOWN = -3;
    public static final byte KEY_LEFT = -4;
    public static final byte KEY_RIGHT = -5;
    public static final byte KEY_FIRE = -6;
    public static final byte KEY_SOFT_LEFT = -7;
    public static final byte KEY_SOFT_RIGHT = -8;
    public static final byte KEY_CLEAR = -9;
    public static final byte KEY_BACK = -10;
    public static final byte KEY_MENU = -11;
    public static final byte KEY_OK = -12;
    public static final byte KEY_STAR = -13;
    public static final byte KEY_HASH = -14;
    public static final byte KEY_NUM_1 = -15;
    public static final byte KEY_NUM_3 = -16;
    public static final byte KEY_NUM_7 = -17;
    public static final byte KEY_NUM_9 = -18;
    public static final byte KEY_NUM_4 = -19;
    public static final byte KEY_NUM_6 = -20;
    public static final byte KEY_NUM_8 = -21;
    public static final byte KEY_NONE = -1;
    public static final byte STATE_40 = 40;
    public static final byte STATE_41 = 41;
    public static final byte STATE_42 = 42;
    public static final byte ACTION_2 = 2;
    public static final byte ACTION_4 = 4;
    public static final byte ACTION_6 = 6;
    public static final byte ACTION_8 = 8;
    public static final byte ACTION_10 = 10;
    public static final byte ACTION_3 = 3;
    public static final byte ACTION_5 = 5;
    public static final byte SPRITE_TYPE_35 = 35;
    public static final byte SPRITE_TYPE_42 = 42;
    public static final byte SPRITE_TYPE_5 = 5;
    public static final int NONE_INDEX = 0;

    public static final byte DIR_NONE = 0;
    public static final byte DIR_ONE = 1;
    public static final byte DIR_TWO = 2;
    public static final String TITLE_KEY = "title";
    public static final String[] MENU_IMAGE_NAMES = {"caidan1", "caidan"};
    /**
     * Each entry equals its own position, and its 21 entries match the 21 names in
     * MAP_IMAGE_NAMES.
     */
    public static final short[] ITEM_INDEXES = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20};
    public static final String[] MAP_IMAGE_NAMES = {"hero", "ditu", "ditu1", "ditu2", "ditu4", "ditu3", "qidian", "zhongdian", "jiguan", "jiguan1", "jiguan2", "jiguan3", "jiguan4", "jiguan5", "jiguan6", "jiguan7", "jiguan8", "jinbi", "jiguan9", "jiguan10", "jiguan11"};
    public static final byte MODE_0 = 0;
    public static final byte MODE_1 = 1;
    public static final byte MODE_2 = 2;
    public static final byte MODE_3 = 3;
    public static final byte MODE_4 = 4;
    public static final byte MODE_6 = 6;
    public static final byte MODE_8 = 8;
    public static final byte MODE_10 = 10;
    /**
     * Twelve names: "none", then five pairs, each a name followed by the same name with 1
     * appended.
     */
    public static final String[] NORMAL_IMAGE_NAMES = {"none", "normal", "normal1", "normal2", "normall", "normall1", "normalr", "normalr1", "normalu", "normalu1", "normald", "normald1"};
    public static final int LEVEL_COUNT = 10;
    public static final byte SPEED_62 = 62;
    public static final int SCALE_2 = 2;
    public static final int SCALE_2_ALT = 2;
    public static final int SIZE_80 = 80;
    /**
     * SCREEN_WIDTH and SCREEN_HEIGHT equal the 240 by 320 clip that GraphicsUtil hard-codes.
     */
    public static final int SCREEN_WIDTH = 240;
    public static final int SIZE_80_ALT = 80;
    public static final int SIZE_160 = 160;
    public static final int SCREEN_HEIGHT = 320;
    public static final int TIME_360 = 360;
    public static final int TIME_360_ALT = 360;
    public static final int SCREEN_HEIGHT_320 = 320;
    public static final int STATE_1 = 1;
    public static final int STATE_2 = 2;
    public static final int STATE_3 = 3;
    public static final int STATE_4 = 4;
    public static final int FLAG_1 = 1;
    public static final int FLAG_2 = 2;
    public static final int LAYER_0 = 0;
    public static final int LAYER_1 = 1;
    public static final int LAYER_2 = 2;
    public static final byte DIR_CODE_0 = 0;
    public static final byte DIR_CODE_1 = 1;
    public static final byte DIR_CODE_2 = 2;
    public static final byte DIR_CODE_6 = 6;
    public static final byte DIR_CODE_7 = 7;
    public static final byte DIR_CODE_8 = 8;
    public static final byte DIR_CODE_9 = 9;
    public static final byte DIR_CODE_10 = 10;
    public static final byte DIR_CODE_11 = 11;
    public static final byte DIR_CODE_12 = 12;
    public static final byte DIR_CODE_13 = 13;
    public static final byte DIR_CODE_17 = 17;
    public static final byte VALUE_100 = 100;
    public static final short ZERO_SHORT = 0;
    public static final short VALUE_100_SHORT = 100;
    public static final short VALUE_102_SHORT = 102;
    public static final short VALUE_127_SHORT = 127;
    public static final int VALUE_100_INT = 100;
    public static final int VALUE_10_INT = 10;
    public static final int ZERO_INT = 0;
    public static final int ONE_INT = 1;
    public static final int ONE_INT_ALT = 1;
    public static final byte VALUE_100_BYTE = 100;


    public static final short OFFSET_NEG_17003 = -17003;
    public static final short OFFSET_NEG_13141 = -13141;
    public static final short OFFSET_NEG_5141 = -5141;


    public static final int[] LEVEL_STEPS = {10, 1, 2, 5};

    /**
     * Fifty one-character strings, with letters first and a single space last.
     */
    public static final String[] LETTER_SYMBOLS = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "P", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "?", "/", ":", ";", "[", "]", "{", "}", "!", "@", "#", "$", "%", "^", "&", "*", "(", ")", "-", "=", "+", "_", " "};
    public static final int[] SOUND_IDS = {2, 4, 0, 2, 0};
    public static final int VALUE_15 = 15;
    public static final int VALUE_7 = 7;
    public static final int VALUE_73 = 73;
    public static final int VALUE_15_ALT = 15;
    /**
     * Four x, y pairs by position, all with x 14.
     */
    public static final int[] POSITION_PAIRS = {14, 11, 14, 21, 14, 66, 14, 99};
    public static final int VALUE_154 = 154;
    public static final int[] INDEX_SEQUENCE = {0, 1, 2, 3, 4};
    public static final int[] REEL_STEPS = {0, 5, 8, 10, 10, 10};

    /**
     * Eight rows of one to three entries each, so code reading it must bound each row by that
     * row's own length.
     */
    public static final byte[][] ACTION_TABLE = {{2, 4}, {2}, {2}, {2, 8, 4}, {2}, {2, 4, 2}, {1, 2, 1}, {2}};
    public static final int[] PATTERN_INDEXES = {0, 1, 2, 1, 0};
    /**
     * Three x, y pairs that share y 193, with x stepping by 52: 49, 101, 153.
     */
    public static final int[]   BOUNDS     = {  49, 193, 101, 193,  153, 193};
    public static final int[] SLOT_MULTIPLIERS = {5, 4, 3, 2, 1};
    /**
     * Each number from 1 to 58 appears exactly once across the four rows, whose lengths are 5, 25,
     * 18 and 10.
     */
    public static final int[][] ZONE_TABLE = {
            {1, 2, 3, 21, 58},
            {4, 7, 10, 11, 12, 13, 14, 16, 19, 20, 22, 23, 26, 28, 31, 34, 35, 38, 39, 40, 43, 45, 53, 55, 57},
            {5, 9, 15, 17, 24, 25, 27, 30, 32, 33, 36, 37, 41, 42, 44, 51, 54, 56},
            {6, 8, 18, 29, 46, 47, 48, 49, 50, 52}
    };
    /**
     * The four ZONE_TABLE rows joined in order, so row r begins at the sum of the earlier row
     * lengths: 0, 5, 30 and 48.
     */
    public static final int[] ZONE_FLAT_TABLE = {1, 2, 3, 21, 58, 4, 7, 10, 11, 12, 13, 14, 16, 19, 20, 22, 23, 26, 28, 31, 34, 35, 38, 39, 40, 43, 45, 53, 55, 57, 5, 9, 15, 17, 24, 25, 27, 30, 32, 33, 36, 37, 41, 42, 44, 51, 54, 56, 6, 8, 18, 29, 46, 47, 48, 49, 50, 52};
    /**
     * Row lengths 5, 25, 18 and 10 match ZONE_TABLE, so MOVE_LIMITS[r][k] sits at the same
     * position as ZONE_TABLE[r][k]; changing one table's rows needs the same change in the other.
     */
    public static final int[][] MOVE_LIMITS = {
            {6, 9, 10, 12, 8},
            {13, 10, 14, 19, 13, 14, 14, 14, 14, 16, 12, 6, 6, 20, 11, 5, 11, 12, 5, 12, 13, 15, 11, 21, 16},
            {19, 16, 19, 13, 12, 8, 16, 8, 10, 15, 11, 20, 12, 12, 9, 21, 16, 17},
            {16, 15, 20, 11, 17, 14, 13, 14, 13, 37}
    };
    /**
     * Four entries, as many as ZONE_TABLE has rows, and each smaller than the matching row length.
     */
    public static final int[] ZONE_PICKS = {4, 7, 5, 4};
    /**
     * Row 0 holds frames 0 to 4 for two entries each, while row 1 has 11 entries, so loops over
     * these rows need each row's own length.
     */
    public static final int[][] EFFECT_FRAMES = {{0, 0, 1, 1, 2, 2, 3, 3, 4, 4}, {3, 3, 0, 1, 2, 1, 2, 0, 1, 3, 3}};
    public static final int SIZE_6 = 6;
    public static final int[][] POINT_TABLE = {{-10, 70, 84}, {0, 79, 93}};
    /**
     * Climbs from 0 to 3 and back down to 1, so indexing it modulo 6 gives a repeating rise and
     * fall with no doubled peak or trough.
     */
    public static final int[] WAVE_TABLE = {0, 1, 2, 3, 2, 1};
    public static final int[] ORDER_TABLE = {1, 0, 1, 2};
    /**
     * Every row begins with the same 25 punctuation characters; rows 1 to 7 add extra characters
     * given as numeric code points, while rows 0, 8 and 9 stop at the shared 25. If a row is
     * passed as the symbols of BitmapFont.configure, character j draws glyph firstSymbolIndex + j,
     * so row order must follow the glyph image order.
     */
    public static final char[][] CHAR_TABLES = {
            {'?', '/', ':', ';', '[', ']', '{', '}', '!', '@', '#', '$', '%', '^', '&', '*', '(', ')', '-', '=', '+', '_', '\'', '.', ','},
            {'?', '/', ':', ';', '[', ']', '{', '}', '!', '@', '#', '$', '%', '^', '&', '*', '(', ')', '-', '=', '+', '_', '\'', '.', ',', 0xC2, 0xC0, 0xC7, 0xCA, 0xCB, 0xC9, 0xC8, 0xCE, 0xCF, 0xD4, 0x152, 0xDB, 0xDC, 0xD9},
            {'?', '/', ':', ';', '[', ']', '{', '}', '!', '@', '#', '$', '%', '^', '&', '*', '(', ')', '-', '=', '+', '_', '\'', '.', ',', 0xC0, 0xC8, 0xD2, 0xCC, 0xC9, 0xD9},
            {'?', '/', ':', ';', '[', ']', '{', '}', '!', '@', '#', '$', '%', '^', '&', '*', '(', ')', '-', '=', '+', '_', '\'', '.', ',', 0xC2, 0xC3, 0xC1, 0xC0, 0xCA, 0xC9, 0xCD, 0xD3, 0xD5, 0xDA, 0xDC, 0xC7},
            {'?', '/', ':', ';', '[', ']', '{', '}', '!', '@', '#', '$', '%', '^', '&', '*', '(', ')', '-', '=', '+', '_', '\'', '.', ',', 0xC4, 0xCB, 0xD6, 0xDC, 0xDF},
            {'?', '/', ':', ';', '[', ']', '{', '}', '!', '@', '#', '$', '%', '^', '&', '*', '(', ')', '-', '=', '+', '_', '\'', '.', ',', 0xC9},
            {'?', '/', ':', ';', '[', ']', '{', '}', '!', '@', '#', '$', '%', '^', '&', '*', '(', ')', '-', '=', '+', '_', '\'', '.', ',', 0xC1, 0xC9, 0xCD, 0xD3, 0xDA, 0xA1, 0xBF},
            {'?', '/', ':', ';', '[', ']', '{', '}', '!', '@', '#', '$', '%', '^', '&', '*', '(', ')', '-', '=', '+', '_', '\'', '.', ',', 0xC0, 0xC1, 0xC7, 0xC9, 0xCA, 0xC8, 0xCD, 0xCE},
            {'?', '/', ':', ';', '[', ']', '{', '}', '!', '@', '#', '$', '%', '^', '&', '*', '(', ')', '-', '=', '+', '_', '\'', '.', ','},
            {'?', '/', ':', ';', '[', ']', '{', '}', '!', '@', '#', '$', '%', '^', '&', '*', '(', ')', '-', '=', '+', '_', '\'', '.', ','}
    };
    public static final int[] SOUND_TYPES = {1, 1, 1, 1, 1, 1, 1, 1};
    public static final int[] SLOT_INDEXES = {0, 3, 4, 5, 6, 7};
    /**
     * Eight pairs; the second value is 24 in all but the seventh, which has 48.
     */
    public static final int[][] SPAWN_TABLE = {{3, 24}, {4, 24}, {5, 24}, {0, 24}, {2, 24}, {8, 24}, {6, 48}, {9, 24}};
    /**
     * 16777215 is 0xFFFFFF, all three channels at 255 in the packed RGB form that
     * Graphics.setColor(int) takes.
     */
    public static final int COLOR_WHITE = 16777215;
    public static final int COLOR_ALT = 1971015;
    public static final int VALUE_5 = 5;
    /**
     * Ten names beside ten LANGUAGE_CODES and ten CHAR_TABLES rows; the three arrays must keep the
     * same length and order if one is indexed by a position found in another.
     */
    public static final String[] LANGUAGE_NAMES = {"ENGLISH", "FRANCE", "ITALY", "PORTUGAL", "GERMANY", "NETHERLAND", "ESPANA", "CZECH", "POLAND", "TURKEY"};
    public static final byte[] LANGUAGE_CODES = {61, 75, 64, 73, 66, 62, 68, 71, 61, 61};
}

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

// Starts Main on MicroEmulator's headless device in this JVM, then plays GameState frame by frame.
public class Play {
    /**
     * The emulated device's key codes, passed to the game as pressed.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private static Map<Integer, String[]> solutions;
    private final Common emulator;
    public Main main;
    public GameState game;
    /**
     * Frames are painted into this offscreen 240 by 320 image.
     */
    private final Graphics g = Image.createImage(240, 320).getGraphics();

    private Play(Common emulator) {
        this.emulator = emulator;
    }

    // a new phone: empty record stores
    public static Play start() throws Exception {
        Headless headless = new Headless();
        // Headless keeps its emulator and context in private fields, read here by reflection; the
        // names must match the MicroEmulator in use.
        Field field = Headless.class.getDeclaredField("emulator");
        field.setAccessible(true);
        Common emulator = (Common) field.get(headless);
        // the test paints every frame itself: the device's own repaints are dropped
        Field context = Headless.class.getDeclaredField("context");
        context.setAccessible(true);
        Field screen = context.get(headless).getClass().getDeclaredField("displayComponent");
        screen.setAccessible(true);
        screen.set(context.get(headless), new NoUiDisplayComponent() {
            public void repaintRequest(int x, int y, int width, int height) {
            }
        });
        List<String> args = new ArrayList<String>();
        // Record stores kept in memory last as long as this emulator, so start gives empty ones
        // and restart keeps them.
        args.add("--rms");
        args.add("memory");
        args.add("--usesystemclassloader");
        args.add("Main");
        emulator.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        return new Play(emulator).launch();
    }

    // the same phone, the game started again: the records stay
    public Play restart() throws Exception {
        return new Play(this.emulator).launch();
    }

    private Play launch() throws Exception {
        // a phone starts the game in a new VM: the menu's statics start at zero
        ScrollMenu.stage = 0;
        ScrollMenu.savedSelection = 0;
        this.emulator.initMIDlet(true);
        this.main = (Main) MIDletBridge.getCurrentMIDlet();
        // Waits at most 5 seconds, 100 polls of 50 ms, for the GameState canvas.
        for (int i = 0; i < 100 && !(Display.getDisplay(this.main).getCurrent() instanceof GameState); i++) {
            Thread.sleep(50);
        }

        this.game = (GameState) Display.getDisplay(this.main).getCurrent();
        // the test drives the frames: stop the game's own loop, let the device's events (showNotify) pass
        this.game.pause();
        // callSerially runs after the events already queued, so the latch opens once they are
        // handled; after 5 seconds it goes on anyway.
        final CountDownLatch events = new CountDownLatch(1);
        Display.getDisplay(this.main).callSerially(new Runnable() {
            public void run() {
                events.countDown();
            }
        });
        events.await(5, TimeUnit.SECONDS);
        return this;
    }

    public int scene() {
        return GameState.currentScene;
    }

    public void frame() {
        this.game.paint(this.g);
    }

    public void frames(int n) {
        for (int i = 0; i < n; i++) {
            this.frame();
        }
    }

    public void key(int code) {
        // One frame after the press and one after the release, so the game sees the key held and
        // then let go.
        this.game.keyPressed(code);
        this.frame();
        this.game.keyReleased(code);
        this.frame();
    }

    // plays frames until the scene is reached; fails after max frames
    public void until(int scene, int max) {
        // The scene is checked before each frame; max counts frames, not time.
        for (int i = 0; i < max && this.scene() != scene; i++) {
            this.frame();
        }

        if (this.scene() != scene) {
            throw new AssertionError("scene " + this.scene() + " instead of " + scene);
        }
    }

    // from the main menu: each item by its row, confirmed with the left soft key
    public Play menu(int... rows) {
        for (int row : rows) {
            // Loops forever if the row is never selected.
            while (ScrollMenu.selected != row) {
                this.key(DOWN);
            }

            this.key(SOFT_LEFT);
            // Ten frames for the chosen screen to open.
            this.frames(10);
        }

        return this;
    }

    public Sprite player() {
        return GameScene.level.sprites[GameScene.level.playerIndex];
    }

    // the player stands still and takes the next arrow key
    public boolean ready() {
        GameScene s = GameState.gameScene;
        // Every condition must hold: the scene running, the iris open, the player still, no effect
        // or hit bar, and the message box read to its end.
        return this.scene() == -5 && s != null && s.lastState >= 41 && !s.levelOver && s.endPhase == 0
                && this.game.viewState == 11 && this.game.irisSize == GameScene.irisOpenSize && this.player().active
                && !this.player().moving && s.effectState == 0 && !s.hitBarOn
                && s.selectedIndex == s.messageBox.getLineCount();
    }

    public void waitReady() {
        for (int i = 0; i < 300 && !this.ready(); i++) {
            this.frame();
        }

        if (!this.ready()) {
            throw new AssertionError("the level is not ready");
        }
    }

    public void waitReadyOrMessage() {
        // Unlike waitReady, this never fails: it returns after 300 frames, and a message may still
        // be open.
        for (int i = 0; i < 300 && !(this.scene() == -5 && GameState.gameScene.lastState >= 41 && this.game.irisSize == GameScene.irisOpenSize && this.game.viewState == 11); i++) {
            this.frame();
        }
    }

    // one slide; the hit bar's beats are answered as they reach the middle
    public void slide(int code) {
        this.key(code);
        for (int i = 0; i < 600; i++) {
            GameScene s = GameState.gameScene;
            // Stops once the level ends, the scene changes or the player can move again.
            if (s == null || s.levelOver || s.endPhase > 0 || this.scene() != -5 || this.ready()) {
                return;
            }

            if (s.hitBarOn && s.hitValue > -1) {
                // hitValue 1 to 4 picks UP, DOWN, LEFT or RIGHT.
                this.key(new int[]{0, UP, DOWN, LEFT, RIGHT}[s.hitValue]);
            } else {
                this.frame();
            }
        }

        // 600 frames without stopping counts as a hang.
        throw new AssertionError("the player did not stop");
    }

    // solutions.txt: level, the keys to its goal, for zone 0 also keys that only stop at walls
    public static String[] solution(int level) throws Exception {
        if (solutions == null) {
            solutions = new HashMap<Integer, String[]>();
            BufferedReader in = new BufferedReader(new InputStreamReader(Play.class.getResourceAsStream("/solutions.txt")));
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                String[] words = line.split(" ");
                // Lines without a third word get an empty string.
                solutions.put(Integer.valueOf(words[0]), new String[]{words[1], words.length > 2 ? words[2] : ""});
            }
        }

        // Null for a level not in the file.
        return solutions.get(level);
    }

    // the key for a stored direction on the loaded level, which the game may have mirrored
    public static int keyFor(char direction, int level) throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(Play.class.getResourceAsStream("/sce/LV" + level)));
        boolean flipX = false, flipY = false;
        int i = 0;
        for (String line = in.readLine(); line != null; line = in.readLine(), i++) {
            String[] numbers = line.split(" ");
            int x = Integer.parseInt(numbers[1]), y = Integer.parseInt(numbers[2]);
            // Column 7 stays put under a mirror, so only other columns tell: column 2 sits at 45
            // unless mirrored. The file's lines must follow the order of level.sprites.
            flipX |= x != 7 && GameScene.level.sprites[i].baseX != 15 + 15 * x;
            flipY |= y != 7 && GameScene.level.sprites[i].baseY != 81 + 15 * y;
        }

        switch (direction) {
            case 'U': return flipY ? DOWN : UP;
            case 'D': return flipY ? UP : DOWN;
            case 'L': return flipX ? RIGHT : LEFT;
            default: return flipX ? LEFT : RIGHT;
        }
    }

    // the level on the board: modes 0 and 2 draw theirs, free play takes them in order
    public int level() {
        // savedSelection 1 is free play.
        return ScrollMenu.savedSelection == 1 ? GameConstants.ZONE_FLAT_TABLE[this.game.levelIndex] : this.game.levelSlots[this.game.levelIndex];
    }

    // closes the first level's message, then waits for the player
    public void enterLevel() {
        this.waitReadyOrMessage();
        // A selected index below the line count means the message is still open.
        if (GameState.gameScene.selectedIndex < GameState.gameScene.messageBox.getLineCount()) {
            this.key(FIRE);
        }

        this.waitReady();
    }

    public void play(String keys) throws Exception {
        for (char k : keys.toCharArray()) {
            this.slide(keyFor(k, this.level()));
        }
    }

    // plays the level to its goal, then on to the next level or scene
    public void solve() throws Exception {
        int index = this.game.levelIndex;
        this.enterLevel();
        this.play(solution(this.level())[0]);
        if (!GameState.gameScene.levelOver) {
            throw new AssertionError("LV" + this.level() + " not ended");
        }

        // Up to 200 frames for the next level to start, then 40 more to let it settle.
        for (int i = 0; i < 200 && this.game.levelIndex == index; i++) {
            this.frame();
        }

        this.frames(40);
    }

    // logo, flags (the language at column, row), loading, sound off, title: the main menu
    public Play toMenu(int column, int row) {
        // -21 is the flags; -14 the sound question, where DOWN picks "off"; -9 the title, left
        // with FIRE.
        this.until(-21, 200);
        for (int i = 0; i < column; i++) {
            this.key(RIGHT);
        }

        for (int i = 0; i < row; i++) {
            this.key(DOWN);
        }

        this.key(SOFT_LEFT);
        this.until(-14, 50);
        this.key(DOWN);
        this.key(SOFT_LEFT);
        this.until(-9, 50);
        this.key(FIRE);
        this.until(-4, 50);
        return this;
    }
}

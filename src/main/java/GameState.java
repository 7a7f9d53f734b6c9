/*
 * Runs the whole game as one full-screen MIDP canvas driven by a state machine of negative scene
 * ids. run() sets the frame pace. Each paint() calls the leave hook of the current scene when
 * another scene is requested. It then gives that scene the keys queued since the last frame,
 * enters the requested scene, ticks it and draws it. Static fields such as sceneId, currentScene,
 * stateTimer, sceneActive, gameScene and stage are shared with ScrollMenu and GameScene. SaveStore
 * holds settings in record 1, high scores in record 2 and progress in record 3.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A Canvas subclass whose paint() is the real frame step; run(), from Runnable, only decides when
 * frames happen, and it stops once running is false.
 */
public class GameState extends Canvas implements Runnable {
    /**
     * The owning MIDlet, used here only for destroyApp when the exit countdown ends.
     */
    private Main main;
    Display display;
    /**
     * Created in loadGameAssets, so it stays null until the loading scene has run.
     */
    public static Random random;
    public boolean running;
    public boolean paused;
    /**
     * Incremented once per tick by updateLogic and reset to 0 on every scene entry; after reaching
     * 2520 it restarts at 0. Scenes test it with % 2 or % 5 to act on a share of frames only.
     */
    public static int frameCounter;
    /**
     * A shared counter whose meaning depends on the scene: ticks shown on the boot logo, blink
     * steps on the title, 20 for an unanswered exit prompt and then the countdown, the help text
     * offset in pixels, the slot loading step and the run-end delay.
     */
    public static int stateTimer;
    public Image logoImage;
    public Image startImage;
    public Image uiFontImage;
    public Image tileImage;
    public Image highlightImage;
    public Image digitImg;
    public Image word3Image;
    public Image talkImage;
    public Image jianImage;
    public Image jian1Image;
    public Image ui6Image;
    public Image allItemImage;
    /**
     * Set to 1 by any mapped key on the title screen; tickTitle then requests scene -4.
     */
    public byte confirmed;
    /**
     * The requested scene. Ticks return -1 to mean "stay", so -1 is never used as a scene id.
     */
    public static int sceneId;
    /**
     * The scene whose enter hook has run and which is ticked, drawn and given keys. It starts at
     * -1 while sceneId is -2, so the first paint enters the boot logo.
     */
    public static int currentScene;
    /**
     * The scene that the resume prompt (-16) returns to, captured by hideNotify.
     */
    public int savedScene;
    public static AssetLoader assetLoader;
    public static GameScene gameScene;
    public static ScrollMenu stage;
    public static SoundPlayer soundPlayer;
    public static SaveStore recordStore;
    /**
     * progressTotal is the number of loading steps, progressDone the steps finished and
     * progressWidth the filled bar width out of 212 pixels.
     */
    public int progressTotal;
    public int progressDone;
    public int progressWidth;
    public boolean soundEnabled;
    /**
     * Its length, 20, is compared with levelIndex to decide whether a slot round ends the run
     * (-20) or goes back to the game.
     */
    public int[] levelSlots;
    public int[] levelBuffer;
    public int[] slotBuffer;
    public WrappedText scrollList;
    public WrappedText sideList;
    public int menuRow;
    public int reservedA;
    /**
     * True while the first answer row of the sound question is highlighted; it becomes
     * soundEnabled on confirm when the volume is above 0.
     */
    public boolean soundChosen;
    public int levelStart;
    /**
     * The options cursor: 0 is the volume row and 1 is the sound on/off row.
     */
    public byte optionRow;
    public boolean soundToggle;
    /**
     * Parallel to scores: entry i names the i-th best score. enterNameEntry keeps both in
     * descending score order.
     */
    public String[] playerNames;
    public String enteredName;
    /**
     * Three indexes into GameConstants.LETTER_SYMBOLS, one for each character of the name being
     * entered.
     */
    public int[] letterIndexes;
    public int letterCursor;
    public int[] scores;
    public int newScore;
    public int newRank;
    public int spareValue;
    public boolean restartFlag;
    public boolean returnFlag;
    public boolean spareFlag;
    public int spareCountA;
    public int spareIndexA;
    public static int tickCount;
    /**
     * The symbols of the three reels, five rows each. Every value indexes
     * GameConstants.INDEX_SEQUENCE, and row 2 of each reel is the row compared by settleBet.
     */
    public int[][] reelStates;
    /**
     * The pixel scroll of each reel within its 80-pixel cell; settleBet treats a reel as settled
     * only at 0.
     */
    public int[] reelOffsets;
    /**
     * An index into GameConstants.REEL_STEPS for each reel; a spin starts at the last index, and
     * braking walks it down to 0.
     */
    public int[] reelSpeeds;
    /**
     * Reels are locked one per key press, in the order 0, 1, 2; settleBet checks only reel 2.
     */
    public boolean[] reelLocked;
    /**
     * -1 until a locked reel next shifts a symbol, then the symbol index in its row 0; it is
     * compared with row 0 to brake from speed 2.
     */
    public int[] reelTargets;
    /**
     * The number of reels locked so far; drawRow draws the light only over the reels from this
     * index on.
     */
    public int stoppedCount;
    public int totalScore;
    public int stageBonus;
    /**
     * stageBonus is the amount carried into the slot round; roundScore is the stake taken from it
     * with the bet bar.
     */
    public int roundScore;
    public boolean spinning;
    public boolean animating;
    public int animIndex;
    public boolean cleared;
    /**
     * 0 before the handle is pulled in bet mode, 1 afterwards while the reels are being locked.
     */
    public int spinStage;
    /**
     * 0 means the round is not settled yet; settleBet fills it in once.
     */
    public int winAmount;
    /**
     * The number of decimal digits in winAmount; 0 means it has not been counted yet.
     */
    public int winDigits;
    public boolean bonusWin;
    public int messageIndex;
    public int resultIndex;
    public int digitPick;
    /**
     * Which of the two choices before a spin is highlighted: 0 enters bet mode and 1 leaves with
     * the bonus untouched.
     */
    public int choiceRow;
    public Image luckySlotImage;
    public Image gbui2Image;
    public Image handleImage;
    public Image girlImage;
    public Image gbuiImage;
    public Image lightImage;
    public Image itemImage;
    public Image ui5Image;
    public Image ui51Image;
    public Image word8Image;
    public Image word90Image;
    public Image xuantiaoImage;
    /**
     * Cycles 0..3 once per tick outside bet mode and indexes GameConstants.ORDER_TABLE to animate
     * the highlighted choice.
     */
    public int hoverFrame;
    /**
     * Set once the player takes the bet choice; keys 4 and 6 then move digitPick, and key 5 runs
     * the reels.
     */
    public boolean digitMode;
    /**
     * The x positions of four horizontal bands moved by scrollStep; drawScrollingBar and
     * drawCurtain draw each band at its own offset.
     */
    public int[] scrollOffsets;
    /**
     * The phase of scrollStep: 0 slides the bands in, 1 to 9 hold them, 10 slides them out, and
     * values above 10 stop all movement.
     */
    public int viewState;
    /**
     * How many bands scrollStep moves; it grows while sliding in and shrinks while sliding out.
     */
    public int visibleCount;
    public int lastIndex;
    public int spareA;
    public int extraCount;
    /**
     * Grown by openIris in steps of 3.
     */
    public int irisSize;
    public int extraIndex;
    public int extraDelta;
    public int extraPos;
    public boolean extraFlag;
    public int extraCounter;
    public Image[] flagImages;
    public Image flagNameImage;
    public Image flagFrameImage;
    /**
     * flagCol (0 or 1) and flagRow (0 to 4) choose the language as flagCol * 5 + flagRow.
     */
    public int flagCol;
    public int flagRow;
    /**
     * True when progress record 3 exists at load time or saveRecords has written it.
     */
    public boolean hasSave;
    public static BitmapFont textRenderer;
    private Image spareImage;
    /**
     * The length of the slot loading sequence in ticks; tickSlotLoading counts its stage limits
     * back from this value.
     */
    public int phaseTicks;
    /**
     * While true, playSound leaves the current player alone.
     */
    public static boolean soundHalted;
    /**
     * A countdown decremented every tick; title and spin music restart only at 0, so the resume
     * prompt sets it to 100 to hold music back.
     */
    public int soundMode;
    /**
     * 0 or 2. It moves the two name-entry arrows two pixels further apart on alternate even
     * frames.
     */
    public int blinkState;
    /**
     * Index 0 is drawn by drawBaseBg (the pause menu), 1 by drawSideBars and 2 by drawBackdrop;
     * all three are loaded in loadGameAssets.
     */
    public Image[] baseImages;
    /**
     * The frames left on the win banner: settleBet sets 25, tickSpin counts down and ends the spin
     * at 0.
     */
    public int winTimer;
    /**
     * Selects the top (0) or bottom (1) half of the LUCKYSLOT image.
     */
    public int animFrame;
    /**
     * scrollDown and scrollUp stay set while key 8 or key 2 is held on the help panel; scrollTotal
     * is the length of the scroll thumb.
     */
    public boolean scrollDown;
    public boolean scrollUp;
    public int scrollTotal;
    public int scrollPos;
    /**
     * The sideList line shown in the dialog. When it equals sideList.getLineCount() the dialog is
     * closed and the choice keys take over.
     */
    public int listIndex;
    /**
     * The level reached in the run. It is restored from record 3 and compared with 5, with
     * multiples of 5 and with levelSlots.length.
     */
    public int levelIndex;
    public int mapNumber;
    public int movesLeft;
    public boolean boardReady;
    /**
     * The raw code of the latest press or release, before KeyMap maps it.
     */
    public static int lastKey;
    /**
     * 0 means sound off. It is saved as the only byte of record 1. volumeChoice is the copy edited
     * on the options screen, moved in steps of 2 between 0 and 10.
     */
    public byte volumeLevel;
    public byte volumeChoice;
    /**
     * True while a GameScene is in play and must survive leaving scene -5, for example for the
     * pause menu. releaseScene and releaseGameScene free the scene only when this is false, and
     * startGameScene builds one only when it is false.
     */
    public static boolean sceneActive;
    /**
     * The start time of the current frame in milliseconds, used by run() to pace frames.
     */
    private static long lastFrameTime;
    private static long spareTime;
    /**
     * The y positions of the scrolling credit lines, moved by tickCredits.
     */
    public int[] itemPositions;
    public boolean quitChosen;
    /**
     * 1 after this class has started looping music, 0 otherwise; ticks that want silence stop the
     * player when it is not 0.
     */
    public byte soundState;
    /**
     * keyIndex is the read position and keyCount the number of events written to keyQueue since
     * the last dispatch.
     */
    private int keyIndex;
    private int keyCount;
    // queued key events: [type, key], type 1 = pressed, 2 = released
    private int[][] keyQueue;

    /**
     * Builds the fixed-size arrays and helper objects, then sets currentScene to -1 and sceneId to
     * -2 so the first paint enters the boot logo. language stays 0 until the flag screen. The "aj"
     * image is loaded now because drawCornerIcon uses it on the early screens. resume() sets
     * running so that run() will loop.
     */
    public GameState(Main main, Display display) {
        this.levelSlots = new int[20];
        this.levelBuffer = new int[20];
        this.slotBuffer = new int[6];
        // Five default high-score entries, each scored 0.
        this.playerNames = new String[]{"com", "com", "com", "com", "com"};
        this.letterIndexes = new int[]{0, 0, 0};
        this.scores = new int[]{0, 0, 0, 0, 0};
        this.reelStates = new int[3][5];
        this.reelOffsets = new int[3];
        this.reelSpeeds = new int[3];
        this.reelLocked = new boolean[3];
        this.reelTargets = new int[3];
        this.scrollOffsets = new int[4];
        this.visibleCount = 1;
        this.flagImages = new Image[10];
        this.baseImages = new Image[3];
        this.display = display;
        this.main = main;
        this.levelIndex = 0;
        currentScene = -1;
        sceneId = -2;
        this.keyCount = 0;
        this.keyQueue = new int[5][2];
        assetLoader = new AssetLoader();
        this.scrollList = new WrappedText();
        this.sideList = new WrappedText();
        soundPlayer = new SoundPlayer(0);
        soundHalted = false;
        sceneActive = false;
        // Full-screen mode is set before drawing; every drawing routine assumes a 240 by 320 area.
        this.setFullScreenMode(true);
        this.soundState = 0;
        this.returnFlag = false;
        this.language = 0;
        this.uiFontImage = assetLoader.loadImage("aj");
        this.resume();
    }

    /**
     * Indexes GameConstants.LANGUAGE_NAMES and CHAR_TABLES and is appended to several image names;
     * the flag screen chooses it.
     */
    public int language;

    /**
     * Frees the game scene only when it is not marked active; tickExit calls this before
     * destroying the app.
     */
    public void releaseScene() {
        if (!sceneActive && gameScene != null) {
            gameScene.releaseResources();
            gameScene = null;
        }

    }

    public void resume() {
        this.running = true;
        this.paused = false;
    }

    /**
     * Clearing running makes run() leave its loop after the current pass.
     */
    public void pause() {
        this.running = false;
    }

    /**
     * MIDP calls this when the canvas leaves the screen. It freezes frames and releases the sound
     * player. It remembers the current scene, unless that scene is the resume prompt itself, so
     * hiding the canvas twice still returns to the right place.
     */
    protected void hideNotify() {
        this.paused = true;
        if (this.soundEnabled) {
            if (soundPlayer != null) {
                soundPlayer.release();
            }

            this.soundState = 0;
        }

        if (sceneId != -16) {
            this.savedScene = sceneId;
        }

    }

    /**
     * When the canvas comes back, play resumes through the resume prompt, except on the boot logo
     * (-2) and the flag screen (-21), which carry on directly.
     */
    protected void showNotify() {
        if (sceneId != -2 && sceneId != -21) {
            sceneId = -16;
        }

        this.paused = false;
    }

    /**
     * While paused, the loop only re-checks its flags. Each frame requests a repaint and forces it
     * to run at once with serviceRepaints, except on the exit scene (-7), where the repaint is
     * only queued. It then yields until 62 ms have passed since the frame began and sleeps 10 ms,
     * so each frame takes at least about 72 ms.
     */
    public void run() {
        while(this.running) {
            if (!this.paused) {
                lastFrameTime = System.currentTimeMillis();
                this.repaint();
                if (currentScene != -7) {
                    this.serviceRepaints();
                }

                while(System.currentTimeMillis() - lastFrameTime < 62L) {
                    Thread.yield();
                }

                try {
                    Thread.sleep(10L);
                } catch (Exception e) {
                }
            }
        }

    }

    /**
     * First, while scene -5 is requested and a game scene exists, it calls gameScene.update()
     * every frame. Then, if a different scene is requested, it resets frameCounter, runs that
     * scene's enter hook and records it as current. An enter hook may itself write sceneId, as
     * enterNameEntry does; the next paint handles that request.
     */
    public void updateState() {
        if (sceneId == -5 && gameScene != null) {
            gameScene.update();
        }

        if (sceneId != currentScene) {
            frameCounter = 0;
            switch(sceneId) {
            case -21:
                this.loadFlagAssets();
                break;
            case -20:
                this.enterRunEnd();
                break;
            case -19:
                this.enterSlotLoading();
                break;
            case -18:
                this.enterScoreList();
                break;
            case -17:
                this.enterNameEntry();
                break;
            case -16:
                this.enterResume();
                break;
            case -15:
                this.enterSpare();
                break;
            case -14:
                this.enterSoundQuestion();
                break;
            case -13:
                this.enterPause();
                break;
            case -12:
                this.enterSpin();
                break;
            case -11:
                this.initPanel();
                break;
            case -10:
                this.enterOptions();
                break;
            case -9:
                this.enterTitle();
                break;
            case -8:
                this.enterCredits();
                break;
            case -7:
                this.enterExit();
                break;
            case -6:
                this.enterQuitConfirm();
                break;
            case -5:
                this.startGameScene();
                break;
            case -4:
                stage.enter();
                break;
            case -3:
                this.resetState();
                break;
            case -2:
                this.resetTimer();
            }

            // It is set after the enter hook, so an enter hook that writes sceneId leaves a change
            // pending for the next frame.
            currentScene = sceneId;
        }

    }

    /**
     * Advances the shared frame counters and ticks the current scene. A tick's return value other
     * than -1 becomes the next requested scene, so it is acted on in the next paint.
     */
    public void updateLogic() {
        int nextScene = -1;
        // The counter goes 0, 1, …, 2520 and then back to 0.
        if (frameCounter < 2520) {
            ++frameCounter;
        } else {
            frameCounter = 0;
        }

        if (this.soundMode > 0) {
            --this.soundMode;
        }

        switch(currentScene) {
        case -21:
            nextScene = this.flagTick();
            break;
        case -20:
            nextScene = this.tickRunEnd();
            break;
        case -19:
            nextScene = this.tickSlotLoading();
            break;
        case -18:
            nextScene = this.tickScores();
            break;
        case -17:
            nextScene = this.tickBlink();
            break;
        case -16:
            nextScene = this.tickResume();
            break;
        case -15:
            nextScene = this.tickNothing();
            break;
        case -14:
            nextScene = this.tickSoundQuestion();
            break;
        case -13:
            nextScene = this.tickPause();
            break;
        case -12:
            nextScene = this.tickSpin();
            break;
        case -11:
            nextScene = this.tickPanel();
            break;
        case -10:
            nextScene = this.tickOptions();
            break;
        case -9:
            nextScene = this.tickTitle();
            break;
        case -8:
            nextScene = this.tickCredits();
            break;
        case -7:
            nextScene = this.tickExit();
            break;
        case -6:
            nextScene = this.tickQuitConfirm();
            break;
        case -5:
            nextScene = this.tickGameScene();
            break;
        case -4:
            nextScene = stage.updateScroll();
            break;
        case -3:
            nextScene = this.startLoad();
            break;
        case -2:
            nextScene = this.logoTick();
        }

        // -1 keeps the request as it is; several ticks write sceneId themselves and return -1.
        if (nextScene != -1) {
            sceneId = nextScene;
        }

    }

    /**
     * The order matters. The leave hook runs while currentScene still names the old scene. Keys go
     * to the scene that was current when the frame began, even after a handler asks for a change.
     * The enter hook runs before the first tick, so the tick finds its state ready.
     */
    protected void paint(Graphics g) {
        this.switchPending();
        this.dispatchKeys();
        this.updateState();
        this.updateLogic();
        // Resets the clip, because most draw routines leave a narrow clip behind.
        g.setClip(0, 0, 240, 320);
        switch(currentScene) {
        case -21:
            this.drawFlagBoard(g);
            break;
        case -20:
            this.drawRunEnd(g);
            break;
        case -19:
            this.drawSlotLoading(g);
            break;
        case -18:
            this.drawScores(g);
            break;
        case -17:
            this.drawNameEntry(g);
            break;
        case -16:
            this.drawResume(g);
            break;
        case -15:
            this.drawSplash(g);
            break;
        case -14:
            this.drawSoundQuestion(g);
            break;
        case -13:
            this.drawPause(g);
            break;
        case -12:
            this.drawSpinPanel(g);
            break;
        case -11:
            this.drawPanel(g);
            break;
        case -10:
            this.drawOptions(g);
            break;
        case -9:
            this.drawStartScreen(g);
            break;
        case -8:
            this.drawCredits(g);
            break;
        case -7:
            this.drawExit(g);
            break;
        case -6:
            this.drawQuitConfirm(g);
            break;
        case -5:
            this.drawGameScene(g);
            break;
        case -4:
            stage.paint(g);
            break;
        case -3:
            this.drawLoadProgress(g);
            break;
        case -2:
            this.drawBootLogo(g);
        }

    }

    /**
     * Runs the leave hook of the scene being left. currentScene is not changed here; updateState
     * does that later in the same paint.
     */
    public void switchPending() {
        if (sceneId != currentScene) {
            switch(currentScene) {
            case -12:
                this.leaveSpin();
                break;
            case -9:
                this.releaseStartImages();
                break;
            case -7:
                this.leaveExit();
                break;
            case -6:
                this.leaveQuitConfirm();
                break;
            case -5:
                this.releaseGameScene();
                break;
            case -4:
                stage.update();
                break;
            case -3:
                this.releaseLogo();
                break;
            case -2:
                this.blankLogo();
            }

        }
    }

    /**
     * Runs on the UI event thread. It stores a press (type 1) with its mapped key. At most five
     * events fit between two frames; later ones are dropped until dispatchKeys empties the queue.
     */
    public void keyPressed(int keyCode) {
        lastKey = keyCode;
        if (this.keyCount < 5) {
            this.keyQueue[this.keyCount][0] = 1;
            this.keyQueue[this.keyCount++][1] = KeyMap.mapKeyCode(keyCode);
        }

    }

    /**
     * Same as keyPressed, but it stores a release (type 2).
     */
    public void keyReleased(int keyCode) {
        lastKey = keyCode;
        if (this.keyCount < 5) {
            this.keyQueue[this.keyCount][0] = 2;
            this.keyQueue[this.keyCount++][1] = KeyMap.mapKeyCode(keyCode);
        }

    }

    /**
     * Replays the queued events, in arrival order, to the press or release handler of
     * currentScene. Scene -3, like any id without a case, takes the default branch and its events
     * are dropped. keyCount is cleared at the end, so no event is carried into the next frame.
     */
    public void dispatchKeys() {
        this.keyIndex = 0;
        switch(currentScene) {
        case -21:
            while(this.keyIndex < this.keyCount) {
                if (this.keyQueue[this.keyIndex][0] == 1) {
                    this.handleFlagKey(this.keyQueue[this.keyIndex++][1]);
                    continue;
                }
                this.handleFlagKeyUp(this.keyQueue[this.keyIndex++][1]);
            }
            break;
        case -20:
            while(this.keyIndex < this.keyCount) {
                if (this.keyQueue[this.keyIndex][0] == 1) {
                    this.handleRunEndKey(this.keyQueue[this.keyIndex++][1]);
                    continue;
                }
                this.handleRunEndKeyUp(this.keyQueue[this.keyIndex++][1]);
            }
            break;
        case -19:
            while(this.keyIndex < this.keyCount) {
                if (this.keyQueue[this.keyIndex][0] == 1) {
                    this.handleSlotLoadingKey(this.keyQueue[this.keyIndex++][1]);
                    continue;
                }
                this.handleSlotLoadingKeyUp(this.keyQueue[this.keyIndex++][1]);
            }
            break;
        case -18:
            while(this.keyIndex < this.keyCount) {
                if (this.keyQueue[this.keyIndex][0] == 1) {
                    this.handleScoresKey(this.keyQueue[this.keyIndex++][1]);
                    continue;
                }
                this.handleScoresKeyUp(this.keyQueue[this.keyIndex++][1]);
            }
            break;
        case -17:
            while(this.keyIndex < this.keyCount) {
                if (this.keyQueue[this.keyIndex][0] == 1) {
                    this.handleNameKey(this.keyQueue[this.keyIndex++][1]);
                    continue;
                }
                this.handleNameKeyUp(this.keyQueue[this.keyIndex++][1]);
            }
            break;
        case -16:
            while(this.keyIndex < this.keyCount) {
                if (this.keyQueue[this.keyIndex][0] == 1) {
                    this.handleResumeKey(this.keyQueue[this.keyIndex++][1]);
                    continue;
                }
                this.handleResumeKeyUp(this.keyQueue[this.keyIndex++][1]);
            }
            break;
        case -15:
            while(this.keyIndex < this.keyCount) {
                if (this.keyQueue[this.keyIndex][0] == 1) {
                    this.handleSplashKey(this.keyQueue[this.keyIndex++][1]);
                    continue;
                }
                this.handleSplashNone(this.keyQueue[this.keyIndex++][1]);
            }
            break;
        case -14:
            while(this.keyIndex < this.keyCount) {
                if (this.keyQueue[this.keyIndex][0] == 1) {
                    this.handleSoundQuestionKey(this.keyQueue[this.keyIndex++][1]);
                    continue;
                }
                this.handleSoundQuestionKeyUp(this.keyQueue[this.keyIndex++][1]);
            }
            break;
        case -13:
            while(this.keyIndex < this.keyCount) {
                if (this.keyQueue[this.keyIndex][0] == 1) {
                    this.handlePauseKey(this.keyQueue[this.keyIndex++][1]);
                    continue;
                }
                this.handlePauseKeyUp(this.keyQueue[this.keyIndex++][1]);
            }
            break;
        case -12:
            while(this.keyIndex < this.keyCount) {
                if (this.keyQueue[this.keyIndex][0] == 1) {
                    this.handleSpinKey(this.keyQueue[this.keyIndex++][1]);
                    continue;
                }
                this.handleSpinKeyUp(this.keyQueue[this.keyIndex++][1]);
            }
            break;
        case -11:
            while(this.keyIndex < this.keyCount) {
                if (this.keyQueue[this.keyIndex][0] == 1) {
                    this.onScrollKeyDown(this.keyQueue[this.keyIndex++][1]);
                    continue;
                }
                this.onScrollKeyUp(this.keyQueue[this.keyIndex++][1]);
            }
            break;
        case -10:
            while(this.keyIndex < this.keyCount) {
                if (this.keyQueue[this.keyIndex][0] == 1) {
                    this.handleOptionKey(this.keyQueue[this.keyIndex++][1]);
                    continue;
                }
                this.handleOptionKeyUp(this.keyQueue[this.keyIndex++][1]);
            }
            break;
        case -9:
            while(this.keyIndex < this.keyCount) {
                if (this.keyQueue[this.keyIndex][0] == 1) {
                    this.handleTitleKey(this.keyQueue[this.keyIndex++][1]);
                    continue;
                }
                this.handleTitleKeyUp(this.keyQueue[this.keyIndex++][1]);
            }
            break;
        case -8:
            while(this.keyIndex < this.keyCount) {
                if (this.keyQueue[this.keyIndex][0] == 1) {
                    this.handleCreditsKey(this.keyQueue[this.keyIndex++][1]);
                    continue;
                }
                this.handleCreditsKeyUp(this.keyQueue[this.keyIndex++][1]);
            }
            break;
        case -7:
            while(this.keyIndex < this.keyCount) {
                if (this.keyQueue[this.keyIndex][0] == 1) {
                    this.handleExitKey(this.keyQueue[this.keyIndex++][1]);
                    continue;
                }
                this.handleExitKeyUp(this.keyQueue[this.keyIndex++][1]);
            }
            break;
        case -6:
            while(this.keyIndex < this.keyCount) {
                if (this.keyQueue[this.keyIndex][0] == 1) {
                    this.handleQuitConfirmKey(this.keyQueue[this.keyIndex++][1]);
                    continue;
                }
                this.handleQuitConfirmKeyUp(this.keyQueue[this.keyIndex++][1]);
            }
            break;
        case -5:
            while(this.keyIndex < this.keyCount) {
                if (this.keyQueue[this.keyIndex][0] == 1) {
                    this.handleGameKey(this.keyQueue[this.keyIndex++][1]);
                    continue;
                }
                this.handleGameKeyUp(this.keyQueue[this.keyIndex++][1]);
            }
            break;
        case -4:
            while(this.keyIndex < this.keyCount) {
                if (this.keyQueue[this.keyIndex][0] == 1) {
                    stage.handleKey(this.keyQueue[this.keyIndex++][1]);
                    continue;
                }
                stage.keyReleased(this.keyQueue[this.keyIndex++][1]);
            }
            break;
        case -2:
            while(this.keyIndex < this.keyCount) {
                if (this.keyQueue[this.keyIndex][0] == 1) {
                    this.handleLogoKey(this.keyQueue[this.keyIndex++][1]);
                    continue;
                }
                this.handleLogoKeyUp(this.keyQueue[this.keyIndex++][1]);
            }
            break;
        default:
            break;
        }

        this.keyCount = 0;
    }

    private void resetTimer() {
        stateTimer = 0;
    }

    /**
     * Loads Logo1 on the first tick and Logo3 at tick 40. It counts stateTimer up to 61 and then
     * requests the flag screen (-21). If an image fails to load and stays null, it goes to the
     * flag screen at once.
     */
    private int logoTick() {
        if (stateTimer == 0) {
            this.logoImage = assetLoader.loadImage("Logo1");
        } else if (stateTimer == 40) {
            this.logoImage = assetLoader.loadImage("Logo3");
        }

        if (this.logoImage != null && stateTimer <= 60) {
            ++stateTimer;
            return -1;
        } else {
            return -21;
        }
    }

    private void drawBootLogo(Graphics g) {
        if (this.logoImage != null) {
            g.setColor(16777215);
            g.fillRect(0, 0, 240, 320);
            // (240 - w) >> 1 centres the image, because minus binds tighter than shift; anchor 20
            // is TOP|LEFT.
            g.drawImage(this.logoImage, 240 - this.logoImage.getWidth() >> 1, 320 - this.logoImage.getHeight() >> 1, 20);
        }
    }

    private void blankLogo() {
    }

    private void handleLogoKey(int key) {
    }

    private void handleLogoKeyUp(int key) {
    }

    /**
     * 8 matches the eight tickProgress calls in loadGameAssets, so the bar ends at the full 212
     * pixels.
     */
    private void resetState() {
        this.progressTotal = 8;
        this.progressDone = 0;
        this.progressWidth = 0;
    }

    /**
     * All loading happens inside this single tick; the next scene is the sound question (-14).
     */
    private int startLoad() {
        this.loadGameAssets();
        return -14;
    }

    /**
     * Draws a framed bar whose columns follow a triangle wave of greys, repeating every 64 pixels.
     * Column 0 gets 64 + (32 << 2) = 192, column 32 gets 64, and column 63 gets 64 + (31 << 2) =
     * 188.
     */
    private void drawLoadProgress(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setColor(16777215);
        g.drawRect(12, 162, 216, 12);

        for(int column = 0; column < this.progressWidth; ++column) {
            int shade = 64 + (Math.abs(32 - (column & 63)) << 2);
            g.setColor(shade, shade, shade);
            g.fillRect(14 + column, 164, 1, 9);
        }

    }

    private void releaseLogo() {
    }

    /**
     * Recomputes the filled width, for example 3 of 8 steps gives 3 * 212 / 8 = 79 pixels, and
     * queues a repaint.
     */
    public void tickProgress() {
        ++this.progressDone;
        this.progressWidth = this.progressDone * 212 / this.progressTotal;
        this.repaint();
    }

    /**
     * The order matters. The text table is parsed first so that Layout strings exist before any
     * screen reads them. The SaveStore exists before loadRecords and the reads of records 1 and 3.
     * soundPlayer receives the stored volume. Each tickProgress marks one of the eight steps
     * counted by resetState.
     */
    public void loadGameAssets() {
        this.tickProgress();
        stage = new ScrollMenu(this);
        this.logoImage = null;
        this.tickProgress();
        // Mode 1 keeps the first four bytes of the file; only mode 0 skips them.
        this.parseTextTable(this.readTextFile(GameConstants.LANGUAGE_NAMES[this.language], 1));
        this.tickProgress();
        recordStore = new SaveStore("Game");
        this.xuantiaoImage = assetLoader.loadImage("xuantiao");
        this.tileImage = assetLoader.loadImage("word2" + this.language);
        this.highlightImage = assetLoader.loadImage("word" + this.language);
        this.tickProgress();
        textRenderer = new BitmapFont();
        Image glyphs = assetLoader.loadImage(GameConstants.LANGUAGE_NAMES[this.language]);
        textRenderer.loadGlyphStrip(glyphs, 7, 11);
        textRenderer.configure(0, 26, 36, GameConstants.CHAR_TABLES[this.language]);
        this.digitImg = assetLoader.loadImage("UI4");
        this.word3Image = assetLoader.loadImage("word3" + this.language);
        this.talkImage = assetLoader.loadImage("talk");
        this.girlImage = assetLoader.loadImage("girl");
        this.tickProgress();

        for(int index = 0; index < 3; ++index) {
            this.baseImages[index] = assetLoader.loadImage("baseMap" + index);
        }

        this.jianImage = assetLoader.loadImage("jian");
        this.jian1Image = assetLoader.loadImage("jian1");
        this.ui6Image = assetLoader.loadImage("UI6");
        this.allItemImage = assetLoader.loadImage("allItem");
        this.tickProgress();
        // loadRecords fills the high-score table from record 2. levelStart copies levelIndex,
        // which no code shown here has changed since the constructor set it to 0.
        this.loadRecords();
        this.levelStart = this.levelIndex;
        random = new Random();
        if (recordStore.read(3) != null) {
            this.hasSave = true;
        } else {
            this.hasSave = false;
        }

        this.tickProgress();
        // Record 1 holds one byte, the volume. When it is missing, the defaults (volume 4, sound
        // on) are applied and written back. A stored 0 means sound off, because no separate on/off
        // flag is kept.
        byte[] settings = recordStore.read(1);
        if (settings == null) {
            byte[] defaults = new byte[1];
            this.soundEnabled = true;
            this.volumeLevel = 4;
            defaults[0] = this.volumeLevel;
            soundPlayer.setVolume(this.volumeLevel);
            recordStore.write(1, defaults);
        } else {
            this.volumeLevel = settings[0];
            if (this.volumeLevel > 0) {
                this.soundEnabled = true;
                soundPlayer.setVolume(this.volumeLevel);
            } else {
                this.soundEnabled = false;
            }
        }

        this.tickProgress();
    }

    /**
     * The enter hook of scene -5. When a scene is already marked active, as when returning from
     * the pause menu, that scene is kept. Otherwise it frees any leftover scene and drops the
     * references to the slot-round images. It then builds a new GameScene, runs one update and
     * marks it active.
     */
    private void startGameScene() {
        if (!sceneActive) {
            if (gameScene != null) {
                gameScene.releaseResources();
                gameScene = null;
            }

            this.luckySlotImage = null;
            this.gbui2Image = null;
            this.handleImage = null;
            this.gbuiImage = null;
            this.lightImage = null;
            this.itemImage = null;
            this.ui5Image = null;
            this.ui51Image = null;
            this.word8Image = null;
            this.word90Image = null;
            gameScene = new GameScene(this);
            gameScene.update();
            sceneActive = true;
        }
    }

    /**
     * These delegates rely on gameScene having been created by startGameScene.
     */
    private int tickGameScene() {
        return gameScene.updateState();
    }

    private void drawGameScene(Graphics g) {
        gameScene.render(g);
    }

    /**
     * The leave hook of scene -5. It frees the scene only after something has cleared sceneActive,
     * such as quitting or finishing a level; going to the pause menu keeps the scene.
     */
    private void releaseGameScene() {
        if (!sceneActive) {
            gameScene.releaseResources();
            gameScene = null;
        }
    }

    private void handleGameKey(int key) {
        gameScene.handleKey(key);
    }

    private void handleGameKeyUp(int key) {
        gameScene.handleKeyRelease(key);
    }

    /**
     * The highlight starts on the second answer row, the one drawn with noText.
     */
    public void enterQuitConfirm() {
        this.quitChosen = false;
    }

    public int tickQuitConfirm() {
        return -1;
    }

    public void leaveQuitConfirm() {
    }

    public void drawQuitConfirm(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(1971015);
        g.fillRect(0, 0, 240, 320);
        this.drawBackdrop(g);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(313249);
        // The frame outlines the highlighted answer: y 157 encloses yesText, drawn at 160, and y
        // 177 encloses noText, drawn at 180.
        if (!this.quitChosen) {
            g.drawRect(-1, 177, 241, 16);
        } else {
            g.drawRect(-1, 157, 241, 16);
        }

        g.setColor(16777215);
        textRenderer.drawText(g, Layout.quitQuestion, 120, 140, 17);
        textRenderer.drawText(g, Layout.yesText, 120, 160, 17);
        textRenderer.drawText(g, Layout.noText, 120, 180, 17);
        GraphicsUtil.drawCornerIcon(g, this.uiFontImage, Layout.softKeys[0], 1);
        GraphicsUtil.drawCornerIcon(g, this.uiFontImage, Layout.softKeys[1], 2);
    }

    /**
     * Keys 2 and 8 both toggle between the two answers. Key 3 goes back to the pause menu (-13).
     * Key 10 on the first answer ends the game: it frees the active scene, resets the menu
     * selection and ScrollMenu state, and opens the menu (-4). Key 10 on the second answer returns
     * to the pause menu.
     */
    public void handleQuitConfirmKey(int key) {
        switch(key) {
        case 2:
        case 8:
            if (this.quitChosen) {
                this.quitChosen = false;
            } else {
                this.quitChosen = true;
            }

            return;
        case 3:
            sceneId = -13;
            return;
        case 10:
            if (this.quitChosen) {
                if (sceneActive) {
                    if (gameScene != null) {
                        gameScene.releaseResources();
                        gameScene = null;
                    }

                    sceneActive = false;
                }

                this.returnFlag = false;
                this.menuRow = 0;
                ScrollMenu.selected = 0;
                stage.scrollOffset = 0;
                this.restartFlag = false;
                ScrollMenu.stage = 0;
                sceneId = -4;
            } else {
                sceneId = -13;
            }
        default:
        }
    }

    public void handleQuitConfirmKeyUp(int key) {
    }

    /**
     * stateTimer 20 means the exit question is waiting for an answer.
     */
    private void enterExit() {
        stateTimer = 20;
        this.scrollList.setText(Layout.exitQuestion);
        this.scrollList.setSize(240, 320);
    }

    /**
     * The countdown runs only while stateTimer is between 1 and 19, so 20 holds the prompt.
     * Confirming sets it to 19, and 19 ticks later it reaches 0: the game scene is released, the
     * loop stops and the MIDlet is destroyed.
     */
    private int tickExit() {
        if (this.soundEnabled && this.soundState != 0) {
            soundPlayer.stop();
            this.soundState = 0;
        }

        if (stateTimer > 0 && stateTimer < 20) {
            --stateTimer;
            if (stateTimer == 0) {
                this.releaseScene();
                this.pause();
                this.main.destroyApp(true);
            }
        }

        return -1;
    }

    private void drawExit(Graphics g) {
        g.setColor(1971015);
        g.fillRect(0, 0, 240, 320);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        this.drawBackdrop(g);
        g.setColor(16777215);
        // Soft-key icons are drawn only while the question waits for an answer.
        if (stateTimer == 20) {
            this.scrollList.paintParagraph(g, 0, 0, 16777215, 0);
            GraphicsUtil.drawCornerIcon(g, this.uiFontImage, Layout.softKeys[0], 1);
            GraphicsUtil.drawCornerIcon(g, this.uiFontImage, Layout.softKeys[1], 2);
        } else {
            this.scrollList.paintParagraph(g, 0, 0, 16777215, 0);
        }

    }

    private void leaveExit() {
    }

    /**
     * Both keys act only while stateTimer is 20, so presses during the goodbye countdown do
     * nothing. Key 3 goes back to the menu. Key 10 shows the goodbye text and starts the
     * countdown.
     */
    private void handleExitKey(int key) {
        switch(key) {
        case 3:
            if (stateTimer == 20) {
                sceneId = -4;
            }
            break;
        case 10:
            if (stateTimer == 20) {
                --stateTimer;
                this.scrollList.setText(Layout.goodbyeText);
            }
        }

    }

    private void handleExitKeyUp(int key) {
    }

    private void enterCredits() {
        if (this.itemPositions == null) {
            this.itemPositions = new int[Layout.creditLines.length];
        }

        for(int line = 0; line < this.itemPositions.length - 1; ++line) {
            this.itemPositions[line] = 243 + 20 * line + 30;
        }

    }

    /**
     * Moves each line up one pixel per tick. A line that has passed y -16 is placed back at 300,
     * so the credits keep cycling until key 10.
     */
    private int tickCredits() {
        if (this.soundEnabled && this.soundState != 0) {
            soundPlayer.stop();
            this.soundState = 0;
        }

        for(int line = 0; line < this.itemPositions.length - 1; ++line) {
            if (this.itemPositions[line] > -16) {
                --this.itemPositions[line];
            } else {
                this.itemPositions[line] = 300;
            }
        }

        return -1;
    }

    private void drawCredits(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(1971015);
        g.fillRect(0, 0, 240, 320);
        this.drawBackdrop(g);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(16777215);
        // Credit text is clipped to the band from y 95 to y 275; lines enter and leave behind that
        // edge.
        g.setClip(0, 95, 240, 180);

        for(int line = 0; line < this.itemPositions.length - 1; ++line) {
            textRenderer.drawText(g, Layout.creditLines[line], 120, 10 + this.itemPositions[line], 17);
        }

        GraphicsUtil.drawCornerIcon(g, this.uiFontImage, Layout.softKeys[0], 1);
    }

    private void handleCreditsKey(int key) {
        switch(key) {
        case 10:
            sceneId = -4;
            break;
        default:
            break;
        }

    }

    private void handleCreditsKeyUp(int key) {
    }

    private void enterTitle() {
        stateTimer = 0;
        this.confirmed = 0;
    }

    private void releaseStartImages() {
        this.logoImage = null;
        this.startImage = null;
    }

    /**
     * The title images are loaded on the first tick because releaseStartImages drops them whenever
     * the title is left. Music track 1 starts looping only when sound is on, it is not already
     * playing and the resume delay soundMode has run out.
     */
    private int tickTitle() {
        if (this.logoImage == null) {
            this.logoImage = assetLoader.loadImage("title");
            this.startImage = assetLoader.loadImage("start" + this.language);
        }

        if (this.soundEnabled && this.soundState != 1 && this.soundMode == 0) {
            this.playSound(1);
            soundPlayer.play(-1);
            this.soundState = 1;
        }

        // stateTimer advances every fifth frame, and drawStartScreen shows the start image only
        // when it is even, so the prompt blinks in five-frame steps.
        if (frameCounter % 5 == 0) {
            ++stateTimer;
        }

        if (this.confirmed == 1) {
            return -4;
        } else {
            return -1;
        }
    }

    private void drawStartScreen(Graphics g) {
        if (this.logoImage != null && this.startImage != null) {
            g.setClip(0, 0, 240, 320);
            g.drawImage(this.logoImage, 0, 0, 0);
            if (stateTimer % 2 == 0) {
                // The start image is centred horizontally, with its top at 320 minus twice its
                // height.
                g.drawImage(this.startImage, 240 - this.startImage.getWidth() >> 1, 320 - (this.startImage.getHeight() << 1), 20);
            }
        }
    }

    private void handleTitleKey(int key) {
        // -1 is excluded here; any other mapped key confirms the title.
        if (key != -1) {
            this.confirmed = 1;
        }

    }

    private void handleTitleKeyUp(int key) {
    }

    /**
     * Blacks out everything except a stepped, roughly round hole centred at (centerX, centerY). A
     * depth of 0 or less covers the whole screen. The arrays hold 1000 steps, so depth * 3 + 3
     * must not exceed 1000.
     */
    public void drawIris(Graphics g, int centerX, int centerY, int depth) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        if (depth > 0) {
            int edgeX = centerX;
            int[] widths = new int[1000];
            int[] heights = new int[1000];

            // Step sizes: one step of width 0, one of width depth, depth steps of width 2, depth
            // steps of width 1 and height 1, depth steps of height 2, and a final step of height
            // depth. In total the steps measure 5 * depth across and 5 * depth + 2 down.
            for(int step = 0; step < depth * 3 + 3; ++step) {
                if (step == 0) {
                    widths[step] = 0;
                    heights[step] = 1;
                } else if (step == 1) {
                    widths[step] = depth;
                    heights[step] = 1;
                } else if (step == depth * 3 + 2) {
                    widths[step] = 1;
                    heights[step] = depth;
                } else if (step < depth + 2) {
                    widths[step] = 2;
                    heights[step] = 1;
                } else if (step < depth * 2 + 2) {
                    widths[step] = 1;
                    heights[step] = 1;
                } else if (step < depth * 3 + 2) {
                    widths[step] = 1;
                    heights[step] = 2;
                }
            }

            int offsetY = 0;
            int offsetX = 0;
            int total = 0;

            for(int step = 0; step < depth * 3 + 3; ++step) {
                total += heights[step];
            }

            // span is the full height of the hole. For depth 2 the heights sum to 12, so span is
            // 24 and the hole is 10 pixels wide on each side of its middle.
            int span = total * 2;

            for(int step = 0; step < depth * 3 + 3; ++step) {
                // The offsets are rebuilt by summing all earlier steps, then reset after drawing.
                // Step k is therefore indented by the sum of the widths and heights of steps 0 to
                // k-1.
                for(int previous = 0; previous < step; ++previous) {
                    offsetX += widths[previous];
                    offsetY += heights[previous];
                }

                // Four bars per step: a left and a right bar in the top half, mirrored in the
                // bottom half. Right bars are 240 wide and rely on the screen edge to cut them
                // off.
                g.fillRect(0, centerY - (span >> 1) + offsetY, edgeX - offsetX, heights[step]);
                g.fillRect(0, centerY - (span >> 1) + span - offsetY - heights[step], edgeX - offsetX, heights[step]);
                g.fillRect(edgeX + offsetX, centerY - (span >> 1) + offsetY, 240, heights[step]);
                g.fillRect(edgeX + offsetX, centerY - (span >> 1) + span - offsetY - heights[step], 240, heights[step]);
                offsetY = 0;
                offsetX = 0;
            }

            // Covers the full rows above and below the hole.
            g.fillRect(0, 0, 240, centerY - (span >> 1));
            g.fillRect(0, (span >> 1) + centerY, 240, 320);
        } else {
            g.fillRect(0, 0, 240, 320);
        }

    }

    /**
     * Grows by 3 per call while active, stopping at the first value not below limit; for a limit
     * of 10 it goes 0, 3, 6, 9, 12.
     */
    public void openIris(boolean active, int limit) {
        if (active && this.irisSize < limit) {
            this.irisSize += 3;
        }

    }

    /**
     * Lays out the help text 190 pixels wide. The window shows 170 pixels, so the text scrolls
     * through h - 170 pixels and the thumb moves (h - 170) / 10 of them. The thumb length is 170
     * minus that travel, so it reaches the bottom of the track exactly. For h = 470 the travel is
     * 30, 170 / 30 = 5 pages, and the length is 20 + 4 * 30 = 140. The text must be at least 180
     * pixels tall, or the divisor is 0.
     */
    public void initPanel() {
        this.scrollPos = 0;
        stateTimer = 0;
        this.scrollTotal = 0;
        this.scrollList.setText(Layout.helpText);
        this.scrollList.setSize(190, this.scrollList.getHeight());
        this.scrollDown = false;
        this.scrollUp = false;
        int pages = 170 / ((this.scrollList.getHeight() - 170) / 10);
        this.scrollTotal += 170 % ((this.scrollList.getHeight() - 170) / 10) + (pages - 1) * ((this.scrollList.getHeight() - 170) / 10);
    }

    public int tickPanel() {
        if (this.soundEnabled && this.soundState != 0) {
            soundPlayer.stop();
            this.soundState = 0;
        }

        // While a scroll key is held, the text moves 20 pixels per tick, kept within 0 to h - 170.
        if (this.scrollDown) {
            stateTimer += 20;
            if (stateTimer > this.scrollList.getHeight() - 170) {
                stateTimer = this.scrollList.getHeight() - 170;
            }
        }

        if (this.scrollUp) {
            stateTimer -= 20;
            if (stateTimer < 0) {
                stateTimer = 0;
            }
        }

        return -1;
    }

    public void drawPanel(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        this.drawBackdrop(g);
        // The text is clipped to a 170-pixel band starting at y 100 and shifted up by stateTimer;
        // the scroll track is drawn at x 232 beside it.
        g.setClip(0, 100, 210, 170);
        this.scrollList.paintAll(g, 20, 100 - stateTimer, 16777215);
        g.setClip(0, 0, 240, 320);
        g.setColor(16777215);
        g.drawRect(232, 100, 4, 170);
        g.fillRect(232, 100 + stateTimer / 10, 4, this.scrollTotal);
        GraphicsUtil.drawCornerIcon(g, this.uiFontImage, Layout.softKeys[0], 1);
    }

    /**
     * jianImage holds two arrow frames side by side. The clip is half the image wide and centred
     * on x; direction 0 shows the left frame and 1 the right frame.
     */
    public void drawPageArrow(Graphics g, int x, int y, int direction) {
        g.setClip(x - (this.jianImage.getWidth() >> 2), y, this.jianImage.getWidth() >> 1, this.jianImage.getHeight());
        g.drawImage(this.jianImage, x - (this.jianImage.getWidth() >> 2) - direction * (this.jianImage.getWidth() >> 1), y, 0);
    }

    /**
     * Keys 2 and 8 set the scroll flags, which the matching release clears. Key 10 leaves for the
     * menu when no game is active, and for the pause menu otherwise.
     */
    public void onScrollKeyDown(int key) {
        switch(key) {
        case 2:
            this.scrollUp = true;
            break;
        case 8:
            this.scrollDown = true;
            break;
        case 10:
            if (!sceneActive) {
                sceneId = -4;
            } else {
                sceneId = -13;
            }
            break;
        default:
            break;
        }

    }

    public void onScrollKeyUp(int key) {
        switch(key) {
        case 2:
            this.scrollUp = false;
            break;
        case 8:
            this.scrollDown = false;
        }

    }

    /**
     * Copies the live settings into editable choices; handleOptionKey commits them only on key 10.
     */
    public void enterOptions() {
        this.optionRow = 0;
        this.soundToggle = this.soundEnabled;
        this.volumeChoice = this.volumeLevel;
    }

    public int tickOptions() {
        if (this.soundEnabled && this.soundState != 0) {
            soundPlayer.stop();
            this.soundState = 0;
        }

        return -1;
    }

    public void drawOptions(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(16777215);
        g.fillRect(0, 0, 240, 320);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        this.drawBackdrop(g);
        // The marker points at the volume row (y 155) or the sound row (y 205).
        if (this.optionRow == 0) {
            GraphicsUtil.drawDirectionArrow(g, 21, 155, 1, 16776960);
        } else {
            GraphicsUtil.drawDirectionArrow(g, 21, 205, 1, 16776960);
        }

        textRenderer.drawText(g, Layout.optionLabels[1], 45, 152, 0);
        textRenderer.drawText(g, Layout.optionLabels[2], 45, 202, 0);
        if (this.soundToggle) {
            textRenderer.drawText(g, Layout.optionLabels[3], 156, 202, 0);
        } else {
            textRenderer.drawText(g, Layout.optionLabels[4], 141, 202, 0);
        }

        g.setColor(16711680);
        // Shows the volume as volumeChoice * 10. The x position depends on the digit count, so "0"
        // is drawn at 164, two digits at 159 and "100" at 155.
        if (this.volumeChoice > 0 && this.volumeChoice < 10) {
            textRenderer.drawText(g, this.volumeChoice * 10 + "", 159, 153, 0);
        } else if (this.volumeChoice == 10) {
            textRenderer.drawText(g, this.volumeChoice * 10 + "", 155, 153, 0);
        } else if (this.volumeChoice == 0) {
            textRenderer.drawText(g, this.volumeChoice * 10 + "", 164, 153, 0);
        }

        GraphicsUtil.drawCornerIconOffset(g, this.jian1Image, Layout.softKeys[0], 1, 105, -154);
        GraphicsUtil.drawCornerIconOffset(g, this.jian1Image, Layout.softKeys[1], 2, -18, -154);
        GraphicsUtil.drawCornerIconOffset(g, this.jian1Image, Layout.softKeys[0], 1, 105, -104);
        GraphicsUtil.drawCornerIconOffset(g, this.jian1Image, Layout.softKeys[1], 2, -18, -104);
        GraphicsUtil.drawCornerIcon(g, this.uiFontImage, Layout.softKeys[0], 1);
    }

    /**
     * On the sound row, keys 4 and 6 both flip the toggle. On the volume row they step
     * volumeChoice down or up by 2, stopping at 0 and 10, so from 4 it goes 6, 8, 10. Key 10
     * commits the choices: a volume of 0 forces sound off whatever the toggle says. Only the
     * volume byte is written to record 1, and the screen returns to the menu or the pause menu.
     */
    public void handleOptionKey(int key) {
        switch(key) {
        case 2:
            if (this.optionRow == 1) {
                this.optionRow = 0;
            }
            break;
        case 4:
            if (this.optionRow == 1) {
                if (!this.soundToggle) {
                    this.soundToggle = true;
                } else {
                    this.soundToggle = false;
                }
            } else if (this.volumeChoice > 0) {
                this.volumeChoice -= 2;
            }
            break;
        case 6:
            if (this.optionRow == 1) {
                if (this.soundToggle) {
                    this.soundToggle = false;
                } else {
                    this.soundToggle = true;
                }
            } else if (this.volumeChoice < 10) {
                this.volumeChoice += 2;
            }
            break;
        case 8:
            if (this.optionRow == 0) {
                this.optionRow = 1;
            }
            break;
        case 10:
            this.volumeLevel = this.volumeChoice;
            if (this.volumeLevel > 0) {
                this.soundEnabled = this.soundToggle;
                soundPlayer.setVolume(this.volumeLevel);
            } else {
                this.soundEnabled = false;
                this.soundState = 0;
            }

            byte[] settings = new byte[1];
            settings[0] = this.volumeLevel;
            recordStore.write(1, settings);
            if (!sceneActive) {
                sceneId = -4;
            } else {
                sceneId = -13;
            }
            break;
        default:
            break;
        }

    }

    public void handleOptionKeyUp(int key) {
    }

    private void enterSpin() {
    }

    public void leaveSpin() {
    }

    /**
     * The image holds three frames side by side. While animating, each call shows the frame given
     * by the next PATTERN_INDEXES entry, so the animation runs at draw rate. After the last entry
     * it stops, and it then shows frame 0. tickSpin keeps the reels still until animIndex reaches
     * the last entry.
     */
    public void drawAnimatedImage(Graphics g, int x, int y, Image image) {
        if (this.animating) {
            g.setClip(x, y, image.getWidth() / 3, image.getHeight());
            g.drawImage(image, x - image.getWidth() / 3 * GameConstants.PATTERN_INDEXES[this.animIndex], y, 0);
            if (this.animIndex < GameConstants.PATTERN_INDEXES.length - 1) {
                ++this.animIndex;
            } else {
                this.animating = false;
            }
        } else {
            g.setClip(x, y, image.getWidth() / 3, image.getHeight());
            g.drawImage(image, x, y, 0);
        }

    }

    /**
     * positions holds x, y pairs, one for each reel; the image is drawn only over the reels not
     * yet locked.
     */
    public void drawRow(Graphics g, int[] positions, Image image) {
        g.setClip(0, 0, 240, 320);
        if (this.stoppedCount < 3) {
            for(int reel = this.stoppedCount; reel < 3; ++reel) {
                g.drawImage(image, positions[reel * 2], positions[reel * 2 + 1], 0);
            }
        }

    }

    /**
     * Called on every spin-board draw. It acts once reel 2 is locked and all three reels are
     * settled at offset 0. When the three row-2 symbols match, winAmount becomes roundScore times
     * that symbol's multiplier and bonusWin is set. Otherwise winAmount is the stake itself. Each
     * value is computed only while it is still 0.
     */
    public void settleBet() {
        if (this.reelLocked[2] && this.reelOffsets[0] == 0 && this.reelOffsets[1] == 0 && this.reelOffsets[2] == 0) {
            if (this.reelStates[0][2] == this.reelStates[1][2] && this.reelStates[1][2] == this.reelStates[2][2] && this.reelStates[0][2] == this.reelStates[2][2]) {
                if (this.winAmount == 0) {
                    this.winAmount = this.roundScore * GameConstants.SLOT_MULTIPLIERS[this.reelStates[0][2]];
                }

                this.bonusWin = true;
            } else if (this.winAmount == 0) {
                this.winAmount = this.roundScore;
            }

            // Counts decimal digits, for example 1500 gives 4. It then starts the 25-frame win
            // banner.
            if (this.winDigits == 0) {
                int remaining = this.winAmount;
                ++this.winDigits;

                for(; remaining / 10 != 0; remaining /= 10) {
                    ++this.winDigits;
                }

                this.winTimer = 25;
            }

        }
    }

    /**
     * Spin music is track 2. The reels move only after the handle animation has reached its last
     * entry. Then each reel brakes, scrolls by REEL_STEPS[speed] and, after 80 pixels, shifts its
     * symbols by one. When the win banner runs out, the spin ends and the result dialog opens. Two
     * display counters advance as well.
     */
    private int tickSpin() {
        if (this.soundEnabled && this.soundState != 1 && this.soundMode == 0) {
            this.playSound(2);
            soundPlayer.play(-1);
            this.soundState = 1;
        }

        if (this.animIndex == GameConstants.PATTERN_INDEXES.length - 1) {
            for(int reel = 0; reel < this.reelStates.length; ++reel) {
                // A locked reel slows down when: its row 0 shows index 0 while its speed is above
                // 2; or row 0 equals its target at speed 2; or it is at speed 1. That gives three
                // braking stages before speed 0.
                if (this.reelLocked[reel] && (this.reelStates[reel][0] == 0 && this.reelSpeeds[reel] > 2 || this.reelStates[reel][0] == this.reelTargets[reel] && this.reelSpeeds[reel] == 2 || this.reelSpeeds[reel] == 1)) {
                    --this.reelSpeeds[reel];
                }

                if (this.reelOffsets[reel] < 80) {
                    this.reelOffsets[reel] += GameConstants.REEL_STEPS[this.reelSpeeds[reel]];
                } else {
                    for(int row = 0; row < this.reelStates[reel].length; ++row) {
                        // Reel 1 (odd) counts its indexes up and reels 0 and 2 count down, each
                        // wrapping within INDEX_SEQUENCE. drawSpinBoard moves them in opposite
                        // screen directions to match.
                        if (reel % 2 == 1) {
                            ++this.reelStates[reel][row];
                            if (this.reelStates[reel][row] > GameConstants.INDEX_SEQUENCE.length - 1) {
                                this.reelStates[reel][row] = 0;
                            }
                        } else {
                            --this.reelStates[reel][row];
                            if (this.reelStates[reel][row] < 0) {
                                this.reelStates[reel][row] = GameConstants.INDEX_SEQUENCE.length - 1;
                            }
                        }

                        // The first shift after locking stores the new row-0 symbol as the target;
                        // later rows see a target other than -1 and leave it alone.
                        if (this.reelLocked[reel] && this.reelTargets[reel] == -1) {
                            this.reelTargets[reel] = this.reelStates[reel][row];
                        }
                    }

                    this.reelOffsets[reel] = 0;
                    this.reelOffsets[reel] += GameConstants.REEL_STEPS[this.reelSpeeds[reel]];
                }

                // At speed 0 the offset is also pulled back by one each tick, so the reel settles
                // at 0, which settleBet waits for.
                if (this.reelOffsets[reel] > 0 && this.reelSpeeds[reel] == 0) {
                    --this.reelOffsets[reel];
                }
            }
        }

        if (this.winTimer > 0 && this.spinning) {
            --this.winTimer;
            if (this.winTimer == 0) {
                this.spinning = false;
                if (this.bonusWin) {
                    this.resultIndex = 1;
                    // The portrait frame and message depend on the result: frame 1 and message 1 +
                    // randomBelow(2) for a win, frame 2 and message 4 + randomBelow(2) otherwise.
                    // Setting listIndex to 0 reopens the dialog on its first line.
                    this.messageIndex = GraphicsUtil.randomBelow(2) + 1;
                } else {
                    this.resultIndex = 2;
                    this.messageIndex = GraphicsUtil.randomBelow(2) + 4;
                }

                this.listIndex = 0;
                this.sideList.setText(Layout.slotTexts[this.messageIndex]);
            }
        }

        // The LUCKYSLOT sign flips every fifth frame normally, and every frame after a win.
        if (frameCounter % 5 == 0 && !this.bonusWin || this.bonusWin) {
            if (this.animFrame < 1) {
                ++this.animFrame;
            } else {
                this.animFrame = 0;
            }
        }

        if (!this.digitMode) {
            if (this.hoverFrame < 3) {
                ++this.hoverFrame;
            } else {
                this.hoverFrame = 0;
            }
        }

        return -1;
    }

    /**
     * Draws the reels: itemImage holds five symbol cells stacked vertically; reel r sits at x 49 +
     * 53r and row k at y -70 + 80k. Reel 1 skips row 0 and scrolls upward; reels 0 and 2 skip
     * their last row and scroll downward. Overlays follow, then settleBet runs, then the handle
     * and the lights over the unlocked reels.
     */
    public void drawSpinBoard(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.drawImage(this.gbui2Image, 43, 83, 0);

        for(int reel = 0; reel < this.reelStates.length; ++reel) {
            for(int row = 0; row < this.reelStates[reel].length; ++row) {
                if (reel % 2 == 1) {
                    if (row != 0) {
                        g.setClip(49 + 53 * reel, -70 + 80 * row - this.reelOffsets[reel], this.itemImage.getWidth(), this.itemImage.getHeight() / 5);
                        g.drawImage(this.itemImage, 49 + 53 * reel, -70 + 80 * row - this.reelOffsets[reel] - this.itemImage.getHeight() / 5 * GameConstants.INDEX_SEQUENCE[this.reelStates[reel][row]], 0);
                    }
                } else if (row != this.reelStates[reel].length - 1) {
                    g.setClip(49 + 53 * reel, -70 + 80 * row + this.reelOffsets[reel], this.itemImage.getWidth(), this.itemImage.getHeight() / 5);
                    g.drawImage(this.itemImage, 49 + 53 * reel, -70 + 80 * row + this.reelOffsets[reel] - this.itemImage.getHeight() / 5 * GameConstants.INDEX_SEQUENCE[this.reelStates[reel][row]], 0);
                }
            }
        }

        g.setClip(0, 0, 240, 320);
        g.drawImage(this.gbuiImage, 0, 0, 0);
        g.setClip(73, 27, this.luckySlotImage.getWidth(), this.luckySlotImage.getHeight() >> 1);
        g.drawImage(this.luckySlotImage, 73, 27 - this.animFrame * (this.luckySlotImage.getHeight() >> 1), 0);
        this.settleBet();
        this.drawAnimatedImage(g, 34, 216, this.handleImage);
        this.drawRow(g, GameConstants.BOUNDS, this.lightImage);
    }

    private void drawSpinPanel(Graphics g) {
        // Before a spin (not spinning and nothing settled), it shows either the bet bar or the two
        // choices; otherwise it shows the reels.
        if (!this.spinning && this.winAmount == 0) {
            g.drawImage(this.gbuiImage, 0, 0, 0);
            g.setClip(73, 27, this.luckySlotImage.getWidth(), this.luckySlotImage.getHeight() >> 1);
            g.drawImage(this.luckySlotImage, 73, 27 - this.animFrame * (this.luckySlotImage.getHeight() >> 1), 0);
            g.setClip(0, 0, 240, 320);
            this.drawTiledImage(g, this.talkImage, 21, 60, 198, 219);
            if (this.digitMode) {
                // ui5Image holds the empty bar in its top half and the filled bar in its bottom
                // half. The filled half is clipped to (digitPick + 1) tenths of the width, and
                // ui51Image marks the pick.
                g.setClip(240 - this.ui5Image.getWidth() >> 1, 140, this.ui5Image.getWidth(), this.ui5Image.getHeight() >> 1);
                g.drawImage(this.ui5Image, 240 - this.ui5Image.getWidth() >> 1, 140, 0);
                g.setClip(240 - this.ui5Image.getWidth() >> 1, 140, (this.digitPick + 1) * this.ui5Image.getWidth() / 10, this.ui5Image.getHeight() >> 1);
                g.drawImage(this.ui5Image, 240 - this.ui5Image.getWidth() >> 1, 140 - (this.ui5Image.getHeight() >> 1), 0);
                g.setClip(0, 0, 240, 320);
                g.drawImage(this.ui51Image, (240 - this.ui5Image.getWidth() >> 1) + this.digitPick * (this.ui5Image.getWidth() / 10), 140, 0);
                // The stake is derived while drawing. With stageBonus 255, pick 0 gives 25 and
                // pick 8 gives 225. Pick 9 takes the whole 255, which integer tenths would round
                // down to 250.
                if (this.digitPick == 9) {
                    this.roundScore = this.stageBonus;
                } else {
                    this.roundScore = this.stageBonus / 10 * (this.digitPick + 1);
                }

                g.setClip(0, 0, 240, 320);
                g.setColor(16777215);
                textRenderer.drawText(g, this.roundScore + "", 120, 190, 17);
            } else {
                g.setClip(0, 0, 240, 320);
                g.setColor(16776960);
                // The filled bar marks the highlighted choice, at y 120 or 196. word8Image has six
                // rows: rows 0 to 2 belong to the first choice and rows 3 to 5 to the second. Only
                // the highlighted choice animates through ORDER_TABLE[hoverFrame].
                g.fillRect(24, 120 + 76 * this.choiceRow, 192, 28);
                if (this.choiceRow != 0) {
                    g.setClip(240 - this.word8Image.getWidth() >> 1, 120, this.word8Image.getWidth(), this.word8Image.getHeight() / 6);
                    g.drawImage(this.word8Image, 240 - this.word8Image.getWidth() >> 1, 120 - GameConstants.ORDER_TABLE[0] * this.word8Image.getHeight() / 6, 0);
                } else {
                    g.setClip(240 - this.word8Image.getWidth() >> 1, 120, this.word8Image.getWidth(), this.word8Image.getHeight() / 6);
                    g.drawImage(this.word8Image, 240 - this.word8Image.getWidth() >> 1, 120 - GameConstants.ORDER_TABLE[this.hoverFrame] * this.word8Image.getHeight() / 6, 0);
                }

                if (this.choiceRow != 1) {
                    g.setClip(240 - this.word8Image.getWidth() >> 1, 195, this.word8Image.getWidth(), this.word8Image.getHeight() / 6);
                    g.drawImage(this.word8Image, 240 - this.word8Image.getWidth() >> 1, 195 - (GameConstants.ORDER_TABLE[0] + 3) * this.word8Image.getHeight() / 6, 0);
                } else {
                    g.setClip(240 - this.word8Image.getWidth() >> 1, 195, this.word8Image.getWidth(), this.word8Image.getHeight() / 6);
                    g.drawImage(this.word8Image, 240 - this.word8Image.getWidth() >> 1, 195 - (GameConstants.ORDER_TABLE[this.hoverFrame] + 3) * this.word8Image.getHeight() / 6, 0);
                }
            }
        } else {
            this.drawSpinBoard(g);
        }

        // The win banner is a tiled box with winAmount drawn in word90Image digit cells. To the
        // left of the digits one extra cell is drawn: cell 0 after a win, cell 1 otherwise.
        if (this.winTimer > 0 && this.spinning) {
            this.drawTiledImage(g, this.talkImage, 0, 320 - (this.word90Image.getHeight() + 12) >> 1, 240, this.word90Image.getHeight() + 12);
            this.drawDigits(g, this.word90Image, 240 - this.word90Image.getWidth() / 12 * (this.winDigits + 1) >> 1, 320 - this.word90Image.getHeight() >> 1, this.winAmount, this.winDigits + 1);
            if (this.bonusWin) {
                g.setClip((240 - this.word90Image.getWidth() / 12 * this.winDigits >> 1) - this.word90Image.getWidth() / 12, 320 - this.word90Image.getHeight() >> 1, this.word90Image.getWidth() / 12, this.word90Image.getHeight());
                g.drawImage(this.word90Image, (240 - this.word90Image.getWidth() / 12 * this.winDigits >> 1) - this.word90Image.getWidth() / 12, 320 - this.word90Image.getHeight() >> 1, 0);
            } else {
                g.setClip((240 - this.word90Image.getWidth() / 12 * this.winDigits >> 1) - this.word90Image.getWidth() / 12, 320 - this.word90Image.getHeight() >> 1, this.word90Image.getWidth() / 12, this.word90Image.getHeight());
                g.drawImage(this.word90Image, (240 - this.word90Image.getWidth() / 12 * this.winDigits >> 1) - 2 * (this.word90Image.getWidth() / 12), 320 - this.word90Image.getHeight() >> 1, 0);
            }
        }

        // While the dialog is open, it shows one third of girlImage chosen by resultIndex and a
        // tiled box with the paragraph from listIndex on. Arrows appear when more lines lie below
        // (arrow frame 0) or above (arrow frame 1).
        if (this.listIndex != this.sideList.getLineCount()) {
            g.setClip(240 - this.girlImage.getWidth() / 3 - 16, 160 - this.girlImage.getHeight(), this.girlImage.getWidth() / 3, this.girlImage.getHeight());
            g.drawImage(this.girlImage, 240 - this.girlImage.getWidth() / 3 - 16 - this.resultIndex * this.girlImage.getWidth() / 3, 160 - this.girlImage.getHeight(), 0);
            this.drawTiledImage(g, this.talkImage, 10, 160, 220, 140);
            if (this.sideList != null) {
                g.setClip(0, 0, 240, 320);
                this.sideList.paintParagraph(g, 13, 181, 16777215, this.listIndex);
                if (this.listIndex < this.sideList.getLineCount() - 1) {
                    this.drawPageArrow(g, 120, 282, 0);
                }

                if (this.listIndex > 0) {
                    this.drawPageArrow(g, 120, 162, 1);
                }
            }
        }

        GraphicsUtil.drawCornerIcon(g, this.uiFontImage, Layout.softKeys[0], 1);
    }

    /**
     * Key 2 pages back in the dialog or, once the dialog is closed, moves the highlight to choice
     * 0. Keys 4 and 6 move digitPick between 0 and 9 in bet mode before a spin. Key 8 pages
     * forward or moves the highlight to choice 1. Key 10 opens the pause menu on its first row.
     */
    private void handleSpinKey(int key) {
        switch(key) {
        case 2:
            if (this.listIndex > 0 && this.listIndex != this.sideList.getLineCount()) {
                --this.listIndex;
            } else if (this.listIndex == this.sideList.getLineCount() && this.choiceRow == 1) {
                this.choiceRow = 0;
                this.hoverFrame = 0;
            }
            break;
        case 4:
            if (!this.spinning && this.listIndex == this.sideList.getLineCount() && this.digitMode && this.digitPick > 0) {
                --this.digitPick;
            }
            break;
        case 5:
            // If the dialog is open, key 5 closes it. After a settled round this also ends the
            // round. It goes to the run end (-20) when levelIndex has reached levelSlots.length,
            // and back to a new game scene otherwise. A win adds winAmount + stageBonus; a loss
            // adds stageBonus - winAmount, so a loss still keeps the part of the bonus not staked.
            if (this.listIndex < this.sideList.getLineCount()) {
                this.listIndex = this.sideList.getLineCount();
                if (this.listIndex == this.sideList.getLineCount() && this.winAmount != 0) {
                    if (this.levelIndex == this.levelSlots.length) {
                        stage.scrollOffset = 0;
                        ScrollMenu.selected = 0;
                        sceneId = -20;
                    } else {
                        sceneActive = false;
                        this.returnFlag = true;
                        this.restartFlag = false;
                        sceneId = -5;
                    }

                    if (this.bonusWin) {
                        this.totalScore += this.winAmount + this.stageBonus;
                    } else {
                        this.totalScore += this.stageBonus - this.winAmount;
                    }
                }
            } else if (this.listIndex == this.sideList.getLineCount()) {
                // With the dialog closed, key 5 acts on the choices. Choice 0 enters bet mode.
                // Choice 1 adds stageBonus unchanged and leaves as above.
                if (!this.digitMode) {
                    if (this.choiceRow == 0) {
                        if (!this.digitMode) {
                            this.digitMode = true;
                        }
                    } else if (this.choiceRow == 1) {
                        if (this.levelIndex == this.levelSlots.length) {
                            this.totalScore += this.stageBonus;
                            stage.scrollOffset = 0;
                            ScrollMenu.selected = 0;
                            sceneId = -20;
                        } else {
                            sceneActive = false;
                            this.returnFlag = true;
                            this.restartFlag = false;
                            this.totalScore += this.stageBonus;
                            sceneId = -5;
                        }
                    }
                } else if (this.spinStage == 0) {
                    this.spinning = true;
                    this.stoppedCount = 0;

                    for(int reel = 0; reel < this.reelStates.length; ++reel) {
                        this.reelLocked[reel] = false;
                        this.reelSpeeds[reel] = GameConstants.REEL_STEPS.length - 1;
                        this.reelTargets[reel] = -1;
                    }

                    this.animating = true;
                    this.animIndex = 0;
                    ++this.spinStage;
                } else if (this.spinStage == 1 && this.stoppedCount < 3) {
                    this.reelLocked[this.stoppedCount] = true;
                    ++this.stoppedCount;
                }
            }
            break;
        case 6:
            if (!this.spinning && this.listIndex == this.sideList.getLineCount() && this.digitMode && this.digitPick < 9) {
                ++this.digitPick;
            }
            break;
        case 8:
            if (this.listIndex < this.sideList.getLineCount() - 1) {
                ++this.listIndex;
            } else if (this.listIndex == this.sideList.getLineCount() && this.choiceRow == 0) {
                this.choiceRow = 1;
                this.hoverFrame = 0;
            }
            break;
        case 10:
            this.menuRow = 0;
            sceneId = -13;
        }

    }

    private void handleSpinKeyUp(int key) {
    }

    private void enterPause() {
    }

    /**
     * Releases the sound player on every paused tick and marks it ready, so music starts afresh
     * after the pause.
     */
    private int tickPause() {
        if (this.soundEnabled) {
            soundPlayer.release();
            soundPlayer.ready = true;
            this.soundState = 0;
        }

        return -1;
    }

    public void drawPause(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        this.drawBaseBg(g);

        // Draws four menu rows from the 13-row tileImage, one row per menu entry, picked by
        // LEVEL_STEPS. The row top is 28 - 5 + 45 + 27 + 34 * row, so 95 for row 0 and 197 for row
        // 3. The selected row is drawn again from highlightImage with the same cell.
        for(int row = 0; row < 4; ++row) {
            g.setClip((240 - this.tileImage.getWidth() >> 1) - 5, this.scrollBaseY() - 5 + 45 + row * 34 + 27, this.tileImage.getWidth(), this.tileImage.getHeight() / 13);
            g.drawImage(this.tileImage, (240 - this.tileImage.getWidth() >> 1) - 5, this.scrollBaseY() - 5 + 45 + row * 34 + 27 - GameConstants.LEVEL_STEPS[row] * this.tileImage.getHeight() / 13, 0);
        }

        g.setClip((240 - this.tileImage.getWidth() >> 1) - 5, this.scrollBaseY() - 5 + 45 + this.menuRow * 34 + 27, this.tileImage.getWidth(), this.tileImage.getHeight() / 13);
        g.drawImage(this.highlightImage, (240 - this.tileImage.getWidth() >> 1) - 5, this.scrollBaseY() - 5 + 45 + this.menuRow * 34 + 27 - GameConstants.LEVEL_STEPS[this.menuRow] * this.tileImage.getHeight() / 13, 0);
        GraphicsUtil.drawCornerIcon(g, this.uiFontImage, Layout.softKeys[0], 1);
        GraphicsUtil.drawCornerIcon(g, this.uiFontImage, Layout.softKeys[1], 2);
    }

    /**
     * Keys 2 and 8 cycle the row through 0..3 with wrap-around. Key 3, like row 0 with key 10,
     * resumes. That means the game scene when one exists and the slot round (-12) otherwise.
     * Clearing GameScene.pressedKeys stops key state from before the pause carrying over. Rows 1,
     * 2 and 3 open help (-11), options (-10) and the quit confirmation (-6).
     */
    private void handlePauseKey(int key) {
        switch(key) {
        case 2:
            if (this.menuRow > 0) {
                --this.menuRow;
            } else {
                this.menuRow = 3;
            }
            break;
        case 3:
            if (gameScene != null) {
                GameScene.pressedKeys = 0;
                sceneId = -5;
            } else {
                sceneId = -12;
            }
            break;
        case 8:
            if (this.menuRow < 3) {
                ++this.menuRow;
            } else {
                this.menuRow = 0;
            }
            break;
        case 10:
            switch(this.menuRow) {
            case 0:
                if (gameScene != null) {
                    GameScene.pressedKeys = 0;
                    sceneId = -5;
                } else {
                    sceneId = -12;
                }
                break;
            case 1:
                sceneId = -11;
                break;
            case 2:
                sceneId = -10;
                break;
            case 3:
                sceneId = -6;
            }
        }

    }

    private void handlePauseKeyUp(int key) {
    }

    /**
     * The first answer row is highlighted first.
     */
    private void enterSoundQuestion() {
        this.soundChosen = true;
    }

    private int tickSoundQuestion() {
        return -1;
    }

    public void drawSoundQuestion(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(1971015);
        g.fillRect(0, 0, 240, 320);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(313249);
        // Same layout as the quit question: the frame encloses the answer drawn at y 160 or y 180.
        if (!this.soundChosen) {
            g.drawRect(-1, 177, 241, 16);
        } else {
            g.drawRect(-1, 157, 241, 16);
        }

        g.setColor(16777215);
        textRenderer.drawText(g, Layout.optionLabels[0], 120, 140, 17);
        textRenderer.drawText(g, Layout.yesText, 120, 160, 17);
        textRenderer.drawText(g, Layout.noText, 120, 180, 17);
        GraphicsUtil.drawCornerIcon(g, this.uiFontImage, Layout.softKeys[0], 1);
    }

    private void handleSoundQuestionKey(int key) {
        switch(key) {
        case 2:
            if (!this.soundChosen) {
                this.soundChosen = true;
            }
            break;
        case 8:
            if (this.soundChosen) {
                this.soundChosen = false;
            }
            break;
        case 10:
            // The answer matters only when the stored volume is above 0; with volume 0, sound
            // stays off. Either way the title screen (-9) follows.
            if (this.volumeLevel > 0) {
                this.soundEnabled = this.soundChosen;
            }

            sceneId = -9;
        }

    }

    private void handleSoundQuestionKeyUp(int key) {
    }

    /**
     * Scene -15 only fills the screen and draws the soft keys; none of its handlers change scene.
     */
    private void enterSpare() {
    }

    private int tickNothing() {
        return -1;
    }

    public void drawSplash(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(1971015);
        g.fillRect(0, 0, 240, 320);
        GraphicsUtil.drawCornerIcon(g, this.uiFontImage, Layout.softKeys[0], 1);
        GraphicsUtil.drawCornerIcon(g, this.uiFontImage, Layout.softKeys[1], 2);
    }

    private void handleSplashKey(int key) {
        switch(key) {
        default:
            return;
        }
    }

    private void handleSplashNone(int key) {
    }

    /**
     * Stops any pending loops on the sound player and marks it ready, then lays out the resume
     * text full-screen.
     */
    private void enterResume() {
        soundPlayer.loopsLeft = 0;
        soundPlayer.ready = true;
        this.scrollList.setText(Layout.resumeText);
        this.scrollList.setSize(240, 320);
    }

    private int tickResume() {
        return -1;
    }

    public void drawResume(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(1971015);
        g.fillRect(0, 0, 240, 320);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        this.scrollList.paintParagraph(g, 0, 0, 16777215, 0);
    }

    /**
     * Key 10 returns to the scene saved by hideNotify. soundMode 100 holds music back for 100
     * ticks, at least about seven seconds at 72 ms or more per frame.
     */
    private void handleResumeKey(int key) {
        switch(key) {
        case 10:
            sceneId = this.savedScene;
            this.soundMode = 100;
            break;
        default:
            break;
        }

    }

    private void handleResumeKeyUp(int key) {
    }

    /**
     * Inserts totalScore into the descending table at the first rank it beats strictly, shifting
     * lower entries down and dropping the last. For [500, 300, 200, 0, 0], a new 300 lands at rank
     * 2, giving [500, 300, 300, 200, 0]. The inserted rank keeps the shifted name until a name is
     * confirmed. A score that beats no rank leaves newRank at -1 and skips straight to the score
     * list.
     */
    private void enterNameEntry() {
        this.blinkState = 0;
        this.newScore = this.totalScore;
        this.newRank = -1;
        this.letterCursor = 0;
        this.enteredName = new String();

        for(int letter = 0; letter < 3; ++letter) {
            this.letterIndexes[letter] = 0;
        }

        for(int slot = 0; slot < this.scores.length; ++slot) {
            if (this.newScore > this.scores[slot]) {
                for(int later = this.scores.length - 1; later > slot; --later) {
                    this.scores[later] = this.scores[later - 1];
                    this.playerNames[later] = this.playerNames[later - 1];
                }

                this.scores[slot] = this.newScore;
                this.newRank = slot;
                break;
            }
        }

        this.scrollList.setText(Layout.highScoreText);
        this.scrollList.setSize(220, this.scrollList.getHeight());
        if (this.newRank == -1) {
            sceneId = -18;
        }

    }

    private int tickBlink() {
        if (this.soundEnabled && this.soundState != 0) {
            soundPlayer.stop();
            this.soundState = 0;
        }

        // The arrows' offset flips between 0 and 2 on even frames.
        if (frameCounter % 2 == 0) {
            if (this.blinkState == 0) {
                this.blinkState = 2;
            } else {
                this.blinkState = 0;
            }
        }

        return -1;
    }

    public void drawNameEntry(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(1971015);
        g.fillRect(0, 0, 240, 320);
        this.drawBackdrop(g);
        this.scrollList.paintParagraph(g, 10, 145, 16777215, 0);
        if (this.letterCursor <= 2) {
            g.setColor(11842740);
        }

        g.setColor(16777215);

        for(int letter = 0; letter < 3; ++letter) {
            textRenderer.drawText(g, GameConstants.LETTER_SYMBOLS[this.letterIndexes[letter]], 92 + 20 * letter, 210, 20);
        }

        // The arrows sit at x 93 + 20 * cursor, above the letter at y 200 - blinkState and below
        // it at y 227 + blinkState.
        GraphicsUtil.drawVerticalArrow(g, 93 + 20 * this.letterCursor, 151 - this.blinkState + 17 + 7 + 25, 0, 16777215);
        GraphicsUtil.drawVerticalArrow(g, 93 + 20 * this.letterCursor, 171 + this.blinkState + 24 + 7 + 25, 1, 16777215);
        GraphicsUtil.drawCornerIcon(g, this.uiFontImage, Layout.softKeys[0], 1);
    }

    /**
     * Keys 2 and 8 step the letter under the cursor backward or forward through LETTER_SYMBOLS
     * with wrap-around. Keys 3 and 4 move the cursor left and key 6 moves it right, each wrapping
     * over positions 0..2. Key 10 joins the three symbols into the name, stores it at the new
     * rank, saves record 2 and shows the scores.
     */
    private void handleNameKey(int key) {
        switch(key) {
        case 2:
            if (this.letterCursor <= 2) {
                if (this.letterIndexes[this.letterCursor] > 0) {
                    --this.letterIndexes[this.letterCursor];
                } else {
                    this.letterIndexes[this.letterCursor] = GameConstants.LETTER_SYMBOLS.length - 1;
                }
            }
            break;
        case 3:
        case 4:
            if (this.letterCursor > 0) {
                --this.letterCursor;
            } else {
                this.letterCursor = 2;
            }
            break;
        case 6:
            if (this.letterCursor < 2) {
                ++this.letterCursor;
            } else {
                this.letterCursor = 0;
            }
            break;
        case 8:
            if (this.letterCursor <= 2) {
                if (this.letterIndexes[this.letterCursor] < GameConstants.LETTER_SYMBOLS.length - 1) {
                    ++this.letterIndexes[this.letterCursor];
                } else {
                    this.letterIndexes[this.letterCursor] = 0;
                }
            }
            break;
        case 10:
            for(int letter = 0; letter < 3; ++letter) {
                this.enteredName = this.enteredName + GameConstants.LETTER_SYMBOLS[this.letterIndexes[letter]];
            }

            if (this.newRank > -1) {
                this.playerNames[this.newRank] = this.enteredName;
            }

            this.saveScores();
            sceneId = -18;
            break;
        default:
            break;
        }

    }

    private void handleNameKeyUp(int key) {
    }

    private void enterScoreList() {
    }

    private int tickScores() {
        if (this.soundEnabled && this.soundState != 0) {
            soundPlayer.stop();
            this.soundState = 0;
        }

        return -1;
    }

    public void drawScores(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(1971015);
        g.fillRect(0, 0, 240, 320);
        this.drawBackdrop(g);

        // Five rows at y 100 + 40 * rank: the rank number, the name, and the score drawn at x 215
        // with anchor 24.
        for(int rank = 0; rank < 5; ++rank) {
            g.setColor(16777215);
            textRenderer.drawText(g, rank + 1 + "", 30, 75 + 40 * rank + 25, 0);
            textRenderer.drawText(g, this.playerNames[rank], 60, 75 + 40 * rank + 25, 0);
            textRenderer.drawText(g, this.scores[rank] + "", 215, 75 + 40 * rank + 25, 24);
        }

        GraphicsUtil.drawCornerIcon(g, this.uiFontImage, Layout.softKeys[0], 1);
    }

    private void handleScoresKey(int key) {
        switch(key) {
        case 10:
            sceneId = -4;
        default:
        }
    }

    private void handleScoresKeyUp(int key) {
    }

    /**
     * Record 2 holds five pairs in rank order, each an int score then a UTF name; loadRecords
     * reads the same sequence. If writing fails, whatever bytes were written are still stored.
     */
    public void saveScores() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);

        try {
            for(int rank = 0; rank < this.scores.length; ++rank) {
                out.writeInt(this.scores[rank]);
                out.writeUTF(this.playerNames[rank]);
            }

            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        byte[] data = bytes.toByteArray();
        recordStore.write(2, data);
    }

    /**
     * A missing record keeps the default "com" names and zero scores. A record that ends early
     * fills the leading ranks and keeps the defaults after the failure.
     */
    public void loadRecords() {
        byte[] data = recordStore.read(2);
        if (data != null) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));

            try {
                for(int rank = 0; rank < this.scores.length; ++rank) {
                    this.scores[rank] = in.readInt();
                    this.playerNames[rank] = in.readUTF();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Phase 0 moves each started band right by 30 pixels per call, clamped at targetX + width. The
     * next band starts once the last started one reaches 60, in the same call, so each band trails
     * the one before by 30 pixels. When band 3 arrives, viewState counts 1..10 over ten calls. In
     * phase 10 the bands leave from band 3 upward, each 30 pixels behind the next. Once band 0
     * passes 240 + width, viewState exceeds 10 and nothing moves.
     */
    public void scrollStep(int targetX, int y, int width) {
        int strip;
        if (this.viewState == 0) {
            for(strip = 0; strip < this.visibleCount; ++strip) {
                this.scrollOffsets[strip] += 30;
                if (this.scrollOffsets[strip] > targetX + width) {
                    this.scrollOffsets[strip] = targetX + width;
                }

                if (this.scrollOffsets[this.visibleCount - 1] == 60 && this.visibleCount < this.scrollOffsets.length) {
                    ++this.visibleCount;
                }
            }
        } else if (this.viewState == 10) {
            for(strip = 3; strip > this.visibleCount - 2; --strip) {
                if (this.scrollOffsets[strip] < 240 + width) {
                    this.scrollOffsets[strip] += 30;
                }

                if (this.scrollOffsets[this.visibleCount - 1] == targetX + width + 60 && this.visibleCount > 1) {
                    --this.visibleCount;
                }
            }
        }

        if (this.scrollOffsets[3] == targetX + width && this.viewState < 10) {
            ++this.viewState;
        }

        if (this.scrollOffsets[0] >= 240 + width) {
            ++this.viewState;
        }

    }

    /**
     * Cuts the image into four horizontal quarters, band k drawn at x scrollOffsets[k] - width. A
     * band at offset targetX + width therefore rests with its left edge at targetX.
     */
    public void drawScrollingBar(Graphics g, Image image, int targetX, int y) {
        this.scrollStep(targetX, y, image.getWidth());

        for(int strip = 0; strip < 4; ++strip) {
            g.setClip(-image.getWidth() + this.scrollOffsets[strip], y + strip * (image.getHeight() >> 2), image.getWidth(), image.getHeight() >> 2);
            g.drawImage(image, -image.getWidth() + this.scrollOffsets[strip], y, 0);
        }

    }

    /**
     * Like drawScrollingBar for several images sharing one step, each shifted by offsets[index].
     * Null entries are skipped, and scrollStep runs once per call, not once per image.
     */
    public void drawCurtain(Graphics g, Image[] images, int targetX, int y, int width, int height, int count, int[] offsets) {
        this.scrollStep(targetX, y, width);

        for(int index = 0; index < count; ++index) {
            for(int strip = 0; strip < 4; ++strip) {
                if (images[index] != null) {
                    g.setClip(-width + this.scrollOffsets[strip] + offsets[index], y + strip * (height >> 2), width, height >> 2);
                    g.drawImage(images[index], -width + this.scrollOffsets[strip] + offsets[index], y, 0);
                }
            }
        }

    }

    /**
     * The image holds 12 cells, digit d in cell d + 2. Digits are placed right-aligned in
     * digitCount cells, and leading zeros are left blank. For value 305 and count 4, cells 1 to 3
     * show 3, 0, 5 and cell 0 stays empty. A value of 0 still draws one 0 in the last cell. Digits
     * beyond digitCount are not drawn.
     */
    public void drawDigits(Graphics g, Image image, int x, int y, int value, int digitCount) {
        int remaining = value;
        int[] digits = new int[digitCount];
        int highest = 0;

        int index;
        for(index = 0; index < digits.length; ++index) {
            digits[index] = remaining % 10;
            if (digits[index] > 0) {
                highest = index;
            }

            remaining /= 10;
        }

        for(index = highest; index >= 0; --index) {
            g.setClip(x + (digitCount - 1 - index) * image.getWidth() / 12, y, image.getWidth() / 12, image.getHeight());
            g.drawImage(image, x + (digitCount - 1 - index) * image.getWidth() / 12 - (digits[index] + 2) * image.getWidth() / 12, y, 0);
        }

    }

    /**
     * Draws a box from a 3 x 3 grid of tile-sized pieces (corners, edges and centre), where tile
     * is a third of the image width. Partial sizes round up to whole tiles, and the last column
     * and row are pulled back by the remainder so the box ends exactly at x + width and y +
     * height. With tile 16 and width 198: 13 columns, cut 10, last column at x + 182.
     */
    public void drawTiledImage(Graphics g, Image image, int x, int y, int width, int height) {
        g.setClip(0, 0, 240, 320);
        int tile = image.getWidth() / 3;
        int columns = width / tile;
        int columnCut = tile - width % tile;
        if (columnCut == tile) {
            columnCut = 0;
        } else {
            ++columns;
        }

        int rows = height / tile;
        int rowCut = tile - height % tile;
        if (rowCut == tile) {
            rowCut = 0;
        } else {
            ++rows;
        }

        for(int column = 0; column < columns; ++column) {
            for(int row = 0; row < rows; ++row) {
                // The first column and first row use source piece 0, middle ones piece 1 (offset
                // -tile) and the last ones piece 2 (offset -2 * tile). A box of a single column or
                // row gets only the first piece.
                if (column == 0) {
                    if (row == 0) {
                        g.setClip(x, y, tile, tile);
                        g.drawImage(image, x, y, 0);
                    } else if (row == rows - 1) {
                        g.setClip(x, y + row * tile - rowCut, tile, tile);
                        g.drawImage(image, x, y + row * tile - rowCut - (tile << 1), 0);
                    } else {
                        g.setClip(x, y + row * tile, tile, tile);
                        g.drawImage(image, x, y + row * tile - tile, 0);
                    }
                } else if (column < columns - 1) {
                    if (row == 0) {
                        g.setClip(x + column * tile, y, tile, tile);
                        g.drawImage(image, x + column * tile - tile, y, 0);
                    } else if (row == rows - 1) {
                        g.setClip(x + column * tile, y + row * tile - rowCut, tile, tile);
                        g.drawImage(image, x + column * tile - tile, y + row * tile - rowCut - (tile << 1), 0);
                    } else {
                        g.setClip(x + column * tile, y + row * tile, tile, tile);
                        g.drawImage(image, x + column * tile - tile, y + row * tile - tile, 0);
                    }
                } else if (column == columns - 1) {
                    if (row == 0) {
                        g.setClip(x + column * tile - columnCut, y, tile, tile);
                        g.drawImage(image, x + column * tile - columnCut - (tile << 1), y, 0);
                    } else if (row == rows - 1) {
                        g.setClip(x + column * tile - columnCut, y + row * tile - rowCut, tile, tile);
                        g.drawImage(image, x + column * tile - columnCut - (tile << 1), y + row * tile - rowCut - (tile << 1), 0);
                    } else {
                        g.setClip(x + column * tile - columnCut, y + row * tile, tile, tile);
                        g.drawImage(image, x + column * tile - columnCut - (tile << 1), y + row * tile - tile, 0);
                    }
                }
            }
        }

    }

    public void drawBaseBg(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.drawImage(this.baseImages[0], 0, 0, 0);
    }

    public void drawSideBars(Graphics g) {
        // The left 43 pixels of baseImages[1] go on the left edge and the rest of the image on the
        // right edge, leaving the middle untouched.
        g.setClip(0, 0, 43, this.baseImages[1].getHeight());
        g.drawImage(this.baseImages[1], 0, 0, 0);
        g.setClip(240 - (this.baseImages[1].getWidth() - 43), 0, this.baseImages[1].getWidth() - 43, this.baseImages[1].getHeight());
        g.drawImage(this.baseImages[1], 240 - this.baseImages[1].getWidth(), 0, 0);
    }

    public void drawBackdrop(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.drawImage(this.baseImages[2], 0, 0, 0);
    }

    public int scrollBaseY() {
        return 28;
    }

    /**
     * stateTimer counts the loading steps against phaseTicks; the loading bar is drawn 4 pixels
     * per step.
     */
    private void enterSlotLoading() {
        this.phaseTicks = 34;
        stateTimer = 0;
    }

    /**
     * Ticks 0 to 24 free the active game scene and collect garbage. When levelIndex is not a
     * multiple of 5 they skip the slot round: the bonus is banked and the next game scene starts.
     * Otherwise ticks 25 to 28 load the slot images, 29 resets the reels and 30 resets the round.
     * Tick 31 lays out the dialog, 32 and 33 wait, and tick 34 opens the slot round (-12).
     */
    private int tickSlotLoading() {
        if (stateTimer <= this.phaseTicks - 10) {
            if (sceneActive && gameScene != null) {
                gameScene.releaseResources();
                gameScene = null;
                System.gc();
            }

            if (this.levelIndex % 5 != 0) {
                sceneActive = false;
                this.returnFlag = true;
                this.restartFlag = false;
                this.cleared = false;
                this.totalScore += this.stageBonus;
                sceneId = -5;
            }

            ++stateTimer;
        } else if (stateTimer <= this.phaseTicks - 9) {
            this.luckySlotImage = assetLoader.loadImage("LUCKYSLOT");
            this.gbui2Image = assetLoader.loadImage("GBUI2");
            ++stateTimer;
        } else if (stateTimer <= this.phaseTicks - 8) {
            this.handleImage = assetLoader.loadImage("handle");
            this.gbuiImage = assetLoader.loadImage("GBUI");
            this.lightImage = assetLoader.loadImage("light");
            ++stateTimer;
        } else if (stateTimer <= this.phaseTicks - 7) {
            this.itemImage = assetLoader.loadImage("item");
            this.ui5Image = assetLoader.loadImage("UI5");
            this.ui51Image = assetLoader.loadImage("UI5-1");
            ++stateTimer;
        } else if (stateTimer <= this.phaseTicks - 6) {
            this.word8Image = assetLoader.loadImage("word8" + this.language);
            this.word90Image = assetLoader.loadImage("word90");
            ++stateTimer;
        } else if (stateTimer <= this.phaseTicks - 5) {
            this.stoppedCount = 3;
            this.spinning = false;

            for(int reel = 0; reel < this.reelStates.length; ++reel) {
                // Every reel starts showing indexes 3, 4, 0, 1, 2 with no motion. stoppedCount 3
                // means no reel gets a light.
                this.reelStates[reel][0] = 3;
                this.reelStates[reel][1] = 4;
                this.reelStates[reel][2] = 0;
                this.reelStates[reel][3] = 1;
                this.reelStates[reel][4] = 2;
                this.reelOffsets[reel] = 0;
                this.reelSpeeds[reel] = 0;
                this.reelLocked[reel] = false;
            }

            ++stateTimer;
        } else if (stateTimer <= this.phaseTicks - 4) {
            this.animating = false;
            this.animIndex = 0;
            this.cleared = false;
            this.spinStage = 0;
            this.roundScore = 0;
            this.winAmount = 0;
            this.winDigits = 0;
            this.bonusWin = false;
            this.digitPick = 0;
            this.choiceRow = 0;
            this.resultIndex = 0;
            this.messageIndex = 0;
            // Only at level 5 are the dialog and message 0 reset; at other multiples of five,
            // listIndex and sideList keep their earlier values.
            if (this.levelIndex == 5) {
                this.listIndex = 0;
            }

            this.winTimer = 0;
            this.animFrame = 0;
            this.digitMode = false;
            ++stateTimer;
        } else if (stateTimer <= this.phaseTicks - 3) {
            if (this.levelIndex == 5) {
                this.sideList.setText(Layout.slotTexts[this.messageIndex]);
            }

            this.sideList.setSize(220, 100);
            ++stateTimer;
        } else if (stateTimer <= this.phaseTicks - 2) {
            ++stateTimer;
        } else if (stateTimer <= this.phaseTicks - 1) {
            ++stateTimer;
        } else {
            sceneId = -12;
        }

        return -1;
    }

    private void drawSlotLoading(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(1971015);
        g.fillRect(0, 0, 240, 320);
        // The bar appears only for slot rounds, using the same shading as drawLoadProgress and
        // growing to 34 * 4 = 136 pixels inside a 139-pixel frame.
        if (this.levelIndex % 5 == 0) {
            g.setColor(16777215);
            g.drawRect(50, 151, 139, 12);

            for(int column = 0; column < stateTimer << 2; ++column) {
                int shade = 64 + (Math.abs(32 - (column & 63)) << 2);
                g.setColor(shade, shade, shade);
                g.fillRect(52 + column, 153, 1, 9);
            }
        }

    }

    private void handleSlotLoadingKey(int key) {
    }

    private void handleSlotLoadingKeyUp(int key) {
    }

    /**
     * Reads the resource text/<name>.txt byte by byte; mode 0 skips the first four bytes. After
     * zero bytes are removed, the rest is decoded with the platform default charset. An
     * IOException gives "".
     */
    public String readTextFile(String name, int mode) {
        InputStream in = this.getClass().getResourceAsStream("text/" + name + ".txt");
        String text;

        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            int b;
            while((b = in.read()) != -1) {
                bytes.write(b);
            }

            byte[] raw = bytes.toByteArray();
            int count = 0;
            int start = 0;
            if (mode == 0) {
                start = 4;
            }

            // zero bytes are dropped while compacting the buffer
            for(int index = start; index < raw.length; ++index) {
                if (raw[index] != 0) {
                    raw[count] = raw[index];
                    ++count;
                }
            }

            byte[] data = new byte[count];

            for(int index = 0; index < data.length; ++index) {
                data[index] = raw[index];
            }

            in.close();
            text = new String(data);
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }

        return text != null ? text : "";
    }

    /**
     * Splits the text into a 22 x 10 table: '$' ends a field and ';' ends both the field and the
     * row. A whitespace character other than a space moves the field start past itself. So
     * "a$b;\nc;" gives row 0 = {"a", "b"} and row 1 = {"c"}. Rows 0 to 20 are assigned to Layout
     * in file order, so moving a row in the file changes which screen text it becomes.
     */
    public void parseTextTable(String text) {
        int length = text.length();
        int start = 0;
        String[][] table = new String[22][10];
        int row = 0;
        int column = 0;

        for(int index = 0; index < length; ++index) {
            String ch = text.substring(index, index + 1);
            if (ch.trim().equals("") && ch.indexOf(" ") == -1) {
                start = index + 1;
            } else if (ch.equals("$")) {
                table[row][column] = text.substring(start, index);
                System.out.println(table[row][column]);
                start = index + 1;
                ++column;
            } else if (ch.equals(";")) {
                table[row][column] = text.substring(start, index);
                System.out.println(table[row][column]);
                start = index + 1;
                column = 0;
                ++row;
            }
        }

        Layout.modeIntros = table[0];
        Layout.nameRows = table[1];
        Layout.extraText = table[2][0];
        Layout.quitQuestion = table[3][0];
        Layout.yesText = table[4][0];
        Layout.noText = table[5][0];
        Layout.goodbyeText = table[6][0];
        Layout.exitQuestion = table[7][0];
        Layout.tryItText = table[8][0];
        Layout.resumeText = table[9][0];
        Layout.spareText = table[10][0];
        Layout.spareText2 = table[11][0];
        Layout.softKeys = table[12];
        Layout.lessonTexts = table[13];
        Layout.helpText = table[14][0];
        Layout.creditLines = table[15];
        Layout.optionLabels = table[16];
        Layout.slotTexts = table[17];
        Layout.bannerRows = table[18];
        Layout.highScoreText = table[19][0];
        Layout.allClearedText = table[20][0];
    }

    /**
     * Record 3 holds levelIndex, restartFlag, ScrollMenu.savedSelection and returnFlag, in that
     * order; restoreRecords reads the same sequence.
     */
    public void saveRecords() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);

        try {
            out.writeInt(this.levelIndex);
            out.writeBoolean(this.restartFlag);
            out.writeInt(ScrollMenu.savedSelection);
            out.writeBoolean(this.returnFlag);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        byte[] data = bytes.toByteArray();
        recordStore.write(3, data);
        this.hasSave = true;
    }

    /**
     * If the record exists it is read and the game scene (-5) is requested. When reading stops
     * early, the fields not yet read keep their values, but the game scene is still requested.
     */
    public void restoreRecords() {
        byte[] data = recordStore.read(3);
        if (data != null) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));

            try {
                this.levelIndex = in.readInt();
                this.restartFlag = in.readBoolean();
                ScrollMenu.savedSelection = in.readInt();
                this.returnFlag = in.readBoolean();
            } catch (Exception e) {
                e.printStackTrace();
            }

            sceneId = -5;
        }

    }

    /**
     * Frees the active game scene, then shows the all-cleared text for 50 ticks.
     */
    private void enterRunEnd() {
        if (sceneActive && gameScene != null) {
            gameScene.releaseResources();
            gameScene = null;
        }

        stateTimer = 50;
        this.sideList.setText(Layout.allClearedText);
        this.sideList.setSize(230, 320);
        this.listIndex = 0;
    }

    /**
     * After 50 ticks the next scene depends on ScrollMenu.savedSelection: name entry (-17) when it
     * is 0, the menu (-4) otherwise.
     */
    private int tickRunEnd() {
        if (stateTimer > 0) {
            --stateTimer;
        } else if (ScrollMenu.savedSelection == 0) {
            sceneId = -17;
        } else {
            sceneId = -4;
        }

        return -1;
    }

    private void drawRunEnd(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(1971015);
        g.fillRect(0, 0, 240, 320);
        this.sideList.paintParagraph(g, 5, 0, 16777215, this.listIndex);
    }

    private void handleRunEndKey(int key) {
    }

    private void handleRunEndKeyUp(int key) {
    }

    /**
     * Replaces the player with a new one for the given track at the current volume. When the
     * player is null or soundHalted is set, no new player is made. Callers then call play on the
     * new player.
     */
    public void playSound(int track) {
        if (!soundHalted) {
            if (soundPlayer != null) {
                soundPlayer.stop();
                soundPlayer.close();
                soundPlayer = null;
                soundPlayer = new SoundPlayer(track);
                soundPlayer.setVolume(this.volumeLevel);
            }
        }
    }

    /**
     * Loads the ten flags and the name and frame images, reloads the "aj" image and puts the
     * cursor on the first flag.
     */
    private void loadFlagAssets() {
        for(int index = 0; index < this.flagImages.length; ++index) {
            this.flagImages[index] = assetLoader.loadImage("flag" + index);
        }

        this.flagNameImage = assetLoader.loadImage("flagname");
        this.flagFrameImage = assetLoader.loadImage("flagkuang");
        this.uiFontImage = assetLoader.loadImage("aj");
        this.flagCol = 0;
        this.flagRow = 0;
    }

    /**
     * The flag screen stays until key 10 picks a language.
     */
    private int flagTick() {
        return -1;
    }

    /**
     * Drops the flag image references so their memory can be reclaimed.
     */
    private void releaseFlagAssets() {
        for(int index = 0; index < this.flagImages.length; ++index) {
            this.flagImages[index] = null;
        }

        this.flagNameImage = null;
        this.flagFrameImage = null;
    }

    /**
     * Lays the flags out in two 120-pixel columns of five, flag index column * 5 + row, stacked
     * with 5-pixel gaps, centred vertically and raised 20 pixels. With 30-pixel flags the stack is
     * 175 tall and starts at (320 - 175) / 2 - 20 = 52, and row 1 is at 87.
     */
    private void drawFlagBoard(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);

        for(int column = 0; column < 2; ++column) {
            for(int row = 0; row < 5; ++row) {
                g.drawImage(this.flagImages[column * 5 + row], (120 - this.flagImages[column * 5 + row].getWidth() >> 1) + column * 120, (320 - (this.flagImages[column * 5 + row].getHeight() + 5) * 5 >> 1) + row * (this.flagImages[column * 5 + row].getHeight() + 5) - 20, 0);
            }
        }

        // The frame is drawn one pixel up and left of the selected flag.
        g.drawImage(this.flagFrameImage, (120 - this.flagImages[this.flagCol * 5 + this.flagRow].getWidth() >> 1) + this.flagCol * 120 - 1, (320 - (this.flagImages[this.flagCol * 5 + this.flagRow].getHeight() + 5) * 5 >> 1) + this.flagRow * (this.flagImages[this.flagCol * 5 + this.flagRow].getHeight() + 5) - 21, 0);
        // flagNameImage holds two columns and five rows of names; the clip shows only the cell for
        // flagCol and flagRow, centred at y 280.
        g.setClip(240 - (this.flagNameImage.getWidth() >> 1) >> 1, 280, this.flagNameImage.getWidth() >> 1, this.flagNameImage.getHeight() / 5);
        g.drawImage(this.flagNameImage, (240 - (this.flagNameImage.getWidth() >> 1) >> 1) - this.flagCol * (this.flagNameImage.getWidth() >> 1), 280 - this.flagRow * this.flagNameImage.getHeight() / 5, 0);
        GraphicsUtil.drawCornerIcon(g, this.uiFontImage, "0", 1);
    }

    /**
     * Keys 2 and 8 cycle the row through 0..4 with wrap-around, keys 4 and 6 switch columns, and
     * key 10 picks language flagCol * 5 + flagRow and starts loading (-3).
     */
    private void handleFlagKey(int key) {
        switch(key) {
        case 2:
            if (this.flagRow > 0) {
                --this.flagRow;
            } else {
                this.flagRow = 4;
            }
            break;
        case 4:
            if (this.flagCol == 1) {
                this.flagCol = 0;
            }
            break;
        case 6:
            if (this.flagCol == 0) {
                this.flagCol = 1;
            }
            break;
        case 8:
            if (this.flagRow < 4) {
                ++this.flagRow;
            } else {
                this.flagRow = 0;
            }
            break;
        case 10:
            this.language = this.flagCol * 5 + this.flagRow;
            sceneId = -3;
            break;
        default:
            break;
        }

    }

    private void handleFlagKeyUp(int key) {
    }
}

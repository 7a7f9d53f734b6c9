/*
 * Runs one game screen as a small state machine with three scene codes: 40 loads a stage one step
 * per frame behind a progress bar, 41 plays it, and 42 plays a lesson level that can replay a
 * scripted move list. update() runs the entry action once whenever state changes to a scene code.
 * updateState(), render(), handleKey() and handleKeyRelease() then dispatch on lastState, and a
 * state set below 40 is handed back once by updateState() as a request to the caller. During play,
 * the player sprite slides one grid cell per frame in the direction chosen from the pressedKeys
 * bitmask until it hits a blocker, and other sprite types react on contact. The static level,
 * cellSprites and cellCounts arrays are shared by nearly every loop, so rebuildCellIndex() must
 * fill them before any sprite walk.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScene {

    /**
     * Owning GameState, read and written for the iris size, view state, level index, sound flags,
     * scores and the shared images used in drawing.
     */
    GameState canvas;

    /**
     * Static step counter: while loading it counts steps against phaseLength and sets the bar
     * width (phase << 2 pixels). In play it is reused: phaseLength marks a won stage, lesson play
     * counts it down before resetting the player, and releaseResources() leaves it at 1.
     */
    public static int phase;
    /**
     * Value returned by updateState(); -1 means the scene asks nothing of its caller this frame.
     */
    private int resultState;
    /**
     * Requested scene code; 40 to 42 are scene states, and anything lower is an outgoing request
     * that updateState() returns and then undoes.
     */
    protected int state;
    /**
     * Scene code whose entry action has already run; starts at -1 so the first update() runs the
     * entry action for 40.
     */
    protected int lastState;

    /**
     * Direction bits read by pollInput(): 1 up (direction 1), 4 down (direction 2), 2 right
     * (direction 3), 8 left (direction 4).
     */
    public static byte pressedKeys;

    /**
     * Stage data shared statically; loadLevel() creates it once and reuses it, and
     * releaseResources() releases and drops it.
     */
    public static LevelData level;

    public static int frameCount;
    public static int elapsedTicks;

    private int xOffset;
    private int yOffset;
    private int tickCounter;
    private int spriteIndex;
    private int selectedRow;
    private int selectedCol;
    private int hintTimer;
    private int hitCount;
    private int retryCount;
    private int bonusScore;
    private int comboCount;
    /**
     * Filled by loadLevel() with 0..layerCount-1 in order.
     */
    private int[] drawOrder;

    /**
     * Sprite indices bucketed as [layer][cell][n]; each cell row is sized to spriteCount so one
     * cell could hold every sprite.
     */
    public static int[][][] cellSprites;
    /**
     * Number of valid entries in each cellSprites[layer][cell] row; the draw, update and mirror
     * loops read only that many.
     */
    public static int[][] cellCounts;
    public static int[] valueBuffer = new int[6];

    /**
     * Set when the stage is won or a lesson is quit. It stops polling input and collision checks,
     * and makes updatePlay() close the iris and go back to loading.
     */
    public boolean levelOver;
    public boolean paused;
    public int[] cellPositions = new int[100];
    public String caption;
    public int savedX;
    public int savedY;
    /**
     * Both this and gridSize are set to 15 by loadLevel(); gridSize is the pixel size of one cell
     * and of each player step.
     */
    public int gridOffset;
    public int gridSize;
    /**
     * Pixel origin of the board (7, 73), used when turning file cell coordinates into screen
     * positions.
     */
    public int boardLeft;
    public int boardTop;
    public int[][] rewardTable = new int[8][2];
    /**
     * Cleared at the start of each updateMovingSprites() pass and set when the player overlaps a
     * type 2 sprite.
     */
    public boolean dirty;
    public Image spriteSheet;
    public Image progressBarImg;
    public Image bannerImg;
    public Image timerImg;
    public Image cloudImg;
    /**
     * Level title pieces shown on the curtain: a mode word, a tens-digit image (null below level
     * 10) and a units-digit image.
     */
    public Image[] wordImages = new Image[3];
    public Image[] iconImages = new Image[3];
    /**
     * Images indexed by pendingAction, drawn as the centred bar once boardReady is set.
     */
    public Image[] wordImagesEnd = new Image[4];
    public Image effectSheet;
    public Image mapImage;
    public Image hintImg;
    public Image hintBanner;
    public Image haloImg;
    public Image spaceImg;
    public int[][] sequenceTable = new int[3][20];
    public int[] rowValues = new int[3];
    public byte phaseCode;
    /**
     * Number of loading steps (34). The loading branches are keyed on phaseLength-10 through
     * phaseLength-1, so changing it moves every step together.
     */
    public int phaseLength;
    /**
     * While above zero, the direction keys set the opposite bits and a cloud frame is drawn over
     * the player. A type 11 contact sets it to 5, and each blocked move that actually changed
     * position takes one away.
     */
    public byte curseMoves;
    /**
     * In state 42 this turns on the scripted replay in applyInputSequence(), and it makes
     * drawHitBar() answer every icon by itself.
     */
    public boolean demoRunning;
    /**
     * First message line shown by drawDialog(). A value equal to messageBox.getLineCount() means
     * the dialog is dismissed, which several checks need before play input or the time bar runs.
     */
    public int selectedIndex;
    public WrappedText messageBox;
    public int lastScore;
    public int[] cellLengths = new int[8];
    /**
     * Whether the time bar is drawn this frame; drawScrollBanner() toggles it every frame during
     * the last 20 steps so the bar blinks.
     */
    public boolean flickerOn;
    /**
     * Pixels taken off the time bar, kept between 0 and half of progressBarImg's width. The bar
     * draws 2 pixels narrower per step, and reaching the maximum ends the run in modes 0 and 2.
     */
    public int progressBar;
    /**
     * Duration passed to drawScrollBanner(); with a bar of N steps, each step takes timeLimit / N
     * + 2 frames.
     */
    public int timeLimit;
    public int frameDelay;
    /**
     * 0 for no overlay, 1 after a type 11 contact and 2 after a type 17 contact; it selects
     * EFFECT_FRAMES[effectState - 1].
     */
    public int effectState;
    /**
     * Position in the current overlay's frame list. While it is nonzero, movement keys are ignored
     * and stepPlayer() does not move.
     */
    public int effectStep;
    public int animStep;
    /**
     * Iris sizes. Input counts as open only at exactly irisOpenSize (9), and passing
     * markerIrisSize (6) switches the anchor sprite from state 1 to 2.
     */
    public static int markerIrisSize;
    public static int irisOpenSize;
    /**
     * Per-icon slots for the key-press bar, ten long to match the largest hitTotal: x positions,
     * icon columns (also the key each icon expects) and answered flags.
     */
    public int[] xPositions = new int[10];
    public int[] offsets = new int[10];
    public boolean[] hitFlags = new boolean[10];
    public boolean hitBarOn;
    /**
     * Count of icons that have reached the centre; icon hitIndex - 1 is the one the player must
     * answer now.
     */
    public int hitIndex;
    /**
     * Column of the icon now waiting at the centre, compared with the key pressed; -1 once it is
     * answered so a second press cannot score it again.
     */
    public int hitValue;
    /**
     * Set to 1 on a key press so drawHitBar() shows the pressed half of the key image for one
     * frame.
     */
    public int flashTimer;
    /**
     * Frames to wait after the last icon reaches the centre before the bar is judged; renderPlay()
     * also uses it to fire the lesson reset only once.
     */
    public int waitTimer;
    /**
     * Result code passed through setPhase(): 0 from resetSprites(), 1 for a passed bar, 2 for a
     * failed one, 3 from resetPlayer(). It selects wordImagesEnd, updatePlay() resumes the move
     * when it is 2, and handleKey() blocks movement when it is 3.
     */
    public int pendingAction;
    /**
     * 1 shows the lower half of hintImg and 0 the upper half; a correct key sets 1.
     */
    public int hitSide;
    public int flashCount;
    /**
     * Starts true for each bar and is cleared by any wrong, missed or unanswered icon.
     */
    public boolean hitSuccess;
    public int hitTotal;
    /**
     * 0 in normal play, 1 right after resetPlayer(), and 2 once the end view reaches state 11,
     * which makes updatePlay() close the iris and leave.
     */
    public byte endPhase;
    /**
     * Frame of the four-frame map image, advanced on every second value of GameState.frameCounter.
     */
    public int spriteAnimFrame;
    /**
     * Frames left for the halo drawn around the anchor after a reset; resetSprites() sets 51 and
     * any new step clears it.
     */
    public int shakeTimer;

    /**
     * Starts in the loading state with lastState -1, so the first update() sees a change and runs
     * advanceLevelIndex().
     */
    public GameScene(GameState canvas) {
        this.canvas = canvas;
        pressedKeys = 0;
        this.messageBox = new WrappedText();
        this.lastState = -1;
        this.state = 40;
    }

    /**
     * Drops the cell tables, draw order and map image and releases the level, so loading must
     * rebuild them before the next play frame.
     */
    public void releaseResources() {
        cellSprites = null;
        cellCounts = null;
        this.drawOrder = null;
        this.mapImage = null;
        if (level != null) {
            level.release();
            level = null;
        }

        phase = 1;
    }

    public void update() {
        // Entry actions run only when a new scene code (40 or higher) is requested; lastState is
        // updated after the action, so this runs once per change.
        if (this.state != this.lastState && this.state >= 40) {
            GameState.frameCounter = 0;
            switch (this.state) {
                case 40:
                    this.advanceLevelIndex();
                    break;
                case 41:
                    this.beginLevel();
                    break;
                case 42:
                    this.resetLevel();
            }

            this.lastState = this.state;
        }
    }

    /**
     * Runs the current scene's per-frame logic, then turns any request below 40 into the return
     * value. For example, if updatePlay() sets state to -17, this returns -17 and puts state back
     * to 41, so the next update() sees no change and does not rerun beginLevel().
     */
    public int updateState() {
        this.resultState = -1;
        switch (this.lastState) {
            case 40:
                this.loadStage();
                break;
            case 41:
                this.updatePlay();
                break;
            case 42:
                this.updateOver();
        }

        if (this.state < 40) {
            this.resultState = this.state;
            this.state = this.lastState;
        }

        return this.resultState;
    }

    public void render(Graphics graphics) {
        switch (this.lastState) {
            case 40:
                this.drawProgressBar(graphics);
                break;
            case 41:
                this.renderPlay(graphics);
                break;
            case 42:
                this.renderOver(graphics);
        }

    }

    /**
     * In play, keys 10, 3 and 5 work whenever the iris is fully open. Other keys also need an
     * active player, no running overlay, view state 11 and a pendingAction below 3.
     */
    public void handleKey(int key) {
        switch (this.lastState) {
            case 40:
                this.onKeyPress(key);
                break;
            case 41:
                if (!this.levelOver && this.canvas.irisSize == irisOpenSize && (key == 10 || key == 3 || key == 5)) {
                    this.applyKeyAction(key);
                    break;
                } else {
                    if (!this.levelOver && level.sprites[level.playerIndex].active && this.effectStep == 0 && this.canvas.viewState == 11 && this.pendingAction < 3) {
                        this.applyKeyAction(key);
                    }
                    break;
                }
            case 42:
                if (this.canvas.viewState == 11) {
                    this.handleKeyInPlay(key);
                }
        }

    }

    public void handleKeyRelease(int key) {
        switch (this.lastState) {
            case 40:
                this.onKeyRelease(key);
                break;
            case 41:
                this.clearKeys(key);
                break;
            case 42:
                this.handleKeyOther(key);
        }

    }

    /**
     * Entry action for play: restarts the loading step counter, starts the level sound when
     * enabled and sets the iris to 0 so it opens again around the player.
     */
    public void beginLevel() {
        phase = 0;
        if (this.canvas.soundEnabled && this.canvas.soundMode == 0) {
            this.canvas.playSound(3);
            GameState.soundPlayer.play(0);
            GameState.soundHalted = true;
        }

        markerIrisSize = 6;
        this.canvas.irisSize = 0;
    }

    public void updatePlay() {
        // loopsLeft counts bounce sounds queued by collisions. One is played each time the player
        // is ready, and the count is capped at 1 so a burst of hits does not queue a long tail.
        if (GameState.soundPlayer.loopsLeft > 0 && GameState.soundPlayer.ready && this.canvas.soundMode == 0) {
            if (this.canvas.soundEnabled) {
                if (GameState.soundPlayer.soundId != 0) {
                    this.canvas.playSound(0);
                }

                GameState.soundPlayer.play(0);
                GameState.soundPlayer.ready = false;
            } else {
                GameState.soundPlayer.loopsLeft = 0;
            }

            if (GameState.soundPlayer.loopsLeft > 1) {
                GameState.soundPlayer.loopsLeft = 1;
            }
        }

        // The iris keeps opening toward irisOpenSize unless an end sequence is under way.
        if (this.endPhase == 0) {
            this.canvas.openIris(!this.levelOver, irisOpenSize);
        }

        // When ending, the iris shrinks 3 per frame; only once it is closed is the next state
        // chosen.
        if (this.levelOver || this.endPhase == 2) {
            if (this.canvas.irisSize > 0) {
                this.canvas.irisSize -= 3;
            } else if (this.levelOver) {
                // Won stage: mode 2 on its last slot requests -20; otherwise the scene returns to
                // loading, and mode 1 also saves records first.
                if (ScrollMenu.savedSelection == 2 && this.canvas.levelIndex == this.canvas.levelSlots.length - 1) {
                    this.state = -20;
                } else {
                    if (ScrollMenu.savedSelection == 1) {
                        this.canvas.saveRecords();
                        this.canvas.saveRecords();
                        if (!this.canvas.returnFlag) {
                            this.canvas.returnFlag = true;
                        }
                    }

                    this.state = 40;
                }
            } else if (ScrollMenu.savedSelection == 0) {
                this.state = -17;
            } else if (ScrollMenu.savedSelection == 2) {
                this.state = -4;
            }
        }

        this.updateSprites();
        this.updateMovingSprites();
        // The move into endPhase 2 waits for the end view to reach state 11, so the closing iris
        // starts only after the end message has been shown.
        if (this.canvas.viewState == 11 && this.endPhase == 1) {
            this.endPhase = 2;
            if (this.canvas.soundEnabled && this.canvas.soundMode == 0) {
                this.canvas.playSound(4);
                GameState.soundPlayer.play(0);
            }
        }

        // After a failed bar (pendingAction 2), the player's interrupted move resumes once the
        // message view has finished.
        if (this.canvas.viewState == 11 && this.pendingAction == 2) {
            level.sprites[level.playerIndex].moving = true;
            this.pendingAction = 0;
        }

    }

    /**
     * Paints in a fixed order, with background, halo, sprites, HUD, overlays, dialog, curtain and
     * key bar first, and the iris last so it masks everything else.
     */
    public void renderPlay(Graphics graphics) {
        this.drawBackground(graphics);
        if (this.shakeTimer > 0) {
            this.drawImageFrame(graphics, this.haloImg, level.sprites[level.anchorIndex].posX - this.gridSize - (this.gridSize >> 1) - 3, level.sprites[level.anchorIndex].posY - this.gridSize - (this.gridSize >> 1) - 3, 4, this.shakeTimer % 4);
            --this.shakeTimer;
        }

        this.drawSprites(graphics);
        this.renderHud(graphics);
        if (this.curseMoves > 0) {
            // Cycles the three cloud frames 0, 1, 2 once per render while the curse counter runs.
            if (this.animStep < 2) {
                ++this.animStep;
            } else {
                this.animStep = 0;
            }

            this.drawImageFrame(graphics, this.cloudImg, level.sprites[level.playerIndex].posX - this.gridSize + 3, level.sprites[level.playerIndex].posY - this.gridSize - 3, 3, this.animStep);
        }

        // After the demo key bar has run waitTimer down to zero, the scripted player is stopped.
        // Setting phase to 1 makes updateOver() check on the next frame whether to reset it, and
        // waitTimer goes back to 5 so this fires only once.
        if (this.demoRunning && this.waitTimer == 0 && this.canvas.viewState == 11) {
            level.sprites[level.playerIndex].moving = false;
            pressedKeys = 0;
            phase = 1;
            this.waitTimer = 5;
        }

        if (this.effectState > 0) {
            this.drawEffect(graphics, GameConstants.EFFECT_FRAMES[this.effectState - 1]);
        }

        // The dialog appears on the first stage until its intro text is dismissed, or during a
        // running lesson demo, and in both cases only with the iris fully open.
        if (this.canvas.levelIndex == 0 && ScrollMenu.savedSelection != 3 && this.canvas.viewState == 11 && this.selectedIndex < this.messageBox.getLineCount() && this.canvas.irisSize == irisOpenSize || ScrollMenu.savedSelection == 3 && this.canvas.viewState == 11 && this.demoRunning && this.canvas.irisSize == irisOpenSize) {
            this.drawDialog(graphics, 0, 200, 240, 110);
        }

        // Before view state 11 there is either the curtain with the level title or, after
        // setPhase() sets boardReady, the result image centred on screen; `240 - w >> 1` evaluates
        // as (240 - w) / 2 because shift binds looser than minus.
        if (this.canvas.viewState < 11 && this.canvas.irisSize == irisOpenSize) {
            if (!this.canvas.boardReady) {
                if (ScrollMenu.savedSelection != 3) {
                    this.canvas.drawCurtain(graphics, this.wordImages, 76, 148, 88, 24, 3, GameConstants.POINT_TABLE[0]);
                } else {
                    this.canvas.drawCurtain(graphics, this.wordImages, 66, 148, 107, 24, 3, GameConstants.POINT_TABLE[1]);
                }
            } else {
                this.canvas.drawScrollingBar(graphics, this.wordImagesEnd[this.pendingAction], 240 - this.wordImagesEnd[this.pendingAction].getWidth() >> 1, 320 - this.wordImagesEnd[this.pendingAction].getHeight() >> 1);
            }
        }

        this.drawHitBar(graphics, this.hitBarOn);
        // Fires while the opening iris passes markerIrisSize, waking the anchor sprite from state
        // 1 to 2.
        if (this.canvas.irisSize == markerIrisSize && level.sprites[level.anchorIndex].state == 1) {
            setSpriteState(level.anchorIndex, (byte) 2);
        }

        GraphicsUtil.drawCornerIcon(graphics, this.canvas.uiFontImage, Layout.softKeys[0], 1);
        if (ScrollMenu.savedSelection == 3) {
            GraphicsUtil.drawCornerIcon(graphics, this.canvas.uiFontImage, Layout.softKeys[1], 2);
        }

        // The iris is drawn around the player while it opens at the start, while it closes after a
        // win or game over, and in mode 1 while it opens.
        if (this.canvas.viewState < 11 && this.canvas.irisSize < irisOpenSize || this.levelOver || this.endPhase == 2 || ScrollMenu.savedSelection == 1 && this.canvas.irisSize < irisOpenSize) {
            this.canvas.drawIris(graphics, level.sprites[level.playerIndex].posX, level.sprites[level.playerIndex].posY, this.canvas.irisSize);
        }

    }

    /**
     * Draws the 8-digit score (mode 0) or moves left (mode 2), then the stage number from
     * digitImg, a strip of 12 equal glyph cells.
     */
    public void renderHud(Graphics graphics) {
        if (ScrollMenu.savedSelection == 0) {
            this.canvas.drawDigits(graphics, this.canvas.digitImg, 145, 27, this.canvas.totalScore, 8);
        } else if (ScrollMenu.savedSelection == 2) {
            this.canvas.drawDigits(graphics, this.canvas.digitImg, 145, 27, this.canvas.movesLeft, 8);
        }

        if (ScrollMenu.savedSelection != 1) {
            // The strip's first two cells are drawn at x 24. A digit d is shown by shifting the
            // strip left by d + 2 cells. For example, levelIndex 11 gives stage 12: the tens clip
            // shifts 3 cells and the units clip shifts 4.
            graphics.setClip(24, 27, (this.canvas.digitImg.getWidth() / 12) << 1, this.canvas.digitImg.getHeight());
            graphics.drawImage(this.canvas.digitImg, 24, 27, 0);
            graphics.setClip(48, 27, this.canvas.digitImg.getWidth() / 12, this.canvas.digitImg.getHeight());
            graphics.drawImage(this.canvas.digitImg, 48 - ((this.canvas.levelIndex + 1) / 10 + 2) * (this.canvas.digitImg.getWidth() / 12), 27, 0);
            graphics.setClip(60, 27, this.canvas.digitImg.getWidth() / 12, this.canvas.digitImg.getHeight());
            graphics.drawImage(this.canvas.digitImg, 60 - ((this.canvas.levelIndex + 1) % 10 + 2) * (this.canvas.digitImg.getWidth() / 12), 27, 0);
        }

        // Only the timed modes 0 and 2 show and advance the time bar.
        if (ScrollMenu.savedSelection == 0 || ScrollMenu.savedSelection == 2) {
            this.drawScrollBanner(graphics, this.timeLimit);
        }

    }

    /**
     * Key codes 2, 8, 4 and 6 are up, down, left and right. They scroll the first stage's intro
     * dialog, set movement bits (opposite bits while cursed), or answer the key bar when it is
     * shown. Key 3 quits or advances a lesson, 5 starts or skips, and 10 requests -13.
     */
    public void applyKeyAction(int key) {
        switch (key) {
            case 2:
                // While the first stage's intro text is open, up scrolls it back one line instead
                // of moving.
                if (this.canvas.levelIndex == 0 && ScrollMenu.savedSelection != 3 && this.canvas.viewState == 11 && this.selectedIndex > 0 && this.selectedIndex != this.messageBox.getLineCount()) {
                    --this.selectedIndex;
                    return;
                }

                // Up moves the player only after the dialog is dismissed, which on later stages
                // loading does by setting selectedIndex to the line count.
                if (this.selectedIndex == this.messageBox.getLineCount()) {
                    if (!this.hitBarOn) {
                        if (this.curseMoves == 0) {
                            pressedKeys |= 1;
                        } else {
                            pressedKeys |= 4;
                        }

                        return;
                    }

                    // Answers the icon now at the centre: up is correct only for column 1. Any
                    // other column counts as a miss, and the icon is hidden and shows its hint for
                    // 3 frames.
                    if (this.hitValue > -1) {
                        this.flashCount = 3;
                        if (this.hitValue == 1) {
                            this.hitSide = 1;
                        } else {
                            this.hitSuccess = false;
                            this.hitSide = 0;
                        }

                        this.hitValue = -1;
                        this.hitFlags[this.hitIndex - 1] = true;
                    }

                    this.flashTimer = 1;
                    return;
                }
                break;
            // Key 3 acts only after the start sound has finished and the iris is open. In a lesson
            // it ends levels 0 to 6 (levelOver sends the scene back to loading), turns level 7's
            // text into level 8's, and on level 8 requests -4.
            case 3:
                if (!GameState.soundHalted && this.canvas.irisSize == irisOpenSize) {
                    if (ScrollMenu.savedSelection == 3) {
                        if (this.canvas.levelIndex < 7) {
                            this.levelOver = true;
                            phase = 0;
                            pressedKeys = 0;
                            level.sprites[level.playerIndex].moving = false;
                        } else if (this.canvas.levelIndex == 7) {
                            this.selectedIndex = 0;
                            ++this.canvas.levelIndex;
                            this.messageBox.setText(Layout.lessonTexts[this.canvas.levelIndex]);
                        } else if (this.canvas.levelIndex == 8) {
                            this.state = -4;
                            ScrollMenu.selected = 0;
                        }
                    }

                    if ((ScrollMenu.savedSelection == 3 || ScrollMenu.savedSelection == 1) && this.canvas.soundEnabled && this.canvas.soundMode == 0) {
                        GameState.soundPlayer.loopsLeft = 0;
                        GameState.soundPlayer.ready = true;
                        this.canvas.playSound(4);
                        GameState.soundPlayer.play(0);
                    }
                }
                break;
            case 4:
                // Left works once the first stage's dialog is dismissed, in lessons, or on any
                // later stage; while the bar is shown it is correct only for column 3.
                if (this.canvas.levelIndex == 0 && ScrollMenu.savedSelection != 3 && this.canvas.viewState == 11 && this.selectedIndex == this.messageBox.getLineCount() || ScrollMenu.savedSelection == 3 || this.canvas.levelIndex > 0) {
                    if (!this.hitBarOn) {
                        if (this.curseMoves == 0) {
                            pressedKeys |= 8;
                        } else {
                            pressedKeys |= 2;
                        }

                        return;
                    }

                    if (this.hitValue > -1) {
                        this.flashCount = 3;
                        if (this.hitValue == 3) {
                            this.hitSide = 1;
                        } else {
                            this.hitSuccess = false;
                            this.hitSide = 0;
                        }

                        this.hitValue = -1;
                        this.hitFlags[this.hitIndex - 1] = true;
                    }

                    this.flashTimer = 1;
                }
                break;
            // In a lesson, key 5 restarts the demo: it clears overlays, rearms kind 10 and 11
            // sprites and puts the player back at the start. Elsewhere it skips straight past the
            // first stage's intro text.
            case 5:
                if (ScrollMenu.savedSelection == 3) {
                    this.effectState = 0;
                    this.effectStep = 0;
                    this.selectedIndex = 0;
                    phase = 0;
                    this.demoRunning = true;
                    this.hitBarOn = false;
                    this.shakeTimer = 0;
                    GameState.soundPlayer.stop();

                    for (int i = 0; i < level.spriteCount; ++i) {
                        if (level.sprites[i].kind == 10 || level.sprites[i].kind == 11) {
                            setSpriteState(i, (byte) 1);
                            level.sprites[i].active = true;
                        }
                    }

                    this.resetSprites();
                } else {
                    if (this.canvas.levelIndex == 0 && ScrollMenu.savedSelection != 3 && this.canvas.viewState == 11 && this.selectedIndex < this.messageBox.getLineCount()) {
                        this.selectedIndex = this.messageBox.getLineCount();
                        return;
                    }

                    return;
                }
                break;
            case 6:
                // Right follows the same rules as left, setting bit 2 (bit 8 while cursed), and is
                // correct on the bar only for column 4.
                if (this.canvas.levelIndex == 0 && ScrollMenu.savedSelection != 3 && this.canvas.viewState == 11 && this.selectedIndex == this.messageBox.getLineCount() || ScrollMenu.savedSelection == 3 || this.canvas.levelIndex > 0) {
                    if (!this.hitBarOn) {
                        if (this.curseMoves == 0) {
                            pressedKeys |= 2;
                        } else {
                            pressedKeys |= 8;
                        }

                        return;
                    }

                    if (this.hitValue > -1) {
                        this.flashCount = 3;
                        if (this.hitValue == 4) {
                            this.hitSide = 1;
                        } else {
                            this.hitSuccess = false;
                            this.hitSide = 0;
                        }

                        this.hitValue = -1;
                        this.hitFlags[this.hitIndex - 1] = true;
                    }

                    this.flashTimer = 1;
                }
                break;
            case 7:
            case 9:
            default:
                return;
            case 8:
                // Down scrolls the intro text forward until its last line; the next press past
                // that is not taken as a move until the dialog is dismissed.
                if (this.canvas.levelIndex == 0 && ScrollMenu.savedSelection != 3 && this.canvas.viewState == 11 && this.selectedIndex < this.messageBox.getLineCount() - 1) {
                    ++this.selectedIndex;
                    return;
                }

                if (this.selectedIndex == this.messageBox.getLineCount()) {
                    if (!this.hitBarOn) {
                        if (this.curseMoves == 0) {
                            pressedKeys |= 4;
                        } else {
                            pressedKeys |= 1;
                        }

                        return;
                    }

                    // Down is correct on the bar only for column 2.
                    if (this.hitValue > -1) {
                        this.flashCount = 3;
                        if (this.hitValue == 2) {
                            this.hitSide = 1;
                        } else {
                            this.hitSuccess = false;
                            this.hitSide = 0;
                        }

                        this.hitValue = -1;
                        this.hitFlags[this.hitIndex - 1] = true;
                    }

                    this.flashTimer = 1;
                    return;
                }
                break;
            case 10:
                // Opens the pause menu request with the first row selected and lets the start
                // sound count as finished.
                GameState.soundHalted = false;
                this.canvas.menuRow = 0;
                this.state = -13;
        }

    }

    /**
     * Releasing any direction key clears every bit. A move already started keeps going because
     * pollInput() has consumed the bit and set moving.
     */
    public void clearKeys(int key) {
        switch (key) {
            case 2:
                pressedKeys = 0;
                break;
            case 4:
                pressedKeys = 0;
                break;
            case 6:
                pressedKeys = 0;
                break;
            case 8:
                pressedKeys = 0;
        }

    }

    /**
     * Entry action for loading. The first entry of a run keeps the current index. Later entries
     * step forward: modes 0 and 2 through levelSlots, mode 1 wrapping over ZONE_FLAT_TABLE, and
     * lessons up to 10.
     */
    private void advanceLevelIndex() {
        if (this.canvas.soundEnabled && this.canvas.soundState != 0) {
            GameState.soundPlayer.stop();
            this.canvas.soundState = 0;
        }

        this.phaseLength = 34;
        // On a first entry phase is restarted here. After a win, phase is still phaseLength, and
        // loadStage() handles that case before loading again.
        if (!this.canvas.restartFlag) {
            phase = 0;
            if (this.canvas.levelIndex != 0) {
                this.canvas.restartFlag = true;
            }

        } else {
            if (ScrollMenu.savedSelection != 0 && ScrollMenu.savedSelection != 2) {
                if (ScrollMenu.savedSelection == 1) {
                    if (this.canvas.levelIndex < GameConstants.ZONE_FLAT_TABLE.length - 1) {
                        ++this.canvas.levelIndex;
                    } else {
                        this.canvas.levelIndex = 0;
                    }
                } else if (this.canvas.levelIndex < 10) {
                    ++this.canvas.levelIndex;
                }

            } else {
                if (this.canvas.levelIndex < this.canvas.levelSlots.length) {
                    ++this.canvas.levelIndex;
                }

            }
        }
    }

    // Loads the stage one step per call so the loading bar can advance between steps.
    private void loadStage() {
        // The first steps up to phaseLength-10 do no work except dropping the old map, so the bar
        // moves 4 pixels per frame.
        if (phase <= this.phaseLength - 10) {
            if (this.mapImage != null) {
                this.mapImage = null;
            }

            ++phase;
        } else if (phase == this.phaseLength - 9) {
            // Modes other than 0 and 2 take a random map number (randomBelow(7) plus one). Modes 0
            // and 2 cycle 1 to 8, so after map 8 comes map 1.
            if (ScrollMenu.savedSelection != 0 && ScrollMenu.savedSelection != 2) {
                this.canvas.mapNumber = GraphicsUtil.randomBelow(7);
                ++this.canvas.mapNumber;
            } else if (this.canvas.mapNumber < 8) {
                ++this.canvas.mapNumber;
            } else {
                this.canvas.mapNumber = 1;
            }

            this.mapImage = GameState.assetLoader.loadImage("map" + this.canvas.mapNumber);
            ++phase;
        } else if (phase == this.phaseLength - 8) {
            // At the start of a run in modes 0 and 2, the picks rows (4, 7, 5 and 4 long, 20
            // entries) are filled with distinct random indices from each zone's table.
            if ((ScrollMenu.savedSelection == 0 || ScrollMenu.savedSelection == 2) && this.canvas.levelIndex == 0) {
                int slot = 0;
                int[][] picks = new int[][]{{-1, -1, -1, -1}, {-1, -1, -1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1}, {-1, -1, -1, -1}};

                for (int zone = 0; zone < GameConstants.ZONE_TABLE.length; ++zone) {
                    for (int pick = 0; pick < GameConstants.ZONE_PICKS[zone]; ++pick) {
                        picks[zone][pick] = GraphicsUtil.randomBelow(GameConstants.ZONE_TABLE[zone].length);
                        for (int earlier = pick - 1; earlier > -1; --earlier) {
                            // on a clash draw again and recheck against all earlier picks
                            for (; picks[zone][pick] == picks[zone][earlier]; earlier = pick - 1) {
                                picks[zone][pick] = GraphicsUtil.randomBelow(GameConstants.ZONE_TABLE[zone].length);
                            }
                        }
                    }
                }

                // Copies the picks into levelSlots in zone order, so slot order is easiest zone
                // first; mode 2 also copies each stage's move limit into levelBuffer.
                for (int zone = 0; zone < picks.length; ++zone) {
                    for (int pick = 0; pick < picks[zone].length; ++pick) {
                        this.canvas.levelSlots[slot] = GameConstants.ZONE_TABLE[zone][picks[zone][pick]];
                        if (ScrollMenu.savedSelection == 2) {
                            this.canvas.levelBuffer[slot] = GameConstants.MOVE_LIMITS[zone][picks[zone][pick]];
                        }

                        ++slot;
                    }
                }
            }

            ++phase;
        } else if (phase == this.phaseLength - 7) {
            // Shared play images are loaded only the first time; spriteSheet staying non-null
            // skips this on later stages.
            if (this.spriteSheet == null) {
                this.spriteSheet = GameState.assetLoader.loadImage("ditu");
                this.progressBarImg = GameState.assetLoader.loadImage("time");
                this.bannerImg = GameState.assetLoader.loadImage("zuzhou");
                this.timerImg = GameState.assetLoader.loadImage("time2");
                this.cloudImg = GameState.assetLoader.loadImage("woyun");
                this.iconImages[0] = GameState.assetLoader.loadImage("xiaobeijing");
                this.iconImages[1] = GameState.assetLoader.loadImage("anjian");
                this.iconImages[2] = GameState.assetLoader.loadImage("tubiao");
                this.wordImagesEnd[0] = GameState.assetLoader.loadImage("word5" + this.canvas.language);
                this.wordImagesEnd[1] = GameState.assetLoader.loadImage("word6" + this.canvas.language);
                this.wordImagesEnd[2] = GameState.assetLoader.loadImage("word7" + this.canvas.language);
                this.wordImagesEnd[3] = GameState.assetLoader.loadImage("over" + this.canvas.language);
            }

            ++phase;
        } else if (phase == this.phaseLength - 6) {
            // Resets all per-stage play state. Mode 1 starts in view state 11, so there is no
            // opening curtain, and the time bar restarts full at timeLimit 2400.
            for (int i = 0; i < 4; ++i) {
                this.canvas.scrollOffsets[i] = 0;
            }

            if (ScrollMenu.savedSelection != 1) {
                this.canvas.viewState = 0;
            } else {
                this.canvas.viewState = 11;
            }

            this.canvas.visibleCount = 1;
            this.canvas.boardReady = false;
            this.demoRunning = false;
            this.curseMoves = 0;

            for (int i = 0; i < 3; ++i) {
                this.rowValues[i] = 0;
            }

            this.phaseCode = 0;
            this.levelOver = false;
            pressedKeys = 0;
            GameState.soundPlayer.loopsLeft = 0;
            this.progressBar = 0;
            this.frameDelay = 0;
            this.timeLimit = 2400;
            this.pendingAction = 0;
            this.endPhase = 0;
            this.effectState = 0;
            this.effectStep = 0;
            this.hitBarOn = false;
            this.waitTimer = 5;
            irisOpenSize = 9;
            this.spriteAnimFrame = 0;
            this.flickerOn = true;
            // Loading the level here comes before the cell tables are sized from its layer and
            // sprite counts in the next steps.
            this.loadLevel();
            ++phase;
        } else if (phase == this.phaseLength - 5) {
            if (ScrollMenu.savedSelection != 3) {
                this.wordImages[0] = GameState.assetLoader.loadImage("word4-1" + this.canvas.language);
            } else {
                this.wordImages[0] = GameState.assetLoader.loadImage("word4" + this.canvas.language);
            }

            int digit;
            // Title digit images use the stage number levelIndex + 1: for levelIndex 14 that is
            // 15, so the tens image ends in 1 and the units image in 5. Below 10 the tens image is
            // null.
            if ((this.canvas.levelIndex + 1) / 10 != 0) {
                digit = (this.canvas.levelIndex + 1) / 10;
                this.wordImages[1] = GameState.assetLoader.loadImage("word4-2" + digit);
            } else {
                this.wordImages[1] = null;
            }

            digit = (this.canvas.levelIndex + 1) % 10;
            this.wordImages[2] = GameState.assetLoader.loadImage("word4-2" + digit);
            cellSprites = new int[level.layerCount][][];

            for (int layer = 0; layer < level.layerCount; ++layer) {
                cellSprites[layer] = new int[level.layerCells[layer]][level.spriteCount];
            }

            ++phase;
        } else if (phase == this.phaseLength - 4) {
            cellCounts = new int[level.layerCount][];

            for (int layer = 0; layer < level.layerCount; ++layer) {
                cellCounts[layer] = new int[level.layerCells[layer]];
            }

            ++phase;
        } else if (phase == this.phaseLength - 3) {
            // The first stage's intro text is shown once per run, with restartFlag recording that
            // it was shown; otherwise selectedIndex is set to the line count so the dialog starts
            // dismissed.
            if (this.canvas.levelIndex == 0 && ScrollMenu.savedSelection != 3 && !this.canvas.restartFlag) {
                this.selectedIndex = 0;
                this.messageBox.setText(Layout.modeIntros[ScrollMenu.savedSelection]);
                this.canvas.restartFlag = true;
            } else if (ScrollMenu.savedSelection != 3) {
                this.selectedIndex = this.messageBox.getLineCount();
            }

            // Lessons always show the lesson's text plus the trailing prompt text.
            if (ScrollMenu.savedSelection == 3) {
                this.messageBox.setText(Layout.lessonTexts[this.canvas.levelIndex] + Layout.tryItText);
                if (!this.canvas.restartFlag) {
                    this.canvas.restartFlag = true;
                }
            }

            this.messageBox.setSize(230, 70);
            ++phase;
        } else if (phase == this.phaseLength - 2) {
            // The cell index must be rebuilt first, because the position conversion and mirroring
            // below walk sprites through it.
            this.rebuildGrid();

            // convert cell coordinates (stored as value >> 4) to screen positions
            for (int layer = 0; layer < level.layerCount; ++layer) {
                for (int cell = 0; cell < level.layerCells[layer]; ++cell) {
                    for (int n = 0; n < cellCounts[layer][cell]; ++n) {
                        // Example with gridSize 15, boardLeft 7: a raw posX of 48 gives cell 3, so
                        // 7 + 45 + 7 + 1 = 60, the pixel centre of that cell; base copies keep the
                        // start spot for resets.
                        level.sprites[cellSprites[layer][cell][n]].posX = this.boardLeft + (level.sprites[cellSprites[layer][cell][n]].posX >> 4) * this.gridSize + (this.gridSize >> 1) + 1;
                        level.sprites[cellSprites[layer][cell][n]].baseX = level.sprites[cellSprites[layer][cell][n]].posX;
                        level.sprites[cellSprites[layer][cell][n]].posY = this.boardTop + (level.sprites[cellSprites[layer][cell][n]].posY >> 4) * this.gridSize + (this.gridSize >> 1) + 1;
                        level.sprites[cellSprites[layer][cell][n]].baseY = level.sprites[cellSprites[layer][cell][n]].posY;
                    }
                }
            }

            // Outside lessons the board is randomly left as is, mirrored left to right, top to
            // bottom, or both.
            if (ScrollMenu.savedSelection < 3) {
                int mirror = GraphicsUtil.randomBelow(4);
                if (mirror == 1) {
                    this.mirrorHorizontal();
                } else if (mirror == 2) {
                    this.mirrorVertical();
                } else if (mirror == 3) {
                    this.mirrorHorizontal();
                    this.mirrorVertical();
                } else if (mirror == 4) {
                    this.mirrorVertical();
                    this.mirrorHorizontal();
                }
            }

            // link each type 8 sprite to its partner of the same group
            for (int i = 0; i < level.spriteCount; ++i) {
                if (level.sprites[i].type == 8) {
                    for (int j = 0; j < level.spriteCount; ++j) {
                        if (i != j && level.sprites[j].type == 8 && level.sprites[i].group == level.sprites[j].group) {
                            // Uses the partner's base position after mirroring, so a teleport
                            // always lands on where the partner is drawn; if a group holds more
                            // than two, the first match found wins.
                            level.sprites[i].linkX = level.sprites[j].baseX;
                            level.sprites[i].linkY = level.sprites[j].baseY;
                            break;
                        }
                    }
                }
            }

            ++phase;
        } else if (phase == this.phaseLength - 1) {
            // A second set of images is loaded once and kept for later stages, like the first set.
            if (this.effectSheet == null) {
                this.effectSheet = GameState.assetLoader.loadImage("texiao");
                this.hintImg = GameState.assetLoader.loadImage("word10" + this.canvas.language);
                this.hintBanner = GameState.assetLoader.loadImage("word11" + this.canvas.language);
                this.haloImg = GameState.assetLoader.loadImage("guanghuan");
                this.spaceImg = GameState.assetLoader.loadImage("space");
            }

            ++phase;
        }

        // Arriving with levelOver still set means this is the frame after a win, not the end of
        // loading, since the reset step clears levelOver. Loading ends in state 42 for lessons and
        // 41 otherwise.
        if (phase >= this.phaseLength) {
            if (!this.levelOver) {
                if (ScrollMenu.savedSelection == 3) {
                    this.state = 42;
                } else {
                    this.state = 41;
                }
            } else if (ScrollMenu.savedSelection == 0) {
                int tier = 0;
                if (this.canvas.levelIndex < 4) {
                    tier = 3;
                } else if (this.canvas.levelIndex < 11) {
                    tier = 5;
                } else if (this.canvas.levelIndex < 16) {
                    tier = 7;
                } else {
                    tier = 9;
                }

                // Mode 0 bonus: 1000 to 4000 by stage band plus the time left. Example: levelIndex
                // 3, bar width 200 (half 100), progressBar 40 gives 1000 + 60 × (1000 / 100) =
                // 1600.
                int bonus = 0;
                if (this.canvas.levelIndex <= 5) {
                    bonus = 1000;
                } else if (this.canvas.levelIndex <= 10) {
                    bonus = 2000;
                } else if (this.canvas.levelIndex <= 15) {
                    bonus = 3000;
                } else if (this.canvas.levelIndex <= 20) {
                    bonus = 4000;
                }

                this.canvas.stageBonus = 0;
                int halfWidth = this.progressBarImg.getWidth() >> 1;
                this.canvas.stageBonus += bonus + (halfWidth - this.progressBar) * (1000 / halfWidth);
                GameState.sceneId = -19;
            } else {
                // Other modes start the next stage's loading from step 0 on the next frame.
                phase = 0;
            }
        }

    }

    /**
     * The sprite sheet is a 5 × 3 grid. This shows top-row column frame - 1 in a cell whose top
     * left is gridSize - 3 pixels (12 with gridSize 15) up and left of the point.
     */
    public void drawFrame(Graphics graphics, int x, int y, int frame) {
        graphics.setClip(x - (this.gridSize - 3), y - (this.gridSize - 3), this.spriteSheet.getWidth() / 5, this.spriteSheet.getHeight() / 3);
        graphics.drawImage(this.spriteSheet, x - (this.gridSize - 3) - (frame - 1) * this.spriteSheet.getWidth() / 5, y - (this.gridSize - 3), 0);
    }

    /**
     * Same cell as drawFrame() but taken from the given sheet row, used for the three-frame idle
     * animation.
     */
    public void drawFrameRow(Graphics graphics, int x, int y, int frame, int row) {
        graphics.setClip(x - (this.gridSize - 3), y - (this.gridSize - 3), this.spriteSheet.getWidth() / 5, this.spriteSheet.getHeight() / 3);
        graphics.drawImage(this.spriteSheet, x - (this.gridSize - 3) - (frame - 1) * this.spriteSheet.getWidth() / 5, y - (this.gridSize - 3) - row * (this.spriteSheet.getHeight() / 3), 0);
    }

    private void drawProgressBar(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        // The bar is skipped only in mode 0 after a clear, which leaves a black screen during that
        // load.
        if (ScrollMenu.savedSelection == 0 && !this.canvas.cleared || ScrollMenu.savedSelection != 0) {
            graphics.setColor(16777215);
            graphics.drawRect(50, 151, 139, 12);

            // Each loading step adds 4 one-pixel strips, so at most 34 × 4 = 136 fit inside the
            // 139-wide outline. The grey level 64 + |32 - (i & 63)| × 4 runs from 192 at i = 0
            // down to 64 at i = 32 and back, repeating every 64 pixels.
            for (int i = 0; i < phase << 2; ++i) {
                int shade = 64 + (Math.abs(32 - (i & 63)) << 2);
                graphics.setColor(shade, shade, shade);
                graphics.fillRect(52 + i, 153, 1, 9);
            }

        }
    }

    private void onKeyPress(int key) {
    }

    private void onKeyRelease(int key) {
    }

    /**
     * Entry action for lesson play: the demo starts at once with the text from the top.
     */
    public void resetLevel() {
        this.selectedIndex = 0;
        this.demoRunning = true;
        this.beginLevel();
    }

    /**
     * Lesson levels 0 to 7 run normal play. A positive phase is a countdown set by the goal (5
     * frames) or by a restart (10). When it hits zero with the player away from its start, the
     * player and board are reset, and a running demo waits another 10 frames. Only while phase is
     * zero is scripted input fed.
     */
    public void updateOver() {
        if (this.canvas.levelIndex < 8) {
            this.updatePlay();
            if (phase > 0) {
                --phase;
                if (phase == 0 && (level.sprites[level.playerIndex].posX != level.sprites[level.playerIndex].baseX || level.sprites[level.playerIndex].posY != level.sprites[level.playerIndex].baseY)) {
                    level.sprites[level.playerIndex].stepIndex = 0;
                    this.resetSprites();
                    if (this.demoRunning) {
                        phase = 10;
                    }
                }
            } else {
                this.applyInputSequence();
            }

        }
    }

    public void renderOver(Graphics graphics) {
        // Lesson levels 8 and above show only the background and the text dialog, without the
        // board.
        if (this.canvas.levelIndex >= 8) {
            this.drawBackground(graphics);
            graphics.setClip(0, 0, 240, 320);
            this.drawDialog(graphics, 0, 200, 240, 110);
        } else {
            this.renderPlay(graphics);
        }

        GraphicsUtil.drawCornerIcon(graphics, this.canvas.uiFontImage, Layout.softKeys[0], 1);
        GraphicsUtil.drawCornerIcon(graphics, this.canvas.uiFontImage, Layout.softKeys[1], 2);
    }

    /**
     * Lesson key handling. While the player has control (no demo) on levels 0 to 7, keys go
     * through applyKeyAction() with the same gating as play. During the demo, or on level 8, only
     * text scrolling and keys 3, 5 and 10 work.
     */
    public void handleKeyInPlay(int key) {
        if (!this.demoRunning && this.canvas.levelIndex <= 7) {
            if (key != 10 && key != 3 && key != 5) {
                if (!this.levelOver && level.sprites[level.playerIndex].active && this.effectStep == 0 && this.canvas.viewState == 11) {
                    this.applyKeyAction(key);
                }
            } else {
                this.applyKeyAction(key);
            }
        } else {
            switch (key) {
                case 2:
                    if (this.selectedIndex > 0) {
                        --this.selectedIndex;
                        return;
                    }

                    return;
                case 3:
                    if (!GameState.soundHalted && this.canvas.irisSize == irisOpenSize) {
                        // Quitting a lesson level always plays the closing sound here, not only in
                        // modes 1 and 3 as in applyKeyAction().
                        if (this.canvas.levelIndex < 7) {
                            this.levelOver = true;
                            phase = 0;
                            pressedKeys = 0;
                            level.sprites[level.playerIndex].moving = false;
                            if (this.canvas.soundEnabled && this.canvas.soundMode == 0) {
                                GameState.soundPlayer.loopsLeft = 0;
                                GameState.soundPlayer.ready = true;
                                this.canvas.playSound(4);
                                GameState.soundPlayer.play(0);
                            }
                        } else if (this.canvas.levelIndex == 7) {
                            this.demoRunning = false;
                            this.selectedIndex = 0;
                            ++this.canvas.levelIndex;
                            this.messageBox.setText(Layout.lessonTexts[this.canvas.levelIndex]);
                        } else if (this.canvas.levelIndex == 8) {
                            this.state = -4;
                            ScrollMenu.selected = 0;
                        }
                    }

                    return;
                case 4:
                case 6:
                case 7:
                case 9:
                default:
                    return;
                case 5:
                    // Stops the demo and hands control to the player from a clean start: curse,
                    // overlays and bar cleared, dialog dismissed, kind 10 and 11 sprites rearmed.
                    if (this.canvas.levelIndex <= 7) {
                        this.demoRunning = false;
                        this.effectState = 0;
                        this.effectStep = 0;
                        pressedKeys = 0;
                        phase = 0;
                        level.sprites[level.playerIndex].stepIndex = 0;
                        this.curseMoves = 0;
                        setSpriteState(level.playerIndex, (byte) 1);
                        this.hitBarOn = false;
                        this.shakeTimer = 0;
                        this.selectedIndex = this.messageBox.getLineCount();
                        GameState.soundPlayer.stop();

                        for (int i = 0; i < level.spriteCount; ++i) {
                            if (level.sprites[i].kind == 10 || level.sprites[i].kind == 11) {
                                setSpriteState(i, (byte) 1);
                                level.sprites[i].active = true;
                            }
                        }

                        this.resetSprites();
                    }

                    return;
                case 8:
                    if (this.selectedIndex < this.messageBox.getLineCount() - 1) {
                        ++this.selectedIndex;
                        return;
                    }

                    return;
                case 10:
                    GameState.soundHalted = false;
                    this.canvas.menuRow = 0;
                    this.state = -13;
            }
        }

    }

    public void handleKeyOther(int key) {
        // Key releases are ignored during the demo so they cannot clear the scripted direction
        // bits.
        if (this.demoRunning) {
            switch (key) {
                case 2:
                case 4:
                case 6:
                case 8:
                default:
            }
        } else {
            this.clearKeys(key);
        }

    }

    /**
     * Feeds the next scripted direction mask from ACTION_TABLE for this lesson, one per completed
     * move: only when the player is idle, active, the view is ready and no overlay runs. stepIndex
     * tracks the position and stops at the table's end.
     */
    public void applyInputSequence() {
        if (this.demoRunning && level.sprites[level.playerIndex].active && this.canvas.viewState == 11 && this.effectStep == 0 && !level.sprites[level.playerIndex].moving && level.sprites[level.playerIndex].stepIndex < GameConstants.ACTION_TABLE[this.canvas.levelIndex].length) {
            pressedKeys = GameConstants.ACTION_TABLE[this.canvas.levelIndex][level.sprites[level.playerIndex].stepIndex];
            ++level.sprites[level.playerIndex].stepIndex;
        }

    }

    /**
     * Draws the first third of girlImage standing on the box's top edge, 20 pixels past the right
     * side, then tiles the text box. Text is painted from selectedIndex, with up and down arrows
     * when more lines lie above or below.
     */
    public void drawDialog(Graphics graphics, int x, int y, int width, int height) {
        graphics.setClip(240 - this.canvas.girlImage.getWidth() / 3 + 20, y - this.canvas.girlImage.getHeight(), this.canvas.girlImage.getWidth() / 3, this.canvas.girlImage.getHeight());
        graphics.drawImage(this.canvas.girlImage, 240 - this.canvas.girlImage.getWidth() / 3 + 20, y - this.canvas.girlImage.getHeight(), 0);
        this.canvas.drawTiledImage(graphics, this.canvas.talkImage, x, y, width, height);
        graphics.setClip(0, 0, 240, 320);
        this.messageBox.paintParagraph(graphics, x + 7, y + 20, 16777215, this.selectedIndex);
        if (this.selectedIndex > 0) {
            this.canvas.drawPageArrow(graphics, 120, y + 2, 1);
        }

        if (this.messageBox != null && this.selectedIndex < this.messageBox.getLineCount() - 1) {
            this.canvas.drawPageArrow(graphics, 120, y + height - 19, 0);
        }

    }

    public void loadLevel() {
        if (level == null) {
            level = new LevelData();
        } else {
            // A reused level object has its role indices cleared before the new stage is read into
            // it.
            level.playerIndex = -1;
            level.targetIndex = -1;
            level.goalIndex = -1;
            level.anchorIndex = -1;
        }

        // Modes 0 and 2 load the stage chosen into levelSlots; mode 2 also restores that stage's
        // move allowance. Mode 1 loads by index from ZONE_FLAT_TABLE, and lessons load by 1-based
        // number.
        if (ScrollMenu.savedSelection == 0 || ScrollMenu.savedSelection == 2) {
            level.load("/sce/LV" + this.canvas.levelSlots[this.canvas.levelIndex]);
            if (ScrollMenu.savedSelection == 2) {
                this.canvas.movesLeft = this.canvas.levelBuffer[this.canvas.levelIndex];
            }
        } else if (ScrollMenu.savedSelection == 1) {
            level.load("/sce/LV" + GameConstants.ZONE_FLAT_TABLE[this.canvas.levelIndex]);
        } else if (ScrollMenu.savedSelection == 3) {
            level.load("/teachlevel/LV" + (this.canvas.levelIndex + 1));
        }

        this.drawOrder = new int[level.layerCount];

        for (int i = 0; i < level.layerCount; ++i) {
            this.drawOrder[i] = i;
        }

        this.gridOffset = 15;
        this.gridSize = 15;
        this.boardLeft = 7;
        this.boardTop = 73;
    }

    public void updateSprite(int index) {
        // The player is animated in updateSprites() instead; other sprites animate only while
        // alive and marked done.
        if (level.sprites[index].state > 0 && index != level.playerIndex && level.sprites[index].done) {
            level.sprites[index].update();
        }

        // The first time a type 6 sprite reaches state 0, the player is made active; the done flag
        // keeps this from repeating.
        if (level.sprites[index].state == 0 && level.sprites[index].type == 6 && !level.sprites[index].done) {
            level.sprites[level.playerIndex].active = true;
            level.sprites[index].done = true;
        }

    }

    public void rebuildGrid() {
        this.rebuildCellIndex();
    }

    /**
     * Buckets every sprite into its layer and cell: counts are cleared, then each sprite index is
     * appended, so within a cell sprites stay in index order.
     */
    public void rebuildCellIndex() {
        for (int layer = 0; layer < level.layerCount; ++layer) {
            for (int cell = 0; cell < level.layerCells[layer]; ++cell) {
                cellCounts[layer][cell] = 0;
            }
        }

        for (int i = 0; i < level.spriteCount; ++i) {
            cellSprites[level.sprites[i].layer][level.sprites[i].cell][cellCounts[level.sprites[i].layer][level.sprites[i].cell]] = i;
            ++cellCounts[level.sprites[i].layer][level.sprites[i].cell];
        }

    }

    /**
     * State 0 also deactivates the sprite, which hides it from drawSprites() and, for the player,
     * blocks movement keys.
     */
    public static void setSpriteState(int index, byte state) {
        level.sprites[index].state = state;
        if (state == 0) {
            level.sprites[index].setState(state);
            level.sprites[index].active = false;
        } else {
            level.sprites[index].setState(state);
        }

    }

    /**
     * The player's animation is stepped before input, and no new input is taken once the stage is
     * over.
     */
    public void updateSprites() {
        if (level.sprites[level.playerIndex].state > 0) {
            level.sprites[level.playerIndex].update();
        }

        if (!this.levelOver) {
            this.pollInput();
        }

    }

    public void pollInput() {
        // Vertical bits are tested before horizontal ones. Opposite bits held together (up and
        // down, mask 5) match neither test and stay set. A matched bit is cleared even while
        // moving, so a press during a slide is dropped. savedX and savedY record where the move
        // started, for the "did it move" checks in collisions.
        if ((pressedKeys & 5) == 1) {
            if (!level.sprites[level.playerIndex].moving) {
                this.savedX = level.sprites[level.playerIndex].posX;
                this.savedY = level.sprites[level.playerIndex].posY;
                level.sprites[level.playerIndex].direction = 1;
                level.sprites[level.playerIndex].moving = true;
            }

            pressedKeys = (byte) (pressedKeys & -2);
        } else if ((pressedKeys & 5) == 4) {
            if (!level.sprites[level.playerIndex].moving) {
                this.savedX = level.sprites[level.playerIndex].posX;
                this.savedY = level.sprites[level.playerIndex].posY;
                level.sprites[level.playerIndex].direction = 2;
                level.sprites[level.playerIndex].moving = true;
            }

            pressedKeys = (byte) (pressedKeys & -5);
        } else if ((pressedKeys & 10) == 2) {
            if (!level.sprites[level.playerIndex].moving) {
                this.savedX = level.sprites[level.playerIndex].posX;
                this.savedY = level.sprites[level.playerIndex].posY;
                level.sprites[level.playerIndex].direction = 3;
                level.sprites[level.playerIndex].moving = true;
            }

            pressedKeys = (byte) (pressedKeys & -3);
        } else if ((pressedKeys & 10) == 8) {
            if (!level.sprites[level.playerIndex].moving) {
                this.savedX = level.sprites[level.playerIndex].posX;
                this.savedY = level.sprites[level.playerIndex].posY;
                level.sprites[level.playerIndex].direction = 4;
                level.sprites[level.playerIndex].moving = true;
            }

            pressedKeys = (byte) (pressedKeys & -9);
        }

    }

    public void stepPlayer(int direction, boolean moving) {
        // A moving player advances one full cell per frame, and any remaining halo stops.
        if (moving && this.effectStep == 0 && !this.levelOver) {
            if (this.shakeTimer > 0) {
                this.shakeTimer = 0;
            }

            if (direction == 1) {
                level.sprites[level.playerIndex].posY -= this.gridSize;
            } else if (direction == 2) {
                level.sprites[level.playerIndex].posY += this.gridSize;
            } else if (direction == 3) {
                level.sprites[level.playerIndex].posX += this.gridSize;
            } else if (direction == 4) {
                level.sprites[level.playerIndex].posX -= this.gridSize;
            }

            setSpriteState(level.playerIndex, (byte) 2);
        }

        // Leaving the board ends the move. If it lands on the target sprite it wins. Otherwise
        // mode 2 ends the run, and other modes put the player back at the start and, outside
        // lessons, add a 5-step time penalty capped at the bar's end.
        if (level.sprites[level.playerIndex].posY > level.gridColumns * this.gridSize + this.boardTop || level.sprites[level.playerIndex].posY < this.boardTop || level.sprites[level.playerIndex].posX > level.gridColumns * this.gridSize + (this.boardLeft - 6) || level.sprites[level.playerIndex].posX < this.boardLeft) {
            if (level.targetIndex > 0) {
                if (GraphicsUtil.rectsOverlap(level.sprites[level.playerIndex].bounds(0), level.sprites[level.targetIndex].bounds(0)) > 0) {
                    this.curseMoves = 0;
                    this.levelOver = true;
                    phase = this.phaseLength;
                    level.sprites[level.playerIndex].moving = false;
                    if (ScrollMenu.savedSelection == 0) {
                        this.canvas.cleared = true;
                    }

                    if (this.canvas.soundEnabled && this.canvas.soundMode == 0) {
                        this.canvas.playSound(4);
                        GameState.soundPlayer.play(0);
                    }
                } else if (ScrollMenu.savedSelection == 2) {
                    this.resetPlayer();
                } else {
                    this.resetSprites();
                    if (ScrollMenu.savedSelection != 3) {
                        this.progressBar += 5;
                        if (this.progressBar > this.progressBarImg.getWidth() >> 1) {
                            this.progressBar = this.progressBarImg.getWidth() >> 1;
                        }
                    }
                }
            } else if (ScrollMenu.savedSelection == 2) {
                this.resetPlayer();
            } else {
                this.resetSprites();
                if (ScrollMenu.savedSelection != 3) {
                    this.progressBar += 5;
                    if (this.progressBar > this.progressBarImg.getWidth() >> 1) {
                        this.progressBar = this.progressBarImg.getWidth() >> 1;
                    }
                }
            }
        }

        // Running out of moves in mode 2 ends the run, once only because endPhase must still be 0.
        if (this.canvas.movesLeft <= 0 && ScrollMenu.savedSelection == 2 && this.endPhase == 0) {
            this.resetPlayer();
        }

    }

    /**
     * Ends the run: shows result image 3, hides and centres the player at (120, 160), and sets
     * endPhase 1 so updatePlay() closes the iris after the message.
     */
    public void resetPlayer() {
        this.setPhase(3);
        setSpriteState(level.playerIndex, (byte) 0);
        level.sprites[level.playerIndex].moving = false;
        level.sprites[level.playerIndex].posX = 120;
        level.sprites[level.playerIndex].posY = 160;
        this.endPhase = 1;
        ScrollMenu.selected = 0;
        this.curseMoves = 0;
        this.shakeTimer = 0;
    }

    /**
     * Puts the player back at its start (inactive until the opening sequence makes it active
     * again), wakes the anchor and starts a 51-frame halo. Sprites are then restored: kind 9 gets
     * its type back, kind 13 and type 11 sprites are rearmed, type 12 steps back one state unless
     * at rest, and in lessons kind 10 and 17 are rearmed.
     */
    public void resetSprites() {
        level.sprites[level.playerIndex].posX = level.sprites[level.playerIndex].baseX;
        level.sprites[level.playerIndex].posY = level.sprites[level.playerIndex].baseY;
        level.sprites[level.playerIndex].active = false;
        setSpriteState(level.anchorIndex, (byte) 2);
        level.sprites[level.playerIndex].moving = false;
        this.curseMoves = 0;
        this.shakeTimer = 51;
        if (ScrollMenu.savedSelection != 3) {
            this.setPhase(0);
        }

        for (int i = 0; i < level.spriteCount; ++i) {
            if (level.sprites[i].kind == 9) {
                level.sprites[i].type = level.sprites[i].kind;
                setSpriteState(i, (byte) 2);
            } else if (level.sprites[i].kind != 13 && level.sprites[i].type != 11) {
                if (level.sprites[i].type == 12) {
                    if (level.sprites[i].state != level.sprites[i].restState) {
                        setSpriteState(i, (byte) (level.sprites[i].state - 1));
                    }
                } else if ((level.sprites[i].kind == 10 || level.sprites[i].kind == 17) && ScrollMenu.savedSelection == 3) {
                    setSpriteState(i, (byte) 1);
                    level.sprites[i].active = true;
                }
            } else {
                setSpriteState(i, (byte) 1);
                level.sprites[i].active = true;
            }

            level.sprites[i].pendingFlag = false;
        }

    }

    /**
     * Restarts the canvas's opening sequence with boardReady set, so renderPlay() shows
     * wordImagesEnd[action] instead of the level title.
     */
    public void setPhase(int action) {
        for (int i = 0; i < 4; ++i) {
            this.canvas.scrollOffsets[i] = 0;
        }

        this.canvas.viewState = 0;
        this.canvas.visibleCount = 1;
        this.canvas.boardReady = true;
        this.pendingAction = action;
    }

    /**
     * Moves the player first, then updates and collision-checks every sprite in cell order. Unless
     * cursed, the player's moving state 2 is put back to 1 at the end of the pass.
     */
    public void updateMovingSprites() {
        this.dirty = false;
        this.stepPlayer(level.sprites[level.playerIndex].direction, level.sprites[level.playerIndex].moving);

        for (int layer = 0; layer < level.layerCount; ++layer) {
            for (int cell = 0; cell < level.layerCells[layer]; ++cell) {
                for (int n = 0; n < cellCounts[layer][cell]; ++n) {
                    this.updateSprite(cellSprites[layer][cell][n]);
                    this.updateSpriteCollisions(cellSprites[layer][cell][n]);
                }
            }
        }

        if (this.curseMoves == 0 && level.sprites[level.playerIndex].state == 2) {
            setSpriteState(level.playerIndex, (byte) 1);
        }

    }

    public void updateSpriteCollisions(int index) {
        if (!this.levelOver && level.sprites[level.playerIndex].moving && level.sprites[level.playerIndex].state > 0) {
            if (index != level.playerIndex && level.sprites[index].state > 0) {
                this.checkCollision(level.playerIndex, index);
            }

        }
    }

    /**
     * Types 1, 12 and 13 are solid and stop the player. Other types react on overlap: 2 deflects,
     * 7 is the goal, 8 teleports, 9 breaks, 11 curses, 10 starts the key bar and 17 gives back
     * time.
     */
    public void checkCollision(int mover, int other) {
        if (level.sprites[other].type != 1 && level.sprites[other].type != 12 && level.sprites[other].type != 13) {
            if (level.sprites[other].type == 2) {
                if (GraphicsUtil.rectsOverlap(level.sprites[mover].bounds(0), level.sprites[other].bounds(0)) > 0) {
                    this.dirty = true;
                    byte previousDirection = level.sprites[mover].direction;
                    // For a deflector facing 2, a player going down (2) turns right (3), going
                    // left (4) turns up (1), and going up or right is stopped. The other three
                    // facings follow the same pattern.
                    if (level.sprites[other].direction == 2) {
                        this.resolveDirection(mover, other, 2, (byte) 3, 4, (byte) 1, 1, 3);
                    } else if (level.sprites[other].direction == 3) {
                        this.resolveDirection(mover, other, 2, (byte) 4, 3, (byte) 1, 1, 4);
                    } else if (level.sprites[other].direction == 4) {
                        this.resolveDirection(mover, other, 1, (byte) 3, 4, (byte) 2, 2, 3);
                    } else if (level.sprites[other].direction == 5) {
                        this.resolveDirection(mover, other, 1, (byte) 4, 3, (byte) 2, 2, 4);
                    }

                    // The bounce sound and flash count only if the player has left the cell where
                    // the move started.
                    if (this.savedX != level.sprites[mover].posX || this.savedY != level.sprites[mover].posY) {
                        level.sprites[other].hasEffect = true;
                        GameState.soundPlayer.loopsLeft++;
                    }
                }
            } else if (level.sprites[other].type == 7) {
                if (GraphicsUtil.rectsOverlap(level.sprites[mover].bounds(0), level.sprites[other].bounds(0)) > 0) {
                    // In a lesson, the goal stops the scripted player and starts a 5-frame
                    // countdown, after which updateOver() resets it; elsewhere it wins the stage.
                    if (ScrollMenu.savedSelection == 3) {
                        level.sprites[mover].moving = false;
                        pressedKeys = 0;
                        ++level.sprites[mover].stepIndex;
                        phase = 5;
                    } else {
                        this.curseMoves = 0;
                        this.levelOver = true;
                        phase = this.phaseLength;
                        level.sprites[mover].moving = false;
                        if (ScrollMenu.savedSelection == 0) {
                            this.canvas.cleared = true;
                        }

                        if (this.canvas.soundEnabled && this.canvas.soundMode == 0) {
                            this.canvas.playSound(4);
                            GameState.soundPlayer.play(0);
                        }
                    }
                }
            } else if (level.sprites[other].type == 8) {
                if (GraphicsUtil.rectsOverlap(level.sprites[mover].bounds(0), level.sprites[other].bounds(0)) > 0) {
                    // The player comes out one cell past the partner in its travel direction and
                    // keeps moving.
                    if (level.sprites[mover].direction == 1) {
                        level.sprites[mover].posX = level.sprites[other].linkX;
                        level.sprites[mover].posY = level.sprites[other].linkY - this.gridSize;
                    } else if (level.sprites[mover].direction == 2) {
                        level.sprites[mover].posX = level.sprites[other].linkX;
                        level.sprites[mover].posY = level.sprites[other].linkY + this.gridSize;
                    } else if (level.sprites[mover].direction == 3) {
                        level.sprites[mover].posX = level.sprites[other].linkX + this.gridSize;
                        level.sprites[mover].posY = level.sprites[other].linkY;
                    } else if (level.sprites[mover].direction == 4) {
                        level.sprites[mover].posX = level.sprites[other].linkX - this.gridSize;
                        level.sprites[mover].posY = level.sprites[other].linkY;
                    }

                    if (GraphicsUtil.rectsOverlap(level.sprites[level.playerIndex].bounds(0), level.sprites[level.targetIndex].bounds(0)) > 0) {
                        this.curseMoves = 0;
                        this.levelOver = true;
                        phase = this.phaseLength;
                        level.sprites[mover].moving = false;
                        if (ScrollMenu.savedSelection == 0) {
                            this.canvas.cleared = true;
                        }

                        if (this.canvas.soundEnabled && this.canvas.soundMode == 0) {
                            this.canvas.playSound(4);
                            GameState.soundPlayer.play(0);
                        }
                    }
                }
            } else if (level.sprites[other].type == 9) {
                // An awake breakable piece is knocked to state 3 and becomes solid type 1 until
                // resetSprites() restores its type from kind.
                if (level.sprites[other].state == 2 && GraphicsUtil.rectsOverlap(level.sprites[mover].bounds(0), level.sprites[other].bounds(0)) > 0) {
                    setSpriteState(other, (byte) 3);
                    level.sprites[other].type = 1;
                }
            } else if (level.sprites[other].type == 11) {
                // A type 11 contact starts five cursed moves and overlay 1; outside lessons the
                // player stops until drawEffect() resumes it.
                if (level.sprites[other].state == 1 && GraphicsUtil.rectsOverlap(level.sprites[mover].bounds(0), level.sprites[other].bounds(0)) > 0) {
                    setSpriteState(other, (byte) 2);
                    setSpriteState(mover, (byte) 2);
                    this.curseMoves = 5;
                    this.effectState = 1;
                    if (ScrollMenu.savedSelection != 3) {
                        level.sprites[mover].moving = false;
                    }

                    if (this.canvas.soundEnabled && this.canvas.soundMode == 0) {
                        this.canvas.playSound(6);
                        GameState.soundPlayer.play(0);
                    }

                }
            } else if (level.sprites[other].type == 10) {
                if (level.sprites[other].state == 1 && GraphicsUtil.rectsOverlap(level.sprites[mover].bounds(0), level.sprites[other].bounds(0)) > 0) {
                    setSpriteState(other, (byte) 2);
                    level.sprites[mover].moving = false;
                    this.hitBarOn = true;
                    this.hitIndex = 0;
                    this.hitValue = -1;
                    this.flashTimer = 0;
                    this.waitTimer = 5;
                    this.flashCount = 0;
                    this.hitSuccess = true;
                    int spacing = 2;
                    int lanes;
                    // Icon count and spacing grow with difficulty: mode 1 by ScrollMenu.selected 0
                    // to 3, lessons fixed at 4, and modes 0 and 2 by stage bands of five levels.
                    if (ScrollMenu.savedSelection != 0 && ScrollMenu.savedSelection != 2) {
                        if (ScrollMenu.savedSelection == 1) {
                            if (ScrollMenu.selected == 0) {
                                this.hitTotal = 4;
                                spacing = 5;
                            } else if (ScrollMenu.selected == 1) {
                                this.hitTotal = 6;
                                spacing = 4;
                            } else if (ScrollMenu.selected == 2) {
                                this.hitTotal = 8;
                                spacing = 3;
                            } else if (ScrollMenu.selected == 3) {
                                this.hitTotal = 10;
                                spacing = 2;
                            }
                        } else if (ScrollMenu.savedSelection == 3) {
                            this.hitTotal = 4;
                            spacing = 5;
                        }
                    } else if (this.canvas.levelIndex < 5) {
                        this.hitTotal = 4;
                        spacing = 5;
                    } else if (this.canvas.levelIndex < 10) {
                        this.hitTotal = 6;
                        spacing = 4;
                    } else if (this.canvas.levelIndex < 15) {
                        this.hitTotal = 8;
                        spacing = 3;
                    } else if (this.canvas.levelIndex < 20) {
                        this.hitTotal = 10;
                        spacing = 2;
                    }

                    // How many icon-sheet widths fit in half the screen width, used to start icons
                    // beyond the screen edge.
                    lanes = 120 / this.iconImages[2].getWidth();

                    // icons start off screen, alternating right and left of the centre
                    for (int slot = 0; slot < this.hitTotal; ++slot) {
                        this.hitFlags[slot] = false;
                        this.offsets[slot] = GraphicsUtil.randomBelow(3);
                        ++this.offsets[slot];
                        if (slot % 2 == 0) {
                            // Example with a 100-pixel icon sheet (20-pixel icons), spacing 5:
                            // centre x is 110 and lanes is 1, so slot 0 starts at 310, slot 1 at
                            // 110 - 200 - 50 = -140 and slot 2 at 410. Each moves 5 pixels per
                            // frame toward 110.
                            this.xPositions[slot] = (240 - this.iconImages[2].getWidth() / 5 >> 1) + (lanes + 1) * this.iconImages[2].getWidth() + 0 * (this.iconImages[2].getWidth() / 5) + slot * spacing * (this.iconImages[2].getWidth() / 5 >> 1);
                        } else {
                            this.xPositions[slot] = (240 - this.iconImages[2].getWidth() / 5 >> 1) - (lanes + 1) * this.iconImages[2].getWidth() - 0 * (this.iconImages[2].getWidth() / 5 >> 1) - slot * spacing * (this.iconImages[2].getWidth() / 5 >> 1);
                        }
                    }

                    if (this.canvas.soundEnabled && this.canvas.soundMode == 0) {
                        this.canvas.playSound(7);
                        GameState.soundPlayer.play(0);
                    }

                }
            } else if (level.sprites[other].type == 17 && GraphicsUtil.rectsOverlap(level.sprites[mover].bounds(0), level.sprites[other].bounds(0)) > 0) {
                // Type 17 removes itself and gives back 5 time steps (not below zero), stopping
                // the player while overlay 2 plays.
                this.effectState = 2;
                setSpriteState(other, (byte) 0);
                this.progressBar -= 5;
                if (this.progressBar < 0) {
                    this.progressBar = 0;
                }

                level.sprites[mover].moving = false;
                this.flickerOn = true;
                if (this.canvas.soundEnabled && this.canvas.soundMode == 0) {
                    this.canvas.playSound(5);
                    GameState.soundPlayer.play(0);
                }
            }
        } else if (GraphicsUtil.rectsOverlap(level.sprites[mover].bounds(0), level.sprites[other].bounds(0)) > 0) {
            // The player stops in the cell before the obstacle and faces it: up, down, right and
            // left give states 8, 10, 6 and 4. For example, going up into a block at y 100 leaves
            // the player at y 115.
            if (level.sprites[mover].direction == 1) {
                level.sprites[mover].posY = level.sprites[other].posY + this.gridSize;
                setSpriteState(mover, (byte) 8);
            } else if (level.sprites[mover].direction == 2) {
                level.sprites[mover].posY = level.sprites[other].posY - this.gridSize;
                setSpriteState(mover, (byte) 10);
            } else if (level.sprites[mover].direction == 3) {
                level.sprites[mover].posX = level.sprites[other].posX - this.gridSize;
                setSpriteState(mover, (byte) 6);
            } else if (level.sprites[mover].direction == 4) {
                level.sprites[mover].posX = level.sprites[other].posX + this.gridSize;
                setSpriteState(mover, (byte) 4);
            }

            level.sprites[mover].moving = false;
            // A blocked move that changed position uses one curse move and one mode-2 move, and
            // flashes the obstacle.
            if (this.savedX != level.sprites[mover].posX || this.savedY != level.sprites[mover].posY) {
                if (this.curseMoves > 0) {
                    --this.curseMoves;
                }

                if (this.canvas.movesLeft > 0) {
                    --this.canvas.movesLeft;
                }

                GameState.soundPlayer.loopsLeft++;
                level.sprites[other].hasEffect = true;
            }

            // A type 12 sprite hit on the side its state faces steps to its next state and wakes
            // the first done type 13 sprite of the same group.
            if (level.sprites[other].type == 12 && (level.sprites[other].state == 8 && level.sprites[mover].direction == 2 || level.sprites[other].state == 10 && level.sprites[mover].direction == 1 || level.sprites[other].state == 6 && level.sprites[mover].direction == 4 || level.sprites[other].state == 4 && level.sprites[mover].direction == 3)) {
                setSpriteState(other, (byte) (level.sprites[other].state + 1));

                for (int i = 0; i < level.spriteCount; ++i) {
                    if (level.sprites[i].done && level.sprites[i].type == 13 && level.sprites[other].group == level.sprites[i].group) {
                        setSpriteState(i, (byte) 2);
                        break;
                    }
                }
            }
        }

    }

    /**
     * Turns the mover if it travels in turnFrom or otherTurnFrom. If it travels in one of the two
     * blocked directions, it is stopped against the obstacle like a solid sprite, and the move
     * counts as used only if it changed position.
     */
    public void resolveDirection(int mover, int obstacle, int turnFrom, byte turnTo, int otherTurnFrom, byte otherTurnTo, int blocked, int otherBlocked) {
        if (level.sprites[mover].direction == turnFrom) {
            level.sprites[obstacle].pendingFlag = true;
            level.sprites[mover].direction = turnTo;
        } else if (level.sprites[mover].direction == otherTurnFrom) {
            level.sprites[obstacle].pendingFlag = true;
            level.sprites[mover].direction = otherTurnTo;
        } else if (level.sprites[mover].direction == blocked || level.sprites[mover].direction == otherBlocked) {
            if (level.sprites[mover].direction == 1) {
                level.sprites[mover].posY = level.sprites[obstacle].posY + this.gridSize;
                setSpriteState(mover, (byte) 8);
            } else if (level.sprites[mover].direction == 2) {
                level.sprites[mover].posY = level.sprites[obstacle].posY - this.gridSize;
                setSpriteState(mover, (byte) 10);
            } else if (level.sprites[mover].direction == 3) {
                level.sprites[mover].posX = level.sprites[obstacle].posX - this.gridSize;
                setSpriteState(mover, (byte) 6);
            } else if (level.sprites[mover].direction == 4) {
                level.sprites[mover].posX = level.sprites[obstacle].posX + this.gridSize;
                setSpriteState(mover, (byte) 4);
            }

            if (this.savedX != level.sprites[mover].posX || this.savedY != level.sprites[mover].posY) {
                if (this.curseMoves > 0) {
                    --this.curseMoves;
                }

                if (this.canvas.movesLeft > 0) {
                    --this.canvas.movesLeft;
                }
            }

            level.sprites[mover].moving = false;
        }

    }

    /**
     * Walks sprites in layer and cell order. Done sprites draw themselves. The others use the
     * sheet column given by their kind: delayReset frames of the plain frame, then rows 0, 1 and 2
     * for one frame each, then one plain frame that restarts the cycle.
     */
    public void drawSprites(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);

        for (int layer = 0; layer < level.layerCount; ++layer) {
            for (int cell = 0; cell < level.layerCells[layer]; ++cell) {
                for (int n = 0; n < cellCounts[layer][cell]; ++n) {
                    if (level.sprites[cellSprites[layer][cell][n]].active) {
                        if (level.sprites[cellSprites[layer][cell][n]].done) {
                            level.sprites[cellSprites[layer][cell][n]].draw(graphics, level.sprites[cellSprites[layer][cell][n]].posX, level.sprites[cellSprites[layer][cell][n]].posY);
                        } else {
                            if (level.sprites[cellSprites[layer][cell][n]].delayCounter > 0) {
                                this.drawFrame(graphics, level.sprites[cellSprites[layer][cell][n]].posX, level.sprites[cellSprites[layer][cell][n]].posY, level.sprites[cellSprites[layer][cell][n]].kind);
                                --level.sprites[cellSprites[layer][cell][n]].delayCounter;
                            } else if (level.sprites[cellSprites[layer][cell][n]].subFrame < 3) {
                                this.drawFrameRow(graphics, level.sprites[cellSprites[layer][cell][n]].posX, level.sprites[cellSprites[layer][cell][n]].posY, level.sprites[cellSprites[layer][cell][n]].kind, level.sprites[cellSprites[layer][cell][n]].subFrame);
                                ++level.sprites[cellSprites[layer][cell][n]].subFrame;
                            } else {
                                this.drawFrame(graphics, level.sprites[cellSprites[layer][cell][n]].posX, level.sprites[cellSprites[layer][cell][n]].posY, level.sprites[cellSprites[layer][cell][n]].kind);
                                level.sprites[cellSprites[layer][cell][n]].delayCounter = level.sprites[cellSprites[layer][cell][n]].delayReset;
                                level.sprites[cellSprites[layer][cell][n]].subFrame = 0;
                            }

                            this.drawSpriteEffect(graphics, level.sprites[cellSprites[layer][cell][n]].posX, level.sprites[cellSprites[layer][cell][n]].posY, cellSprites[layer][cell][n]);
                        }
                    }
                }
            }
        }

    }

    /**
     * After a bounce, kinds 1 to 5 show rows 0 and 1 of their effect-sheet column for one frame
     * each; the next call clears the flag.
     */
    public void drawSpriteEffect(Graphics graphics, int x, int y, int index) {
        graphics.setClip(0, 0, 240, 320);
        if (level.sprites[index].hasEffect) {
            if (level.sprites[index].effectFrame < 2) {
                if (level.sprites[index].kind > 0 && level.sprites[index].kind < 6) {
                    graphics.setClip(x - this.gridSize - 1, y - this.gridSize - 1, this.effectSheet.getWidth() / 5, this.effectSheet.getHeight() / 3);
                    graphics.drawImage(this.effectSheet, x - this.gridSize - 1 - (level.sprites[index].kind - 1) * (this.effectSheet.getWidth() / 5), y - this.gridSize - 1 - level.sprites[index].effectFrame * (this.effectSheet.getHeight() / 3), 0);
                }

                ++level.sprites[index].effectFrame;
            } else {
                level.sprites[index].effectFrame = 0;
                level.sprites[index].hasEffect = false;
            }
        }

    }

    public void mirrorHorizontal() {
        for (int layer = 0; layer < level.layerCount; ++layer) {
            for (int cell = 0; cell < level.layerCells[layer]; ++cell) {
                for (int n = 0; n < cellCounts[layer][cell]; ++n) {
                    // Reflects x about screen centre 120, so 60 becomes 180, and makes the result
                    // the new start. Left and right deflector kinds (2 and 3, 4 and 5) swap with
                    // their direction, as do side-facing type 12 states 4 and 6.
                    int distance = Math.abs(120 - level.sprites[cellSprites[layer][cell][n]].posX);
                    if (level.sprites[cellSprites[layer][cell][n]].posX < 120) {
                        level.sprites[cellSprites[layer][cell][n]].posX = 120 + distance;
                    } else if (level.sprites[cellSprites[layer][cell][n]].posX > 120) {
                        level.sprites[cellSprites[layer][cell][n]].posX = 120 - distance;
                    }

                    level.sprites[cellSprites[layer][cell][n]].baseX = level.sprites[cellSprites[layer][cell][n]].posX;
                    if (level.sprites[cellSprites[layer][cell][n]].kind > 1 && level.sprites[cellSprites[layer][cell][n]].kind < 6) {
                        if (level.sprites[cellSprites[layer][cell][n]].kind == 2) {
                            level.sprites[cellSprites[layer][cell][n]].kind = 3;
                        } else if (level.sprites[cellSprites[layer][cell][n]].kind == 3) {
                            level.sprites[cellSprites[layer][cell][n]].kind = 2;
                        } else if (level.sprites[cellSprites[layer][cell][n]].kind == 4) {
                            level.sprites[cellSprites[layer][cell][n]].kind = 5;
                        } else if (level.sprites[cellSprites[layer][cell][n]].kind == 5) {
                            level.sprites[cellSprites[layer][cell][n]].kind = 4;
                        }

                        level.sprites[cellSprites[layer][cell][n]].direction = level.sprites[cellSprites[layer][cell][n]].kind;
                    }

                    if (level.sprites[cellSprites[layer][cell][n]].type == 12) {
                        if (level.sprites[cellSprites[layer][cell][n]].state == 4) {
                            level.sprites[cellSprites[layer][cell][n]].restState = 6;
                            setSpriteState(cellSprites[layer][cell][n], (byte) 6);
                        } else if (level.sprites[cellSprites[layer][cell][n]].state == 6) {
                            level.sprites[cellSprites[layer][cell][n]].restState = 4;
                            setSpriteState(cellSprites[layer][cell][n], (byte) 4);
                        }
                    }
                }
            }
        }

    }

    public void mirrorVertical() {
        for (int layer = 0; layer < level.layerCount; ++layer) {
            for (int cell = 0; cell < level.layerCells[layer]; ++cell) {
                for (int n = 0; n < cellCounts[layer][cell]; ++n) {
                    // Reflects y about boardTop + 113 (186 with the usual board), so 100 becomes
                    // 272. Kinds 2 and 4 and kinds 3 and 5 swap, as do vertical type 12 states 8
                    // and 10.
                    int distance = Math.abs(this.boardTop + 113 - level.sprites[cellSprites[layer][cell][n]].posY);
                    if (level.sprites[cellSprites[layer][cell][n]].posY < this.boardTop + 113) {
                        level.sprites[cellSprites[layer][cell][n]].posY = this.boardTop + 113 + distance;
                    } else if (level.sprites[cellSprites[layer][cell][n]].posY > this.boardTop + 113) {
                        level.sprites[cellSprites[layer][cell][n]].posY = this.boardTop + 113 - distance;
                    }

                    level.sprites[cellSprites[layer][cell][n]].baseY = level.sprites[cellSprites[layer][cell][n]].posY;
                    if (level.sprites[cellSprites[layer][cell][n]].kind > 1 && level.sprites[cellSprites[layer][cell][n]].kind < 6) {
                        if (level.sprites[cellSprites[layer][cell][n]].kind == 2) {
                            level.sprites[cellSprites[layer][cell][n]].kind = 4;
                        } else if (level.sprites[cellSprites[layer][cell][n]].kind == 4) {
                            level.sprites[cellSprites[layer][cell][n]].kind = 2;
                        } else if (level.sprites[cellSprites[layer][cell][n]].kind == 5) {
                            level.sprites[cellSprites[layer][cell][n]].kind = 3;
                        } else if (level.sprites[cellSprites[layer][cell][n]].kind == 3) {
                            level.sprites[cellSprites[layer][cell][n]].kind = 5;
                        }

                        level.sprites[cellSprites[layer][cell][n]].direction = level.sprites[cellSprites[layer][cell][n]].kind;
                    }

                    if (level.sprites[cellSprites[layer][cell][n]].type == 12) {
                        if (level.sprites[cellSprites[layer][cell][n]].state == 8) {
                            level.sprites[cellSprites[layer][cell][n]].restState = 10;
                            setSpriteState(cellSprites[layer][cell][n], (byte) 10);
                        } else if (level.sprites[cellSprites[layer][cell][n]].state == 10) {
                            level.sprites[cellSprites[layer][cell][n]].restState = 8;
                            setSpriteState(cellSprites[layer][cell][n], (byte) 8);
                        }
                    }
                }
            }
        }

    }

    public void drawScrollBanner(Graphics graphics, int duration) {
        // The bar advances only in timed play with the player active, the view ready and the
        // dialog dismissed. Example: bar width 200 (100 steps), duration 2400 gives one step every
        // 24 + 2 = 26 frames, about 2600 frames for the whole bar.
        if (this.progressBar < this.progressBarImg.getWidth() >> 1 && level.sprites[level.playerIndex].active && this.canvas.viewState == 11 && this.selectedIndex == this.messageBox.getLineCount() && ScrollMenu.savedSelection != 3) {
            if (this.frameDelay < duration / (this.progressBarImg.getWidth() >> 1) + 1) {
                ++this.frameDelay;
            } else {
                this.frameDelay = 0;
                ++this.progressBar;
            }
        }

        // An empty bar in modes 0 and 2 ends the run once, guarded by endPhase.
        if (this.progressBar == this.progressBarImg.getWidth() >> 1 && (ScrollMenu.savedSelection == 2 || ScrollMenu.savedSelection == 0) && this.endPhase == 0) {
            this.resetPlayer();
        }

        if (this.progressBar > (this.progressBarImg.getWidth() >> 1) - 20) {
            if (this.flickerOn) {
                this.flickerOn = false;
            } else {
                this.flickerOn = true;
            }
        }

        if (this.flickerOn) {
            // The bar is clipped from the right, losing 2 pixels per step.
            graphics.setClip(8, 50, this.progressBarImg.getWidth() - this.progressBar * 2, this.progressBarImg.getHeight());
            graphics.drawImage(this.progressBarImg, 8, 50, 0);
        }

    }

    /**
     * Shows cell frame of an image cut into frameCountInImage equal columns, with its top left at
     * (x, y).
     */
    public void drawImageFrame(Graphics graphics, Image image, int x, int y, int frameCountInImage, int frame) {
        graphics.setClip(x, y, image.getWidth() / frameCountInImage, image.getHeight());
        graphics.drawImage(image, x - frame * (image.getWidth() / frameCountInImage), y, 0);
    }

    public void drawEffect(Graphics graphics, int[] frames) {
        if (this.effectState > 0) {
            // Steps one frame per render. At the end the player's move resumes, except that in
            // lessons only overlay 2 resumes it.
            if (this.effectStep < frames.length - 1) {
                ++this.effectStep;
            } else {
                if (!level.sprites[level.playerIndex].moving && ScrollMenu.savedSelection != 3 || !level.sprites[level.playerIndex].moving && ScrollMenu.savedSelection == 3 && this.effectState == 2) {
                    level.sprites[level.playerIndex].moving = true;
                }

                this.effectState = 0;
                this.effectStep = 0;
            }
        }

        if (this.effectState == 1) {
            this.drawImageFrame(graphics, this.bannerImg, 240 - this.bannerImg.getWidth() / 5 >> 1, 320 - this.bannerImg.getHeight() >> 1, 5, frames[this.effectStep]);
            if (ScrollMenu.savedSelection == 3) {
                graphics.setClip(240 - this.hintBanner.getWidth() >> 1, (320 - this.bannerImg.getHeight() >> 1) + this.bannerImg.getHeight(), this.hintBanner.getWidth(), this.hintBanner.getHeight() - 26);
                graphics.drawImage(this.hintBanner, 240 - this.hintBanner.getWidth() >> 1, (320 - this.bannerImg.getHeight() >> 1) + this.bannerImg.getHeight() - 26, 0);
            }
        } else if (this.effectState == 2) {
            this.drawImageFrame(graphics, this.timerImg, 240 - this.timerImg.getWidth() / 4 >> 1, 320 - this.timerImg.getHeight() >> 1, 4, frames[this.effectStep]);
            if (ScrollMenu.savedSelection == 3) {
                graphics.setClip(240 - this.hintBanner.getWidth() >> 1, (320 - this.timerImg.getHeight() >> 1) + this.timerImg.getHeight(), this.hintBanner.getWidth(), 26);
                graphics.drawImage(this.hintBanner, 240 - this.hintBanner.getWidth() >> 1, (320 - this.timerImg.getHeight() >> 1) + this.timerImg.getHeight(), 0);
            }
        }

    }

    public void drawHitBar(Graphics graphics, boolean visible) {
        if (visible) {
            graphics.setClip(0, 0, 240, 320);
            // Draws the bar background centred. Each icon slides a quarter icon width per frame
            // toward centre x, odd slots from the left and even from the right, and answered icons
            // are hidden.
            graphics.drawImage(this.iconImages[0], 240 - this.iconImages[0].getWidth() >> 1, 320 - this.iconImages[0].getHeight() >> 1, 0);

            for (int i = 0; i < this.hitTotal; ++i) {
                if (i % 2 == 0) {
                    if (this.xPositions[i] > 240 - this.iconImages[2].getWidth() / 5 >> 1) {
                        this.xPositions[i] -= this.iconImages[2].getWidth() / 5 >> 2;
                    }
                } else if (this.xPositions[i] < 240 - this.iconImages[2].getWidth() / 5 >> 1) {
                    this.xPositions[i] += this.iconImages[2].getWidth() / 5 >> 2;
                }

                if (!this.hitFlags[i]) {
                    graphics.setClip(this.xPositions[i], 320 - this.iconImages[2].getHeight() >> 1, this.iconImages[2].getWidth() / 5, this.iconImages[2].getHeight());
                    graphics.drawImage(this.iconImages[2], this.xPositions[i] - this.offsets[i] * (this.iconImages[2].getWidth() / 5), 320 - this.iconImages[2].getHeight() >> 1, 0);
                }
            }

            if (!this.demoRunning) {
                if (this.hitIndex < this.hitTotal) {
                    // When the next icon reaches the exact centre, an unanswered previous icon
                    // counts as a miss, and the new icon's column becomes the key to press.
                    if (this.xPositions[this.hitIndex] == 240 - this.iconImages[2].getWidth() / 5 >> 1) {
                        if (this.hitIndex > 0 && !this.hitFlags[this.hitIndex - 1]) {
                            this.hitFlags[this.hitIndex - 1] = true;
                            this.hitSuccess = false;
                        }

                        this.hitValue = this.offsets[this.hitIndex];
                        ++this.hitIndex;
                    }
                } else {
                    // After the last icon arrives, waitTimer frames are allowed for the last
                    // answer. A failure adds a 5-step time penalty and shows result 2. A success
                    // refills the time bar, shows result 1 and, in lessons, resets the board.
                    --this.waitTimer;
                    if (this.waitTimer == 0) {
                        if (!this.hitFlags[this.hitIndex - 1]) {
                            this.hitSuccess = false;
                        }

                        if (!this.hitSuccess) {
                            this.hitBarOn = false;
                            this.setPhase(2);
                            this.progressBar += 5;
                            if (this.progressBar > this.progressBarImg.getWidth() >> 1) {
                                this.progressBar = this.progressBarImg.getWidth() >> 1;
                            }
                        } else {
                            this.hitBarOn = false;
                            this.setPhase(1);
                            this.progressBar = 0;
                            this.flickerOn = true;
                            setSpriteState(level.playerIndex, (byte) 1);
                            if (ScrollMenu.savedSelection == 3) {
                                this.resetSprites();
                            }
                        }
                    }
                }
            } else if (this.hitIndex < this.hitTotal) {
                if (this.xPositions[this.hitIndex] == 240 - this.iconImages[2].getWidth() / 5 >> 1) {
                    this.hitFlags[this.hitIndex] = true;
                    ++this.hitIndex;
                    this.flashTimer = 1;
                    this.flashCount = 3;
                    this.hitSide = 1;
                }
            } else {
                --this.waitTimer;
                if (this.waitTimer == 0) {
                    this.hitBarOn = false;
                    this.setPhase(1);
                    this.progressBar = 0;
                }
            }

            if (this.flashCount > 0) {
                // hintImg holds two stacked halves, and hitSide picks which half shows for
                // flashCount frames.
                graphics.setClip(240 - this.hintImg.getWidth() >> 1, (320 - (this.hintImg.getHeight() >> 1) >> 1) - this.hintImg.getHeight(), this.hintImg.getWidth(), this.hintImg.getHeight() >> 1);
                graphics.drawImage(this.hintImg, 240 - this.hintImg.getWidth() >> 1, (320 - (this.hintImg.getHeight() >> 1) >> 1) - this.hintImg.getHeight() - (this.hintImg.getHeight() >> 1) * this.hitSide, 0);

                --this.flashCount;
            }

            // The key image holds two halves side by side: flashTimer 1 shows the pressed half for
            // one frame, then it drops back to 0.
            graphics.setClip(240 - (this.iconImages[1].getWidth() >> 1) >> 1, 320 - this.iconImages[1].getHeight() >> 1, this.iconImages[1].getWidth() >> 1, this.iconImages[1].getHeight());
            graphics.drawImage(this.iconImages[1], (240 - (this.iconImages[1].getWidth() >> 1) >> 1) - this.flashTimer * (this.iconImages[1].getWidth() >> 1), 320 - this.iconImages[1].getHeight() >> 1, 0);
            if (this.flashTimer > 0) {
                --this.flashTimer;
            }

        }
    }

    public void drawBackground(Graphics graphics) {
        // The map advances one of its four frames on every second value of the canvas frame
        // counter, so it animates at half the frame rate.
        if (GameState.frameCounter % 2 == 0) {
            if (this.spriteAnimFrame < 3) {
                ++this.spriteAnimFrame;
            } else {
                this.spriteAnimFrame = 0;
            }
        }

        this.drawImageFrame(graphics, this.mapImage, 0, 0, 4, this.spriteAnimFrame);
    }
}

/*
 * Runs the whole game on one canvas: a thread started in the constructor asks for a repaint about
 * every 60 ms, and paint hands over to drawState, whose per-screen methods both draw and advance
 * the game, so game logic runs inside paint. Key callbacks turn presses into a one-shot lastKey,
 * where 8888 means no key pending, and into the heldKeys and pressedKeys bit sets the fighters
 * read. Loading is spread over frames: drawLoading passes loadTicks to a step handler that loads
 * or frees one item per step and reports completion at step 50, after which loadMode chains on. A
 * fight moves through numbered subStates for intro, play, freeze, pause and round end.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Subclass of the full-screen canvas that is also the Runnable for its own frame thread.
 * Screen-wide fields sit at the top; fields for the fight, stage props, curtains, clock and
 * loading are declared further down, next to the methods that use them.
 */
public class FightCanvas extends FullCanvas implements Runnable {
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Set in the constructor as the screen size in 16-pixel cells: 176 / 16 gives 11 columns and
     * 208 / 16 gives 13 rows.
     */
    public static int gridCols;
    public static int gridRows;
    public static int spareCounterA;
    public static int spareCounterB;
    public static int maxRounds = 7;
    /**
     * Keeps run() looping; the title menu's exit entry (subState 5) clears it, after which run()
     * leaves its loop and calls destroyApp.
     */
    public static boolean running;
    /**
     * Shared row counter for the title menu and the pause menu; both set it to 0 before their row
     * loop, so no value carries between frames.
     */
    int rowIndex;
    /**
     * Flips between 0 and 1 on every fillFlash call, so the full-screen flash alternates between
     * its two colours frame by frame.
     */
    int flashToggle;
    int hitCount;
    int spareTimer;
    int pixelX;
    int pixelY;
    private Image bannerImage;
    private Image splashImage;
    private Image titleImage;
    private Image[] backgroundImages = new Image[4];
    private Image itemImage;

    private FightCanvas ownerCanvas;

    /**
     * playerOne is stepped from the key bit sets in drawPlayerOne and playerTwo by its own tick()
     * in drawPlayerTwo. Both are created on confirm in the select screen; playerTwo is also
     * dropped by load mode 5 and recreated for the next opponent in mode 4, and both are dropped
     * when mode 3 unloads the fight.
     */
    private Fighter playerOne;
    private Fighter playerTwo;
    /**
     * Four fighters that serve the select screen's icons and previews; load mode 0 fills empty
     * slots and load mode 1 sets them back to null once the chosen fighters exist.
     */
    private Fighter[] fighterRoster = new Fighter[4];
    private boolean busy;
    /**
     * Position for drawBanner, which draws bannerImage at (panelX - 30, panelY + 24), that is (60,
     * 190) with the constructor's values, inside a strip clipped to rows 190 to 202.
     */
    private int panelX;
    static int panelY;

    /**
     * One-shot key code read by the menus and the fight's pause key. mapKey stores the raw code,
     * handleKey replaces it with the direction bit for direction presses, consumers set it back to
     * 8888, and every key release does too, so a menu key counts only if a frame is drawn before
     * it is released.
     */
    int lastKey = 0;
    /**
     * The direction codes are distinct single bits, so several can be held at once in heldKeys.
     */
    public final int keyUp = 16;
    public final int keyDown = 32;
    public final int keyLeft = 4;
    public final int keyRight = 8;
    /**
     * Compared with lastKey. Because mapKey stores the raw key code first, a raw code of -6, -7 or
     * -5 already equals keyConfirm, keyBack or keyAlt; mapKey also folds the codes 21, 22 and 20
     * of either sign into them.
     */
    public final byte keyConfirm = -6;
    public final byte keyBack = -7;
    public final byte keyAlt = -5;
    public final byte keyNone = -1;
    /**
     * 53 is the code of KEY_NUM5, so pressing 5 and pressing any key whose game action is FIRE
     * both leave lastKey at 53; mapKey also returns it as an action code that handleKey puts into
     * pressedKeys.
     */
    public final byte keyFire = 53;
    /**
     * Action codes returned by mapKey: the star key gives 512, 0 gives keyPunch (256), the pound
     * key gives keyKick (128), and 9 or 3 give 1024. handleKey stores only keyPunch, keyKick and
     * keyFire in pressedKeys, so 512 and 1024 go no further.
     */
    public final int keyGroupA = 512;
    public final int keyKick = 128;
    public final int keyPunch = 256;
    public final int keyGroupD = 64;
    public final int keyGroupE = 512;
    public final int keyGroupF = 1024;
    public final byte shotDelay = 4;
    public final byte shotCount = 4;
    public static final byte introDelay = 20;
    public static final byte outroDelay = 36;

    /**
     * Time of construction. The splash steps compare against it, so logo1 shows until 1.5 s and
     * logo2 until 3 s after start, however long the first frames took.
     */
    long startTime;
    /**
     * screenState picks the draw method in drawState; subState is the step within that screen, and
     * the same number means different things on the splash, title and fight screens. keyPressed
     * tests subState 5 whatever the screen.
     */
    int screenState;
    int subState;
    /** drawState draws nothing for stateHelp or any value without a name here. */
    static final byte stateSelect = 7;
    static final byte stateSplash = 0;
    static final byte stateTitle = 1;

    static final byte stateFight = 2;
    static final byte stateLoad = 3;
    static final byte stateHelp = 4;
    static final byte stateBlank = 6;
    static final byte stateEmpty = 5;

    String helpText;
    String aboutText;
    String[] mainMenuItems;
    /**
     * lastFrameTime is read right after each sleep; frameDelay is the sleep run() computes to keep
     * wake-ups about 60 ms apart.
     */
    long lastFrameTime;
    long frameDelay;

    /**
     * Sequence drawLoading runs: 0 select-screen assets, 1 free them, 2 fight assets, 3 free fight
     * assets and return to the title, 4 load the next stage, 5 free the current stage. When done,
     * mode 1 switches to 2 and mode 5 to 4.
     */
    private byte loadMode;
    public boolean soundOn;

    public Player musicPlayer;

    /**
     * heldKeys holds the direction bits currently down and pressedKeys the attack codes currently
     * down; drawPlayerOne hands both, with comboReady, to playerOne.update on each frame of play.
     */
    protected int heldKeys;
    protected int pressedKeys;
    protected int pendingKeys;
    /**
     * comboCount rises by 5 on each left, right or down press and falls by 1 per frame of live
     * play; comboReady is set when a press lifts it above 5, and cleared by any direction release
     * or by resetCombo.
     */
    public short comboCount;
    public boolean comboReady;
    Graphics cachedGraphics;
    /**
     * Page shown by showPagedText. It is shared by the help and about texts and is not reset when
     * either closes.
     */
    int pageIndex;
    /**
     * Main-menu row 0 to 4; confirming sets subState to menuSel + 1, which selects start, help,
     * about, settings or exit in drawTitle.
     */
    byte menuSel;
    short blinkTimer;
    /**
     * wipeStep is the height of the cells drawn by drawWipe; wipeColor is the red channel of the
     * menu cells, walked down and back up by 20 along each row.
     */
    byte wipeStep;
    short wipeColor;
    byte subMenuSel;
    String[] optionItems;
    /**
     * Each fighter's action as of the previous frame of play, so drawFight can see when an action
     * changes.
     */
    byte[] lastMoves;
    boolean needsRefresh;
    /**
     * Armed flags for the one-shot freezes in drawFight: DownArmed guards entry into action 99 and
     * SuperArmed entry into action 44, one pair per fighter.
     */
    boolean p1DownArmed;
    boolean p2DownArmed;
    boolean p1SuperArmed;
    boolean p2SuperArmed;
    /**
     * phaseTimer counts down a freeze (subState 3) or the between-rounds countdown (subState 10);
     * roundEndTimer and timeUpTimer count the 31-frame holds at the end of a round; roundTimer
     * counts the 120-frame intro.
     */
    short phaseTimer;
    short roundEndTimer;
    short timeUpTimer;
    short roundTimer;
    Image wordImage;
    /**
     * Opponent index for playerTwo. It goes up by one after each match won; a won match against
     * index 3, a lost match or the pause menu's return to the title sets it to 0.
     */
    byte rosterIndex;
    /**
     * 1 when playerOne ended the round with more health, 2 when playerTwo did, 0 for equal health
     * or both below zero; drawResultText chooses its text from it.
     */
    int roundResult;

    public FightCanvas() {
        screenState = stateSplash;
        subState = 0;
        // Help text; each '\n' ends a line, and showPagedText shows it five lines to a page.
        helpText = "本游戏为大型格斗\n游戏人物形象健康、\n战斗场景精致。玩\n家通过按键来控制\n角色动作，与对手\n进行格斗，一定的\n按键组合可以使角\n色作出特定动作，\n造成对手的伤害。\n角色复杂的动作和\n多种招式的组合，\n极大的考验了玩家\n的操作熟练度和应\n急反应。 \n操作说明：\n(以人物面向右边为\n准)\n右:前进\n左:后退\n上:跳\n下:蹲\n右+右:跑\n左+左:急退\n数字键0:出拳\n(同时对应站立,下\n蹲,跳)\n#键:出脚\n(同时对应站立,下\n蹲,跳)\n下+下+数字键0:\n必杀技能1\n下+下+#键:必杀技\n能2\n(当人物气满的时候)\n下+下+#键:大招\n(当对手出招的时候)\n左:站立防御\n下:下蹲防御\n";
        aboutText = "[关于]\n示例工作室荣誉出品\n客服方式：\n010-00000000\nhelp@studio.example";
        // Main menu labels in the order drawTitle expects: row i leads to subState i + 1.
        mainMenuItems = new String[]{"开始游戏", "游戏帮助", "关于游戏",
                "游戏设置", "退出游戏"};
        frameDelay = 0;
        loadMode = 0;
        soundOn = true;
        heldKeys = 0;
        pressedKeys = 0;
        pendingKeys = 0;
        comboCount = 0;
        comboReady = false;
        pageIndex = 0;
        menuSel = 0;
        blinkTimer = 0;
        wipeStep = 0;
        wipeColor = 248;
        subMenuSel = 0;
        // Pause menu labels in the order of drawOptionsMenu's cases 0 to 3; row 3 also shows the
        // sound state.
        optionItems = new String[]{"返回游戏", "游戏帮助", "回主菜单",
                "音乐设置"};
        lastMoves = new byte[2];
        needsRefresh = true;
        p1DownArmed = true;
        p2DownArmed = true;
        p1SuperArmed = true;
        p2SuperArmed = true;
        phaseTimer = 0;
        roundEndTimer = 0;
        timeUpTimer = 0;
        roundTimer = 0;
        rosterIndex = 0;
        roundResult = 0;
        stageImages = new Image[5];
        animFrames = new byte[]{0, 0};
        animTick = 0;
        // Each short[] of positions here holds pairs (x on the 360-pixel stage, height above
        // groundY): drawBackgroundLayer draws at x - scrollX and groundY - height. stageXs[0] also
        // serves as the moving x of the bgType 0 prop.
        stageXs = new short[]{220 + 22, 150, 0, 110};
        sideXs = new short[]{220 - 17, 60, 214, 130};
        spriteOffsets = new short[]{-1, 6, 83, 1, 183,
                -2, 298, 5};
        swingXs = new short[]{220 - 14, 80, 219, 130};
        flagXs = new short[]{220 - 23, 62, 90, 55};
        // bannerX[0] is the moving x of the bgType 3 banner, which wraps from -165 back to 360;
        // bannerX[1] is its height above groundY.
        bannerX = new short[]{280, 150};
        lampXs = new short[]{64, 70, 92, 150};
        stageDir = false;
        swingDir = new boolean[]{false, false};
        flickerStates = new byte[]{0, 0, 0, 0};
        // roundWinGrid[player][n] is 1 once that player has won n + 1 rounds; row 0 is playerOne.
        // Two wins in either row end the match.
        roundWinGrid = new int[][]{{0, 0}, {0, 0}};
        // Eleven 20-pixel curtain bars, 220 pixels in all, moved by slideTransition.
        dropY = new short[11];
        dropLanded = new boolean[11];
        menuCursor = 0;
        dropReset = true;
        dropInit = true;
        introFramesP1 = 0;
        skipIntro = false;
        introFramesP2 = 0;
        // Round clock as tens and units digits, starting at 99.
        roundDigits = new short[]{9, 9};
        digitTicks = 0;
        barTicks = 0;
        // Left edges of the four background layers on the 360-pixel stage, 90 pixels apart.
        layerOffsets = new short[]{0, 90, 180, 270};
        ready = false;
        flagZ = false;
        spareY = 0;
        hitType = 0;
        groundY = 180;
        ringX = new short[5];
        ringY = new short[5];
        // Ring sizes for drawSkyRays: entry 0 is drawn as a full-screen rectangle and entries 1 to
        // 4 as centred ellipses shrinking inwards.
        ringWidths = new short[]{176, 176, 136, 106, 76, 0};
        ringHeights = new short[]{220, 196, 186, 140, 100, 0};
        sceneScroll = new short[]{0, 0, 0};
        // Red and green per ring for drawSkyRays, index 5 being the ray colour; blue stays 255 for
        // every ring.
        skyR = new int[]{150, 180, 196, 210,
                220, 230};
        skyG = new int[]{150, 180, 195, 210,
                220, 230};
        skyB = 255;
        skyPhase = new int[]{200, 200, 0};
        skyDirUp = new boolean[]{false, false, false};
        selectedChar = 0;
        animCounter = 0;
        redrawSelect = false;
        menuPositions = new short[]{0, 0 + 100
                + 50, 0 + 200 + 100};
        // The select slots form a diamond: 0 top (89, 10), 1 left (51, 47), 2 bottom (89, 84), 3
        // right (127, 47).
        charX = new short[]{89, 51, 89, 127};
        charY = new short[]{10, 47, 84, 47};
        fadeState = 0;
        scrollTextY = 220;
        controlsText = " 前:前进\n 后:后退&防\n 上:跳\n 下:蹲&蹲防\n 前前:跑\n 后后:回避\n 下下+0:\n 手必杀技 \n 下下+#:\n 脚必杀技\n 气满时:\n 下下+#:\n 人物大招";
        loadTicks = 0;
        fpsWindowStart = 0;
        fpsLast = 0;
        fpsCount = 0;
        // Starts at the total heap size so that the first free-memory reading in drawDebugStats
        // replaces it.
        minFreeMemory = Runtime.getRuntime().totalMemory();
        running = true;
        flashToggle = 0;
        lastKey = 8888;
        startTime = System.currentTimeMillis();
        screenWidth = 176;
        screenHeight = 208;
        gridRows = screenHeight / 16;
        gridCols = screenWidth / 16;
        panelY = 166;
        panelX = 90;

        // The frame thread starts before the music is loaded and full-screen mode is set;
        // startMusic and stopMusic catch any exception, which covers a player not yet created.
        new Thread(this).start();
        loadMusic("/music.mid");
        setFullScreenMode(true);
    }

    /**
     * All drawing and all per-frame game steps come from drawState.
     */
    protected void paint(Graphics g) {
        drawState(g);
    }

    public void run() {
        screenState = stateSplash;
        subState = 0;

        while (running) {
            try {
                repaintFrame();
                // Sleeps for what is left of 60 ms since the last wake-up, but at least 5 ms: if
                // 12 ms have passed it sleeps 48. repaint only asks for a paint, so the time paint
                // takes is not part of this measure. The first pass, with lastFrameTime still 0,
                // sleeps 5 ms.
                frameDelay = 60L
                        - (System.currentTimeMillis() - lastFrameTime);
                if (frameDelay <= 0L) {
                    frameDelay = 5L;
                }
                Thread.sleep(frameDelay);
                lastFrameTime = System.currentTimeMillis();
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println((new StringBuffer()).append("sdf:")
                        .append(e).toString());
            }
        }
        // Reached once running is cleared; the application is then shut down through
        // destroyApp(true).
        if (king_Of_The_Fight.instance != null) {
            king_Of_The_Fight.instance.destroyApp(true);
        }

    }

    private void repaintFrame() {
        repaint();
    }

    private void drawState(Graphics graphics) {
        switch (screenState) {
            default:
                break;

            case stateSplash:
                drawSplash(graphics);
                break;

            case stateTitle:
                drawTitle(graphics);
                break;

            case stateFight:
                drawFight(graphics);
                break;

            case stateLoad:
                drawLoading(graphics, loadMode);
                break;

            case stateEmpty:
                drawEmpty(graphics);
                break;

            case stateBlank:
                drawBlank(graphics);
                break;

            case stateSelect:
                drawCharSelect(graphics);
                break;
        }
    }

    /**
     * When the canvas is hidden, the music stops and a fight in play or in its pause menu
     * (subStates 0 to 3) switches to the pause menu so play does not continue unseen. The intro
     * and a round's end go on where they stopped.
     */
    public void hideNotify() {
        stopMusic();
        if (screenState == stateFight && subState < 4)
            subState = 1;
    }

    /**
     * Creates a looping MIDI player from a resource, realised and prefetched so start() can begin
     * at once, with volume 40 on VolumeControl's 0 to 100 scale. Any failure is swallowed and
     * leaves musicPlayer as far as it got, possibly null.
     */
    public void loadMusic(String s) {
        try {
            musicPlayer = Manager.createPlayer(
                    getClass().getResourceAsStream(s), "audio/midi");

            musicPlayer.realize();
            musicPlayer.prefetch();
            musicPlayer.setLoopCount(-1);
            VolumeControl volumeControl = (VolumeControl) musicPlayer.getControl("VolumeControl");
            volumeControl.setLevel(40);
        } catch (Exception e) {
        }
    }

    /**
     * Called on every frame of live play; starting a player that is already started has no effect,
     * and sound off skips the call.
     */
    public void startMusic() {
        if (soundOn) {
            try {
                musicPlayer.start();
            } catch (Exception e) {
            }
        }
    }

    public void stopMusic() {
        try
        {
            musicPlayer.stop();
        } catch (Exception exception)
        {
        }
    }

    /**
     * While subState is 5 (the fight intro, or exit on the title) presses are not mapped at all,
     * so no direction or attack bit can be set and lastKey changes only for the FIRE game action;
     * releases still pass through, so bits are cleared.
     */
    protected void keyPressed(int k) {
        if (subState != 5)
            handleKey(mapKey(k), true);
        if (getGameAction(k) == FIRE)
            this.lastKey = keyFire;
    }

    protected void keyReleased(int k) {
        handleKey(mapKey(k), false);
    }

    /**
     * Game actions are checked first, so on a device where a number key maps to a direction action
     * that key yields the direction bit, not its number-key code. Unknown keys return 0, which
     * handleKey ignores apart from clearing lastKey on release.
     */
    private int mapKey(int k) {
        lastKey = k;
        switch (getGameAction(k)) {
            case UP:
                return keyUp;

            case DOWN:
                return keyDown;

            case LEFT:
                return keyLeft;

            case RIGHT:
                return keyRight;
        }

        // The codes 20, 21 and 22, in either sign, only set lastKey and return 0.
        switch (k) {
            case 22:
            case -22:
                lastKey = keyBack;
                return 0;

            case -21:
            case 21:
                lastKey = keyConfirm;
                return 0;

            case -20:
            case 20:
                lastKey = keyAlt;
                return 0;

            // Star, pound, 0, 9 and 3 give action codes; 5 gives keyFire; 4, 2, 6 and 8 are
            // further direction keys.
            case KEY_STAR:
                return keyGroupA;

            case KEY_POUND:
                return keyKick;

            case KEY_NUM0:
                return keyPunch;

            case KEY_NUM9:
                return keyGroupF;

            case KEY_NUM5:
                return keyFire;

            case KEY_NUM4:
                return keyLeft;

            case KEY_NUM2:
                return keyUp;

            case KEY_NUM6:
                return keyRight;

            case KEY_NUM8:
                return keyDown;

            case KEY_NUM3:
                return keyGroupF;
        }
        return 0;
    }

    /**
     * heldKeys keeps the direction bits until release. pressedKeys keeps only keyPunch, keyKick
     * and keyFire. keyFire is 53, not a single bit, but it shares no bit with 128 or 256, so the
     * three stay separable.
     */
    private void handleKey(int key, boolean pressed) {
        if (pressed) {
            if (key == keyUp || key == keyDown || key == keyLeft
                    || key == keyRight) {
                heldKeys |= key;
                this.lastKey = key;
                // Two left, right or down presses close together set comboReady: each adds 5 and
                // drawFight takes 1 off per frame, so the second press must come while the count
                // is 1 or more. Trace: a press gives 5, four frames bring it to 1, a press then
                // gives 6, which is above 5. Up presses add nothing.
                if ((key == keyLeft) || (key == keyRight)
                        || (key == keyDown)) {
                    comboCount = (short) (comboCount + 5);
                }
                if (comboCount > 5) {
                    comboReady = true;
                    comboCount = 0;
                }
            }
            if (key == keyPunch || key == keyKick
                    || key == keyFire) {
                pressedKeys |= key;
            }
        } else {
            if (key == keyUp || key == keyDown || key == keyLeft
                    || key == keyRight) {
                heldKeys = (heldKeys & (~key));
                // Any direction release ends the combo state, so a combo move must read comboReady
                // while a direction is still held.
                comboReady = false;
            }
            if (key == keyPunch || key == keyKick
                    || key == keyFire) {
                pressedKeys = pressedKeys & (~key);
                // Releasing an attack key also notifies playerOne, once it exists.
                if (playerOne != null) {
                    playerOne.release();
                }
            }
            this.lastKey = 8888;
        }
    }

    public void resetCombo() {
        comboCount = 0;
        comboReady = false;
    }

    public Graphics getGraphics() {
        return cachedGraphics;
    }

    /**
     * Draws one page of up to five lines and handles the paging keys; returns 1 when keyBack is
     * seen and 0 otherwise, and callers leave their text step on 1.
     */
    byte showPagedText(Graphics graphics, String s) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(242, 233, 192);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        drawFrameBox(graphics, 0, 0, screenWidth - 1,
                screenHeight - 1);
        int maxLines = 5;
        int verticalOffset = 2;
        int horizontalOffset = 4;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        setLargeFont(graphics);
        int currentLine = 0;
        int currentChar = 0;
        int startIndex;
        // skip the lines of the pages before the current one
        for (startIndex = 0; (startIndex < s.length())
                && ((currentLine / maxLines) < pageIndex); startIndex++) {
            currentChar++;
            if (s.charAt(startIndex) == '\n') {
                currentLine++;
                currentChar = 0;
            }
        }

        if (startIndex < s.length()) {
            drawPagedLines(graphics, s, horizontalOffset,
                    verticalOffset, startIndex, maxLines, 1000);
        } else {
            // Past the end: no text is drawn this frame and pageIndex steps back, so the next
            // frame shows the last page again.
            pageIndex--;
        }
        switch (lastKey) {
            default:
                break;

            case keyUp:
                if (pageIndex > 0) {
                    pageIndex--;
                }
                break;

            // Forward is allowed whenever this page had text; stepping past the last page is
            // undone by the branch above on the next frame.
            case keyDown:
            case keyFire:
            case keyConfirm:
                if (startIndex < s.length()) {
                    pageIndex++;
                }
                break;

            case keyBack:
                lastKey = 8888;
                return 1;
        }
        lastKey = 8888;
        drawSoftKeys(graphics, "翻页", "返回", 0);
        return 0;
    }

    /**
     * Draws the left and right labels in the bottom corners; an empty label is skipped.
     */
    private void drawSoftKeys(Graphics graphics, String left, String right,
                              int color) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(color);
        if (left.length() != 0) {
            graphics.drawString(left, 1, screenHeight - 1, Graphics.LEFT | Graphics.BOTTOM);
        }
        if (right.length() != 0) {
            graphics.drawString(right, screenWidth - 1, screenHeight - 1, Graphics.RIGHT | Graphics.BOTTOM);
        }
    }

    /**
     * Outline of w by h plus a small 2-pixel square at each corner.
     */
    void drawFrameBox(Graphics graphics, int x, int y, int w, int h) {
        graphics.drawRect(x, y, w, h);
        graphics.drawRect(x, y, 2, 2);
        graphics.drawRect(x + w - 2, y, 2, 2);
        graphics.drawRect(x, y + h - 2, 2, 2);
        graphics.drawRect(x + w - 2, y + h - 2, 2, 2);
    }

    void setLargeFont(Graphics graphics) {
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE));
    }

    /**
     * Builds each line character by character and draws it on a newline, after maxChars
     * characters, or at the last character of the text; the newline itself is not drawn. Lines are
     * 32 pixels apart from y + 2, so "ab\ncd" draws ab at y + 2 and cd at y + 34. At most
     * linesPerPage lines are drawn from offset index.
     */
    void drawPagedLines(Graphics graphics, String text, int x, int y,
                        int index, int linesPerPage, int maxChars) {
        String currentLine = "";
        int lineCount = 0;
        int charCount = 0;
        for (; index < text.length() && lineCount < linesPerPage; index++) {
            if (text.charAt(index) != '\n') {
                currentLine = (new StringBuffer()).append(currentLine)
                        .append(text.charAt(index)).toString();
            }
            charCount++;
            if (charCount >= maxChars || text.charAt(index) == '\n'
                    || index >= text.length() - 1) {
                graphics.drawString(currentLine, x, (y + (lineCount << 5))
                        + 2, 0);
                lineCount++;
                charCount = 0;
                currentLine = "";
            }
        }
    }

    /**
     * Shows two logos on white, timed from startTime, then hands over to the title's press-any-key
     * step (subState -1). Each logo image is created again on every frame it shows; a failed load
     * leaves the white screen.
     */
    private void drawSplash(Graphics graphics) {
        switch (subState) {
            default:
                break;
            case 0:

                if (System.currentTimeMillis() - startTime < 1500) {
                    graphics.setColor(0xffffff);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    try {
                        splashImage = Image.createImage("/logo1.png");
                        graphics.drawImage(splashImage, (screenWidth - splashImage.getWidth()) >> 1,
                                (screenHeight - splashImage.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
                    } catch (Exception e) {
                        break;
                    }
                    break;
                } else {
                    splashImage = null;
                    System.gc();
                    subState++;
                    break;
                }

            case 1:

                if (System.currentTimeMillis() - startTime < 3000) {
                    graphics.setColor(0xffffff);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    try {
                        splashImage = Image.createImage("/logo2.png");
                        graphics.drawImage(splashImage, (screenWidth - splashImage.getWidth()) >> 1,
                                (screenHeight - splashImage.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
                    } catch (Exception e) {
                        break;
                    }
                    break;
                } else {
                    splashImage = null;
                    // Clears lastKey so a key pressed during the logos does not also skip the
                    // press-any-key prompt.
                    lastKey = 8888;
                    System.gc();
                    subState++;
                    break;
                }

            // Leaves for the title with the menu cursor on the top row.
            case 2:

                try {
                    splashImage = null;
                    System.gc();
                    screenState = stateTitle;
                    subState = -1;
                    menuSel = 0;
                    return;
                } catch (Exception e) {
                    break;
                }

        }
    }

    /**
     * Grows an 8-by-4 grid of cells 17 pixels wide downward by 2 pixels per call and returns true
     * on the call after wipeStep passes 19, resetting it; that gives ten growing frames of height
     * 0 to 18. From 248, each row's red runs 228, 208, 188, 168, 188, 208, 228, 248: four steps
     * down and four up leave wipeColor where it began.
     */
    private boolean drawWipe(Graphics graphics) {
        if (wipeStep > 19) {
            wipeStep = 0;
            return true;
        }
        for (int blockY = 0; blockY < 4; blockY++) {
            for (int blockX = 0; blockX < 8; blockX++) {
                if (blockX < 4) {
                    wipeColor = (short) (wipeColor - 20);
                } else {
                    wipeColor = (short) (wipeColor + 20);
                }
                graphics.setColor(wipeColor, 68, 55);
                graphics.fillRect(20 + blockX * 17, 50 + blockY * 30, 17,
                        wipeStep);
            }

        }

        wipeStep = (byte) ((wipeStep + 2));
        return false;
    }

    /**
     * Title steps: -1 press any key, -2 wipe into the menu, 0 menu, 1 start loading, 2 help, 3
     * about, 4 sound setting, 5 exit.
     */
    private void drawTitle(Graphics graphics) {
        switch (subState) {
            case -2:
                if (titleImage == null) {
                    try {
                        System.gc();
                        titleImage = Image.createImage("/title.png");
                    } catch (Exception e) {
                    }
                }
                graphics.drawImage(titleImage, 0, 0, 20);
                if (drawWipe(graphics)) {
                    subState = 0;
                }
                break;

            case -1:
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.setColor(0);
                if (titleImage == null) {
                    try {
                        System.gc();
                        titleImage = Image.createImage("/title.png");
                    } catch (Exception e) {
                    }
                }
                graphics.drawImage(titleImage, 0, 0, 20);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                setLargeFont(graphics);
                // Any pending key, whatever its code, starts the wipe.
                if (lastKey != 8888) {
                    blinkTimer = 0;
                    subState = -2;
                    lastKey = 8888;
                }
                graphics.setColor(250, 250, 250);
                // The prompt shows for 11 frames and hides for 1: it is drawn while blinkTimer
                // reads 0 to 10 and skipped on the frame it passes 10 and resets.
                if (blinkTimer++ > 10) {
                    blinkTimer = 0;
                } else {
                    graphics.drawString("按任意键继续", 20,
                            screenHeight / 2, 20);
                }
                break;
            case 2:
                if (showPagedText(graphics, helpText) != 0) {
                    subState = 0;
                    break;
                } else {
                    return;
                }

            case 3:
                if (showPagedText(graphics, aboutText) != 0) {
                    subState = 0;
                    break;
                } else {
                    return;
                }

            case 0:
                if (titleImage == null) {
                    try {
                        System.gc();
                        titleImage = Image
                                .createImage("/title.png");
                    } catch (Exception e) {
                    }
                }
                graphics.drawImage(titleImage, 0, 0, 20);

                graphics.setClip(0, 0, screenWidth, screenHeight);
                setLargeFont(graphics);
                rowIndex = 0;
                while (rowIndex < 5) {
                    for (int blockX = 0; blockX < 8; blockX++) {
                        if (blockX < 4) {
                            wipeColor = (short) (wipeColor - 20);
                        } else {
                            wipeColor = (short) (wipeColor + 20);
                        }
                        graphics.setColor(wipeColor, 68, 55);
                        graphics.fillRect(
                                20 + blockX * 17,
                                50 + rowIndex * 30, 17,
                                20);
                    }
                    // The selected row is painted again with a lighter palette over the normal
                    // one; wipeColor keeps walking, so both passes follow the same 20-step
                    // pattern.
                    if (rowIndex == menuSel) {
                        for (int blockX = 0; blockX < 8; blockX++) {
                            if (blockX < 4) {
                                wipeColor = (short) (wipeColor - 20);
                            } else {
                                wipeColor = (short) (wipeColor + 20);
                            }
                            graphics.setColor(wipeColor, 128, 120);
                            graphics.fillRect(
                                    20 + blockX * 17,
                                    50 + rowIndex * 30, 17,
                                    20);
                        }
                    }
                    graphics.setColor(255, 250, 240);
                    graphics.drawString(mainMenuItems[rowIndex],
                            54, 50 + rowIndex * 30, 20);
                    rowIndex++;
                }
                switch (lastKey) {
                    default:
                        break;
                    case keyUp:
                        if (menuSel > 0) {
                            menuSel--;
                        } else {
                            menuSel = 4;
                        }
                        lastKey = 8888;
                        break;
                    case keyDown:
                        if (menuSel < 4) {
                            menuSel++;
                        } else {
                            menuSel = 0;
                        }
                        lastKey = 8888;
                        break;
                    case keyConfirm:
                    case keyFire:
                        // Confirm or fire enters subState menuSel + 1: row 0 gives 1 (start), row
                        // 4 gives 5 (exit).
                        subState = menuSel + 1;
                        lastKey = 8888;
                        break;
                }
                break;

            // Drops the title images before loading the select screen in mode 0, starting at
            // loadTicks 0.
            case 1:
                titleImage = null;
                splashImage = null;
                System.gc();
                screenState = stateLoad;
                loadTicks = 0;
                loadMode = 0;
                subState = 0;
                lastKey = 8888;
                break;

            case 4:
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(242, 233, 192);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.setColor(0);
                drawFrameBox(graphics, 0, 0, screenWidth - 1,
                        screenHeight - 1);
                graphics.setColor(0);
                graphics.drawString("更改", 5, 186, 20);
                graphics.drawString("返回", 138, 186, 20);
                graphics.drawString("声音：", 46, 55, 20);
                // While sound is off the player is stopped on every frame this step shows. Only
                // keyConfirm toggles here; fire does not.
                if (soundOn) {
                    graphics.drawString("开 ", 94, 55, 20);
                } else {
                    stopMusic();
                    graphics.drawString("关 ", 94, 55, 20);
                }
                switch (lastKey) {
                    default:
                        break;

                    case keyConfirm:
                        soundOn = !soundOn;
                        lastKey = 8888;
                        break;

                    case keyBack:
                        screenState = stateTitle;
                        subState = 0;
                        lastKey = 8888;
                        return;
                }
                break;

            // Clearing running ends run(), which then calls destroyApp.
            case 5:
                stopMusic();

                running = false;
                break;

        }

    }

    private void drawBanner(Graphics graphics) {
        graphics.setClip(0, 190, 176, 13);
        graphics.drawImage(bannerImage, panelX - 26 - 4, panelY + 24,
                0);
    }

    /**
     * Pause menu over the fight: four rows 25 pixels apart, the selected one in red, with wrapping
     * up and down. lastKey is cleared at the end whatever was pressed.
     */
    private void drawOptionsMenu(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(242, 233, 192);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        drawFrameBox(graphics, 0, 0, screenWidth - 1,
                screenHeight - 1);
        setLargeFont(graphics);
        rowIndex = 0;
        while (rowIndex < 4) {
            graphics.setColor(0);
            if (rowIndex == subMenuSel) {
                graphics.setColor(0xff0000);
            }
            graphics.drawString(optionItems[rowIndex], 56, 60 + rowIndex
                    * 25, 20);
            if (rowIndex == 3) {
                if (soundOn) {
                    graphics.drawString("开 ", 135, 60 + rowIndex * 25, 20);
                } else {
                    graphics.drawString("关 ", 135, 60 + rowIndex * 25, 20);
                }
            }
            rowIndex++;

        }
        switch (lastKey) {
            default:
                break;

            // keyBack and row 0 both resume play; row 2 unloads the fight through load mode 3 back
            // to the title and resets the opponent to the first.
            case keyBack:
                subState = 0;
                break;

            case keyConfirm:
            case keyFire:
                switch (subMenuSel) {
                    default:
                        break;

                    // Row 1 shows help as fight subState 2, which returns to this menu on back.
                    case 1:
                        subState = 2;
                        break;

                    case 0:
                        subState = 0;
                        break;

                    case 2:
                        screenState = stateLoad;
                        subState = 0;
                        loadMode = 3;
                        rosterIndex = 0;
                        break;

                    case 3:
                        soundOn = !soundOn;
                        break;
                }
                break;

            case keyUp:
                subMenuSel = (byte) (subMenuSel != 0 ? subMenuSel - 1 : 3);
                break;

            case keyDown:
                subMenuSel = (byte) ((subMenuSel + 1) % 4);
                break;

        }
        lastKey = 8888;
    }

    private void drawBlank(Graphics graphics) {
        // intentionally empty
    }

    private void drawEmpty(Graphics graphics) {
        // intentionally empty
    }

    /**
     * Fight steps: 0 play, 1 pause menu, 2 help, 3 freeze, 4 and 5 intro, 6 knockout result, 7
     * curtain down, 8 reset, 9 curtain up, 10 countdown, 11 time up, 12 time-up result.
     */
    private void drawFight(Graphics graphics) {
        switch (subState) {
            case 0:
                startMusic();
                if (comboCount > 0) {
                    comboCount--;
                }
                drawStage(graphics);
                drawBackgroundLayer(graphics);
                // The fighter reporting isFront is drawn last so it sits on top; drawPlayerOne and
                // drawPlayerTwo also step their fighter, so this order also decides which one
                // updates first in the frame.
                if (playerOne.isFront()) {
                    drawPlayerTwo(graphics);
                    drawPlayerOne(graphics);
                } else if (playerTwo.isFront()) {
                    drawPlayerOne(graphics);
                    drawPlayerTwo(graphics);
                } else {
                    drawPlayerOne(graphics);
                    drawPlayerTwo(graphics);
                }
                drawFlickerSigns(graphics);
                // An action change in either fighter sets needsRefresh, which guards the freeze
                // checks below.
                if (lastMoves[0] != playerOne.getAction()) {
                    lastMoves[0] = playerOne.getAction();
                    needsRefresh = true;
                }
                if (lastMoves[1] != playerTwo.getAction()) {
                    lastMoves[1] = playerTwo.getAction();
                    needsRefresh = true;
                }
                if (needsRefresh) {
                    // When a fighter's action becomes 99 while its DownArmed flag is set, play
                    // freezes in subState 3: 10 frames with hitType 1, or 20 frames with hitType 2
                    // if the other fighter's action is 44. Clearing the flag makes this fire once
                    // per entry into 99; the flag is re-armed below once the action leaves 99.
                    if (playerTwo.getAction() == 99 && p2DownArmed
                            && playerTwo.getAction() != 44) {
                        if (playerOne.getAction() == 44) {
                            phaseTimer = 20;
                            p2SuperArmed = false;
                            subState = 3;
                            p2DownArmed = false;
                            hitType = 2;
                        } else {
                            phaseTimer = 10;
                            p2DownArmed = false;
                            subState = 3;
                            hitType = 1;
                        }
                    }
                    if (playerOne.getAction() == 99 && p1DownArmed
                            && playerOne.getAction() != 44) {
                        if (playerTwo.getAction() == 44) {
                            phaseTimer = 20;
                            p1SuperArmed = false;
                            subState = 3;
                            p1DownArmed = false;
                            hitType = 2;
                        } else {
                            phaseTimer = 10;
                            p1DownArmed = false;
                            subState = 3;
                            hitType = 1;
                        }
                    }
                    if (playerTwo.getAction() != 99 && !p2DownArmed) {
                        p2DownArmed = true;
                        hitType = 0;
                    }
                    if (playerOne.getAction() != 99 && !p1DownArmed) {
                        p1DownArmed = true;
                        hitType = 0;
                    }
                    // A stance of 1 freezes play for 2 frames when either action is 4 and 3 frames
                    // otherwise; stance 3 freezes for 1. These set phaseTimer only when the two
                    // actions are not both 99. Later checks overwrite phaseTimer, so the 30-frame
                    // freeze for action 44 wins over these in the same frame.
                    if (playerOne.getStance() == 1
                            || playerTwo.getStance() == 1) {
                        subState = 3;
                        if (playerOne.getAction() == 4
                                || playerTwo.getAction() == 4) {
                            if (playerOne.getAction() != 99
                                    || playerTwo.getAction() != 99) {
                                phaseTimer = 2;
                            }
                        } else if (playerOne.getAction() != 99
                                || playerTwo.getAction() != 99) {
                            phaseTimer = 3;
                        }
                    }
                    if (playerOne.getStance() == 3
                            || playerTwo.getStance() == 3) {
                        subState = 3;
                        if (playerOne.getAction() != 99
                                || playerTwo.getAction() != 99) {
                            phaseTimer = 1;
                        }
                    }
                    // The SuperArmed flag makes the 30-frame freeze fire once per entry into action
                    // 44. It re-arms when the action changes.
                    if (playerTwo.getAction() == 44 && p2SuperArmed) {
                        phaseTimer = 30;
                        p2SuperArmed = false;
                        subState = 3;
                        hitType = 2;
                    }
                    if (playerOne.getAction() == 44 && p1SuperArmed) {
                        phaseTimer = 30;
                        p1SuperArmed = false;
                        subState = 3;
                        hitType = 2;
                    }
                    if (playerTwo.getAction() != 44 && !p2SuperArmed) {
                        p2SuperArmed = true;
                        hitType = 0;
                    }
                    if (playerOne.getAction() != 44 && !p1SuperArmed) {
                        p1SuperArmed = true;
                        hitType = 0;
                    }
                }
                // Both clock digits at 0 means time is up: with a fighter below zero health the
                // knockout path runs, otherwise the time-up path in subState 11. The knockout path
                // shows its text for 31 frames with the clock stopped, then moves to subState 6.
                if (roundDigits[0] == 0 && roundDigits[1] == 0) {
                    if (playerTwo.getHealth() < 0
                            || playerOne.getHealth() < 0) {
                        roundEndTimer++;
                        graphics.setColor(250, 250, 0);
                        graphics.setClip(0, 0, 176, 220);
                        graphics.drawString("结束!", 76, 76, 20);
                        drawHud(graphics, false);
                        if (roundEndTimer > 30) {
                            subState = 6;
                            resultCounted = 0;
                            roundEndTimer = 0;
                        }
                    } else {
                        subState = 11;
                        resultCounted = 0;
                        roundEndTimer = 0;
                        timeUpTimer = 0;
                        drawHud(graphics, false);
                    }
                } else {
                    if (playerTwo.getHealth() < 0
                            || playerOne.getHealth() < 0) {
                        roundEndTimer++;
                        graphics.setColor(250, 250, 0);
                        graphics.setClip(0, 0, 176, 220);
                        graphics.drawString("结束!", 76, 76, 20);
                        drawHud(graphics, false);
                        if (roundEndTimer > 30) {
                            subState = 6;
                            resultCounted = 0;
                            roundEndTimer = 0;
                        }
                    } else {
                        // Normal play: the HUD also runs the clock.
                        drawHud(graphics, true);
                    }
                }
                playerOne.drawShadow(graphics);
                playerTwo.drawShadow(graphics);
                playerOne.drawEffects(graphics);
                playerTwo.drawEffects(graphics);
                drawRoundWins(graphics);
                // keyConfirm during play opens the pause menu at its first row.
                switch (lastKey) {
                    case keyConfirm:
                        subMenuSel = 0;
                        subState = 1;
                        lastKey = 8888;
                        return;
                    default:
                        break;
                }
                break;
            // Music is stopped on every frame of the pause menu; startMusic in subState 0 resumes
            // it.
            case 1:
                stopMusic();
                drawOptionsMenu(graphics);
                break;
            case 2:
                // Help from the pause menu; on back the screen is cleared to black and the pause
                // menu returns.
                if (showPagedText(graphics, helpText) != 0) {
                    subState = 1;
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    break;
                }
                break;
            // Freeze: the fighters are drawn but not stepped, the stage flashes by hitType, and
            // the clock keeps running. With phaseTimer 3 the frames see 2, 1 and 0, and play
            // resumes after the third.
            case 3:
                if (phaseTimer > 0) {
                    phaseTimer--;
                }
                if (phaseTimer == 0) {
                    subState = 0;
                }
                drawStage(graphics);
                drawBackgroundLayer(graphics);
                if (playerOne.isFront()) {
                    playerTwo.draw(graphics);
                    playerOne.draw(graphics);
                } else if (playerTwo.isFront()) {
                    playerOne.draw(graphics);
                    playerTwo.draw(graphics);
                } else {
                    playerOne.draw(graphics);
                    playerTwo.draw(graphics);
                }
                drawFlickerSigns(graphics);
                playerOne.drawHitFx(graphics);
                playerTwo.drawHitFx(graphics);
                drawHud(graphics, true);
                playerOne.drawShadow(graphics);
                playerTwo.drawShadow(graphics);
                playerOne.drawEffects(graphics);
                playerTwo.drawEffects(graphics);
                drawRoundWins(graphics);
                break;
            // Intro set-up, entered when a load finishes: points the fighters at each other and
            // starts the 120-frame intro with its counters cleared.
            case 4:
                if (wordImage == null) {
                    wordImage = loadImage(
                            wordImage, "/word.png");
                }
                playerOne.setDirection(0);
                playerTwo.setDirection(0);
                playerOne.setTarget(playerTwo.getX(), playerTwo.getY());
                playerTwo.setTarget(playerOne.getX(), playerOne.getY());
                subState = 5;
                roundTimer = 120;
                phaseTimer = 0;
                introFramesP2 = 0;
                digitTicks = 0;
                barTicks = 0;
                break;
            case 5:
                if (roundTimer > 0) {
                    roundTimer--;
                }
                drawStage(graphics);
                drawBackgroundLayer(graphics);
                playerOne.draw(graphics);
                playerTwo.draw(graphics);
                drawFlickerSigns(graphics);
                // roundTimer is decremented first, so for 40 frames (119 down to 80) playerOne is
                // fed keyLeft and playerTwo keyRight with the third argument true; after that both
                // are stepped with no input and kept facing each other.
                if (roundTimer >= 80) {
                    // both fighters walk in from the sides
                    playerOne.update(keyLeft, 0, true);
                    playerTwo.update(keyRight, 0, true);
                } else {
                    playerOne.setTarget(playerTwo.getX(),
                            playerTwo.getY());
                    playerTwo.setTarget(playerOne.getX(), playerOne.getY());
                    playerOne.update(0, 0, false);
                    playerTwo.update(0, 0, false);
                }
                // Word strip rows are 18 pixels tall. digitTicks, cleared in subState 4, rises at
                // roundTimer 60 and 40, so the source row is y 73 for 79 to 61, 55 for 60 to 41
                // and 37 for 40 to 21; below 20 the row at y 0 is shown. The row is centred on
                // screen.
                if (roundTimer < 80 && roundTimer > 20) {
                    if (roundTimer % 20 == 0) {
                        digitTicks++;
                    }
                    drawSprite(graphics, (screenWidth - wordImage.getWidth()) / 2, (screenHeight - 18) / 2, wordImage, 0, 73 - (digitTicks * 18), wordImage.getWidth(), 18, 20);
                }
                if (roundTimer < 20) {
                    digitTicks = 0;
                    drawSprite(graphics, (screenWidth - wordImage.getWidth()) / 2, (screenHeight - 18) / 2, wordImage, 0, 0, wordImage.getWidth(), 18, 20);
                }
                // Play starts when roundTimer drops below 2, on the 119th frame of subState 5, and
                // the word image is released.
                if (roundTimer < 2) {
                    phaseTimer = 0;
                    roundTimer = 0;
                    subState = 0;
                    wordImage = null;
                    break;
                }
                break;
            case 6:
                // resultCounted makes updateRoundResult count the round once, even though this
                // state is drawn for 31 frames. It is reset to 0 where the round ends.
                if (resultCounted == 0) {
                    updateRoundResult();
                    resultCounted = 1;
                }
                drawStage(graphics);
                drawBackgroundLayer(graphics);
                if (playerOne.isFront()) {
                    drawPlayerTwo(graphics);
                    drawPlayerOne(graphics);
                } else if (playerTwo.isFront()) {
                    drawPlayerOne(graphics);
                    drawPlayerTwo(graphics);
                } else {
                    drawPlayerOne(graphics);
                    drawPlayerTwo(graphics);
                }
                drawFlickerSigns(graphics);
                playerOne.drawHitFx(graphics);
                playerTwo.drawHitFx(graphics);
                drawHud(graphics, false);
                playerOne.drawShadow(graphics);
                playerTwo.drawShadow(graphics);
                playerOne.drawEffects(graphics);
                playerTwo.drawEffects(graphics);
                drawRoundWins(graphics);
                drawResultText(graphics);
                roundEndTimer++;
                // After 31 frames, two wins on either side queue a load: mode 3 back to the title
                // when playerTwo won or opponent 3 was beaten, otherwise mode 5 frees the stage
                // before mode 4 loads the next with rosterIndex + 1. subState becomes 7 either
                // way; when a load was queued the screen has already left the fight, and the load
                // sets its own subState when done.
                if (roundEndTimer > 30) {
                    if ((roundWinGrid[0][0] == 1 && roundWinGrid[0][1] == 1)
                            || (roundWinGrid[1][0] == 1 && roundWinGrid[1][1] == 1)) {
                        screenState = stateLoad;
                        subState = 0;
                        if (rosterIndex == 3
                                || (roundWinGrid[1][0] == 1 && roundWinGrid[1][1] == 1)) {
                            loadMode = 3;
                            rosterIndex = 0;
                        } else {
                            loadMode = 5;
                            rosterIndex++;
                        }
                    }
                    subState = 7;
                    roundEndTimer = 0;
                    break;
                }
                break;
            case 7:
                drawStage(graphics);
                drawBackgroundLayer(graphics);
                if (playerOne.isFront()) {
                    playerTwo.draw(graphics);
                    playerOne.draw(graphics);
                } else if (playerTwo.isFront()) {
                    playerOne.draw(graphics);
                    playerTwo.draw(graphics);
                } else {
                    playerOne.draw(graphics);
                    playerTwo.draw(graphics);
                }
                drawFlickerSigns(graphics);
                playerOne.drawHitFx(graphics);
                playerTwo.drawHitFx(graphics);
                drawHud(graphics, false);
                playerOne.drawShadow(graphics);
                playerTwo.drawShadow(graphics);
                playerOne.drawEffects(graphics);
                playerTwo.drawEffects(graphics);
                drawRoundWins(graphics);
                // Curtain down over the still scene, then subState 8.
                if (slideTransition(graphics, true)) {
                    subState = 8;
                    break;
                }
                break;
            case 8:
                // After 21 more frames behind the curtain the fighters, intro counters, clock (99)
                // and camera (scrollX 92, scrollY 12) are reset for the next round; the win grid
                // is kept.
                roundEndTimer++;
                if (roundEndTimer > 20) {
                    subState = 9;
                    roundEndTimer = 0;
                    if (wordImage == null) {
                        wordImage = loadImage(wordImage, "/word.png");
                    }
                    playerOne.reset();
                    playerTwo.reset();
                    skipIntro = false;
                    introFramesP1 = 0;
                    introFramesP2 = 0;
                    roundDigits[0] = 9;
                    roundDigits[1] = 9;
                    scrollX = (360 - screenWidth) / 2;
                    scrollY = (220 - screenHeight);
                    groundY = 180;
                    break;
                }
                break;
            case 9:
                drawStage(graphics);
                drawBackgroundLayer(graphics);
                playerOne.draw(graphics);
                playerTwo.draw(graphics);
                drawFlickerSigns(graphics);
                playerOne.drawHitFx(graphics);
                playerTwo.drawHitFx(graphics);
                playerOne.update(0, 0, false);
                playerTwo.update(0, 0, false);
                playerOne.setTarget(playerTwo.getX(), playerTwo.getY());
                playerTwo.setTarget(playerOne.getX(), playerOne.getY());
                // The curtain lifts while the fighters idle, then an 80-frame countdown follows.
                if (slideTransition(graphics, false)) {
                    subState = 10;
                    phaseTimer = 80;
                    introFramesP2 = 0;
                    digitTicks = 0;
                    barTicks = 0;
                    break;
                }
                break;
            case 10:
                if (phaseTimer > 0) {
                    phaseTimer--;
                }
                drawStage(graphics);
                drawBackgroundLayer(graphics);
                playerOne.draw(graphics);
                playerTwo.draw(graphics);
                drawFlickerSigns(graphics);
                playerOne.setTarget(playerTwo.getX(), playerTwo.getY());
                playerTwo.setTarget(playerOne.getX(), playerOne.getY());
                playerOne.update(0, 0, false);
                playerTwo.update(0, 0, false);
                // Same word-strip stepping as the intro, driven by phaseTimer instead of
                // roundTimer.
                if (phaseTimer < 80 && phaseTimer > 20) {
                    if (phaseTimer % 20 == 0) {
                        digitTicks++;
                    }
                    drawSprite(graphics, (screenWidth - wordImage.getWidth()) / 2, (screenHeight - 18) / 2, wordImage, 0, 73 - (digitTicks * 18), wordImage.getWidth(), 18, 20);
                }
                if (phaseTimer < 20) {
                    digitTicks = 0;
                    drawSprite(graphics, (screenWidth - wordImage.getWidth()) / 2, (screenHeight - 18) / 2, wordImage, 0, 0, wordImage.getWidth(), 18, 20);
                }
                if (phaseTimer < 2) {
                    phaseTimer = 0;
                    subState = 0;
                    wordImage = null;
                    break;
                }
                break;
            case 11:
                drawStage(graphics);
                drawBackgroundLayer(graphics);
                playerOne.draw(graphics);
                playerTwo.draw(graphics);
                drawFlickerSigns(graphics);
                playerOne.drawHitFx(graphics);
                playerTwo.drawHitFx(graphics);
                playerOne.update(0, 0, false);
                playerTwo.update(0, 0, false);
                playerOne.setTarget(playerTwo.getX(), playerTwo.getY());
                playerTwo.setTarget(playerOne.getX(), playerOne.getY());
                drawHud(graphics, false);
                playerOne.drawShadow(graphics);
                playerTwo.drawShadow(graphics);
                playerOne.drawEffects(graphics);
                playerTwo.drawEffects(graphics);
                drawRoundWins(graphics);
                // Time-up text for 31 frames, then the result in subState 12.
                timeUpTimer++;
                graphics.setColor(250, 250, 0);
                graphics.setClip(0, 0, 176, 220);
                graphics.drawString("时间到!", 76, 76, 20);
                if (timeUpTimer > 30) {
                    subState = 12;
                    timeUpTimer = 0;
                    break;
                }
                break;
            case 12:
                if (resultCounted == 0) {
                    updateRoundResult();
                    resultCounted = 1;
                }
                drawStage(graphics);
                drawBackgroundLayer(graphics);
                playerOne.draw(graphics);
                playerTwo.draw(graphics);
                drawFlickerSigns(graphics);
                playerOne.drawHitFx(graphics);
                playerTwo.drawHitFx(graphics);
                playerOne.update(0, 0, false);
                playerTwo.update(0, 0, false);
                playerOne.setTarget(playerTwo.getX(), playerTwo.getY());
                playerTwo.setTarget(playerOne.getX(), playerOne.getY());
                playerOne.drawHitFx(graphics);
                playerTwo.drawHitFx(graphics);
                drawHud(graphics, false);
                playerOne.drawShadow(graphics);
                playerTwo.drawShadow(graphics);
                playerOne.drawEffects(graphics);
                playerTwo.drawEffects(graphics);
                drawRoundWins(graphics);
                drawResultText(graphics);
                roundEndTimer++;
                // Same match-end rule as subState 6.
                if (roundEndTimer > 30) {
                    if ((roundWinGrid[0][0] == 1 && roundWinGrid[0][1] == 1)
                            || (roundWinGrid[1][0] == 1 && roundWinGrid[1][1] == 1)) {
                        screenState = stateLoad;
                        subState = 0;
                        if (rosterIndex == 3
                                || (roundWinGrid[1][0] == 1 && roundWinGrid[1][1] == 1)) {
                            loadMode = 3;
                            rosterIndex = 0;
                        } else {
                            loadMode = 5;
                            rosterIndex++;
                        }
                    }
                    subState = 7;
                    roundEndTimer = 0;
                    break;
                }
                break;
        }
    }

    /**
     * Awards the round to the fighter with more health by setting its first free win slot, [n][0]
     * before [n][1]; equal health awards nothing. The fight calls it once per round, guarded by
     * resultCounted.
     */
    public void updateRoundResult() {
        if (playerTwo.getHealth() < playerOne.getHealth()) {
            if (roundWinGrid[0][0] == 1) {
                roundWinGrid[0][1] = 1;
            } else {
                roundWinGrid[0][0] = 1;
            }
            roundResult = 1;
        }
        if (playerTwo.getHealth() > playerOne.getHealth()) {
            if (roundWinGrid[1][0] == 1) {
                roundWinGrid[1][1] = 1;
            } else {
                roundWinGrid[1][0] = 1;
            }
            roundResult = 2;
        }
        if ((playerTwo.getHealth() < 0 && playerOne.getHealth() < 0)
                || playerOne.getHealth() == playerTwo.getHealth()) {
            roundResult = 0;
        }
    }

    /**
     * Fills the whole 176 by 220 area with (r1, g1, b1) and (r2, g2, b2) on alternate calls,
     * chosen by flashToggle. drawStage calls it after the background layers during a freeze, so
     * the fighters drawn afterwards stay visible.
     */
    private void fillFlash(Graphics graphics, int r1, int g1, int b1,
                           int r2, int g2, int b2) {
        graphics.setClip(0, 0, 176, 220);
        if (flashToggle == 1) {
            flashToggle = 0;
            graphics.setColor(r1, g1, b1);
            graphics.fillRect(0, 0, 176, 220);
        } else {
            flashToggle = 1;
            graphics.setColor(r2, g2, b2);
            graphics.fillRect(0, 0, 176, 220);
        }
    }

    private void unusedHook() {
        /* empty */
    }

    /**
     * Animated backdrop of five nested colour rings and ten rotating rays. Each call turns the
     * rays by 20 degrees and, every other call, shifts ring colours outward: each ring takes the
     * colour of the ring inside it, the innermost takes the current skyPhase values, and the
     * outermost colour becomes the ray colour.
     */
    private void drawSkyRays(Graphics graphics) {
        sceneScroll[0]++;
        sceneScroll[1] += 20;
        if (sceneScroll[0] > 1000) {
            sceneScroll[0] = 0;
        }
        if (sceneScroll[1] > 1000) {
            sceneScroll[1] = 0;
        }
        for (int j1 = 0; j1 < 3; j1++) {
            // skyPhase[0] steps by 20 and [1] by 10, turning down once above 240 and up once below
            // 150; from 200 going up, [0] runs 220, 240, 260, then 240, 220 and on down to 140
            // before rising again. skyPhase[2] is not stepped.
            if (skyPhase[j1] > 240) {
                skyDirUp[j1] = true;
            }
            if (skyPhase[j1] < 150) {
                skyDirUp[j1] = false;
            }
            if (skyDirUp[j1]) {
                if (j1 == 0) {
                    skyPhase[j1] = skyPhase[j1] - 20;
                }
                if (j1 == 1) {
                    skyPhase[j1] = skyPhase[j1] - 10;
                }
            } else {
                if (j1 == 0) {
                    skyPhase[j1] = skyPhase[j1] + 20;
                }
                if (j1 == 1) {
                    skyPhase[j1] = skyPhase[j1] + 10;
                }
            }
        }

        int[] i1 = new int[3];
        // rotate the colour rings every other frame
        if (sceneScroll[0] % 2 == 0) {
            i1[0] = skyR[0];
            skyR[0] = skyR[1];
            skyR[1] = skyR[2];
            skyR[2] = skyR[3];
            skyR[3] = skyR[4];
            skyR[4] = skyPhase[1];
            skyR[5] = i1[0];

            i1[1] = skyG[0];
            skyG[0] = skyG[1];
            skyG[1] = skyG[2];
            skyG[2] = skyG[3];
            skyG[3] = skyG[4];
            skyG[4] = skyPhase[0];
            skyG[5] = i1[1];
        }
        for (int k1 = 0; k1 < 5; k1++) {
            graphics.setColor(skyR[k1], skyG[k1], skyB);
            if (k1 != 0) {
                ringX[k1] = (short) ((176 - ringWidths[k1]) / 2);
                ringY[k1] = (short) ((220 - ringHeights[k1]) / 2);
                graphics.fillArc(ringX[k1], ringY[k1], ringWidths[k1],
                        ringHeights[k1], 0, 360);
            } else {
                graphics.fillRect(0, 0, 176, 220);
            }
        }
        // Ten 3-degree rays, one every 36 degrees: l1 of 0, 6, ..., 54 gives start angles 0 to 324
        // plus the scroll angle.
        for (int l1 = 0; l1 < 60; l1++) {
            if (l1 % 6 == 0) {
                graphics.setColor(skyR[5], skyG[5], skyB);
                graphics.fillArc(-62, -40, 300, 300,
                        sceneScroll[1] + l1 * 6, 3);
            }
        }

    }

    /** Draws the (sx, sy, w, h) region of img placed at (dx, dy) by the given anchor. */
    private void drawSprite(Graphics graphics, int dx, int dy, Image img, int sx, int sy, int w, int h, int anchor) {
        // The caller's clip is saved here and restored at the end, because each case clips to the
        // w by h target rectangle.
        int rect[] = {
                graphics.getClipX(), graphics.getClipY(),
                graphics.getClipWidth(), graphics.getClipHeight()
        };
        // Any other anchor draws nothing. The image itself is always placed TOP|LEFT and shifted
        // by (sx, sy). For example, anchor TOP|LEFT with dx 78 and sx 24 puts the image at x 54 and
        // shows its columns 24 to 35.
        switch (anchor) {
            case Graphics.BOTTOM | Graphics.RIGHT:
                graphics.setClip(dx - w, dy - h, w, h);
                graphics.drawImage(img, dx - sx - w, dy - sy - h, 20);
                break;

            case Graphics.TOP | Graphics.RIGHT:
                graphics.setClip(dx - w, dy, w, h);
                graphics.drawImage(img, dx - sx - w, dy - sy, 20);
                break;

            case Graphics.VCENTER | Graphics.RIGHT:
                graphics.setClip(dx - w, dy - h / 2, w, h);
                graphics.drawImage(img, dx - sx - w, dy - sy - h / 2, 20);
                break;

            case Graphics.BOTTOM | Graphics.HCENTER:
                graphics.setClip(dx - w / 2, dy - h, w, h);
                graphics.drawImage(img, dx - sx - w / 2, dy - sy - h, 20);
                break;

            case Graphics.BOTTOM | Graphics.LEFT:
                graphics.setClip(dx, dy - h, w, h);
                graphics.drawImage(img, dx - sx, dy - sy - h, 20);
                break;

            case Graphics.TOP | Graphics.HCENTER:
                graphics.setClip(dx - w / 2, dy, w, h);
                graphics.drawImage(img, dx - sx - w / 2, dy - sy, 20);
                break;

            case Graphics.TOP | Graphics.LEFT:
                graphics.setClip(dx, dy, w, h);
                graphics.drawImage(img, dx - sx, dy - sy, 20);
                break;

            case Graphics.VCENTER | Graphics.HCENTER:
                graphics.setClip(dx - w / 2, dy - h / 2, w, h);
                graphics.drawImage(img, dx - sx - w / 2, dy - sy - h / 2, 20);
                break;

            case Graphics.VCENTER | Graphics.LEFT:
                graphics.setClip(dx, dy - h / 2, w, h);
                graphics.drawImage(img, dx - sx, dy - sy - h / 2, 20);
                break;

            default:
                break;
        }
        graphics.setClip(rect[0], rect[1], rect[2], rect[3]);
    }

    /**
     * Character select: moves the cursor among the four slots, draws slot frames, gradient
     * backgrounds, icons and the selection frame, scrolls the controls text, and on confirm
     * creates both fighters and starts load mode 1.
     */
    private void drawCharSelect(Graphics graphics) {
        graphics.drawImage(itemImage, 0, 0, 20);

        animCounter++;
        switch (lastKey) {
            case keyConfirm:
            case keyFire:
                lastKey = 8888;
                // On confirm playerOne takes the chosen slot at x 40 and playerTwo the current
                // rosterIndex at screenWidth - 40, which is 136; a fighter that already exists is
                // kept.
                if (selectedChar > 3) {
                    selectedChar = 0;
                }
                if (playerOne == null) {
                    playerOne = new Fighter(this, selectedChar, false, 40, groundY);
                }
                if (playerTwo == null) {
                    playerTwo = new Fighter(this, rosterIndex, true, screenWidth - 40, groundY);
                }
                screenState = stateLoad;
                loadMode = 1;
                break;

            // Left always ends on slot 1: the wrapping step is followed by 0, 2 and 3 all mapping
            // to 1.
            case keyLeft:
                if (selectedChar < 3) {
                    selectedChar++;
                } else {
                    selectedChar = 0;
                }
                if (selectedChar == 0) {
                    selectedChar = 1;
                }
                if (selectedChar == 2) {
                    selectedChar = 1;
                }
                if (selectedChar == 3) {
                    selectedChar = 1;
                }
                redrawSelect = true;
                lastKey = 8888;
                break;

            // Right always ends on slot 3: 2 becomes 3, 1 falls through 0 to 3, and 0 becomes 3.
            case keyRight:
                if (selectedChar == 2) {
                    selectedChar = 3;
                }
                if (selectedChar == 1) {
                    selectedChar = 0;
                }
                if (selectedChar == 0) {
                    selectedChar = 3;
                }
                redrawSelect = true;
                lastKey = 8888;
                break;

            // Up and down swap top and bottom; from a side slot, up goes to the top and down to
            // the bottom.
            case keyUp:
                if (selectedChar == 0) {
                    selectedChar = 2;
                } else if (selectedChar == 2) {
                    selectedChar = 0;
                } else if (selectedChar == 1 || selectedChar == 3) {
                    selectedChar = 0;
                }
                redrawSelect = true;
                lastKey = 8888;
                break;

            case keyDown:
                if (selectedChar == 0) {
                    selectedChar = 2;
                } else if (selectedChar == 2) {
                    selectedChar = 0;
                } else if (selectedChar == 1 || selectedChar == 3) {
                    selectedChar = 2;
                }
                redrawSelect = true;
                lastKey = 8888;
                break;

            default:
                break;
        }
        for (int slot = 0; slot < 4; slot++) {
            graphics.drawImage(borderImage, charX[slot], charY[slot],
                    20);
        }

        // Each slot background is a 32 by 33 rounded rectangle drawn 11 times through 3-pixel clip
        // bands, each band 10 darker: from (215, 205, 213) at the top to (115, 105, 113) at the
        // bottom.
        for (int slot = 0; slot < 4; slot++) {
            for (int band = 0; band < 11; band++) {
                graphics.setColor(215 - band * 10, 205 - band * 10,
                        213 - band * 10);
                graphics.setClip(charX[slot] + 4, charY[slot] + 4
                        + band * 3, 32, 3);
                graphics.fillRoundRect(charX[slot] + 4,
                        charY[slot] + 4, 32, 33, 5, 5);
            }
        }

        // animCounter is incremented before these checks, so it runs 1 to 7: 1 gives the first
        // colour, 2 and 3 the second, 4 and 5 the third, while at 6 and 7 none is set and the last
        // gradient band's colour stays; at 7 it restarts at 0. The colour remains current for the
        // scrolling text and the selection frame.
        if (animCounter >= 0 && animCounter < 2) {
            graphics.setColor(123, 104, 238);
        }
        if (animCounter >= 2 && animCounter < 4) {
            graphics.setColor(0, 250, 154);
        }
        if (animCounter >= 4 && animCounter < 6) {
            graphics.setColor(255, 99, 71);
        }
        if (animCounter > 6) {
            animCounter = 0;
        }
        // A selection change asks that roster entry for its assets once, on the frame the key is
        // handled.
        if (redrawSelect) {
            redrawSelect = false;
            fighterRoster[selectedChar].loadAssets();
        }
        // The controls text moves up one pixel per frame from y 220 and restarts at 220 after
        // passing -90, a cycle of 311 frames, seen through the window drawScrollText clips to.
        drawScrollText(graphics, controlsText, 90, scrollTextY--, 0, 27, 1000);
        for (int slot = 0; slot < 4; slot++) {
            if (slot != 5) {
                drawSprite(graphics, charX[slot] + 5, charY[slot] + 5, fighterRoster[slot].getIcon(), 0, 0, 30, 30, 20);
            } else {
                graphics.setClip(0, 0, 176, 220);
                graphics.drawString("??", charX[slot] + 5, charY[slot] + 5, 20);
            }
        }

        if (scrollTextY < -90) {
            scrollTextY = 220;
        }
        // Selection frame: three nested rounded rectangles clipped to the 40 by 40 slot.
        graphics.setClip(charX[selectedChar], charY[selectedChar], 40, 40);
        graphics.drawRoundRect(charX[selectedChar],
                charY[selectedChar], 39, 39, 10, 10);
        graphics.drawRoundRect(charX[selectedChar] + 1,
                charY[selectedChar] + 1, 37, 37, 10, 10);
        graphics.drawRoundRect(charX[selectedChar] + 2,
                charY[selectedChar] + 2, 35, 35, 10, 10);
        fighterRoster[selectedChar].drawIcon(selectedChar,
                graphics);
    }

    private void drawScrollText(Graphics graphics, String s, int x, int y, int startIndex, int maxLines, int maxWidth) {
        graphics.setClip(57, 138, 119, 70);
        String currentLine = "";
        int lineCount = 0;
        int charCount = 0;
        for (int index = startIndex; index < s.length()
                && lineCount < maxLines; index++) {
            if (s.charAt(index) != '\n') {
                currentLine = (new StringBuffer()).append(currentLine)
                        .append(s.charAt(index)).toString();
            }
            charCount++;
            if (charCount >= maxWidth || s.charAt(index) == '\n'
                    || index >= s.length() - 1) {
                graphics.drawString(currentLine, x, (y + (lineCount << 4))
                        + 2, 0);
                lineCount++;
                charCount = 0;
                currentLine = "";
            }
        }
    }

    /**
     * Steps and draws playerOne. introFramesP1 counts up to 10 after each reset, and input reaches
     * update only from its second frame, so the first frame after a reset ignores keys. engage is
     * called unless skipIntro is set, and the target is refreshed only while getCooldown() is 0 or
     * less.
     */
    public void drawPlayerOne(Graphics graphics) {
        if (introFramesP1 < 10) {
            introPause = 0;
            introFramesP1++;
        }
        if (introFramesP1 > 1) {
            playerOne.update(heldKeys, pressedKeys, comboReady);
        }
        if (introFramesP1 > 20) {
            introFramesP1 = 11;
        }
        if (!skipIntro) {
            playerOne.engage(playerTwo);
        }
        if (playerOne.getCooldown() <= 0) {
            playerOne.setTarget(playerTwo.getX(), playerTwo.getY());
        }
        playerOne.draw(graphics);
    }

    /**
     * Same pattern for playerTwo, stepped by tick() instead of key input.
     */
    public void drawPlayerTwo(Graphics graphics) {
        if (introFramesP2 < 10) {
            introPause = 0;
            introFramesP2++;
        }
        if (introFramesP2 > 1) {
            playerTwo.tick();
        }
        if (introFramesP2 > 20) {
            introFramesP2 = 11;
        }
        if (!skipIntro) {
            playerTwo.engage(playerOne);
        }
        if (playerTwo.getCooldown() <= 0) {
            playerTwo.setTarget(playerOne.getX(), playerOne.getY());
        }
        playerTwo.draw(graphics);
    }

    /**
     * Digits come from a strip of 12-pixel cells, digit d at x 12 * d. With screenWidth 176 the
     * tens digit is drawn at x 78 and the units at x 89, both at y 19.
     */
    public void drawTimerDigits(Graphics graphics) {
        drawSprite(graphics, (screenWidth - 40) / 2 + 5 + 3 + 12 + 1,
                19, timerImage, 12 * roundDigits[1], 0, 12, 12, 20);
        drawSprite(graphics, (screenWidth - 40) / 2 + 5 + 3 + 2, 19,
                timerImage, 12 * roundDigits[0], 0, 12, 12, 20);
    }

    /**
     * Draws the clock box with its sweeping bar and digits, and runs the clock when runClock is
     * set.
     */
    public void drawHud(Graphics graphics, boolean runClock) {
        barTicks++;
        if (barTicks % 2 == 0) {
            digitTicks++;
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0, 0, 57);
        graphics.fillRect((screenWidth - 40) / 2, 14, 41, 4);
        graphics.setColor(0, 4, 99);
        graphics.fillRect((screenWidth - 40) / 2, 18, 41, 4);
        graphics.setColor(0, 20, 115);
        graphics.fillRect((screenWidth - 40) / 2, 22, 41, 6);
        graphics.setColor(0, 4, 99);
        graphics.fillRect((screenWidth - 40) / 2, 28, 41, 4);
        graphics.setColor(0, 0, 57);
        graphics.fillRect((screenWidth - 40) / 2, 32, 41, 4);

        // Three 2-pixel stripes sweep 4 pixels per frame across the 40-pixel bar, turning round
        // every 10 frames.
        if (barDirection) {
            graphics.setColor(0, 251, 0);
            graphics.fillRect((screenWidth - 40) / 2 + barTicks * 4, 14, 2,
                    22);
            graphics.setColor(0, 199, 0);
            graphics.fillRect((screenWidth - 40) / 2 + barTicks * 4 - 2, 14,
                    2, 22);
            graphics.setColor(0, 134, 0);
            graphics.fillRect((screenWidth - 40) / 2 + barTicks * 4 - 4, 14,
                    2, 22);
        } else {
            graphics.setColor(0, 251, 0);
            graphics.fillRect((screenWidth - 40) / 2 + 40 - barTicks * 4, 14,
                    2, 22);
            graphics.setColor(0, 199, 0);
            graphics.fillRect((screenWidth - 40) / 2 + 40 - barTicks * 4 + 2,
                    14, 2, 22);
            graphics.setColor(0, 134, 0);
            graphics.fillRect((screenWidth - 40) / 2 + 40 - barTicks * 4 + 4,
                    14, 2, 22);
        }

        graphics.setColor(255, 255, 255);
        graphics.drawRect((screenWidth - 40) / 2 + 5 + 3, 17, 24, 15);

        drawTimerDigits(graphics);

        if (barTicks > 9) {
            if (barDirection) {
                barDirection = false;
            } else {
                barDirection = true;
            }
            barTicks = 0;
        }
        // digitTicks rises on every second frame, so the units digit drops every 20 frames, about
        // 1.2 s when frames keep their 60 ms, and 99 down to 00 takes 1980 frames. When runClock
        // is false the tick count is still reset, so a stopped second starts over. A units digit
        // below 0 borrows from the tens.
        if (digitTicks > 9) {
            if (runClock) {
                roundDigits[1]--;
            }
            digitTicks = 0;
        }
        if (roundDigits[1] < 0) {
            roundDigits[0]--;
            roundDigits[1] = 9;
        }
        if (roundDigits[0] < 0) {
            roundDigits[0] = 9;
        }
    }

    /**
     * Moves the camera: adds distance to scrollX, or subtracts it when left is set. The value is
     * not bounded here.
     */
    public void scroll(int distance, boolean left) {
        if (!left) {
            scrollX = (scrollX + distance);
        } else {
            scrollX = (scrollX - distance);
        }
    }

    /**
     * Draws the four background layers offset by the camera and, during a freeze, the hit flash
     * over them.
     */
    private void drawStage(Graphics graphics) {
        stageWidth = 360;
        stageHeight = 220;

        for (int layer = 0; layer < 4; layer++) {
            // A layer is drawn only when its screen x lies within one image width of the screen.
            // With the starting scrollX of 92 the layers land at x -92, -2, 88 and 178; the source
            // starts at row scrollY, 12, so rows from 12 downward fill the screen.
            if (0 - scrollX + layerOffsets[layer] >= (0 - backgroundImages[layer].getWidth())
                    && 0 - scrollX + layerOffsets[layer] <= screenWidth
                    + backgroundImages[layer].getWidth()) {
                drawSprite(graphics, 0 - scrollX + layerOffsets[layer], 0,
                        backgroundImages[layer], 0, scrollY,
                        backgroundImages[layer].getWidth(), screenHeight, 20);
            }
        }
        if (subState == 3) {
            switch (hitType) {
                default:
                    break;

                case 1:
                    fillFlash(graphics, 255, 140, 0, 255, 228, 225);
                    break;

                case 2:
                    fillFlash(graphics, 255, 0, 0, 255, 228, 225);
                    break;

            }
        }
    }

    private Image[] stageImages;
    private byte[] animFrames;
    private byte animTick;
    private short[] stageXs;
    private short[] sideXs;
    private short[] spriteOffsets;
    private short[] swingXs;
    private short[] flagXs;
    private short[] bannerX;
    private short[] lampXs;
    private boolean stageDir;
    private boolean[] swingDir;
    byte[] flickerStates;

    /**
     * Animated stage props for the current bgType, placed relative to the camera and groundY,
     * using the stageImages the load steps fetched for bgType + 1.
     */
    public void drawBackgroundLayer(Graphics graphics) {
        switch (bgType) {
            case 0:
                // The prop moves between x 200 and 265 at 1 pixel per frame while its two images
                // alternate every frame; the second prop swaps images in 10-frame halves of a
                // 20-frame cycle.
                if (stageDir) {
                    if (stageXs[0] > 200) {
                        stageXs[0]--;
                    } else {
                        stageDir = false;
                    }
                } else if (stageXs[0] < 265) {
                    stageXs[0]++;
                } else {
                    stageDir = true;
                }
                if (animFrames[0] == 0) {
                    graphics.drawImage(stageImages[0], 0 - scrollX + stageXs[0], groundY - stageXs[1], 20);
                    animFrames[0] = 1;
                } else if (animFrames[0] == 1) {
                    graphics.drawImage(stageImages[1], 0 - scrollX + stageXs[0], groundY - stageXs[1], 20);
                    animFrames[0] = 0;
                }
                animFrames[1]++;
                if (animFrames[1] > 0 && animFrames[1] < 10) {
                    graphics.drawImage(stageImages[2], 0 - scrollX + stageXs[2], groundY - stageXs[3], 20);
                }
                if (animFrames[1] > 9 && animFrames[1] <= 20) {
                    graphics.drawImage(stageImages[3], 0 - scrollX + stageXs[2], groundY - stageXs[3], 20);
                }
                if (animFrames[1] > 19) {
                    animFrames[1] = 0;
                }
                break;
            case 1:
                animFrames[1]++;
                graphics.setColor(0);
                // A black ellipse shadow is drawn under the prop, then its two images alternate in
                // 10-frame halves of the cycle.
                graphics.fillArc(0 - scrollX + sideXs[0] + 5, groundY - sideXs[1] + 30, 27, 10, 0, 360);
                if (animFrames[1] > 0 && animFrames[1] < 10) {
                    graphics.drawImage(stageImages[0], 0 - scrollX + sideXs[0], groundY - sideXs[1], 20);
                }
                if (animFrames[1] > 9 && animFrames[1] <= 20) {
                    graphics.drawImage(stageImages[1], 0 - scrollX + sideXs[0], groundY - sideXs[1], 20);
                }
                if (animFrames[1] > 19) {
                    animFrames[1] = 0;
                }
                break;
            case 2:
                animFrames[1]++;
                // Both swinging props move 1 pixel every 11 frames between x 86 and 160, each with
                // its own direction.
                if (animFrames[1] > 10) {
                    if (swingDir[0]) {
                        if (swingXs[0] > 86) {
                            swingXs[0]--;
                        } else {
                            swingDir[0] = false;
                        }
                    } else if (swingXs[0] < 160) {
                        swingXs[0]++;
                    } else {
                        swingDir[0] = true;
                    }
                    if (swingDir[1]) {
                        if (swingXs[2] > 86) {
                            swingXs[2]--;
                        } else {
                            swingDir[1] = false;
                        }
                    } else if (swingXs[2] < 160) {
                        swingXs[2]++;
                    } else {
                        swingDir[1] = true;
                    }
                    animFrames[1] = 0;
                }
                graphics.drawImage(stageImages[2], 0 - scrollX + swingXs[0], groundY - swingXs[1], 20);
                graphics.drawImage(stageImages[2], 0 - scrollX + swingXs[2], groundY - swingXs[3], 20);
                break;
            case 3:
                animFrames[1]++;
                if (animFrames[1] > 0 && animFrames[1] < 10) {
                    graphics.drawImage(stageImages[0], 0 - scrollX + flagXs[0], groundY - flagXs[1], 20);
                }
                if (animFrames[1] > 9 && animFrames[1] <= 20) {
                    graphics.drawImage(stageImages[1], 0 - scrollX + flagXs[0], groundY - flagXs[1], 20);
                }
                // The second prop changes image every 5 counts of the cycle: first image at 1 to 4
                // and 11 to 14, second at 5 to 10 and 15 to 20.
                if ((animFrames[1] > 0 && animFrames[1] < 5) || (animFrames[1] > 10 && animFrames[1] < 15)) {
                    graphics.drawImage(stageImages[2], 0 - scrollX + flagXs[2], groundY - flagXs[3], 20);
                }
                if ((animFrames[1] >= 5 && animFrames[1] <= 10) || (animFrames[1] >= 15 && animFrames[1] <= 20)) {
                    graphics.drawImage(stageImages[3], 0 - scrollX + flagXs[2], groundY - flagXs[3], 20);
                }
                // The banner moves left 1 pixel when animFrames[1] is 9 or 18, twice per 20-frame
                // cycle, and wraps from -165 to 360.
                if (animFrames[1] % 9 == 0) {
                    if (bannerX[0] > -165) {
                        bannerX[0]--;
                    } else {
                        bannerX[0] = 360;
                    }
                }
                graphics.drawImage(stageImages[4], 0 - scrollX + bannerX[0], groundY - bannerX[1], 20);
                if (animFrames[1] > 19) {
                    animFrames[1] = 0;
                }
                break;
            case 4:
                animFrames[1]++;
                if (animFrames[1] > 0 && animFrames[1] < 10) {
                    graphics.drawImage(stageImages[0], 0 - scrollX + lampXs[0], groundY - lampXs[1], 20);
                }
                if (animFrames[1] > 9 && animFrames[1] <= 20) {
                    graphics.drawImage(stageImages[1], 0 - scrollX + lampXs[0], groundY - lampXs[1], 20);
                }
                if ((animFrames[1] > 0 && animFrames[1] < 5) || (animFrames[1] > 10 && animFrames[1] < 15)) {
                    graphics.drawImage(stageImages[2], 0 - scrollX + lampXs[2], groundY - lampXs[3], 20);
                }
                if ((animFrames[1] >= 5 && animFrames[1] <= 10) || (animFrames[1] >= 15 && animFrames[1] <= 20)) {
                    graphics.drawImage(stageImages[3], 0 - scrollX + lampXs[2], groundY - lampXs[3], 20);
                }
                if (animFrames[1] > 19) {
                    animFrames[1] = 0;
                }
                break;
        }
    }

    /**
     * For bgType 2 only, four signs each show stageImages[0] or [1]; they toggle every 3, 4, 5 and
     * 4 counts of animTick.
     */
    public void drawFlickerSigns(Graphics graphics) {
        switch (bgType) {
            case 2:
                animTick++;
                if (animTick % 3 == 0) {
                    if (flickerStates[0] == 1) {
                        flickerStates[0] = 0;
                    } else if (flickerStates[0] == 0) {
                        flickerStates[0] = 1;
                    }
                }
                if (animTick % 4 == 0) {
                    if (flickerStates[1] == 1) {
                        flickerStates[1] = 0;
                    } else if (flickerStates[1] == 0) {
                        flickerStates[1] = 1;
                    }
                }
                if (animTick % 5 == 0) {
                    if (flickerStates[2] == 1) {
                        flickerStates[2] = 0;
                    } else if (flickerStates[2] == 0) {
                        flickerStates[2] = 1;
                    }
                }
                if (animTick % 4 == 0) {
                    if (flickerStates[3] == 1) {
                        flickerStates[3] = 0;
                    } else if (flickerStates[3] == 0) {
                        flickerStates[3] = 1;
                    }
                }
                graphics.drawImage(stageImages[flickerStates[0]], 0 - scrollX + spriteOffsets[0], groundY - spriteOffsets[1], 20);
                graphics.drawImage(stageImages[flickerStates[1]], 0 - scrollX + spriteOffsets[2], groundY - spriteOffsets[3], 20);
                graphics.drawImage(stageImages[flickerStates[2]], 0 - scrollX + spriteOffsets[4], groundY - spriteOffsets[5], 20);
                graphics.drawImage(stageImages[flickerStates[3]], 0 - scrollX + spriteOffsets[6], groundY - spriteOffsets[7], 20);
                break;
        }
    }

    public void drawResultText(Graphics graphics) {
        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(250, 250, 0);
        switch (roundResult) {
            default:
                break;

            case 0:
                graphics.drawString("平手", 76, 76, 20);
                break;

            case 1:
                graphics.drawString("胜利", 76, 76, 20);
                break;

            case 2:
                graphics.drawString("失败", 76, 76, 20);
                break;

        }
    }

    /**
     * Win balls come from a strip of 10-pixel cells: cell 0 for an empty slot, cell 1 for a won
     * round. playerOne's balls sit at x 50 and 60, playerTwo's at 117 and 107, so each side fills
     * from its outer edge inward.
     */
    public void drawRoundWins(Graphics graphics) {
        drawSprite(graphics, 50, 35, ballImage, roundWinGrid[0][0] * 10, 0, 10, 10, 20);
        drawSprite(graphics, 60, 35, ballImage, roundWinGrid[0][1] * 10, 0, 10, 10, 20);
        drawSprite(graphics, 117, 35, ballImage, roundWinGrid[1][0] * 10, 0, 10, 10, 20);
        drawSprite(graphics, 107, 35, ballImage, roundWinGrid[1][1] * 10, 0, 10, 10, 20);
    }

    Image ballImage;
    /**
     * 1 once updateRoundResult has run for the current round; reset to 0 where the round ends.
     */
    short resultCounted;
    int[][] roundWinGrid;
    private short[] dropY;
    private boolean[] dropLanded;
    short menuCursor;
    boolean dropReset;
    boolean dropInit;
    /**
     * introFramesP1 and introFramesP2 count each fighter's first frames after a reset (see
     * drawPlayerOne); skipIntro stops the engage calls.
     */
    int introFramesP1;
    boolean skipIntro;
    int introFramesP2;
    int introPause;

    /** Black bars sliding down to cover the screen (dropDown) or up to reveal it. */
    public boolean slideTransition(Graphics graphics, boolean dropDown) {
        // Covering starts the 11 bars just above the screen at -20 with bar 10 released first;
        // revealing starts them in place at i * 20 with bar 0 released first. dropReset and
        // dropInit let only the first call of each run set up the bars and are set again when a
        // run finishes.
        if (dropDown) {
            if (dropReset) {
                for (int i = 0; i < 11; i++) {
                    dropY[i] = -20;
                    dropLanded[i] = false;
                }
                dropLanded[10] = true;
                dropReset = false;
            }
        } else if (dropInit) {
            for (int i = 0; i < 11; i++) {
                dropY[i] = (short) (i * 20);
                dropLanded[i] = false;
            }
            dropLanded[0] = true;
            dropInit = false;
        }
        if (dropDown) {
            graphics.setColor(0);
            // Bar i starts falling once the bar below is more than 20 pixels lower, then falls 20
            // pixels per frame until it rests at y i * 20, so the bars fill in from the bottom.
            // Trace: bar 10 moves on frame 1, bar 9 sees a gap of 40 on frame 3 and starts.
            // Covering is done when bar 0 reaches 0.
            for (int i = 0; i < 11; i++) {
                if (i < 10
                        && dropY[i + 1] - dropY[i] > 20) {
                    dropLanded[i] = true;
                }
                if (dropLanded[i] && dropY[i] <= i * 20 - 20) {
                    dropY[i] += 20;
                }
                graphics.fillRect(0, dropY[i], 176, 20);
            }
            if (dropY[0] >= 0) {
                dropReset = true;
                return true;
            }
            return false;
        } else {
            graphics.setColor(0);
            // Each released bar rises 20 pixels per frame until it passes -20, ending at -40, and
            // releases the bar below once their gap reaches 60; revealing is done when bar 10 is
            // at -20 or higher.
            for (int i = 0; i < 11; i++) {
                graphics.fillRect(0, dropY[i], 176, 20);
                if (i < 10
                        && dropY[i + 1] - dropY[i] >= 60) {
                    dropLanded[i + 1] = true;
                }
                if (dropLanded[i] && dropY[i] >= -20) {
                    dropY[i] -= 20;
                }
            }
            if (dropY[10] <= -20) {
                dropInit = true;
                return true;
            }
            return false;
        }
    }

    private short[] roundDigits;
    private short digitTicks;
    private short barTicks;
    Image timerImage;
    private boolean barDirection;

    int stageWidth;
    int stageHeight;
    int scrollX;
    int scrollY;
    short layerOffsets[];

    boolean ready;
    boolean flagZ;
    int spareY;

    byte hitType;


    public int groundY;
    private short[] ringX;
    private short[] ringY;
    private short[] ringWidths;
    private short[] ringHeights;
    private short[] sceneScroll;
    private int[] skyR;
    private int[] skyG;
    private int skyB;
    private int[] skyPhase;
    private boolean[] skyDirUp;

    byte selectedChar;
    short animCounter;
    boolean redrawSelect;
    short menuPositions[];
    Image borderImage;
    short[] charX;
    short[] charY;

    byte fadeState;
    short scrollTextY;
    String controlsText;

    short loadTicks;

    private short bgType;
    long fpsWindowStart;
    int fpsLast;
    int fpsCount;
    long minFreeMemory;

    private void drawLoading(Graphics graphics, int mode) {
        switch (mode) {
            default:
                break;
            case 0:
                for (int slot = 0; slot < 4; slot++) {
                    if (fighterRoster[slot] == null) {
                        // Each empty roster slot gets a Fighter built with character 0 at x 0
                        // before handleLoad asks slots 0 to 3 to load.
                        fighterRoster[slot] = new Fighter(this, 0, false, 0, groundY);
                    }
                }
                // A step handler returns true at step 50. loadTicks is incremented after the
                // handler, and a chained mode is entered with loadTicks reset to 0 and then
                // incremented on the same frame, so the next mode's first handled step is 1.
                if (handleLoad(true, loadTicks)) {
                    screenState = stateSelect;
                    loadTicks = 0;
                }
                break;
            case 1:
                if (handleLoad(false, loadTicks)) {
                    screenState = stateLoad;
                    loadTicks = 0;
                    loadMode = 2;
                    // The roster is dropped once the chosen fighters exist.
                    for (int slot = 0; slot < 4; slot++) {
                        if (fighterRoster[slot] != null) {
                            fighterRoster[slot] = null;
                        }
                    }
                }
                break;

            case 2:
                if (handleCharLoad(true, loadTicks)) {
                    loadTicks = 0;
                    screenState = stateFight;
                    subState = 4;
                }
                break;

            case 3:
                // Fight assets freed: both fighters are dropped and the title returns through its
                // wipe (subState -2), with the next load set to mode 0.
                if (handleCharLoad(false, loadTicks)) {
                    if (playerOne != null) {
                        playerOne = null;
                    }
                    if (playerTwo != null) {
                        playerTwo = null;
                    }
                    loadTicks = 0;
                    subState = -2;
                    screenState = stateTitle;
                    loadMode = 0;

                }
                break;
            case 4:
                if (handleStageLoad(true, loadTicks)) {
                    loadTicks = 0;
                    screenState = stateFight;
                    subState = 4;
                }
                break;

            case 5:
                if (handleStageLoad(false, loadTicks)) {
                    loadTicks = 0;
                    screenState = stateLoad;
                    loadMode = 4;
                }
                break;
        }
        loadTicks++;
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        drawCenteredText("读取数据......  ", screenWidth >> 1, screenHeight >> 1, Graphics.BASELINE | Graphics.HCENTER, graphics);
        graphics.setColor(0xffffff);
        for (int x = 0; x < loadTicks * 2; x += 2) {
            graphics.drawLine((screenWidth - 100) / 2 + x, (screenHeight >> 1) + 10,
                    (screenWidth - 100) / 2 + x, (screenHeight >> 1) + 16);
        }
        lastKey = 8888;
    }

    /**
     * Draws in white at the given anchor; the text is centred only when the anchor includes
     * HCENTER.
     */
    public static void drawCenteredText(String text, int x, int y, int anchor, Graphics graphics) {
        graphics.setColor(0xffffff);
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * Loads (true) or frees (false) the stage between matches, one step per call; steps with no
     * case do nothing and step 50 reports completion. Freeing drops the props at 8, deactivates
     * and drops playerTwo at 20 and 21, and drops the background layers at 40.
     */
    private boolean handleStageLoad(boolean loading, int step) {
        boolean result = false;
        if (loading) {
            switch (step) {
                // Steps run in tick order, not in the order of the cases: step 1 comes first and
                // step 50 last, after the camera is centred at 40.
                case 40:
                    scrollX = (360 - screenWidth) / 2;
                    scrollY = (220 - screenHeight);
                    break;

                case 1:
                    Random random = new Random();
                    skipIntro = false;
                    // bgType selects the files: for bgType 2 the layers are /back3_1.png to
                    // /back3_4.png and the props come from the back3 files under /Gif.
                    bgType = (short) (Math.abs(random.nextInt()) % 5);
                    if (playerTwo == null) {
                        playerTwo = new Fighter(this, rosterIndex, true, screenWidth - 40, groundY);
                    }
                    break;

                case 2:
                    backgroundImages[0] = loadImage(backgroundImages[0], (new StringBuffer()).append("/back").append(bgType + 1).append("_1.png").toString());
                    break;

                case 3:
                    backgroundImages[1] = loadImage(backgroundImages[1], (new StringBuffer()).append("/back").append(bgType + 1).append("_2.png").toString());
                    break;

                case 4:
                    backgroundImages[2] = loadImage(backgroundImages[2], (new StringBuffer()).append("/back").append(bgType + 1).append("_3.png").toString());
                    break;

                case 5:
                    skipIntro = false;
                    introFramesP1 = 0;
                    introFramesP2 = 0;
                    roundDigits[0] = 9;
                    roundDigits[1] = 9;
                    scrollX = (360 - screenWidth) / 2;
                    scrollY = (220 - screenHeight);
                    groundY = 180;
                    break;

                case 7:
                    // The win grid is cleared on every stage load, so each new opponent starts
                    // from no wins.
                    for (int player = 0; player < 2; player++) {
                        for (int win = 0; win < 2; win++) {
                            roundWinGrid[player][win] = 0;
                        }
                    }
                    break;

                // Prop images depend on bgType + 1; stages 2 and 3 fill only the first two or
                // three slots, and stage 4 alone fills slot 4, the banner drawBackgroundLayer
                // moves for bgType 3.
                case 8:
                    if (bgType + 1 == 1) {
                        stageImages[0] = loadImage(stageImages[0], "/Gif/back11_1.png");
                        stageImages[1] = loadImage(stageImages[1], "/Gif/back11_2.png");
                        stageImages[2] = loadImage(stageImages[2], "/Gif/back12_1.png");
                        stageImages[3] = loadImage(stageImages[3], "/Gif/back12_2.png");
                    }
                    if (bgType + 1 == 2) {
                        stageImages[0] = loadImage(stageImages[0], "/Gif/back21_1.png");
                        stageImages[1] = loadImage(stageImages[1], "/Gif/back21_2.png");
                    }
                    if (bgType + 1 == 3) {
                        stageImages[0] = loadImage(stageImages[0], "/Gif/back31_1.png");
                        stageImages[1] = loadImage(stageImages[1], "/Gif/back31_2.png");
                        stageImages[2] = loadImage(stageImages[2], "/Gif/back32.png");
                    }
                    if (bgType + 1 == 4) {
                        stageImages[0] = loadImage(stageImages[0], "/Gif/back42_1.png");
                        stageImages[1] = loadImage(stageImages[1], "/Gif/back42_2.png");
                        stageImages[2] = loadImage(stageImages[2], "/Gif/back43_1.png");
                        stageImages[3] = loadImage(stageImages[3], "/Gif/back43_2.png");
                        stageImages[4] = loadImage(stageImages[4], "/Gif/back41.png");
                    }
                    if (bgType + 1 == 5) {
                        stageImages[0] = loadImage(stageImages[0], "/Gif/back51_1.png");
                        stageImages[1] = loadImage(stageImages[1], "/Gif/back51_2.png");
                        stageImages[2] = loadImage(stageImages[2], "/Gif/back52_1.png");
                        stageImages[3] = loadImage(stageImages[3], "/Gif/back52_2.png");
                    }
                    break;

                case 20:
                    playerTwo.setActive(true);
                    break;

                case 21:
                    backgroundImages[3] = loadImage(backgroundImages[3], (new StringBuffer()).append("/back").append(bgType + 1).append("_4.png").toString());
                    break;

                // Both fighters are reset after playerTwo exists and is active, before the camera
                // is centred at step 40.
                case 22:
                    playerOne.reset();
                    playerTwo.reset();
                    break;
                case 50:
                    result = true;
                    break;
            }
        } else {
            switch (step) {
                default:
                    break;
                case 20:
                    playerTwo.setActive(false);
                    break;
                case 21:
                    if (playerTwo != null) {
                        playerTwo = null;
                    }
                    break;

                case 8:
                    for (int slot = 0; slot < 5; slot++) {
                        stageImages[slot] = null;
                    }
                    break;

                case 50:
                    result = true;
                    break;
                case 40:
                    for (int layer = 0; layer < 4; layer++) {
                        backgroundImages[layer] = null;
                    }
                    break;

            }
        }
        return result;
    }

    /**
     * Loads (true) or frees (false) everything a fight needs, one step per call, completing at
     * step 50: fighters activated at 1 and 20, a random stage chosen at 1, layers at 2 to 4 and
     * 21, clock digits at 5, win balls at 6, wins cleared at 7, props at 8, round values at 10 and
     * the camera at 40. Freeing deactivates the fighters and drops the images loaded at the
     * matching steps.
     */
    private boolean handleCharLoad(boolean loading, int step) {
        boolean result = false;
        if (loading) {
            switch (step) {
                case 1:
                    playerOne.setActive(true);
                    Random random = new Random();
                    skipIntro = false;
                    bgType = (short) (Math.abs(random.nextInt()) % 5);
                    break;

                case 2:
                    backgroundImages[0] = loadImage(backgroundImages[0], (new StringBuffer()).append("/back").append(bgType + 1).append("_1.png").toString());
                    break;

                case 3:
                    backgroundImages[1] = loadImage(backgroundImages[1], (new StringBuffer()).append("/back").append(bgType + 1).append("_2.png").toString());
                    break;

                case 4:
                    backgroundImages[2] = loadImage(backgroundImages[2], (new StringBuffer()).append("/back").append(bgType + 1).append("_3.png").toString());
                    break;

                case 5:
                    // Digit strip for drawTimerDigits, then the ball strip for drawRoundWins at
                    // step 6.
                    timerImage = loadImage(timerImage, "/NUM14A.png");
                    break;

                case 6:
                    ballImage = loadImage(ballImage, "/ball.png");
                    break;

                case 7:
                    for (int player = 0; player < 2; player++) {
                        for (int win = 0; win < 2; win++) {
                            roundWinGrid[player][win] = 0;
                        }
                    }
                    break;

                case 10:
                    skipIntro = false;
                    introFramesP1 = 0;
                    introFramesP2 = 0;
                    roundDigits[0] = 9;
                    roundDigits[1] = 9;
                    scrollX = (360 - screenWidth) / 2;
                    scrollY = (220 - screenHeight);
                    groundY = 180;
                    break;

                case 8:
                    if (bgType + 1 == 1) {
                        stageImages[0] = loadImage(stageImages[0], "/Gif/back11_1.png");
                        stageImages[1] = loadImage(stageImages[1], "/Gif/back11_2.png");
                        stageImages[2] = loadImage(stageImages[2], "/Gif/back12_1.png");
                        stageImages[3] = loadImage(stageImages[3], "/Gif/back12_2.png");
                    }
                    if (bgType + 1 == 2) {
                        stageImages[0] = loadImage(stageImages[0], "/Gif/back21_1.png");
                        stageImages[1] = loadImage(stageImages[1], "/Gif/back21_2.png");
                    }
                    if (bgType + 1 == 3) {
                        stageImages[0] = loadImage(stageImages[0], "/Gif/back31_1.png");
                        stageImages[1] = loadImage(stageImages[1], "/Gif/back31_2.png");
                        stageImages[2] = loadImage(stageImages[2], "/Gif/back32.png");
                    }
                    if (bgType + 1 == 4) {
                        stageImages[0] = loadImage(stageImages[0], "/Gif/back42_1.png");
                        stageImages[1] = loadImage(stageImages[1], "/Gif/back42_2.png");
                        stageImages[2] = loadImage(stageImages[2], "/Gif/back43_1.png");
                        stageImages[3] = loadImage(stageImages[3], "/Gif/back43_2.png");
                        stageImages[4] = loadImage(stageImages[4], "/Gif/back41.png");
                    }
                    if (bgType + 1 == 5) {
                        stageImages[0] = loadImage(stageImages[0], "/Gif/back51_1.png");
                        stageImages[1] = loadImage(stageImages[1], "/Gif/back51_2.png");
                        stageImages[2] = loadImage(stageImages[2], "/Gif/back52_1.png");
                        stageImages[3] = loadImage(stageImages[3], "/Gif/back52_2.png");
                    }
                    break;

                case 20:
                    playerTwo.setActive(true);
                    break;

                case 21:
                    backgroundImages[3] = loadImage(backgroundImages[3], (new StringBuffer()).append("/back").append(bgType + 1).append("_4.png").toString());
                    break;

                case 40:
                    scrollX = (360 - screenWidth) / 2;
                    scrollY = (220 - screenHeight);
                    break;

                case 50:
                    result = true;
                    break;
            }
        } else {
            switch (step) {
                default:
                    break;
                case 1:
                    playerOne.setActive(false);
                    break;
                case 20:
                    playerTwo.setActive(false);
                    break;

                case 8:
                    for (int slot = 0; slot < 5; slot++) {
                        stageImages[slot] = null;
                    }
                    break;

                case 6:
                    ballImage = null;
                    break;
                case 5:
                    timerImage = null;
                    break;

                case 50:
                    result = true;
                    break;
                case 40:
                    for (int layer = 0; layer < 4; layer++) {
                        backgroundImages[layer] = null;
                    }
                    break;
            }
        }
        return result;
    }

    /**
     * Select-screen assets: steps 0 to 3 let roster slot 0 to 3 load or free its part, 4 and 7
     * handle the screen background and slot frame, 6 resets the cursor, and step 50 completes.
     */
    private boolean handleLoad(boolean loading, int step) {
        boolean result = false;

        if (loading) {
            switch (step) {
                default:
                    break;

                case 0:
                case 1:
                case 2:
                case 3:
                    fighterRoster[step].loadStep(true, step);
                    break;

                case 4:
                    itemImage = loadImage(itemImage, "/item7.png");
                    break;

                case 50:
                    result = true;
                    break;

                case 7:
                    borderImage = loadImage(borderImage, "/border.png");
                    break;

                case 6:
                    selectedChar = 0;
                    break;
            }
        } else {
            switch (step) {
                default:
                    break;

                case 0:
                case 1:
                case 2:
                case 3:
                    fighterRoster[step].loadStep(false, step);
                    break;

                case 4:
                    itemImage = null;
                    break;

                case 50:
                    result = true;
                    break;

                case 7:
                    borderImage = null;
                    break;
            }
        }
        return result;
    }

    /**
     * Returns img untouched when it is already set, so a field must be set to null before it can
     * be reloaded; the free steps null each field for that reason. A failed load returns null
     * without any sign.
     */
    Image loadImage(Image img, String name) {
        if (img == null) {
            try {
                return Image.createImage(name);
            } catch (Exception exception) {
            }
        }
        return img;
    }

    private void unusedReserved() {
        /* empty */
    }

    /**
     * Prints the lowest free memory seen, the current free memory, and the frame count of the
     * previous 3-second window, which is not a per-second rate.
     */
    private void drawDebugStats(Graphics graphics) {
        if (System.currentTimeMillis() - fpsWindowStart > 3000L) {
            fpsWindowStart = System.currentTimeMillis();
            fpsLast = fpsCount;
            fpsCount = 0;
        }
        fpsCount++;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0xff0000);
        if (Runtime.getRuntime().freeMemory() < minFreeMemory) {
            minFreeMemory = Runtime.getRuntime().freeMemory();
        }
        graphics.drawString((new StringBuffer()).append("minMemory:").append(minFreeMemory).toString(), 10, 5, 20);
        graphics.drawString((new StringBuffer()).append("freeMemory:").append(Runtime.getRuntime().freeMemory()).toString(), 10, 25, 20);
        graphics.drawString((new StringBuffer()).append("fps:").append(fpsLast).toString(), 10, 45, 20);
    }

    /**
     * Short light animation from the five images /lights/0.png to /lights/4.png. lightState picks
     * a sequence, and lightTick, which counts 0 to 20 on every drawLight call whatever the state,
     * picks the frame within it; state 0 draws nothing.
     */
    private class LightEffect {

        public void reset() {
            /* empty */
        }

        Image[] lightImages;
        short lightFrame;
        short lightTick;
        short lightState;

        private Image loadImage(Image img, String name) {
            if (img == null) {
                try {
                    return Image.createImage(name);
                } catch (Exception exception) {
                }
            }
            return img;
        }

        /**
         * Returns true in both directions; loading keeps any image already present.
         */
        private boolean loadLightImages(boolean loading) {
            if (loading) {
                for (int i1 = 0; i1 < 5; i1++) {
                    lightImages[i1] = loadImage(lightImages[i1], (new StringBuffer()).append("/lights/").append(i1).append(".png").toString());
                }

                return true;
            }
            for (int j1 = 0; j1 < 5; j1++) {
                if (lightImages[j1] != null) {
                    lightImages[j1] = null;
                }
            }

            return true;
        }

        /**
         * States -1, -3 and -11 show frames 2, 3 and 4 at ticks 0, 1 and 2 and return to 0 once
         * the tick passes 2; states 20 and 21 show frames 0 and 1 at ticks 0 and 1 and return to 0
         * once it passes 1. The image is anchored by its bottom centre at (x, y).
         */
        public void drawLight(Graphics g, int x, int y) {
            switch (lightState) {
                default:
                    break;

                case -1:
                case -3:
                case -11:
                    if (lightTick >= 0 && lightTick < 1) {
                        lightFrame = 2;
                    }
                    if (lightTick >= 1 && lightTick < 2) {
                        lightFrame = 3;
                    }
                    if (lightTick >= 2 && lightTick < 3) {
                        lightFrame = 4;
                    }
                    if (lightTick > 2) {
                        lightState = 0;
                        lightFrame = 0;
                    }
                    break;

                case 20:
                case 21:
                    if (lightTick >= 0 && lightTick < 1) {
                        lightFrame = 0;
                    }
                    if (lightTick >= 1 && lightTick < 2) {
                        lightFrame = 1;
                    }
                    if (lightTick > 1) {
                        lightState = 0;
                        lightFrame = 0;
                    }
                    break;

            }
            if (lightState != 0) {
                g.drawImage(lightImages[lightFrame], x, y, Graphics.BOTTOM | Graphics.HCENTER);
            }
            lightTick++;
            if (lightTick > 20) {
                lightTick = 0;
            }
        }

        public LightEffect() {
            lightImages = new Image[5];
            lightFrame = 0;
            lightTick = 0;
            lightState = 0;
        }
    }

}

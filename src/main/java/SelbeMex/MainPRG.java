/*
 * A side-view golf game for MIDP phones, run on its own thread: the constructor builds the canvas
 * and sound player and starts that thread, and MainLoop then shows a splash logo, picks a
 * language, asks about sound, loads the save record, plays the title intro and stays in the main
 * menu until the player confirms quitting. Starting a game goes through a level grid and a
 * character picker, then playGame calls runLevel over and over; each level ticks updateState,
 * updateCamera and updateFrame until the hole ends or the player leaves. Almost all game state
 * sits in static fields shared by the update methods and by drawFrame, which picks what to paint
 * from those same fields, with gameState choosing both the input handling and the drawing. Best
 * results per level are kept as one byte array in a record store, read by loadSave and written by
 * writeSave.
 */
package SelbeMex;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

import unnamed.AppException;
import unnamed.GameCanvas;
import unnamed.SoundPlayer;
import unnamed.TextResource;
import unnamed.TileMap;

/**
 * Implements Runnable so that the thread built in the constructor runs MainLoop; the lifecycle
 * methods below only show the canvas, pause it or end the app.
 */
public class MainPRG extends MIDlet implements Runnable {

    private Display display;
    /**
     * Canvas that holds the screen, the key state, the image slots, the fonts, the clock and the
     * record store; nearly every draw, load and input call goes through it.
     */
    public GameCanvas Cx;
    /**
     * Stays null until chooseLanguage loads a language file; drawFrame and drawMenuScreen test for
     * null to draw the language list before any text exists.
     */
    public static TextResource strings;
    /** Number of the chosen language file. */
    public int language = -1;
    private SoundPlayer soundPlayer;
    public TileMap level;
    /**
     * Started in the constructor, so MainLoop runs on this thread while the lifecycle callbacks
     * run on the platform's thread.
     */
    public Thread th = new Thread(this);
    public Class appClass = getClass();
    /**
     * Record store name used by both loadSave and writeSave; a single record in it holds
     * saveBytes.
     */
    public String recordName = "SelbeMexData";
    /**
     * Gates PlaySound; set by the sound question at startup and by both sound menu entries.
     */
    public static boolean soundOn;
    /**
     * Sound level from 0 to 5, stored in saveBytes[0]; 0 goes together with soundOn false.
     */
    public static int volume = 5;
    /**
     * Shared row buffer for every menu, refilled by buildMenu, buildCharacterMenu, buildWorldMenu,
     * runDialog and chooseLanguage; handlers compare entries with localized text lines, so the
     * text, not the position, decides the action.
     */
    public String[] menu_item = new String[8];
    /**
     * Highlighted row; handleNav wraps it, and in the level grid it holds the world index instead.
     */
    public static int menuIndex = 0;
    public static int menuCount = 0;
    /**
     * Half the size of menu bar image 1, set in loadMenuImages and used to center and clip the bar
     * in drawTextRow, drawOption and drawCenteredText.
     */
    public static int halfWidth;
    public static int halfHeight;
    /**
     * Byte 0 holds the volume; world w keeps its 12 level results at w*16+8 through w*16+19, so
     * the 56 bytes cover three worlds with room to spare.
     */
    public byte[] saveBytes;
    /**
     * Source rectangles for the sprite sheet in image slot 4; callers use 0 to 3 for the power
     * bar, 4 to 9 for the swing meter, 10 for aim dots, 11 and 16 for the two markers, 12 for the
     * ball and 12 to 15 for the trail.
     */
    public static final short[][] spriteRects = new short[][]{
        {0, 0, 7, 12}, {7, 0, 16, 12}, {7, 0, 4, 12}, {23, 0, 6, 12},
        {0, 13, 3, 8}, {3, 13, 8, 8}, {11, 13, 3, 8}, {15, 13, 3, 8}, {18, 13, 8, 8}, {26, 13, 3, 8},
        {0, 22, 8, 8}, {22, 22, 7, 17},
        {0, 31, 8, 8},
        {9, 33, 6, 6}, {9, 26, 4, 4}, {9, 23, 2, 2},
        {16, 22, 5, 12},};

    /** Three ratings per character: two power limits and the swing meter speed. */
    public static final byte[] characterRatings = new byte[]{
        4, 1, 4, 1, 3, 5, 5, 2, 2, 2, 4, 3, 3, 5, 1, 5, 5, 3};
    /**
     * Resting ball position in level pixels; ballY is the ground contact row that startShot
     * settles on.
     */
    public static int ballX, ballY;
    /**
     * aimAngle is a launch angle in degrees taken from clubPower; power runs from 10 up to
     * powerLimit of the club.
     */
    public static int power = 40, aimAngle = 45;
    /**
     * Velocity along the current flight, set from power times cosine and sine over 100; a positive
     * velY climbs because trajectoryY subtracts it.
     */
    public static int velX;
    public static int velY;
    /**
     * Start point of the current flight segment; every bounce in stepBall moves it to the impact
     * point.
     */
    public static int shotX;
    public static int shotY;
    /**
     * Offset from shotX and shotY reached so far along the segment, recomputed from elapsed time
     * in updateMotion.
     */
    public static int stepX;
    public static int stepY;
    /**
     * Signed horizontal pixel distance from the segment start to the last free pixel before
     * impact, found by findNextTile.
     */
    public static int stepsLeft;
    /**
     * Tile type at the impact point; tileBelow holds the type 8 pixels higher (y minus 8) at the
     * same column.
     */
    public static int tileHit;
    public static int tileBelow;
    /**
     * Rebounds since the last stroke began; drawBall checks 0 to show the swing pose during the
     * first 100 ms.
     */
    public static int bounces;
    /*
     * -16 menus, -5 level intro, -4 free look, -3 aiming, -2 swing meter,
     * -1 swing released, 0 ball moving, 1 hole done, 2 too many strokes
     */
    public static int gameState = -16;
    /**
     * Snapshots taken when a level starts; showRound compares them with the current values to tell
     * whether this hole newly unlocked something.
     */
    public static boolean scoresOkBefore;
    public static boolean levelUnlockedBefore;
    /**
     * Clock time when the current gameState began; most timed steps measure from it.
     */
    public static long stateStart;
    /**
     * Current club: 0 rolls flat along the ground (isIdle), 1 to 3 fly along a parabola.
     */
    public static int clubIndex;
    public static int strokes;
    public static int characterIndex = 0;
    public static int par;
    /**
     * Number of the level being played, 1 to 36; -1 tells runLevel to go back to the menu.
     */
    public static int levelNumber;
    /**
     * Last level started, used by buildWorldMenu to put the grid cursor back on it.
     */
    public static int currentLevel = 1;
    /**
     * World 0 to 2, derived as (levelNumber - 1) / 12; it picks the sky color, tiles and
     * background layers.
     */
    public static int worldType;
    /**
     * Becomes 1 once the digit sequence in runIntro is typed; the swing meter then releases at
     * once and the chosen power is kept.
     */
    public static int cheatUnlocked = 2;
    /**
     * Camera top-left in level pixels, eased toward the target in updateCamera and clamped by
     * maxCamX and maxCamY.
     */
    public static int camX;
    public static int camY;
    public static int maxCamX;
    public static int maxCamY;
    /**
     * Loading percent while showProgress draws, otherwise -1; any value of 0 or more makes
     * drawFrame show only the loading screen.
     */
    public static int progress = -1;
    /**
     * While the swing meter runs (state -2), drawGameFrame repaints only the power bar unless this
     * is set; it is cleared after each full frame.
     */
    public static boolean needsRedraw = true;
    /**
     * Second line of the end-of-hole screen, built in updateMotion and possibly replaced in
     * showRound.
     */
    public String hintText;
    public long hintTime;
    /**
     * Swing meter position from 0 to powerLimit - 10; on release it becomes the shot power minus
     * 10.
     */
    public int lastStep;
    /**
     * True when the meter stopped on exactly the chosen power; drawPowerBar then uses the other
     * meter sprites starting at 7.
     */
    public boolean atPower;
    /**
     * Slide-in percent 0 to 100 for the in-game labels, fed to lerp by the drawing code.
     */
    public int progressPct;
    /**
     * Hint line drawn over the scene; an empty string means none, and updateHint clears it after 5
     * s.
     */
    public String message = "";
    public int messageAge;
    /**
     * Time the current free-look key was first held, so updateDrag can move at a fixed rate from
     * dragStartX and dragStartY.
     */
    public long phaseStart;
    /**
     * Free-look focus point in level pixels, used as the camera target in states -4 and -5.
     */
    public int ballScreenX;
    public int ballScreenY;
    /**
     * Focus point when the current drag key was pressed; setupLevel stores the pin position here
     * for the opening pan.
     */
    public int dragStartX;
    public int dragStartY;
    /**
     * Direction key being held in free look, 1 to 4 as in checkKey, or 0 when none.
     */
    public int dragPhase;
    /**
     * Free-look limits, half a view inside the map edges, so the camera never shows past the map.
     */
    public int minX;
    public int minY;
    public int maxX;
    public int maxY;
    /**
     * Direction held during the last updateSwing call: -1, 0 or 1.
     */
    public int swingState;
    public int swingStartPower;
    public long swingStartTime;
    /**
     * Whether the level after the finished one may be played; it decides if the end screen offers
     * the next hole.
     */
    public boolean nextHoleOpen;
    /**
     * Point the camera centers on, recomputed from the state in updateCamera; back in aiming
     * starts free look from here.
     */
    public int targetX;
    public int targetY;
    /**
     * Slide-in percent for menu screens, 0 to 100; during the intro it runs up to 500 to sequence
     * the title animation.
     */
    public int menuProgress = 0;
    /**
     * Wrapped lines of an about or help page; a non-null value makes drawFrame show the page
     * instead of anything below it.
     */
    public String[] textLines = null;
    public int scrollY;
    public int frameCounter = 0;
    /**
     * Slide value for the character portrait and ratings; it grows once the highlight has rested
     * for 600 ms.
     */
    public int hintDelay;
    public boolean inCharacterSelect = false;
    public boolean inLevelSelect = false;
    /**
     * Level 0 to 11 within the world chosen by menuIndex in the level grid; cells 0 to 5 form the
     * top row, 6 to 11 the bottom row.
     */
    public int menuCursor = 0;
    /**
     * Question shown by runDialog; non-empty switches drawFrame to the message screen.
     */
    public String dialogText = "";
    public long menuStart;
    /**
     * Record ID written by writeSave; loadSave sets it to 1, the first ID a record store hands
     * out.
     */
    public int saveRecordId = -1;
    /**
     * Image shown full screen by drawSplash while showLogo runs; null otherwise.
     */
    public Image splashImage = null;

    public boolean introMode = false;
    /**
     * Does two jobs in the intro: the count of digits typed correctly so far and the vertical
     * offset of the prompt text.
     */
    public int introOffset;

    public void run() {
        try {
            // AppException from the quit menu entry unwinds out of MainLoop and ends the MIDlet
            // here.
            MainLoop();
        } catch (AppException e) {
            destroyApp(true);
        }
    }

    public MainPRG() {
        System.out.println("abc");

        // Cx is always null here, since field initializers run before the constructor body, so
        // this block always runs once.
        if (Cx == null) {
            Cx = new GameCanvas();
            display = Display.getDisplay(this);
            soundPlayer = new SoundPlayer(Cx);

            // The game loop starts before startApp has put the canvas on screen.
            th.start();
        }

    }

    public void startApp() {
        display.setCurrent(Cx);
    }

    public void pauseApp() {
        Cx.pause();
        // Outside the menus, pausing opens the in-game pause menu with its first row highlighted,
        // so returning shows that menu.
        if (!Cx.inMenu) {
            buildMenu(true);
            menuIndex = 0;
        }
        notifyPaused();
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    public void SwitchToMenu(boolean add) {
        if (add) {
            Cx.resume();
            Cx.inMenu = true;
        }
        // Requires a loaded level; the level is reset before the canvas owner is set back to this
        // MIDlet.
        level.reset();
        Cx.setOwner(this);
        needsRedraw = true;
    }

    public void SwitchToGame() {
        // Level graphics are set up on first use only; clearing ready and forcing a redraw make
        // the next frame paint the scene in full.
        if (level.graphics == null) {
            level.init(0);
        }
        level.ready = false;
        needsRedraw = true;
    }

    public void PlaySound(int n, int loop) {
        if (soundOn) {
            soundPlayer.play(n, loop);
        }
    }

    public final void stopSounds() {
        // Channel 1 is the title loop and 7 the over-par warning loop, the two sounds started with
        // loop count -1.
        soundPlayer.stop(1);
        soundPlayer.stop(7);
    }

    public final void resumeLoopSound() {
        // Only the looped sounds need restarting after a pause: the warning while aiming at two
        // over par, and the title music on a plain menu with no loading, text page or splash on
        // screen.
        if (gameState == -3 && strokes - par == 2) {
            PlaySound(7, -1);
        }
        if (progress < 0 && textLines == null && splashImage == null && gameState == -16) {
            PlaySound(1, -1);
        }
    }

    private void handleMenuSelect() throws AppException {
        String item = menu_item[menuIndex];
        // Pause menu rows are matched by localized text, not position, because buildMenu(true)
        // leaves out the about row and the rows shift.
        if (item.equals(strings.getLine(3))) {
            Cx.resume();
            resumeLoopSound();
        } else if (item.startsWith(strings.getLine(8))) {
            // In the pause menu sound is a plain toggle between full volume and silence, unlike
            // the main menu's stepped volume.
            soundOn = !soundOn;
            if (soundOn) {
                volume = 5;
            } else {
                volume = 0;
            }
        } else if (item.equals(strings.getLine(5))) {
            // Help runs its own frame loop, so the pause flag is dropped while it shows;
            // afterwards Cx.timeShift grows by the time since pausedAt.
            Cx.paused = false;
            Cx.inMenu = true;
            showHelp();
            Cx.timeShift += Cx.time() - Cx.pausedAt;
            Cx.inMenu = false;
        } else if (item.equals(strings.getLine(7))) {
            Cx.resume();
            // Unwinds runLevel; playGame catches it and returns to the title, while in the main
            // menu it would end the MIDlet through run.
            throw new AppException();
        }
    }

    private boolean pollInput() throws AppException {
        // Paused from outside while in a menu: select, star or back resumes after a 3 s sleep, and
        // the star key is released so it is not read again.
        if (Cx.paused) {
            if (Cx.inMenu && (isSelectPressed()
                    || Cx.isKeyDown(Canvas.KEY_STAR)
                    || isBackPressed())) {
                try {
                    Thread.sleep(3000L);
                } catch (Exception e) {
                }
                Cx.setKey(Canvas.KEY_STAR, false);
                Cx.resume();
                resumeLoopSound();
            }
        } else if (gameState != 1
                && !Cx.inMenu && isSelectPressed()) {
            buildMenu(true);
            menuIndex = 0;
            Cx.pause();
        }
        // The pause menu takes navigation and selection only while the game is paused outside the
        // menus; after each choice the rows are rebuilt so the sound label is current.
        if (Cx.paused && !Cx.inMenu) {
            handleNav();
            if (checkKey(5, true)
                    || isSelectPressed()) {
                handleMenuSelect();
                buildMenu(true);
            }
        }
        return Cx.paused;
    }

    public void updateFrame(int x, int y, int x2, int y2) throws AppException {
        // Input is polled before the refresh so that a pause opened by this frame's key press is
        // drawn at once.
        pollInput();
        Cx.refresh(x, y, x2, y2);
        if (Cx.paused) {
            // Stays here as long as the game is paused, redrawing every 100 ms, so game logic
            // waits until the player resumes.
            while (pollInput()) {
                Cx.refresh(x, y, x2, y2);
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException ex) {
                }
            }
            // Keys are cleared on leaving the pause so the resume press is not also read as a game
            // action, and a full redraw replaces the menu.
            Cx.clearKeys();
            needsRedraw = true;
        }
    }

    public void updateFrame() throws AppException {
        updateFrame(0, 0, Cx.width, Cx.height);
    }

    // 1 left, 2 right, 3 up, 4 down, 5 fire, 7 exit
    private boolean checkKey(int index, boolean button) {
        // Each index accepts either the game action or the matching number key, for example 1 is
        // LEFT or key 4; index 7 answers only to key code -12 and never on limited devices.
        boolean success = false;
        switch (index) {
            case 1:
                success = Cx.actions[Canvas.LEFT] || Cx.isKeyDown(Canvas.KEY_NUM4);
                break;
            case 2:
                success = Cx.actions[Canvas.RIGHT] || Cx.isKeyDown(Canvas.KEY_NUM6);
                break;
            case 3:
                success = Cx.actions[Canvas.UP] || Cx.isKeyDown(Canvas.KEY_NUM2);
                break;
            case 4:
                success = Cx.actions[Canvas.DOWN] || Cx.isKeyDown(Canvas.KEY_NUM8);
                break;
            case 5:
                success = Cx.actions[Canvas.FIRE] || Cx.isKeyDown(Canvas.KEY_NUM5);
                break;
            case 7:
                success = Cx.isKeyDown(-12) && !GameCanvas.limitedDevice;
                break;
            default:
                break;
        }
        // With button true a hit clears every key, so one press counts once; with false the key
        // stays held, which updateDrag and updateSwing use for continuous movement.
        if (success && button) {
            Cx.clearKeys();
        }
        return success;
    }

    public final void drawLoading() {
        // Both rows need menu bar image 1, so nothing but black shows before it is loaded; the
        // percent row slides further in as the percent grows.
        int percent = progress;
        Cx.resetClip();
        Cx.fillRect(0, 0, Cx.width, Cx.height, 0x000000);
        if (Cx.images[1] != null) {
            int y = ((Cx.height * 3) / 4);
            if (strings != null) {
                drawTextRow(3, strings.getLine(45), y, 100, 1);
            }
            drawTextRow(3, percent + " %", y, 100 + percent, 2);
        }
    }

    public final void showProgress(int percent) {
        // Clamped at 100, e.g. chooseLanguage can ask for 60 + 6 per language file. The refresh
        // draws the loading screen; progress goes back to -1 afterwards so later frames show the
        // normal screens.
        progress = Math.min(100, percent);
        Cx.refresh(0, 0, Cx.width, Cx.height);
        Thread.yield();
        progress = -1;
    }

    private void loadMenuImages() {
        byte[] d = new byte[6];
        d[0] = (byte) 0xff;
        d[1] = (byte) 0x84;
        d[2] = 0x00;
        d[3] = 0x7f;
        d[4] = 0x42;
        d[5] = 0x00;
        // Slot 2 holds the same bitmap loaded through loadPalettedImage with the six bytes in d;
        // drawTextRow's state bit 4 switches between slots 1 and 2.
        Cx.loadImage(1, "/pics/menu.png");
        Cx.loadPalettedImage(2, "/pics/menu.png", d);
        // Must run before any drawTextRow, drawOption or drawCenteredText, which place the bar by
        // these halves.
        halfWidth = Cx.images[1].getWidth() / 2;
        halfHeight = Cx.images[1].getHeight() / 2;
    }

    private void loadTitle() {
        // Title-screen images go in slots 5 and 30 to 35, which drawIntro, drawSky, drawHills and
        // drawBottomLogo expect; a level later puts its own backgrounds in slots 30 to 34.
        Cx.loadImage(5, "/pics/title.png");
        loadMenuImages();
        showProgress(20);
        Cx.loadImage(30, "/pics/intro_FW.png");
        Cx.loadImage(31, "/pics/intro_BKG.png");
        Cx.loadImage(35, "/pics/intro_GIRL.png");
        Cx.loadImage(32, "/pics/bkg1_CL.png");
        Cx.loadImage(33, "/pics/bkg1_CS.png");
        showProgress(30);
        soundPlayer.load(1, "/sound/start", 1);
        showProgress(40);
        Cx.loadImage(3, "/pics/sel_hole.png");
        showProgress(50);
    }

    private void unloadAssets() {
        System.gc();
        // Frees every slot, menu images included, so callers load menu images again before drawing
        // text.
        for (int i = 0; i < Cx.images.length; i++) {
            Cx.freeImage(i);
        }
        soundPlayer.release(1);
        System.gc();
    }

    private void loadGameAssets() {
        loadMenuImages();
        showProgress(10);
        soundPlayer.load(2, "/sound/lvstart", 1);
        showProgress(20);
        soundPlayer.load(3, "/sound/lvend", 1);
        showProgress(30);
        soundPlayer.load(4, "/sound/gameover", 1);
        showProgress(40);
        soundPlayer.load(7, "/sound/hurry", 1);
        // The character's sprites come from files numbered by characterIndex + 1, e.g. index 2
        // loads 03.png and 03p.png into slots 6 and 7.
        Cx.loadImage(6, "/pics/0" + (characterIndex + 1) + ".png");
        Cx.loadImage(7, "/pics/0" + (characterIndex + 1) + "p.png");
        Cx.loadImage(4, "/pics/ingame_stuff.png");
        Cx.loadImage(8, "/pics/t1.png");
        Cx.loadImage(12, "/pics/clubs.png");
        Cx.loadImage(13, "/pics/arrows.png");
        showProgress(50);
        Cx.loadImage(14, "/pics/num_shot.png");
        // Slots 14 to 16 hold one digit strip in three palettes; drawTitleBar picks one by whether
        // the score is over, at or under par.
        byte[] d = new byte[9];
        for (int i = 0; i < d.length; i++) {
            d[i] = 0;
        }
        d[0] = (byte) 0xff;
        d[1] = (byte) 0xe4;
        d[2] = 0x00;
        Cx.loadPalettedImage(15, "/pics/num_shot.png", d);
        d[0] = (byte) 0x36;
        d[1] = (byte) 0xe6;
        d[2] = 0x00;
        Cx.loadPalettedImage(16, "/pics/num_shot.png", d);
        Cx.loadImage(17, "/pics/num_par.png");
    }

    private void releaseLevel() {
        // Unloads the level and every image; playGame calls loadTitle afterwards to refill the
        // title slots.
        if (level != null) {
            level.unload();
            level = null;
        }
        for (int i = 0; i < Cx.images.length; i++) {
            Cx.freeImage(i);
        }
        System.gc();
    }

    private void initCanvas() throws AppException {
        // Order matters: the canvas is set up and owned before the resource bundle opens, and the
        // view rectangle starts as the whole screen.
        Cx.init();
        Cx.setOwner(this);
        Cx.postInit();
        Cx.openResources("/images");
        Cx.viewLeft = 0;
        Cx.viewTop = 0;
        Cx.viewRight = Cx.width;
        Cx.viewBottom = Cx.height;
        Cx.time();
        Cx.paused = false;
    }

    public final int toScreenX(int v) {
        // Level to screen coordinates; toScreenY does the same with camY.
        return v + Cx.viewLeft - camX;
    }

    public final int toScreenY(int v) {
        return v + Cx.viewTop - camY;
    }

    private void drawBall(long now) {
        int sel = 0;
        int speed = 1;
        int ssx = toScreenX(ballX) - 10;
        // The player sprite is drawn 10 pixels left of the ball and 31 above its contact point;
        // surface 3 lowers it by 8.
        int ssy = toScreenY(ballY) - 16 - 15;
        if (ballSurface() == 3) {
            sel = 8;
        }
        int st = 2;
        // Pose 0 while aiming or swinging, pose 1 for the first 900 ms after release, then pose 2;
        // in flight pose 0 shows only in the first 100 ms before any bounce.
        if (gameState < -1) {
            st = 0;
        }
        if (gameState == -1) {
            st = (now - stateStart < 900L) ? 1 : 0;
        }
        if (gameState == 0) {
            st = (now - stateStart < 100L && bounces == 0) ? 0 : 2;
        }
        // A negative stepsLeft with club 0 passes 3 instead of 1 as the last drawImageFrame
        // argument.
        if (stepsLeft < 0 && isIdle()) {
            speed = 3;
        }
        Cx.drawImageFrame(6, ssx, ssy + sel, st, 21, speed);
        // The ball is drawn at the feet only while the player has not yet hit it.
        if (st != 2) {
            drawSpriteScreen(ballX, ballY - 4 + sel, 12);
        }
    }

    public void UpdateFreeMem() {
    }

    public final void drawRow(int n, int x, int y) {
        int w = Cx.images[n].getWidth();
        // Lays up to 10 copies side by side from x, skipping copies wholly outside the view; 10
        // copies bound how wide a layer can reach.
        for (int i = 0; i < 10; i++) {
            if (x < Cx.viewRight && x + w > Cx.viewLeft) {
                Cx.drawImage(n, x, y, 1);
            }
            x += w;
        }
    }

    private void drawHills(long now) {

        int w;
        int x;
        int y;
        // Both layers move at a quarter of the camera speed or less and also drift with time; the
        // drift wraps modulo two spacings, e.g. with w 96 and now 10000 the far layer is 50 px
        // along.
        int shift = camX / 4;
        int h = Cx.images[33].getHeight() / 4;
        w = Cx.images[33].getWidth() * 4 / 3;
        x = -w * 2 - (shift / 2) + (int) ((now / 200L) % (w * 2));
        // On screens taller than 176 px the far layer moves down one pixel per 8 extra rows.
        int midshift = Math.max(0, (Cx.height - 176) / 8);
        y = Cx.viewTop + Cx.images[32].getHeight() + midshift;
        // Odd copies sit a quarter image lower, so the row looks staggered.
        for (int i = 0; i < 10; i++) {
            if (x < Cx.viewRight && x + w > Cx.viewLeft) {
                Cx.drawImage(33, x, y + (i % 2) * h, 1);
            }
            x += w;
        }
        h = Cx.images[32].getHeight() / 4;
        w = Cx.images[32].getWidth() * 4 / 3;
        x = -w * 2 - shift + (int) ((now / 100L) % (w * 2));
        y = Cx.viewTop + 2;
        for (int i = 0; i < 10; i++) {
            if (x < Cx.viewRight && x + w > Cx.viewLeft) {
                Cx.drawImage(32, x, y + (i % 2) * h, 1);
            }
            x += w;
        }
    }

    private void drawBackground(long now) {
        int shift = camX / 2;
        Cx.resetClip();
        Cx.clipToView();
        // Each world has its own sky color, and the whole view is filled before the layers go on
        // top.
        Cx.graphics.setColor(((worldType == 2) ? 0x56adc7 : (worldType == 1) ? 0xff3607 : 0x82baef));
        Cx.graphics.fillRect(Cx.viewLeft, Cx.viewTop, Cx.viewRight - Cx.viewLeft + 1, Cx.viewBottom - Cx.viewTop + 1);
        if (worldType == 0) {
            drawHills(now);
            // Farther layers divide camX by larger numbers, so they move slower and give depth.
            drawRow(31, -16 - (shift / 4), Cx.viewBottom - Cx.images[31].getHeight() - 32);
            drawRow(30, -16 - (shift / 2), Cx.viewBottom - Cx.images[30].getHeight());
        } else {

            // World 1 adds a row of four-frame animations on image 30, each copy starting one
            // frame later than the previous.
            boolean vanes = (worldType == 1);
            drawRow(34, -16 - (shift / 10), Cx.viewBottom - Cx.images[34].getHeight() - (vanes ? 148 : 218) / 2);
            drawRow(33, -16 - (shift / 6), Cx.viewBottom - Cx.images[33].getHeight() - 61);
            drawRow(32, -16 - (shift / 3), Cx.viewBottom - Cx.images[32].getHeight() - (vanes ? 78 : 82) / 2);
            int x = -16 - (shift / 2);
            drawRow(31, x, Cx.viewBottom - Cx.images[31].getHeight());
            if (vanes) {
                x += 24;
                int by = Cx.viewBottom - 161;
                int w = Cx.images[31].getWidth();
                for (int i = 0; i < 10; i++) {
                    if (x < Cx.viewRight && x + w > Cx.viewLeft) {
                        int f = (int) ((now / 200L + i) % 4);
                        Cx.drawImageFrame(30, x, by, f, 114, 1);
                    }
                    x += w;
                }
            }
        }
    }

    private void drawScene(long now) {
        drawBackground(now);
        // The tile map draws over the background layers, so the background must come first.
        level.draw(camX, camY, 0, now);
    }

    public static int trajectoryY(int x) {
        if (velX == 0) {
            return 0;
        }
        // Height offset of the flight path at horizontal offset x, with y growing downward. For
        // velX 20 and velY 20: at x 40 it gives 20 - 40 - 2 = -22, the peak; at x 80 it gives -2,
        // about the start height. velX 0 returns 0 to avoid dividing by zero.
        return x * x * 5 / (velX * velX) - velY * x / velX - 2;
    }

    public static int velocityDist(int dist) {
        // Horizontal pixels travelled after dist milliseconds; e.g. velX 20 for 800 ms gives 100.
        return dist * velX / 160;
    }

    public final void drawSpriteAt(int x, int y, int col) {
        Cx.drawSprite(4, x, y, col, spriteRects, 0);
    }

    public final void drawSpriteScreen(int x, int y, int col) {
        Cx.drawSprite(4, toScreenX(x), toScreenY(y), col, spriteRects, 1);
    }

    public final void drawAimLine(long now) {
        int cx = ballX;
        int cy = ballY;
        // Dots sit 16 px apart along the path up to the impact distance; the start shifts with
        // time so the dots seem to crawl along.
        int offset = (int) ((now / 50L) % 16);
        int i = offset;
        while (Math.abs(i) <= Math.abs(stepsLeft)) {
            drawSpriteScreen(cx + i, cy + trajectoryY(i), 10);
            i += 16;
        }
    }

    public static boolean isSolid(int x, int y, int type) {
        // x and y are positions inside a 16-pixel tile. Shapes 5 to 12 are slopes, e.g. type 5 at
        // row 10 is solid from x 7 on; types 13 and 14 are never solid, and types not listed here
        // are solid everywhere.
        if (type <= 0) {
            return false;
        }
        switch (type) {

            case 5:
                return (x > (16 - y));
            case 7:
                return (x > (16 - y) * 2);
            case 8:
                return (x > 16 - y * 2);
            case 10:
                return (16 - x > 16 - y);
            case 11:
                return (16 - x > 16 - y * 2);
            case 12:
                return (16 - x > (16 - y) * 2);
            case 13:
            case 14:
                return false;
            case 16:
                return x > 12;
            case 17:
                return x < 4;
        }
        return true;
    }

    public static int angleFor(int type) {
        // Facing of each tile's surface in degrees for stepBall: 90 for flat ground, 180 and 0 for
        // side walls, 270 for a ceiling, slopes in between; -1 when the type has none.
        switch (type) {
            case 3:
            case 4:
            case 15:
                return 90;
            case 1:
            case 2:
            case 16:
                return 180;
            case 5:
            case 6:
                return 135;
            case 7:
            case 8:
                return 112;
            case 9:
            case 10:
                return 45;
            case 11:
            case 12:
                return 68;
            case 17:
                return 0;
            case 18:
                return 270;

        }
        return -1;

    }

    public static int boundingScale(int dx, int dy) {
        // Estimates the length of (dx, dy) from the larger part, scaled by how lopsided the vector
        // is. For (30, 10): 15 > 10 gives 36; for (30, 20) it gives 37; for (10, 10) it gives 14.
        int ax = Math.abs(dx);
        int ay = Math.abs(dy);
        if (ax / 2 > ay) {
            return ax * 6 / 5;
        }
        if (ax > ay) {
            return ax * 5 / 4;
        }
        if (ay / 2 > ax) {
            return ay * 6 / 5;
        }
        if (ay > ax) {
            return ay * 5 / 4;
        }
        return ax * 7 / 5;
    }

    public final void startShot(long now) {
        gameState = -3;
        bounces = 0;
        velX = 0;
        int x = ballX;
        int y = ballY - 2;
        // drop the ball down onto the ground below it
        do {
            // Because | binds tighter than &&, the walk goes on while the point is inside ground
            // or has air below it, but only until y reaches the last row of its 16-pixel cell.
            y++;
        } while (isSolid(x % 16, y % 16, level.getTile(x, y, 0))
                | !isSolid(x % 16, (y + 1) % 16, level.getTile(x, y + 1, 0))
                && ((y % 16) < 15));
        ballY = y + 1;
        shotX = ballX;
        shotY = ballY;
        // Each stroke starts with the lowest club the surface allows and that club's launch angle,
        // at power 20.
        clubIndex = nextClubDown(1);
        aimAngle = clubPower(clubIndex);
        power = 20;
        swingState = 0;
        stateStart = now;
        strokes++;
        // When strokes reach two over par, the hurry sound loops as a warning. resumeLoopSound
        // repeats it on resume.
        if (strokes - par == 2) {
            PlaySound(7, -1);
        }
    }

    public final void stepBall(long now) {
        // Bounces the ball at the end of a segment: the impact point becomes the new segment start
        // and the velocity is mirrored about the surface facing.
        int angle = angleFor(tileHit);
        shotX += stepX;
        shotY += stepY;
        stateStart = now;
        int normalAngle = angle - 90;
        // (velX, velY - 10*stepX/velX) is the slope of the path at the impact offset, so sideAngle
        // is the ball's direction of travel when it hits.
        int sideAngle = Cx.angle(velX, velY - 10 * stepX / velX);
        normalAngle -= sideAngle;
        // Mirroring gives 2*(angle - 90) minus the incoming direction; on flat ground with an
        // incoming direction of 315 the result normalizes to 45, a rise to the right.
        int reflectAngle = normalAngle + (angle - 90);
        reflectAngle = GameCanvas.normalizeAngle(reflectAngle);
        // The start point moves off ceilings and side walls by a few pixels so the next path does
        // not begin inside the tile.
        if (angle == 270) {
            shotY += 4;
        }
        if (angle == 180) {
            shotX -= 2;
        }
        if (angle == 0) {
            shotX += 2;
        }
        // Rebounds within 15 degrees of straight up or down are pushed to 15 degrees away, so the
        // ball always has some sideways speed.
        if (Math.abs(reflectAngle - 90) < 15) {
            reflectAngle = ((reflectAngle > 90) ? 90 + 15 : 90 - 15);
        }
        if (Math.abs(reflectAngle - 270) < 15) {
            reflectAngle = ((reflectAngle > 270) ? 270 + 15 : 270 - 15);
        }
        int power = 100;
        // In flight a bounce keeps 60 percent of the speed, 30 percent with tile type 13 above the
        // impact, and nothing on tile type 15.
        if (gameState == 0) {
            power = 60;
            if (tileBelow == 13) {
                power = 30;
            }
            if (tileHit == 15) {
                power = 0;

            }
        }

        power = boundingScale(velX, velY - 10 * stepX / velX) * power / 100;

        // The ball comes to rest when the rebound is weak on an upward-facing slope, very weak in
        // general, or has almost no horizontal speed before or after it. A new stroke then starts
        // from the rest point.
        if ((power < 5 && angle > 0 && angle < 180) || power < 2 || Math.abs(velX) < 2
                || power * Cx.cos(reflectAngle) / 100 == 0) {
            // The ball rests at the impact point and the next stroke begins there, which also adds
            // a stroke.
            ballX = shotX;
            ballY = shotY;
            startShot(now);
        } else {
            velX = power * Cx.cos(reflectAngle) / 100;
            velY = power * Cx.sin(reflectAngle) / 100;
            // With the new velocity, findNextTile searches the following impact from the same
            // start point.
            findNextTile();
        }
        stepX = 0;
        stepY = 0;
        // stepX and stepY are zeroed so updateMotion measures the new segment from its start.
        bounces++;
    }

    public final void drawSky(long now) {
        Image sky = Cx.images[30];
        // Title sky: image 30 is drawn in 2-pixel strips, each shifted a bit more, so the picture
        // skews while it scrolls left and right.
        int w = 128;
        Cx.resetClip();
        Cx.fillRect(0, 0, Cx.width, Cx.height, 0x88bbee);
        int ofs = (int) ((now / 50L) % w) - w / 2;
        int n = Cx.width / Cx.images[30].getWidth() + 1;
        int maxH = Cx.images[30].getHeight();
        int top = Cx.height - maxH;
        for (int x = ofs - w * n; x <= ofs + w * n; x += w) {
            int rd = 2;
            // fixed point (12 bits) horizontal offset, skewed per stripe
            int right = (Cx.centerX + x) << 12;
            // Over the image height right grows by twice x, e.g. a copy at x 64 ends 128 px right
            // of where its top row starts.
            int inc = (x << 13) / maxH;
            for (int ay = 0; ay < maxH; ay += rd) {
                Cx.graphics.setClip(0, top + ay, Cx.width, rd);
                // Anchor 17 is HCENTER plus TOP, so each strip is centered on its shifted
                // position.
                Cx.graphics.drawImage(sky, right >> 12, top, 17);
                right += inc;
            }
        }
        Cx.resetClip();
        drawHills(now);
    }

    public final void drawFrame() {
        // Screens are chosen in a fixed order of priority: loading, splash, language list, text
        // page, game, intro, and then the menus.
        long now = Cx.time();
        if (progress >= 0) {
            drawLoading();
        } else if (splashImage != null) {
            drawSplash();
        } else if (strings == null) {
            drawSky(now);
            drawMenuScreen();
        } else if (textLines != null) {
            drawTextLines();
        } else if (gameState > -16) {
            drawGameFrame(now);
        } else if (introMode) {
            drawIntro();
        } else {
            drawSky(now);
            if (!dialogText.equals("")) {
                drawMessageScreen();
            } else if (inLevelSelect) {
                drawLevelSelect();
            } else if (inCharacterSelect) {
                drawCharacterSelect();
            } else {

                drawMenuScreen();

            }
        }
        // The hint line goes over every screen except text pages.
        if (!message.equals("") && textLines == null) {
            drawHintText();
        }
    }

    public final void drawBallTrail(long now) {
        int size = 4;
        int offs = 0;
        // Four ball images trail the current position, each 30 ms further back; the newest, i 0,
        // uses sprite 12 and is moved 4 px up and left.
        for (int i = size - 1; i >= 0; i--) {
            offs += 2;
            int dist = (int) (now - stateStart) - i * 30;
            if (dist < 0) {
                dist = 0;
            }
            int x = velocityDist(dist);
            // Club 0 rolls along the ground, so its trail stays at the start height.
            int y = isIdle() ? 0 : trajectoryY(x);
            drawSpriteScreen(x + shotX - offs / 2, y + shotY - offs / 2, 12 + i);
        }
    }

    public final int ballSurface() {
        // Surface kinds: 2 when tile 13 lies 8 px above, 3 on tile 15 below, 0 on tile 4 below, 1
        // otherwise. They limit the clubs, pick the marker image and, with 0, skip aiming.
        int type = level.getTile(ballX, ballY - 8, 0);
        if (type == 13) {
            return 2;
        }
        type = level.getTile(ballX, ballY + 8, 0);
        if (type == 15) {
            return 3;
        }
        if (type == 4) {
            return 0;
        }
        return 1;
    }

    public final void drawMarker(int y) {
        Cx.resetClip();
        // Slot 8 + surface holds the marker for that surface (t1 from loadGameAssets, the rest
        // from loadLevel); y - 100 lets it slide in with the label percent.
        Cx.graphics.drawImage(Cx.images[8 + ballSurface()], Cx.centerX, (y - 100) + 5, 17);
    }

    public final void drawTitleBar(long now, int h) {
        int kindIndex;
        // Picks the digit strip: 2 under par, 1 at par, 0 over par.
        if (strokes < par) {
            kindIndex = 2;
        } else if (strokes == par) {
            kindIndex = 1;
        } else {
            kindIndex = 0;
        }
        int y = h / 2 - 50;
        // After the hole the count swaps every 600 ms with a sign and the distance from par, e.g.
        // two under par shows frames 1 and 4.
        if (gameState > 0
                && (now / 600L % 2L != 1L)) {
            Cx.drawImageFrame(14 + kindIndex, 1, y + 8, (strokes - par < 0) ? 1 : 0, 18, 0);
            Cx.drawImageFrame(14 + kindIndex, 18, y + 8, 2 + Math.abs(strokes - par), 18, 0);
        } else {
            // At two or more over par the stroke count blinks with isBlink, but it stays on while
            // paused and on full frames of the swing meter.
            if (strokes - par < 2
                    || !isBlink(now)
                    || (gameState == -2 && needsRedraw)
                    || Cx.paused) {
                int kind = strokes + 2;
                Cx.drawImageFrame(14 + kindIndex, 1, y + 2, kind, 18, 0);
            }
            Cx.drawImageFrame(17, 18, y + 13, 4, 15, 0);
            // Par 3 to 6 maps to frames 0 to 3 of the par strip.
            Cx.drawImageFrame(17, 25, y + 18, par - 3, 15, 0);
        }
        drawTextRow(3, strings.getLine(30), 40, h, 1);
    }

    public final void drawArrow(int x, int y, int frame) {
        Cx.drawImageFrame(13, x - 8, y - 8, frame, 16, 0);
    }

    public final int swayOffset(long now) {
        // A bob for the arrows: the cosine of a time angle that turns once every 3.6 s, divided by
        // 21; Math.max clamps the negative half to 0.
        return Math.max(Cx.cos((int) ((now / 10) % 360)) / 21, 0);
    }

    public final void drawStats(long now, int h) {
        int x = Cx.width - 48;
        int y = h - 100;

        if (gameState == -3 && !isBlink(now)) {
            int t = swayOffset(now);
            // An arrow shows only where nextClubUp or nextClubDown would change the club.
            if (nextClubUp(clubIndex) != clubIndex) {
                drawArrow(x, y + 18 - t, 2);
            }
            if (nextClubDown(clubIndex) != clubIndex) {
                drawArrow(x, y + 18 + 2 + 16 + t, 3);
            }
        }

        Cx.drawImageFrame(12, Cx.width - 32, y, clubIndex, 32, 0);
        drawTextRow(3, strings.getLine(26 + clubIndex), 40, h, 2);
    }

    public final void drawPortrait(int l) {

        if (Cx.images[7] == null) {
            return;
        }
        Cx.resetClip();
        int w = Cx.images[7].getWidth();
        // Slot 7 holds the portrait; it slides in from the right by up to its width and never
        // starts above the screen top.
        Cx.drawImage(7, Cx.width - Math.min(w, l), Math.max(0, Cx.height - 160), 0);

    }

    public final void showRound(long now) {
        // End-of-hole screen: 300 ms in, a fan of trails from 60 to 120 degrees (85, 90 and 95
        // left out) bursts from the ball at half speed.
        drawScanlines();
        now -= 300L;
        if (now - stateStart >= 0) {
            clubIndex = 1;
            for (int angle = 60; angle <= 120; angle += 5) {
                if (Math.abs(angle - 90) > 5) {
                    velX = 40 * Cx.cos(angle) / 100;
                    velY = 40 * Cx.sin(angle) / 100;
                    drawBallTrail(stateStart + (now - stateStart) / 2);
                }
            }
        }
        // The portrait and texts wait 2.3 s in all, then slide in at 1 px per 5 ms.
        int l = Math.min(128, (int) (now - 2000 - stateStart) / 5);
        if (l < 0) {
            return;
        }
        drawPortrait(l);
        int h = Cx.height * 3 / 4;
        // The hint is replaced when this hole has just unlocked world 3 or just qualified every
        // score, found by comparing with the snapshots from runLevel.
        if (levelUnlockedBefore != levelUnlocked(2)) {
            hintText = strings.getLine(59);
        }
        if (scoresOkBefore != allScoresOk()) {
            hintText = strings.getLine(60);
        }
        drawTextRow(3, hintText, h - 32, Math.min(100, l), 1);
        drawTextRow(3, strings.getLine(34 + strokes - par), h,
                Math.min(100, l), 1);
    }

    public final void updateHint(long now) {
        // A hint lasts 5 s; messageAge drives its fade-in in drawHintText.
        if (now - hintTime < 5000L) {
            messageAge = (int) (now - hintTime);
        } else {
            message = "";
        }
    }

    public final void setMessage(String text, long now) {
        message = text;
        messageAge = 0;
        hintTime = now;
    }

    public static boolean isBlink(long now) {
        // True for 400 ms out of every 1200 ms.
        return (now / 400 % 3 == 0);
    }

    public final void drawBounds(long now) {
        if (isBlink(now)) {
            // Each arrow shows only while the free-look point can still move that way.
            if (ballScreenX > minX) {
                drawArrow(16, Cx.centerY, 0);
            }
            if (ballScreenX < maxX) {
                drawArrow(Cx.width - 16, Cx.centerY, 1);
            }
            if (ballScreenY > minY) {
                drawArrow(Cx.centerX, 16, 2);
            }
            if (ballScreenY < maxY) {
                drawArrow(Cx.centerX, Cx.height - 16, 3);
            }
        }
    }

    public final void drawScanlines() {
        Cx.resetClip();
        Cx.graphics.setColor(0);
        for (int y = 0; y < Cx.height; y += 2) {
            Cx.graphics.drawLine(0, y, Cx.width, y);
        }
    }

    public final void drawGameOver() {
        drawScanlines();
        drawCenteredText(strings.getLine(38), Cx.centerY / 2, progressPct);
    }

    public final void drawPowerBar(long now) {
        // Pixels per power unit, at least 1; e.g. a 240-pixel screen gives 2, so a limit of 74
        // makes a 128-pixel bar.
        int scale = ((Cx.width - 64) / 80);
        if (scale < 1) {
            scale = 1;
        }
        int y = Cx.height - 16 - 8 - 5;
        int barLength = (powerLimit(clubIndex) - 10) * scale;
        int x = Cx.centerX - barLength / 2;
        if (gameState == -3 && !isBlink(now)) {

            int sway = swayOffset(now) + 16 + 1;
            if (power > 10) {
                drawArrow(x - sway, y + 6, 0);
            }
            if (power < powerLimit(clubIndex)) {
                drawArrow(x + barLength + sway, y + 6, 1);
            }
        }
        drawSpriteAt(x - 5, y, 0);
        int offset;
        // The bar is filled with 16-pixel pieces, then 4-pixel pieces up to the end cap, so any
        // length is covered without gaps.
        for (offset = 0; offset <= barLength - 16; offset += 16) {
            drawSpriteAt(x + offset, y, 1);
        }
        for (; offset <= barLength; offset += 4) {
            drawSpriteAt(x + offset, y, 2);
        }
        drawSpriteAt(x + barLength, y, 3);
        // Upper marker at the chosen power; the lower row grows with lastStep, the swing meter.
        drawSpriteAt(x + (power - 10) * scale - 3, y - 3, 11);
        int meterSprite = atPower ? 7 : 4;
        int meterLength = lastStep * scale - 2;
        y += 2;
        drawSpriteAt(x - 3, y, meterSprite);
        for (int i = 0; i < meterLength; i += 8) {
            drawSpriteAt(x + i, y, meterSprite + 1);
        }
        drawSpriteAt(x + meterLength, y, meterSprite + 2);
        drawSpriteAt(x + lastStep * scale - 2, y - 2, 16);
    }

    public final void drawGameFrame(long now) {
        // While the meter sweeps only the bar is repainted; the scene is drawn again only when
        // needsRedraw is set.
        if (gameState == -2 && !needsRedraw) {
            drawPowerBar(now);
            return;
        }
        // Exceptions from the scene drawing are caught so that one bad frame does not stop the
        // frame.
        try {
            drawScene(now);
        } catch (Exception e) {
        }
        if (gameState < 2) {
            drawBall(now);
        }
        if (gameState == -3
                || gameState == -4) {
            drawAimLine(now);
        }

        if (gameState == 0) {
            drawBallTrail(now);
        }

        if (gameState == -4) {
            drawBounds(now);
        } else if (gameState == 2) {
            drawGameOver();
        } else if (gameState != -5) {
            if (gameState == 1) {
                showRound(now);
            } else {
                drawStats(now, progressPct);
                drawMarker(progressPct);
                if (gameState >= -3
                        && gameState <= -1
                        && clubIndex != 0) {
                    drawPowerBar(now);
                }
            }
            drawTitleBar(now, 100);
        }

        // After the hole or a game over, footers appear only after 6 s, the same wait updateState
        // needs before it reads keys.
        if (gameState >= 1) {
            int elapsed = (int) (now - stateStart);
            boolean offerNextHole = (gameState == 1
                    && nextHoleOpen);

            if (elapsed > 6000) {
                drawFooter(strings.getLine(7),
                        offerNextHole ? strings.getLine(57) : null,
                        100,
                        (isBlink(now)) ? 4 : 0);

            }
        } else {
            if (gameState == -4) {
                drawFooter(strings.getLine(12),
                        null,
                        100,
                        0);

            } else if (gameState != -5) {

                drawFooter(strings.getLine(20),
                        null, progressPct, 0);
            }
            drawFooter(null, strings.getLine(13), 100, 0);
        }
        if (!message.equals("")) {
            updateHint(now);
        }

        // Cleared here so the next meter frames repaint the bar only.
        needsRedraw = false;
    }

    public final void drawHintText() {
        // Fades the hint in over its first second.
        int pct = Math.min(100, messageAge * 100 / 1000);
        drawTextRow(3, message, Cx.centerY, pct, 2);
        Cx.resetClip();
    }

    /**
     * Shows a message for duration plus 1 s; duration 0 refreshes directly instead of through
     * updateFrame, so no pause input is read meanwhile.
     */
    public final void fadeMessage(String message, int duration) throws AppException {
        this.message = message;
        long from = Cx.time();
        do {
            messageAge = (int) (Cx.time() - from);
            if (duration == 0) {
                Cx.refresh(0, 0, Cx.width, Cx.height);
            } else {
                updateFrame();
            }
        } while (messageAge < duration + 1000);
        this.message = "";
    }

    public final void handleNav() {

        Thread.yield();
        // Down and up move the highlight and wrap at both ends, e.g. up from row 0 goes to row
        // menuCount - 1.
        if (checkKey(4, true)) {
            if (menuIndex + 1 < menuCount) {
                menuIndex++;
            } else {
                menuIndex = 0;
            }
        }
        if (checkKey(3, true)) {
            if (menuIndex > 0) {
                menuIndex--;
            } else {
                menuIndex = menuCount - 1;
            }
        }
    }

    /**
     * Walks the path one pixel sideways at a time from the segment start until a solid pixel is
     * hit or the map is left (16 px past either side or below the bottom; there is no top limit).
     */
    public final void findNextTile() {
        int x = shotX;
        int y = shotY;
        int offset = 0;
        int step = GameCanvas.sign(velX);
        while (true) {
            offset += step;
            int tx = offset + x;
            int ty = trajectoryY(offset) + y;
            tileHit = level.getTile(tx, ty, 0);
            tileBelow = level.getTile(tx, ty - 8, 0);
            if (ty > level.getPixelHeight()
                    || tx < -16 || tx > level.getPixelWidth() + 16) {
                break;
            }
            if (isSolid(tx % 16, ty % 16, tileHit)) {
                // Stops one pixel short of the solid pixel, so the ball halts just before the
                // surface; tileHit and tileBelow keep the values at the solid pixel.
                stepsLeft = offset - step;
                return;
            }
        }
        // Leaving the map keeps the exit offset; updateMotion then sees the end point outside and
        // starts a new stroke from the old position.
        stepsLeft = offset;
    }

    public final void startFlight(long now) {
        stateStart = now;
        gameState = 0;
        findNextTile();
    }

    public final int nextClubUp(int index) {
        // Surface 0 allows only club 0 and surface 3 only club 3; otherwise no club below the
        // surface number is allowed. E.g. on surface 1 club 2 goes up to 3, and on surface 2 up
        // always gives 3.
        int surface = ballSurface();
        if (surface == 0) {
            return 0;
        }
        if (surface != 3 && index != 3) {
            if (index < surface) {
                index = surface;
            }
            return index + 1;
        }
        return 3;
    }

    public final int nextClubDown(int index) {
        // Down stops at the lowest allowed club, e.g. on surface 2 club 3 goes to 2 and 2 stays 2.
        int surface = ballSurface();
        if (surface == 0) {
            return 0;
        }
        if (surface == 3) {
            return 3;
        }
        if (index < surface) {
            index = surface;
        }
        if (index == surface) {
            return index;
        }
        return index - 1;
    }

    public static int clubPower(int n) {
        // Launch angle of each club: 0 for club 0, then 45, 60 and 75 degrees.
        if (n == 0) {
            return 0;
        }
        return 30 + n * 15;
    }

    public static boolean isIdle() {
        return clubIndex == 0;
    }

    public final void onPinFound(long now) {
        // On surface 0 the ball rolls straight toward the pin: the ball's row is scanned in
        // 16-pixel steps for tile 14, and stepsLeft is measured from the ball to the scan
        // position.
        int pinX = ballX;
        int pinY = ballY - 8;
        int px = -1;
        int i = 0;
        do {
            if (level.getTile(i, pinY, 0) == 14) {
                px = i;
            }
            i += 16;
        } while (px == -1 && i < level.getPixelWidth());
        System.out.println("We've found the pin at " + i + ", " + pinY);
        // tileBelow 14 makes updateMotion finish the hole when the roll reaches its end.
        tileHit = 4;
        tileBelow = 14;
        stateStart = now;
        stepX = 0;
        stepY = 0;
        stepsLeft = i - pinX;
        aimAngle = (stepsLeft > 0) ? 0 : 180;
        power = 50;
        // The cosine is divided by 100 before being multiplied by power.
        velX = Cx.cos(aimAngle) / 100 * power;
        velY = Cx.sin(aimAngle) / 100 * power;
    }

    public final void saveScore() {
        byte value = (byte) (strokes - par);
        int n = levelNumber - 1;
        // Stores strokes minus par only when it beats the stored value; the 0x7f of an unplayed
        // level is larger than any result. E.g. level 14 gives n 13 and byte 1*16 + 1 + 8 = 25.
        if (value < getSaveByte(n)) {
            int s = n / 12;
            saveBytes[s * 16 + n % 12 + 8] = value;
            writeSave();
        }
    }

    public final void updateMotion(long now) {
        // The ball moves along the segment by elapsed time, clamped at the impact distance.
        int offset = (int) (now - stateStart);
        stepX = velocityDist(offset);
        if (Math.abs(stepX) >= Math.abs(stepsLeft)) {
            stepX = stepsLeft;
        }
        stepY = isIdle() ? 0 : trajectoryY(stepX);
        if (stepX == stepsLeft) {
            if (tileBelow == 14) {
                int delta = strokes - par;
                // Grades from the distance to par: -3 gives S, otherwise 67 + delta, so -2 is A, 0
                // is C and +2 is E.
                char letter = (delta == -3)
                        ? 'S' : (char) (67 + delta);
                hintText = strings.getLine(58) + " " + letter;
                stateStart = now;
                shotX += stepX;
                shotY += stepY;
                stepX = 0;
                stepY = 0;
                // Saving happens at once, before the end screen, so leaving through the menu keeps
                // the result.
                saveScore();
                nextHoleOpen = isLevelOpen(levelNumber + 1);
                gameState = 1;
                PlaySound(3, 1);
                return;
            }
            int px = shotX + stepX;
            int py = shotY + stepY;
            if (px < level.getPixelWidth() && px >= 0
                    && py < level.getPixelHeight()) {
                stepBall(now);
            } else {
                setMessage(strings.getLine(37), now);
                startShot(now);
            }
            // startShot has added a stroke by now, so reaching par + 3 ends the hole as game over.
            if (strokes == par + 3) {
                gameState = 2;
                stateStart = now;
                setMessage(strings.getLine(46), now);
                PlaySound(4, 1);
            }
        }
    }

    public final void setPhase(int p, long now) {
        dragPhase = p;
        dragStartX = ballScreenX;
        dragStartY = ballScreenY;
        phaseStart = now;
    }

    public final void updateDrag(long now) {
        int last = 0;
        // Free look moves 160 px per second, measured from where the ball stood when the key was
        // first held.
        int offset = 160 * (int) (now - phaseStart) / 1000;
        if (checkKey(1, false)) {
            if (dragPhase != 1) {
                setPhase(1, now);
            } else {
                ballScreenX = dragStartX - offset;
            }
            if (ballScreenX < minX) {
                ballScreenX = minX;
            } else {
                last = 1;
            }
        }
        if (checkKey(2, false)) {
            if (dragPhase != 2) {
                setPhase(2, now);
            } else {
                ballScreenX = dragStartX + offset;
            }
            if (ballScreenX > maxX) {
                ballScreenX = maxX;
            } else {
                last = 1;
            }
        }
        if (checkKey(3, false)) {
            if (dragPhase != 3) {
                setPhase(3, now);
            } else {
                ballScreenY = dragStartY - offset;
            }
            if (ballScreenY < minY) {
                ballScreenY = minY;
            } else {
                last = 1;
            }
        }
        if (checkKey(4, false)) {
            if (dragPhase != 4) {
                setPhase(4, now);
            } else {
                ballScreenY = dragStartY + offset;
            }
            if (ballScreenY > maxY) {
                ballScreenY = maxY;
            } else {
                last = 1;
            }
        }
        // Fire or back returns to aiming.
        if (checkKey(5, true) || isBackPressed()) {
            swingState = 0;
            gameState = -3;
        }
        // With no key moving the point, the phase resets, so the next press measures from the new
        // position.
        if (last == 0) {
            setPhase(0, now);
        }
    }

    public final int powerLimit(int club) {
        if (club == 1 || club == 2) {
            // characterRatings holds three bytes per character. The first two lift the limits of
            // clubs 1 and 2 by 6 per point above 50. For example, a rating of 4 gives 74.
            return 50 + characterRatings[characterIndex * 3 + club - 1] * 6;
        }
        if (club == 3) {
            // Club 3 gets half of club 2's limit, and club 0 a fixed 20.
            return powerLimit(2) / 2;
        }
        return 20;
    }

    private void updateSwing(long now) {
        int dir = 0;
        // Right raises and left lowers power; if both are held, left wins.
        if (checkKey(2, false)) {
            dir = 1;
        }
        if (checkKey(1, false)) {
            dir = -1;
        }
        long elapsed = (now - swingStartTime - 200L);
        // A press changes power by 1 at once; after 200 ms of holding it ramps one unit per 50 ms
        // from that point. E.g. holding right 700 ms from 30 gives 31 and then 31 + 10 = 41.
        if (swingState == dir && swingStartTime != 0
                && elapsed > 0) {
            power = swingStartPower + ((int) elapsed / 50) * dir;
        } else if (swingStartTime == 0) {
            power += dir;
            swingStartPower = power;
            swingStartTime = now;
        }
        swingState = dir;
        if (dir == 0) {
            swingStartTime = 0;
        }

        // Up and down change the club and its angle; the power is then clamped into the new club's
        // range.
        if (checkKey(3, true)) {
            clubIndex = nextClubUp(clubIndex);
            aimAngle = clubPower(clubIndex);
        }
        if (checkKey(4, true)) {
            clubIndex = nextClubDown(clubIndex);
            aimAngle = clubPower(clubIndex);
        }
        if (power > powerLimit(clubIndex)) {
            power = powerLimit(clubIndex);
        }
        if (power < 10) {
            power = 10;
        }
    }

    public final void recalcShot() {
        // Rebuilds the velocity from power and angle and searches the impact from the resting
        // ball, which the aim line and camera use.
        velX = power * Cx.cos(aimAngle) / 100;
        velY = power * Cx.sin(aimAngle) / 100;
        shotX = ballX;
        shotY = ballY;
        findNextTile();
    }

    private boolean updateState(long now) {

        // Opening pan: 1 s after the start the focus moves from the ball to the pin, reaching it 5
        // s later (offset * 120 / 6000 hits 100 at 5000 ms); it ends at 7 s or on fire.
        if (gameState == -5) {
            int offset = (int) (now - stateStart) - 1000;
            if (offset > 6000 || checkKey(5, true)) {
                startShot(now);
            } else {

                int pct = Math.max(0, Math.min(100, offset * 120 / 6000));
                ballScreenX = lerp(ballX, dragStartX, pct);
                ballScreenY = lerp(ballY, dragStartY, pct);
            }
        }
        if (gameState == -4) {
            updateDrag(now);
        }
        // On surface 0 there is nothing to aim, so the shot is released at once.
        if (gameState == -3
                && ballSurface() == 0) {
            gameState = -1;
        }
        if (gameState == -3) {
            progressPct = Math.min(100, (int) (now - stateStart) / 10);
            atPower = false;
            lastStep = 0;
            int oldPower = power;
            int oldAim = aimAngle;

            updateSwing(now);
            // The path is recomputed only when power or angle changed, or before the first
            // computation after startShot zeroed velX.
            if (oldPower != power || oldAim != aimAngle || velX == 0) {
                recalcShot();
            }
            if (checkKey(5, true)) {
                stateStart = now;
                stepX = 0;
                stepY = 0;
                gameState = -2;
                needsRedraw = true;
            }
            if (isBackPressed()) {
                ballScreenX = targetX;
                ballScreenY = targetY;
                dragPhase = 0;
                phaseStart = now;
                gameState = -4;
            }
        }
        if (gameState == -2) {
            // The swing meter runs back and forth across 0..limit−10. The third characterRatings
            // byte slows it: one step lasts 10·n ms. For example, with n 3 and limit 74, one sweep
            // takes 64 steps of 30 ms.
            byte n = characterRatings[characterIndex * 3 + 2];
            // n is never 0 in the ratings table, so the division is always defined.
            int steps = (int) (now - stateStart) / (10 * n);
            int l = (powerLimit(clubIndex) - 10);
            int sweepStep = steps % (l * 2);
            lastStep = (sweepStep < l) ? sweepStep : (l * 2) - sweepStep;
            if (checkKey(5, true) || cheatUnlocked == 1) {
                gameState = -1;
                soundPlayer.stop(7);
                stateStart = now;
                // Releasing stops the warning sound and records whether the meter matched the
                // chosen power exactly.
                atPower = power == lastStep + 10;
            }
        }
        if (gameState == -1) {
            progressPct = 100 - (int) (now - stateStart) / 10;
            progressPct = Math.max(0, progressPct);
            // After a 1 s wind-up the meter's value becomes the shot power, except with the cheat,
            // where the chosen power stays and the meter is set to match.
            if (now - stateStart > 1000) {
                if (cheatUnlocked == 1) {
                    lastStep = power - 10;
                } else {
                    power = lastStep + 10;
                }
                recalcShot();
                gameState = 0;
                if (ballSurface() == 0) {
                    onPinFound(now);
                } else {
                    startFlight(now);
                }
            }
        }
        if (gameState == 0) {
            updateMotion(now);
        }

        if (gameState == 1
                || gameState == 2) {
            // Game over starts its slide 2 s later than the finished-hole screen.
            int timeShift = gameState == 2 ? 2000 : 0;
            progressPct = Math.min(100, (int) (now - stateStart - timeShift) / 10);
            int elapsed = (int) (now - stateStart);
            if (elapsed > 6000) {
                // Leaving sets levelNumber to -1 for runLevel: after 12 s on game over, or on
                // back. Select on a finished hole with the next one open advances instead.
                if ((elapsed > 12000
                        && gameState == 2)
                        || isBackPressed()) {
                    levelNumber = -1;
                    return false;
                }
                if (isSelectPressed()
                        && gameState == 1
                        && nextHoleOpen) {
                    levelNumber++;
                    return false;
                }

            }
        }
        return true;
    }

    private void updateCamera() {
        // View size rounded down to an even number so the halves are whole pixels.
        int w = 2 * ((Cx.viewRight - Cx.viewLeft) / 2);
        int h = 2 * ((Cx.viewBottom - Cx.viewTop) / 2);
        // Aiming centers on the planned impact point, free look and the opening pan on the focus
        // point, flight on the moving ball.
        if (gameState == -3) {
            targetX = ballX + stepsLeft;
            targetY = ballY + trajectoryY(stepsLeft);
        } else if (gameState == -4 || gameState == -5) {
            targetX = ballScreenX;
            targetY = ballScreenY;
        } else {

            targetX = shotX + stepX;
            targetY = shotY + stepY;
        }
        int newCamX = targetX - w / 2;
        int newCamY = targetY - h / 2;
        // Each call moves a fifth of the way to the target, e.g. camX 0 toward 100 gives 20, then
        // 36.
        camX = (camX * 4 + newCamX) / 5;
        camY = (camY * 4 + newCamY) / 5;
        if (camX > maxCamX) {
            camX = maxCamX;
        }
        // X is clamped at both ends; Y only at its maximum.
        if (camX < 0) {
            camX = 0;
        }
        if (camY > maxCamY) {
            camY = maxCamY;
        }
    }

    private void loadLevel() throws AppException {

        // Slots 40 and up hold the previous level's tiles and are freed first.
        for (int k = 40; k < Cx.images.length; k++) {
            Cx.freeImage(k);
        }
        if (level != null) {
            level.unload();
        }
        level = new TileMap(Cx, Cx.viewLeft, Cx.viewTop, Cx.viewRight, Cx.viewBottom);
        // Map files use two digits, e.g. level 7 loads /pics/map07.MAP.
        level.loadMap("/pics/map" + (levelNumber / 10) + (levelNumber % 10) + ".MAP", levelNumber, 2);
        int w = 2 * ((Cx.viewRight - Cx.viewLeft) / 2);
        int h = 2 * ((Cx.viewBottom - Cx.viewTop) / 2);
        maxCamX = level.getPixelWidth() - w;
        maxCamY = level.getPixelHeight() - h;
        // Free-look bounds are half a view inside the map, so the camera on the focus point stays
        // within the map.
        minX = w / 2;
        minY = h / 2;
        maxX = level.getPixelWidth() - w / 2;
        maxY = level.getPixelHeight() - h / 2;

        showProgress(80);
        // Tile images and the surface markers in slots 9 to 11 are per world, numbered from 1.
        level.loadImage("/pics/tile" + (worldType + 1) + ".png", 40);
        showProgress(85);
        for (int k = 1; k < 4; k++) {
            Cx.loadImage(8 + k, "/pics/t" + (k + 1) + "_" + (worldType + 1) + ".png");
        }
        showProgress(90);
        // Background layers go into slots 30 to 34, as drawBackground expects; world 2 leaves slot
        // 30 untouched.
        if (worldType == 0) {
            Cx.loadImage(30, "/pics/bkg1_HN.png");
            Cx.loadImage(31, "/pics/bkg1_HF.png");
            Cx.loadImage(32, "/pics/bkg1_CL.png");
            Cx.loadImage(33, "/pics/bkg1_CS.png");
        }
        if (worldType == 1) {
            Cx.loadImage(30, "/pics/bkg2_VANES.png");
            Cx.loadImage(31, "/pics/bkg2_NEAR.png");
            Cx.loadImage(32, "/pics/bkg2_MED.png");
            Cx.loadImage(33, "/pics/bkg2_FAR.png");
            Cx.loadImage(34, "/pics/bkg2_SKY.png");
        }
        if (worldType == 2) {
            Cx.loadImage(31, "/pics/bkg3_NEAR.png");
            Cx.loadImage(32, "/pics/bkg3_MED.png");
            Cx.loadImage(33, "/pics/bkg3_FAR.png");
            Cx.loadImage(34, "/pics/bkg3_SKY.png");
        }

    }

    private void setupLevel() {
        // Start row of the tee per level, 17 unless listed; the tee is always in column 2.
        int row = 17;

        if (levelNumber == 4) {
            row = 3;
        } else if (levelNumber == 7 || levelNumber == 9
                || levelNumber == 29 || levelNumber == 30) {
            row = 4;
        } else if (levelNumber == 5
                || levelNumber == 17
                || levelNumber == 32) {
            row = 5;
        } else if (levelNumber == 12
                || levelNumber == 16
                || levelNumber == 18) {
            row = 7;
        } else if (levelNumber == 19) {
            row = 10;
        } else if (levelNumber == 25) {
            row = 13;
        }
        ballX = TileMap.toPixelX(2);
        ballY = TileMap.toPixelY(row);
        strokes = 0;
        // Par is 4 unless the level is listed as 5, 3 or 6.
        par = 4;
        if (levelNumber == 5
                || levelNumber == 6
                || levelNumber == 8
                || levelNumber == 9
                || levelNumber == 11
                || levelNumber == 16
                || levelNumber == 18
                || levelNumber == 19
                || levelNumber == 20
                || levelNumber == 21
                || levelNumber == 22
                || levelNumber == 23
                || levelNumber == 25
                || levelNumber == 26
                || levelNumber == 30
                || levelNumber == 32
                || levelNumber == 34
                || levelNumber == 35) {
            par = 5;
        }
        if (levelNumber == 10) {
            par = 3;
        }
        if (levelNumber == 24
                || levelNumber == 27) {
            par = 6;
        }
        // the camera pans from the ball to the pin at the start of the level
        for (int x = 0; x < level.mapWidth; x++) {
            // When several pin tiles exist, the last found, by column then row, wins.
            for (int y = 0; y < level.mapHeight; y++) {
                if (level.map[0][x][y] == 14) {
                    dragStartX = x * 16;
                    dragStartY = y * 16;
                }
            }
        }
    }

    public static String levelName(int worldIndex, int levelIndex) {
        return strings.getLine(42 + worldIndex) + " - " + strings.getLine(41) + " " + (levelIndex + 1);
    }

    private boolean runLevel() throws AppException {

        currentLevel = levelNumber;
        // Levels 1 to 12 are world 0, 13 to 24 world 1, 25 to 36 world 2.
        worldType = (levelNumber - 1) / 12;
        loadLevel();
        setupLevel();
        needsRedraw = true;
        PlaySound(2, 1);
        SwitchToGame();
        long now = Cx.time();
        gameState = -5;
        stateStart = now;
        // Snapshots for showRound, taken before any result of this level is saved.
        scoresOkBefore = allScoresOk();
        levelUnlockedBefore = levelUnlocked(2);
        setMessage(levelName(worldType, (levelNumber - 1) % 12), now);
        // A hundred easing steps bring the camera almost to its target, so the level does not open
        // with a long sweep.
        for (int i = 0; i < 100; i++) {
            updateCamera();
        }
        do {
            Thread.yield();
            now = Cx.time();
            // false from updateState ends the level: true from here plays the next hole
            // (levelNumber was raised), false returns to the menu.
            if (!updateState(now)) {
                if (levelNumber != -1) {
                    return true;
                }
                return false;
            }
            // Key 7 leaves the level at once.
            if (checkKey(7, true)) {
                return false;
            }

            updateCamera();
            // A NullPointerException from a frame is dropped so the loop goes on.
            try {
                updateFrame();
            } catch (NullPointerException e) {
            }
        } while (true);


    }

    private void playGame() {
        Cx.inMenu = false;

        // Title music and title images are released before game assets load, which keeps both sets
        // from being held at once.
        soundPlayer.stop(1);
        unloadAssets();
        loadGameAssets();
        try {
            // Plays levels until runLevel returns false; the pause menu's quit throws
            // AppException, which lands in the catch.
            while (runLevel()) {
            }

        } catch (AppException e) {
            Cx.setOwner(this);
        }


        message = "";
        Cx.inMenu = true;
        // The level and game images are freed and results written before the title images return.
        releaseLevel();
        writeSave();
        loadTitle();
        menuIndex = 0;
        menuProgress = 0;
        gameState = -16;
    }

    public final void drawMenuItems(int y, int step, int pct) {

        for (int i = 0; i < menuCount; i++) {
            // Rows slide in from the left; the highlighted row gets state 8, the others the other
            // bar image through state 4.
            drawTextRow(3,
                    menu_item[i],
                    y + i * step,
                    pct, (1
                    | ((i != menuIndex) ? 4 : 8)));

        }
    }

    /**
     * Returns where the line starting at start must end to stay narrower than ofsx. Scanning
     * begins 15 characters ahead; if the text ends before the width is reached, the whole rest
     * fits.
     */
    private int wrapIndex(String text, int start, int ofsx) {
        int n = text.length();
        int j = start + 15;
        int last_space_index = -1;
        String stmp;
        do {
            if (j >= n) {
                return n;
            }
            // The break goes just after the last space seen, so the space stays on this line,
            // except close to the end of the text.
            if ((text.charAt(j) == ' ') && (j != start)) {
                last_space_index = j;
                if (j < text.length() - 2) {
                    last_space_index++;
                }
            }
            j++;
            stmp = text.substring(start, j);
        } while (Cx.stringWidth(stmp) < ofsx);
        if (last_space_index >= 0) {
            return last_space_index;
        }
        // no space to break at: cut at the last character that still fits
        int end = start;
        // fit ends one character before the width is reached.
        int fit;
        do {
            fit = end;
            end++;
            stmp = text.substring(start, end);
        } while (Cx.stringWidth(stmp) < ofsx);
        return fit;
    }

    public final void drawTextLines() {
        Cx.resetClip();
        // Pages are drawn on white; only lines on screen are drawn, and on limited devices only
        // fully visible ones.
        Cx.fillRect(0, 0, Cx.width, Cx.height, 0xffffffff);
        int step = Cx.fontHeight + 2;
        for (int i = 0; i < textLines.length; i++) {
            int y = i * step - scrollY;
            if (y >= 0 && y < Cx.height - step
                    || (!GameCanvas.limitedDevice && y > -step && y < Cx.height)) {
                Cx.drawString(textLines[i], 5, y, 20);
            }
        }
        drawFooter(null, strings.getLine(12), 100, 0);
        Cx.setColor(255);
    }

    public final void showText(String filename, boolean paged, boolean addVersion) throws AppException {
        // A missing file leaves the page out quietly.
        if (!Cx.resourceExists(filename)) {
            return;
        }
        Cx.setFont(3);
        String[] lines = strings.readLines(filename);
        if (addVersion) {
            lines[7] = lines[7] + getAppProperty("MIDlet-Version");
        }
        textLines = new String[1];
        // first pass counts the wrapped lines, second pass stores them
        for (int runs = 0; runs < 2; runs++) {
            // lineCount counts wrapped pieces, so the second pass writes exactly as many entries
            // as the first pass counted.
            int lineCount = 0;
            for (int i = 0; i < lines.length; i++) {
                int index = 0;
                do {
                    int end = wrapIndex(lines[i], index, Cx.width - 10);
                    if (runs > 0) {
                        textLines[lineCount] = lines[i].substring(index, end);
                    }
                    index = end;
                    lineCount++;
                } while (index < lines[i].length());
            }
            if (runs == 0) {
                textLines = new String[lineCount];
            }
        }
        int step = Cx.fontHeight + 2;
        int pageHeight = (Cx.height / step) * step;
        long stopwatch = Cx.time();
        // Scrolls until the last line sits 30 px above the bottom, which leaves room for the
        // footer.
        int maxScroll = textLines.length * step - Cx.height + 30;
        int lastScroll = 0;
        // Unpaged text scrolls up by one line every 800 ms; paged text stays still and jumps a
        // page per up or down press.
        int direction = paged ? 0 : 1;
        scrollY = -1;
        do {
            long now = Cx.time();
            int c = scrollY;
            scrollY = lastScroll + (int) ((now - stopwatch) * direction * step / 800);
            // Reaching either end stops automatic scrolling and restarts timing from the clamped
            // position.
            if (scrollY < 0 || scrollY > maxScroll) {
                if (scrollY > maxScroll) {
                    scrollY = maxScroll;
                }
                if (scrollY < 0) {
                    scrollY = 0;
                }
                direction = 0;
                stopwatch = now;
                lastScroll = scrollY;
            }
            if (paged) {
                if (checkKey(4, true)) {
                    stopwatch = now;
                    lastScroll = scrollY + pageHeight;
                }
                if (checkKey(3, true)) {
                    stopwatch = now;
                    lastScroll = scrollY - pageHeight;
                }
            }
            Cx.paused = false;
            // Key 8, back and select close the page; the loop condition also ends it on fire.
            if (Cx.isKeyDown(8) || isBackPressed() || isSelectPressed()) {
                break;
            }
            // Frames are drawn only when the scroll changed.
            if (c != scrollY) {
                updateFrame();
            }
            Thread.yield();
        } while (!checkKey(5, true) || isBackPressed() || isSelectPressed());
        // The title music restarts after the page, and the wrapped text is dropped.
        PlaySound(1, -1);
        textLines = null;
        System.gc();
    }

    public final void showAbout() throws AppException {
        showText("/about" + twoDigits(language) + ".txt", false, true);
    }

    public final void showHelp() throws AppException {
        showText("/help" + twoDigits(language) + ".txt", true, false);
    }

    public final void drawCenteredText(String string, int endPos, int pct) {
        // The menu bar and its text drop from above the screen to endPos as pct goes from 0 to
        // 100.
        int y = lerp(-halfHeight * 2, endPos, pct);
        Cx.resetClip();
        Cx.drawImage(1, Cx.centerX - halfWidth, y, 0);
        Cx.setFont(3);
        Cx.drawString(string, Cx.centerX, y + 4, 17);
    }

    public final void drawOption(int x, int y, int savev, int flags) {
        // Flag 8 draws the animated cursor from image 3 (frames 0, 1, 2, 1); otherwise the cell
        // shows the menu bar's two end pieces, each clipped to about 12 px.
        if ((flags & 8) != 0) {
            frameCounter++;
            if (frameCounter == 4) {
                frameCounter = 0;
            }
            int frame = (int) ((Cx.time() / 100) % 4);
            if (frame == 3) {
                frame = 1;
            }
            Cx.drawImageFrame(3, x - 16, y - 8, frame, 31, 0);
            y += 2;
        } else {
            int xfrm = 1 + ((flags & 4) != 0 ? 1 : 0);
            Cx.graphics.setClip(x - 13, 0, 13, Cx.height);
            Cx.drawImage(xfrm, x - 13, y, 0);
            Cx.graphics.setClip(x, 0, 12, Cx.height);
            Cx.drawImage(xfrm, x + 12 - (halfWidth << 1), y, 0);
            y += 2;
        }
        y += 2;
        // Flag 16 marks a locked cell with "xx"; 0x7f shows "--"; other results print with a sign,
        // e.g. -2 prints "-" to the left of x and "2" to the right.
        if ((flags & 16) != 0) {
            Cx.drawString("xx", x, y, 17);
        } else {
            if (savev == 0x7f) {
                Cx.drawString("--", x, y, 17);
            } else {
                if (savev != 0) {
                    Cx.drawString((savev > 0) ? "+" : "-", x, y, 24);
                }
                Cx.drawString(String.valueOf(Math.abs(savev)), x, y, (savev != 0) ? 20 : 17);
            }
        }
    }

    /** Best score relative to par; 0x7f marks a level not played yet. */
    public final byte getSaveByte(int levelIndex) {
        return saveBytes[(levelIndex / 12) * 16 + levelIndex % 12 + 8];
    }

    public final boolean allBelow(int max, int worldCount) {
        // Checks that each of the first 12 * worldCount levels has a result at or below max; any
        // unplayed level fails.
        for (int i = 0; i < 12 * worldCount; i++) {
            if (getSaveByte(i) > max) {
                return false;
            }
        }
        return true;
    }

    public final boolean allScoresOk() {
        // True when all 36 levels were finished at least two under par.
        return allBelow(-2, 3);
    }

    public final boolean levelUnlocked(int a) {
        // Worlds 0 and 1 are always open; world 2 needs every level of the first two worlds at or
        // under par.
        if (a < 2) {
            return true;
        }
        return allBelow(0, 2);
    }

    public final boolean isLevelOpen(int j) {
        // A level is open when its world is open and it is the world's first level or the level
        // before it has a result. E.g. level 14 opens once level 13 is played.
        if (j > 36) {
            return false;
        }
        int worldIndex = (j - 1) / 12;
        if (!levelUnlocked(worldIndex)) {
            return false;
        }
        int levelIndex = (j - 1) % 12;
        if (levelIndex == 0) {
            return true;
        }
        if (getSaveByte(j - 2) != 0x7f) {
            return true;
        }
        return false;
    }

    public final boolean isValidLevel(int w, int l) {
        // Takes a 0-based world and level and rejects anything outside the 3 by 12 grid before
        // asking isLevelOpen.
        if (l < 0 || l > 11) {
            return false;
        } else if (w < 0 || w > 2) {
            return false;
        } else {
            return isLevelOpen(w * 12 + l + 1);
        }

    }

    public final void drawLevelSelect() {
        int progress = menuProgress;
        int header = Cx.height / 6;
        drawCenteredText(strings.getLine(39), 5, progress);
        drawTextRow(3, strings.getLine(40), header, progress, 1);
        drawTextRow(3, strings.getLine(41), header, progress, 2);
        int rowh = 32;
        int y = header + rowh;
        drawMenuItems(y, 32, menuProgress);
        // Cell spacing grows to 23 px and the grid slides in from the right as menuProgress rises.
        int offs = lerp(0, 23, menuProgress);
        int dx = Cx.width - lerp(-40, offs * 5 + 13, menuProgress);
        Cx.setFont(3);
        for (int i = 0; i < 3; i++) {
            // Worlds other than the highlighted one use the other bar image; locked cells get flag
            // 16.
            int flags = i == menuIndex ? 0 : 4;
            for (int j = 0; j < 12; j++) {
                drawOption(dx + (j % 6) * offs,
                        y + i * rowh + (j / 6) * 16,
                        getSaveByte(i * 12 + j),
                        flags | (isValidLevel(i, j) ? 0 : 16));
            }
        }
        // The cursor cell is drawn last so it lies over the grid, and the level name under the
        // grid follows it.
        int i = menuIndex;
        int j = menuCursor;
        drawOption(dx + (j % 6) * offs,
                y + i * rowh + (j / 6) * 16,
                getSaveByte(i * 12 + j), 8);
        y = Cx.height * 4 / 5;
        String l = levelName(i, j);
        drawTextRow(3, l, y, progress, 1);

        drawFooter(strings.getLine(12), strings.getLine(11), 100, 0);

    }

    public static String ratingLabel(int rating) {
        // Ratings 1 to 5 become letters E to A; 0, used for the locked character, shows a question
        // mark.
        switch (rating) {
            case 1:
                return " E ";
            case 2:
                return " D ";
            case 3:
                return " C ";
            case 4:
                return " B ";
            case 5:
                return " A ";
            default:
                return " ? ";
        }
    }

    public final void drawCharacterSelect() {
        drawTextRow(3, strings.getLine(51), 4, menuProgress, 1);
        drawTextRow(3, strings.getLine(52), 24, menuProgress, 1);
        drawPortrait(hintDelay);
        for (int i = 0; i < 3; i++) {
            // The locked sixth character shows rating 0 for each stat until all scores qualify.
            byte rating = menuIndex == 5 && !allScoresOk() ? 0 : characterRatings[menuIndex * 3 + i];
            drawTextRow(3, strings.getLine(53 + i) + ratingLabel(rating),
                    -2 + 16 * i, Math.min(100, hintDelay), 2);
        }
        drawMenuItems(Cx.centerY / 2, 20, menuProgress);
        drawFooter(strings.getLine(12), strings.getLine(11), 100, 0);
    }

    public final void buildCharacterMenu() {
        menu_item[0] = "Owerar";
        menu_item[1] = "Samille";
        menu_item[2] = "Klein";
        menu_item[3] = "Uranova";
        menu_item[4] = "Vandel";
        // The last entry reads as a locked text line until all scores qualify. selectCharacter
        // tests that same text to refuse the choice.
        menu_item[5] = allScoresOk() ? "Kordo" : strings.getLine(56);
        // Five characters are always available; menuCount 6 includes the locked row.
        menuIndex = 0;
        menuCount = 6;
    }

    private boolean selectCharacter() throws AppException {
        buildCharacterMenu();
        long start = Cx.time();
        menuProgress = 0;
        inCharacterSelect = true;
        // shown and shownAt track the highlighted row, so the portrait reloads and slides in only
        // 600 ms after the highlight stops moving.
        int shown = -1;
        long shownAt = -1L;
        hintDelay = 0;
        do {
            long now = Cx.time();
            menuProgress = (int) (now - start) / 10;
            if (menuProgress > 100) {
                menuProgress = 100;
            }
            updateFrame();
            handleNav();
            boolean available = !menu_item[menuIndex].equals(strings.getLine(56));
            if (shown != menuIndex) {
                shownAt = now;
                shown = menuIndex;
                // The old portrait is dropped at once; a new one loads only for available
                // characters.
                Cx.images[7] = null;
                hintDelay = 0;
            }
            int delay = (int) (now - shownAt) - 600;
            if (delay > 0) {
                hintDelay = delay / 5;
                if (Cx.images[7] == null && available) {
                    Cx.loadImage(7, "/pics/0" + (menuIndex + 1) + "p.png");
                }
            }
            // The locked entry ignores confirmation; back returns false and the level grid is left
            // too.
            if ((checkKey(5, true) || isSelectPressed()) && available) {
                characterIndex = menuIndex;
                inCharacterSelect = false;
                return true;
            }
        } while (!isBackPressed());
        inCharacterSelect = false;
        return false;
    }

    public final int waitMenuChoice() throws AppException {
        long from = Cx.time();
        while (!checkKey(5, true) && !isSelectPressed()) {
            menuProgress = Math.min(100, (int) (Cx.time() - from) / 10);
            updateFrame();
            handleNav();
        }
        // 1-based, as chooseLanguage uses it for the language file number.
        return menuIndex + 1;
    }

    public final void buildWorldMenu() {
        int i;
        for (i = 0; i < 3; i++) {
            menu_item[i] = String.valueOf(i + 1);
        }
        menuCount = i;
        // The grid opens on the last level played, e.g. level 15 puts world 1, cell 2 under the
        // cursor.
        menuIndex = (currentLevel - 1) / 12;
        menuCursor = (currentLevel - 1) % 12;
    }

    private void clampLevelCursor() {
        // Moves the cursor left until it stands on a playable level.
        while (!isValidLevel(menuIndex, menuCursor)) {
            menuCursor--;
        }
    }

    private boolean selectLevelGrid() throws AppException {
        buildWorldMenu();
        long start = Cx.time();
        menuProgress = 0;
        inLevelSelect = true;
        do {
            menuProgress = (int) (Cx.time() - start) / 10;
            if (menuProgress > 100) {
                menuProgress = 100;
            }
            updateFrame();
            Thread.yield();
            if (checkKey(4, true)) {
                // Down goes to the lower row if that row has an open level; otherwise it moves to
                // the next world, going back to world 0 when the next one is locked.
                if (isValidLevel(menuIndex, 6) && menuCursor < 6) {
                    menuCursor += 6;
                } else {
                    if (menuCursor >= 6) {
                        menuCursor -= 6;
                    }
                    menuIndex = (menuIndex + 1) % menuCount;
                    if (!levelUnlocked(menuIndex)) {
                        menuIndex = 0;
                    }
                }
                clampLevelCursor();
            }
            if (checkKey(3, true)) {
                if (menuCursor >= 6) {
                    menuCursor -= 6;
                } else {
                    // Up from the top row goes to the previous world, entering its lower row when
                    // open; from world 0 it wraps to the last unlocked world.
                    menuIndex--;
                    if (menuIndex < 0) {
                        menuIndex = levelUnlocked(2) ? 2 : 1;
                    }
                    if (isValidLevel(menuIndex, 6)) {
                        menuCursor += 6;
                    }
                    clampLevelCursor();
                }
            }
            if (checkKey(1, true)) {
                // Left wraps within a row of six, e.g. from cell 0 to 5, then back to the nearest
                // open level.
                if (menuCursor != 0 && menuCursor != 6) {
                    menuCursor--;
                } else {
                    menuCursor += 5;
                    clampLevelCursor();
                }
            }
            if (checkKey(2, true)) {
                // Right stops at an unopened level or the row end and wraps to the row start.
                if (isValidLevel(menuIndex, menuCursor + 1) && menuCursor != 5) {
                    menuCursor++;
                } else {
                    menuCursor = menuCursor >= 6 ? 6 : 0;
                }
            }
            if (checkKey(5, true) || isSelectPressed()) {
                inLevelSelect = false;
                // World and cell become a 1-based level number, e.g. world 1, cell 4 gives 17.
                levelNumber = menuIndex * 12 + menuCursor + 1;
                return true;
            }
        } while (!isBackPressed());
        inLevelSelect = false;
        return false;
    }

    private static int lerp(int s, int d, int p) {
        // Linear blend from s at p 0 to d at p 100; e.g. lerp(-40, 128, 50) is 44; values of p
        // above 100 go past d.
        return (s * (100 - p) + d * p) / 100;
    }

    // state bits: 1 slide in from the left, 4 alternate background, 8 selected
    public final void drawTextRow(int f, String text, int y, int incX, int state) {
        Cx.setFont(f);
        // A selected row is inset 10 px for the cursor.
        int ofsx = ((state & 8) != 0) ? 10 : 0;
        int w = Cx.stringWidth(text);

        int x;
        int shift;
        // State 1 slides in from the left to x 1, otherwise from the right to the right edge; the
        // bar image is placed behind the text using halfWidth.
        if ((state & 1) != 0) {
            x = lerp(-w - ofsx - 7, 1, incX) + ofsx;
            shift = 6 + (w - halfWidth * 2);
        } else {
            x = lerp(Cx.width + 7 + ofsx, Cx.width - w, incX) - ofsx;
            shift = -7;
        }

        Cx.resetClip();

        // State bit 4 picks image 2 over image 1; the text then goes 4 px below the bar top,
        // anchored TOP plus LEFT (20).
        Cx.drawImage(1 + ((state & 4) != 0 ? 1 : 0), x + shift, y, 0);
        y += 4;
        Cx.drawString(text, x, y, 20);
    }

    public final void drawFooter(String left, String right, int state, int state2) {
        int y = Cx.height - 16;
        if (left != null) {
            // The left text slides in from the left; the right one uses the same state bits
            // without bit 1 and comes from the right.
            drawTextRow(3, left, y, state, 1 | state2);
        }
        if (right != null) {
            drawTextRow(3, right, y, state, state2);
        }

    }

    public final boolean isSelectPressed() {
        // Soft keys: -7 confirms, -6 goes back.
        return Cx.softKeyPressed(-7);
    }

    public final boolean isBackPressed() {
        return Cx.softKeyPressed(-6);
    }

    public final void drawBottomBar(int pct) {
        Image img = Cx.images[31];
        // Shown only when the image is at least screen width, so no strip of sky shows at the
        // side.
        if (img.getWidth() >= Cx.width) {
            Cx.drawImage(31, 0, Cx.height - img.getHeight() * pct / 100, 0);
        }
    }

    public final void drawIntro() {
        boolean autohide = true;
        Cx.resetClip();
        Cx.fillRect(0, 0, Cx.width, Cx.height, 0x88bbee);
        int pct = menuProgress;
        // Up to 400 the parts enter one after another (bar, title at 80, portrait at 160, prompt
        // at 300); from 400 to 500 all share pct = 500 - progress and leave together.
        if (pct > 400) {
            pct = Math.max(0, 500 - pct);
            autohide = false;
        }
        drawBottomBar(Math.min(100, pct));
        if (autohide) {
            pct -= 80;
        }
        if (pct < 0) {
            return;
        }
        drawTitleLogo(Math.min(100, pct));
        if (autohide) {
            pct -= 80;
        }
        if (pct < 0) {
            return;
        }
        drawBottomLogo(Math.min(100, pct));
        if (autohide) {
            pct -= 140;
        }
        if (pct < 0) {
            return;
        }
        int state = 1
                | ((Cx.time() / ((cheatUnlocked == 1) ? 200 : 1000) % 2 == 0)
                && menuProgress == 400 ? 4 : 0);
        drawTextRow(3, strings.getLine((cheatUnlocked == 1) ? 61 : 25),
                Cx.height * 3 / 4 + introOffset, Math.min(100, pct), state);
    }

    public final void drawMessageScreen() {
        drawCenteredText(dialogText, Cx.centerY / 2, menuProgress);
        drawMenuItems(Cx.centerY, 20, menuProgress);
        drawFooter(
                (strings.getLine(47).equals(dialogText)) ? null : strings.getLine(12),
                strings.getLine(11), 100, 0);
    }

    public final void drawTitleLogo(int pct) {
        Image img = Cx.images[5];
        if (img != null) {
            // Slides down from above the screen to a sixteenth of its height, centered a third
            // across.
            int y = lerp(-img.getHeight(), Cx.height / 16, pct);
            Cx.drawImage(5, Cx.width / 3 - (img.getWidth() / 2), y, 0);
        }
    }

    public final void drawBottomLogo(int pct) {
        Image img = Cx.images[35];
        if (img != null) {
            int y = Math.max(0, Cx.height - img.getHeight());
            Cx.drawImage(35, Cx.width - img.getWidth() * pct / 100, y, 0);
        }
    }

    public final void drawMenuScreen() {
        // no texts are loaded yet while the language is being chosen
        boolean covered = strings == null;
        if (!covered) {
            if (Cx.height > 120) {
                drawTitleLogo(100);
            }
            drawBottomLogo(menuProgress);
        }
        if (covered) {
            drawMenuItems((Cx.height > 120) ? Cx.centerY - 20 : 0, 20, menuProgress);
        } else {
            drawMenuItems((Cx.height > 120) ? Cx.centerY : 0, 20, menuProgress);
        }
        if (Cx.height > 90 || (!isBlink(Cx.time()))) {
            drawFooter(null,
                    (covered) ? "OK" : strings.getLine(11), 100, 0);
        }
    }

    public final void buildMenu(boolean gp) {
        int x = 0;
        menu_item[x] = strings.getLine(gp ? 3 : 2);
        x++;
        menu_item[x] = strings.getLine(8) + " ";
        // The sound row reads off when silent, a percent of 5 in the main menu when the player is
        // enabled, and on otherwise.
        if ((volume == 0) || !soundOn) {
            menu_item[x] = menu_item[x] + strings.getLine(10);
        } else if (soundPlayer.enabled && !gp) {
            menu_item[x] = menu_item[x] + volume * 100 / 5 + "%";
        } else {
            menu_item[x] = menu_item[x] + strings.getLine(9);
        }
        x++;
        if (!gp) {
            menu_item[x] = strings.getLine(4);
            x++;
        }
        menu_item[x] = strings.getLine(5);
        x++;
        menu_item[x] = strings.getLine(7);
        x++;
        // menuCount is 4 for the pause menu and 5 for the main menu.
        menuCount = x;
    }

    public final boolean handleMenuChoice() throws AppException {
        String item = menu_item[menuIndex];
        // Returns true only for the quit row; the other rows run their screen and reset the
        // highlight to the top.
        if (item.equals(strings.getLine(2))) {
            if (selectLevelGrid() && selectCharacter()) {
                playGame();
            }
            PlaySound(1, -1);
        } else if (item.startsWith(strings.getLine(8))) {
            // Each press steps the volume down by one (or from 5 to 0 without an enabled player)
            // and wraps below 0 back to 5; e.g. 0 goes to 5, turning sound and title music back
            // on.
            volume -= (soundPlayer.enabled ? 1 : 5);
            if (volume < 0) {
                volume = 5;
            }
            if (volume == 0) {
                soundOn = false;
                soundPlayer.stop(1);
            } else {
                soundOn = true;
                if (volume == 5) {
                    PlaySound(1, -1);
                }
            }
            // Returns early so the highlight stays on the sound row for repeated presses.
            return false;

        } else if (item.equals(strings.getLine(4))) {
            fadeMessage(strings.getLine(16), 0);
            showAbout();
        } else if (item.equals(strings.getLine(5))) {
            fadeMessage(strings.getLine(16), 0);
            showHelp();
        } else if (item.equals(strings.getLine(7))) {
            return true;
        }
        menuIndex = 0;
        menuStart = Cx.time();
        return false;
    }

    public final boolean runDialog(String question) throws AppException {
        // Yes and no rows; the result is true when the first row was chosen.
        menu_item[0] = strings.getLine(49);
        menu_item[1] = strings.getLine(50);
        menuCount = 2;
        menuIndex = 0;
        dialogText = question;
        long from = Cx.time();
        while (!checkKey(5, true)
                && !isSelectPressed()) {
            menuProgress = (int) (Cx.time() - from) / 10;
            if (menuProgress > 100) {
                menuProgress = 100;
            }

            updateFrame();
            handleNav();

            // Back cancels with false, except for the sound question, which must be answered.
            if (isBackPressed()
                    && !strings.getLine(47).equals(question)) {
                dialogText = "";
                return false;
            }

        }
        // Clearing the text takes drawFrame off the message screen.
        dialogText = "";
        return (menuIndex == 0);
    }

    public final void runMenuLoop() throws AppException {
        boolean quit = false;
        buildMenu(false);
        menuStart = Cx.time();
        menuIndex = 0;
        while (!quit) {
            menuProgress = (int) (Cx.time() - menuStart) / 10;
            if (menuProgress > 100) {
                menuProgress = 100;
            }
            updateFrame();
            handleNav();
            if (checkKey(5, true) || isSelectPressed()) {
                if (handleMenuChoice()) {
                    quit = runDialog(strings.getLine(48));
                }
                buildMenu(false);

            }

        }

    }

    public final void loadSave() {
        int i = 0;
        // Defaults before reading: volume 5 and 0x7f (unplayed) for all 36 levels, which is what a
        // new save record holds.
        saveBytes = new byte[9 * 6 + 2];
        for (i = 0; i < saveBytes.length; i++) {
            saveBytes[i] = 0;
        }
        saveBytes[0] = 5;
        for (i = 8; i < 8 + 12; i++) {
            saveBytes[i] = 0x7f;
        }
        for (i = 8 + 16; i < 8 + 16 + 12; i++) {
            saveBytes[i] = 0x7f;
        }
        for (i = 8 + 16 * 2; i < 8 + 16 * 2 + 12; i++) {
            saveBytes[i] = 0x7f;
        }

        // An empty store gets the defaults as its first record; otherwise the stored record
        // replaces them.
        if (Cx.openStore(recordName)) {

            int n_records = Cx.recordCount();
            saveRecordId = 1;
            if (n_records == 0) {
                Cx.addRecord(saveBytes);
            } else {

                try {
                    saveBytes = null;
                    saveBytes = Cx.readRecord();

                } catch (Exception e) {
                }
            }
        }

        closeStore();
        // The saved volume wins over the startup answer, except that a saved 0 becomes 5 when
        // sound was switched on.
        volume = saveBytes[0];
        if (volume == 0 && soundOn) {
            volume = 5;
        }
    }

    public final void writeSave() {
        // Volume is saved with the results, so the menu setting survives a restart.
        saveBytes[0] = (byte) volume;

        if (Cx.openStore(recordName)) {

            try {
                // Write errors are dropped; results then live only in memory until the next
                // successful write.
                Cx.recordStore.setRecord(saveRecordId, saveBytes, 0, saveBytes.length);
            } catch (RecordStoreNotOpenException e9) {
            } catch (InvalidRecordIDException e9) {
            } catch (RecordStoreException e9) {
            }
            closeStore();
        }
    }

    public final void closeStore() {
        try {
            Cx.recordStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public final void drawSplash() {
        Cx.setColor(0);
        Cx.graphics.fillRect(0, 0, Cx.width, Cx.height);
        // Anchor 20 is TOP plus LEFT, so the image is centered by its own half size.
        Cx.graphics.drawImage(splashImage, Cx.centerX - splashImage.getWidth() / 2, Cx.centerY - splashImage.getHeight() / 2, 20);
    }

    public final void showLogo(final String filename, int milliseconds) throws AppException {
        try {
            // A missing logo file skips the splash with no delay.
            splashImage = Image.createImage(filename);
        } catch (IOException e) {
            return;
        }
        if (splashImage == null) {
            return;
        }
        long from = Cx.time();
        // Frames keep going during the splash so pause input is handled.
        do {
            Cx.time();
            updateFrame();
        } while (Cx.time() - from < milliseconds);
        splashImage = null;
        System.gc();
    }

    public final void loadSettings() throws AppException {
        // The answer sets soundOn; volume follows it, full or silent.
        soundOn = (runDialog(strings.getLine(47)));
        if (!soundOn) {
            volume = 0;
        }
        if (soundOn && volume == 0) {
            volume = 5;
        }
    }

    public static String twoDigits(int num) {
        // Pads to two digits for file names, e.g. 7 gives "07" and 12 gives "12".
        return ((num < 10) ? "0" : Integer.toString(num / 10)) + num % 10;
    }

    public final String readLangName(String name) {
        // The first line of the file is taken as the language's name, uppercased, without the
        // character just before the line feed; any read failure, including a file under 60 bytes,
        // gives "NULL".
        byte[] res = new byte[60];
        DataInputStream dis = new DataInputStream(appClass.getResourceAsStream(name));
        int i;
        try {
            dis.readFully(res);
            dis.close();
            i = 0;
        } catch (Exception ex) {
            return "NULL";
        }
        for (; i < res.length; i++) {
            if (res[i] == '\n') {
                return new String(res, 0, i - 1).toUpperCase();
            }
        }
        return "NULL";
    }

    public final void chooseLanguage() throws AppException {
        int count = -1;
        do {
            // Probes lang01, lang02 and on until a file gives "NULL"; count ends as the number of
            // files found, and the loading bar moves 6 percent each.
            count++;
            showProgress(60 + count * 6);
            String code = twoDigits(count + 1);
            menu_item[count] = readLangName("/lang" + code + ".txt");
        } while (!menu_item[count].equals("NULL"));
        menuCount = count;
        // The list is shown only when there is more than one language; otherwise language 1 is
        // used.
        language = (count > 1) ? waitMenuChoice() : 1;
        strings = new TextResource(Cx, "/lang" + twoDigits(language) + ".txt");
    }

    public final void runIntro() throws AppException {
        long from = Cx.time();
        // typing this digit sequence on the title screen unlocks the cheat
        String s = "6427636786";
        introOffset = 0;
        introMode = true;
        do {
            // First the intro plays in to 400 (4 s), drawn by drawIntro.
            menuProgress = Math.min(400, (int) (Cx.time() - from) / 10);
            updateFrame();
        } while (menuProgress < 400);
        while (!checkKey(5, true) && !isSelectPressed() && cheatUnlocked != 1) {
            // A digit matching the next expected one moves introOffset on; any other digit starts
            // over from the first.
            int expectedDigit = s.charAt(introOffset) - '0';
            for (int i = 0; i < 10; i++) {
                if (Cx.isKeyDown(Canvas.KEY_NUM0 + i)) {
                    Cx.clearKeys();
                    if (expectedDigit != i) {
                        introOffset = 0;
                    } else {
                        introOffset++;
                        // After a full match, 2 s of frames show the faster-blinking prompt, then
                        // the loop ends because cheatUnlocked is 1.
                        if (introOffset == s.length()) {
                            cheatUnlocked = 1;
                            long from2 = Cx.time();
                            while (Cx.time() - from2 < 2000) {
                                updateFrame();
                            }
                        }
                    }
                }
            }
            updateFrame();
        }
        from = Cx.time();
        // Then 1 s of outro to 500 before the menu starts.
        do {
            menuProgress = 400 + Math.min(100, (int) (Cx.time() - from) / 10);
            updateFrame();
        } while (menuProgress < 500);
        menuProgress = 0;
        introOffset = 0;
        introMode = false;
    }

    public void MainLoop() throws AppException {

        // Steps follow a fixed order: the canvas first, title images (with the menu bar) before
        // the language list, the language before any text, and the sound answer before loadSave,
        // which may change the volume.
        initCanvas();
        showLogo("/microforum_logo.png", 3000);
        loadTitle();
        chooseLanguage();
        loadSettings();
        loadSave();
        PlaySound(1, -1);
        runIntro();

        runMenuLoop();

        // After the menu loop ends through quit, the music stops, results are written and assets
        // freed before the MIDlet ends itself.
        soundPlayer.stop(1);
        writeSave();
        closeStore();
        unloadAssets();
        notifyDestroyed();
    }

}

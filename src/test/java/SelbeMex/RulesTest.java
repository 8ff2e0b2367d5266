/*
 * Builds a small course and hand-set flight states, then calls the game's rule methods directly:
 * tile shapes, length approximation, flights, bounces, clubs, scores, text wrap, text and map
 * loading, sound priorities and canvas helpers. Most tests replace game.level through course() and
 * write MainPRG's static fields on the one shared game, so each test sets every field it reads.
 */
package SelbeMex;

import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.GameCanvas;
import unnamed.SoundPlayer;
import unnamed.TextResource;
import unnamed.TileMap;

/** The game's rules, checked on the game's own instance while it is paused in play. */
public class RulesTest extends GameDriver {

    /**
     * Runs once for the class; all tests share this game, so state one test leaves behind is seen
     * by the next.
     */
    @BeforeClass
    public static void pausedInPlay() throws Exception {
        startGame();
        toMenu();
        toFirstHole();
        press(SELECT, "the pause menu", () -> game.Cx.paused);
    }

    /** A 20x10 course: ground of type 3 on row 5, rough above column 4, sand at 6, green at 8. */
    static TileMap course() {
        // The created map is replaced at once by one 20x10 layer, indexed map[layer][column][row].
        TileMap t = new TileMap(game.Cx, 0, 0, 175, 219);
        t.mapWidth = 20;
        t.mapHeight = 10;
        t.map = new byte[1][20][10];
        // Row 5 covers pixels 80 to 95, so y 80 is its top.
        for (int x = 0; x < 20; x++) t.map[0][x][5] = 3;
        // Tile 13 sits over column 4's ground and is not solid.
        t.map[0][4][4] = 13;
        t.map[0][6][5] = 15;
        t.map[0][8][5] = 4;
        game.level = t;
        return t;
    }

    /**
     * Sets a ball in flight from origin (32, 80) with the given velocity, stepX steps along and
     * stepY put on the curve by trajectoryY; strokes starts at 1 so a stroke added on stopping
     * shows as 2.
     */
    static void flight(int velX, int velY, int stepX, int tileHit, int tileBelow) {
        MainPRG.gameState = 0;
        MainPRG.strokes = 1;
        MainPRG.velX = velX;
        MainPRG.velY = velY;
        MainPRG.shotX = 32;
        MainPRG.shotY = 80;
        MainPRG.stepX = stepX;
        MainPRG.stepY = MainPRG.trajectoryY(stepX);
        MainPRG.tileHit = tileHit;
        MainPRG.tileBelow = tileBelow;
    }

    @Test
    public void tileShapesAndSurfaceAngles() {
        // Arguments are a pixel inside the tile, then the tile; 0 is empty, 3 full, and 5 and 10
        // are solid at (8, 9) but not just above the diagonal.
        assertFalse(MainPRG.isSolid(8, 8, 0));
        assertTrue(MainPRG.isSolid(0, 0, 3));
        assertFalse(MainPRG.isSolid(8, 7, 5));
        assertTrue(MainPRG.isSolid(8, 9, 5));
        assertFalse(MainPRG.isSolid(9, 8, 10));
        assertTrue(MainPRG.isSolid(8, 9, 10));
        assertFalse(MainPRG.isSolid(15, 15, 13));
        assertFalse(MainPRG.isSolid(15, 15, 14));
        // Tile 16 is solid from x 13 on, tile 17 only up to x 3.
        assertTrue(MainPRG.isSolid(13, 0, 16) && !MainPRG.isSolid(12, 0, 16));
        assertTrue(MainPRG.isSolid(3, 0, 17) && !MainPRG.isSolid(4, 0, 17));
        // angleFor gives a tile's surface angle: 90 for flat sand, 180 for tile 2, 45 and 135 for
        // the slopes, -1 for tile 13.
        assertEquals(90, MainPRG.angleFor(15));
        assertEquals(180, MainPRG.angleFor(2));
        assertEquals(135, MainPRG.angleFor(5));
        assertEquals(45, MainPRG.angleFor(10));
        assertEquals(270, MainPRG.angleFor(18));
        assertEquals(-1, MainPRG.angleFor(13));
    }

    @Test
    public void lengthApproximationBranches() {
        // Each pair takes a different sign or size branch: 3:4:5 vectors come out exact, (50, 10)
        // gives 60 against a true 51, and (10, 10) gives 14 against 14.14.
        assertEquals(50, MainPRG.boundingScale(30, -40));
        assertEquals(60, MainPRG.boundingScale(-50, 10));
        assertEquals(60, MainPRG.boundingScale(10, 50));
        assertEquals(50, MainPRG.boundingScale(40, 30));
        assertEquals(14, MainPRG.boundingScale(10, 10));
    }

    @Test
    public void flightEndsOnTheFirstSolidPixelOrOffTheMap() {
        TileMap t = course();
        MainPRG.velX = 0;
        // With no horizontal speed the curve stays at height 0.
        assertEquals(0, MainPRG.trajectoryY(50));
        flight(20, 20, 0, 0, 0);
        game.findNextTile();
        // From (32, 80) at (20, 20) the path meets ground tile 3 after 81 steps.
        assertEquals(81, MainPRG.stepsLeft);
        assertEquals(3, MainPRG.tileHit);
        for (int x = 0; x < 20; x++) t.map[0][x][5] = 0;
        game.findNextTile();
        // With row 5 cleared nothing is solid, so the 131 steps end where the path leaves the map.
        assertEquals(131, MainPRG.stepsLeft);
    }

    @Test
    public void aFlightOffTheMapCostsTheStrokeAndTheBallLiesAgainWhereItWas() {
        course();
        ballOn(2);
        MainPRG.strokes = 1;
        MainPRG.par = 4;
        MainPRG.power = 60;
        MainPRG.aimAngle = 45;
        // recalcShot derives the shot from power 60 and angle 45, and updateMotion(60000) runs the
        // flight to its end.
        game.recalcShot();
        game.startFlight(0);
        game.updateMotion(60000);
        assertEquals(line(37), game.message);
        assertEquals(2, MainPRG.strokes);
        assertEquals(-3, MainPRG.gameState);
        assertEquals(40, MainPRG.ballX);
        assertEquals(80, MainPRG.ballY);
        assertEquals(40, MainPRG.shotX);
    }

    @Test
    public void bouncesBySurface() {
        course();
        flight(20, 20, 81, 3, 0);
        // A ground bounce at step 81 is expected to cut (20, 20) to (11, 11) and move the origin
        // to 32 + 81 = 113.
        game.stepBall(0);
        assertEquals(0, MainPRG.gameState);
        assertEquals(11, MainPRG.velX);
        assertEquals(11, MainPRG.velY);
        assertEquals(113, MainPRG.shotX);

        // The same hit with rough below slows velX further, to 5.
        flight(20, 20, 81, 3, 13);
        game.stepBall(0);
        assertEquals(5, MainPRG.velX);

        // Tile 5's 135-degree slope turns velX to -11.
        flight(20, 20, 81, 5, 0);
        game.stepBall(0);
        assertEquals(-11, MainPRG.velX);
        assertEquals(11, MainPRG.velY);

        // Hitting the 180-degree tile 2 at step 10 sends the ball back at (-12, 9).
        flight(20, 20, 10, 2, 0);
        game.stepBall(0);
        assertEquals(-12, MainPRG.velX);
        assertEquals(9, MainPRG.velY);

        // Sand stops the ball where it lands, x 113, and goes back to aiming with one more stroke.
        flight(20, 20, 81, 15, 0);
        game.stepBall(0);
        assertEquals(-3, MainPRG.gameState);
        assertEquals(2, MainPRG.strokes);
        assertEquals(113, MainPRG.ballX);

        // Slow balls are expected to stop, both on ground and over rough.
        flight(4, 4, 0, 3, 0);
        game.stepBall(0);
        assertEquals(-3, MainPRG.gameState);

        flight(2, 0, 2, 2, 13);
        game.stepBall(0);
        assertEquals(-3, MainPRG.gameState);
    }

    /**
     * Centre of the column, top of ground row 5.
     */
    static void ballOn(int column) {
        MainPRG.ballX = column * 16 + 8;
        MainPRG.ballY = 80;
    }

    @Test
    public void clubsPerSurfaceAndPowerLimits() {
        course();
        ballOn(2);
        // On plain ground clubs run 1 to 3 and stop at the ends.
        assertEquals(2, game.nextClubUp(1));
        assertEquals(3, game.nextClubUp(3));
        assertEquals(2, game.nextClubDown(3));
        assertEquals(1, game.nextClubDown(1));
        ballOn(4);
        // Under tile 13 the choices change: up from 1 gives 3, down gives 2.
        assertEquals(3, game.nextClubUp(1));
        assertEquals(2, game.nextClubDown(1));
        ballOn(6);
        // Sand leaves only club 3 and the green only club 0.
        assertEquals(3, game.nextClubUp(1));
        assertEquals(3, game.nextClubDown(1));
        ballOn(8);
        assertEquals(0, game.nextClubUp(1));
        assertEquals(0, game.nextClubDown(3));

        // Limits per club for player 0; player 2 raises club 1 to 80, and the index is reset since
        // the game is shared.
        assertEquals(74, game.powerLimit(1));
        assertEquals(56, game.powerLimit(2));
        assertEquals(28, game.powerLimit(3));
        assertEquals(20, game.powerLimit(0));
        MainPRG.characterIndex = 2;
        assertEquals(80, game.powerLimit(1));
        MainPRG.characterIndex = 0;
    }

    @Test
    public void scoresOpenHolesCoursesAndThePlayer() throws Exception {
        // With no scores saved only holes 1 and 13, the first of courses 0 and 1, are open.
        game.saveBytes = save(5);
        assertTrue(game.isLevelOpen(1) && game.isLevelOpen(13));
        assertFalse(game.isLevelOpen(2) || game.isLevelOpen(25) || game.isLevelOpen(37));
        MainPRG.levelNumber = 14;
        MainPRG.par = 4;
        MainPRG.strokes = 5;
        game.saveScore();
        // Hole 14, index 13, is stored at (13 / 12) * 16 + 8 + 13 % 12 = 25; five strokes on par 4
        // give 1.
        assertEquals(1, game.getSaveByte(13));
        assertEquals(1, game.saveBytes[25]);
        MainPRG.strokes = 6;
        game.saveScore();
        // A worse score keeps the saved 1.
        assertEquals(1, game.getSaveByte(13));
        MainPRG.strokes = 3;
        game.saveScore();
        // A better score, -1, is expected in the record store too.
        assertEquals(-1, savedRecord()[25]);

        int[] scores = new int[36];
        game.saveBytes = save(5, scores);
        // All scores 0 opens course 2, but allScoresOk needs more.
        assertTrue(game.levelUnlocked(2));
        assertFalse(game.allScoresOk());
        // Index 23 is course 1's last hole; a score of 1 there keeps course 2 locked.
        scores[23] = 1;
        game.saveBytes = save(5, scores);
        assertFalse(game.levelUnlocked(2));
        assertTrue(game.levelUnlocked(1));
        Arrays.fill(scores, -2);
        game.saveBytes = save(5, scores);
        // Every hole at -2 passes; one hole at -1 fails.
        assertTrue(game.allScoresOk());
        scores[35] = -1;
        game.saveBytes = save(5, scores);
        assertFalse(game.allScoresOk());
    }

    @Test
    public void textWrapsAfterTheLastSpaceThatFitsAndDigitsArePadded() throws Exception {
        // wrapIndex is private, so it is reached by reflection; it returns the end index of the
        // part of a string that fits width 100.
        Method wrap = MainPRG.class.getDeclaredMethod("wrapIndex", String.class, int.class, int.class);
        wrap.setAccessible(true);
        // A string that fits ends at its length.
        assertEquals(5, wrap.invoke(game, "short", 0, 100));
        String words = "a long line of text that does not fit on one row";
        int end = (Integer) wrap.invoke(game, words, 0, 100);
        // A long line ends just after its last space that fits.
        assertEquals(' ', words.charAt(end - 1));
        assertTrue(game.Cx.stringWidth(words.substring(0, end - 1)) < 100);
        assertTrue(game.Cx.stringWidth(words.substring(0, words.indexOf(' ', end) + 1)) >= 100);
        String word = "abcdefghijklmnopqrstuvwxyzabcdefghijklmnopqrstuvwxyz";
        end = (Integer) wrap.invoke(game, word, 0, 100);
        // A word longer than the width is cut at its last character that fits.
        assertTrue(game.Cx.stringWidth(word.substring(0, end)) < 100);
        assertTrue(game.Cx.stringWidth(word.substring(0, end + 1)) >= 100);

        assertEquals("07", MainPRG.twoDigits(7));
        assertEquals("12", MainPRG.twoDigits(12));
    }

    @Test
    public void textLinesEndAtEachLineFeed() {
        // /lines.txt has three lines, the third empty; indexes outside them and a missing file
        // give "NULL".
        TextResource text = new TextResource(game.Cx, "/lines.txt");
        assertEquals(3, text.lineCount);
        assertEquals("one", text.getLine(0));
        assertEquals("", text.getLine(2));
        assertEquals("NULL", text.getLine(3));
        assertEquals("NULL", text.getLine(-1));
        assertEquals("NULL", new TextResource(game.Cx, "/none.txt").getLine(0));
    }

    @Test
    public void mapsLoadColumnByRow() {
        TileMap t = new TileMap(game.Cx, 0, 0, 175, 219);
        // loadMap returns 1 when read, -1 for a missing file and -2 for a short one.
        assertEquals(1, t.loadMap("/pics/map01.MAP", 1, 2));
        assertEquals(3, t.map[0][2][17]);
        // getTile takes pixels: (37, 275) lies in column 2, row 17; negative x gives -1.
        assertEquals(3, t.getTile(2 * 16 + 5, 17 * 16 + 3, 0));
        assertEquals(0, t.getTile(2 * 16, 16 * 16, 0));
        assertEquals(-1, t.getTile(-16, 0, 0));
        assertEquals(-1, t.loadMap("/none.MAP", 1, 2));
        assertEquals(-2, t.loadMap("/short.MAP", 1, 2));
    }

    @Test
    public void soundPrioritiesAndVolumeZero() {
        SoundPlayer sound = new SoundPlayer(game.Cx);
        // load takes slot, path and priority; a missing file cannot play.
        sound.load(1, "/sound/start", 1);
        sound.load(2, "/sound/lvend", 2);
        sound.load(3, "/sound/hurry", 2);
        sound.load(4, "/none", 9);
        assertFalse(sound.play(4, 1));
        assertTrue(sound.play(2, 1));
        // While priority 2 plays, a priority 1 sound is refused and another priority 2 sound
        // accepted.
        assertFalse(sound.play(1, 1));
        assertTrue(sound.play(3, 1));
        sound.volume = 0;
        // Volume 0 refuses every sound.
        assertFalse(sound.play(3, 1));
        sound.volume = 50;
        assertTrue(sound.play(1, 1));
    }

    @Test
    public void canvasPaletteAnglesPauseAndSoftKeys() throws Exception {
        // A fresh canvas, not the game's; init gives it a frame and image slots.
        GameCanvas c = new GameCanvas();
        c.init();
        c.loadPalettedImage(0, "/pics/menu.png", new byte[] {(byte) 0xff, (byte) 0x84, 0});
        c.loadImage(1, "/pics/menu.png");
        c.loadImage(2, "/pics/none.png");
        int[] rgb = new int[1];
        c.images[0].getRGB(rgb, 0, 1, 0, 0, 1, 1);
        // The first palette entry is set to 0xff8400 and shows at pixel (0, 0), which is 0xf0e8c8
        // unpatched.
        assertEquals(0xff8400, rgb[0] & 0xffffff);
        c.images[1].getRGB(rgb, 0, 1, 0, 0, 1, 1);
        assertEquals(0xf0e8c8, rgb[0] & 0xffffff);
        assertNull(c.images[2]);

        // Angles run with 0 to the right and 90 towards positive y; trig values are scaled by 100.
        assertEquals(45, c.angle(10, 10));
        assertEquals(180, c.angle(-3, 0));
        assertEquals(270, c.angle(0, -5));
        assertEquals(50, c.cos(60));
        assertEquals(-100, c.cos(180));
        assertEquals(100, c.sin(90));
        assertEquals(270, GameCanvas.normalizeAngle(-90));
        assertEquals(90, GameCanvas.normalizeAngle(450));

        c.pause();
        long until = System.currentTimeMillis() + 300;
        waitFor("a pause", () -> System.currentTimeMillis() > until);
        c.resume();
        // After 300 ms paused, game time is expected to go on from pausedAt, within 200 ms.
        assertTrue(c.time() - c.pausedAt < 200);

        c.keyPressed(SELECT);
        // A press is reported once; clearKeys drops both a pending press and the held state.
        assertTrue(c.softKeyPressed(SELECT));
        assertFalse(c.softKeyPressed(SELECT));
        c.keyReleased(SELECT);
        c.keyPressed(BACK);
        c.clearKeys();
        assertFalse(c.softKeyPressed(BACK));
        assertFalse(c.isKeyDown(BACK));
    }
}

package SelbeMex;

import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator's headless launcher and drives it with key presses.
 * Each test class runs in a JVM of its own, with a record store of its own.
 */
public abstract class GameDriver {

    /**
     * The digit and star codes equal Canvas.KEY_NUM2 to KEY_NUM8 and KEY_STAR, which are character
     * codes, so a char can be pressed as it is.
     */
    static final int UP = 50, LEFT = 52, FIRE = 53, RIGHT = 54, DOWN = 56, STAR = 42;
    static final int BACK = -6, SELECT = -7;

    static MainPRG game;
    private static File home;

    static void startGame() throws Exception {
        // Set once per JVM, before the emulator starts. The fresh temporary home is what gives
        // each test class its own record store.
        if (home == null) {
            home = Files.createTempDirectory("selbemex").toFile();
            System.setProperty("user.home", home.getPath());
        }
        // Kept so that a MIDlet already current is not taken for the new one, which may become
        // current only later.
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "file",
            "--propertiesjad", "src/main/jad/SelbeMex.jad", "SelbeMex.MainPRG"});
        waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != before
            && MIDletBridge.getCurrentMIDlet() instanceof MainPRG);
        game = (MainPRG) MIDletBridge.getCurrentMIDlet();
    }

    /** Writes the save record before the game reads it: volume, then scores from hole 1 on. */
    static void storeSave(int volume, int... scores) throws Exception {
        byte[] save = save(volume, scores);
        RecordStore store = RecordStore.openRecordStore("SelbeMexData", true);
        store.addRecord(save, 0, save.length);
        store.closeRecordStore();
    }

    static byte[] save(int volume, int... scores) {
        byte[] save = new byte[56];
        save[0] = (byte) volume;
        // Scores fill three blocks of 12 at offsets 8, 24 and 40. Hole 14 (i = 13) lands at 16 + 8
        // + 1 = 25. Holes without a score get 0x7f.
        for (int i = 0; i < 36; i++) save[(i / 12) * 16 + 8 + i % 12] = (byte) (i < scores.length ? scores[i] : 0x7f);
        return save;
    }

    static byte[] savedRecord() throws Exception {
        RecordStore store = RecordStore.openRecordStore("SelbeMexData", false);
        byte[] save = store.getRecord(1);
        store.closeRecordStore();
        return save;
    }

    static void waitFor(String what, BooleanSupplier condition) {
        // 60 s limit, polled every 10 ms. fail throws, which ends the loop.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try { Thread.sleep(10); } catch (InterruptedException e) { }
        }
    }

    /** Holds a key down until the game shows what it should do. */
    static void press(int code, String what, BooleanSupplier until) {
        game.Cx.keyPressed(code);
        try {
            waitFor(what, until);
        } finally {
            // Released in finally, so a timed-out wait does not leave the key down for the next
            // step.
            game.Cx.keyReleased(code);
        }
    }

    static String line(int n) {
        return MainPRG.strings.getLine(n);
    }

    static boolean atSoundQuestion() {
        return MainPRG.strings != null && line(47).equals(game.dialogText);
    }

    static boolean inMainMenu() {
        // The intro, dialogs, hole select and text pages share the menu fields, so each one is
        // ruled out.
        return !game.introMode && game.dialogText.equals("") && MainPRG.menuCount == 5
            && line(2).equals(game.menu_item[0]) && !game.inLevelSelect && game.textLines == null;
    }

    static void choose(int index) {
        // One press per step, released as soon as the index changes. The menu wraps, so any index
        // is reached.
        while (MainPRG.menuIndex != index) {
            int from = MainPRG.menuIndex;
            press(DOWN, "the next entry", () -> MainPRG.menuIndex != from);
        }
    }

    /** From the start to the title intro, answering the sound question. */
    static void toIntro(boolean sound) {
        waitFor("the sound question", GameDriver::atSoundQuestion);
        // Entry 1 answers no. Without a move, FIRE takes the default entry 0.
        if (!sound) press(DOWN, "no", () -> MainPRG.menuIndex == 1);
        press(FIRE, "the intro", () -> game.introMode);
    }

    static void toMenu() {
        toIntro(true);
        press(FIRE, "the main menu", GameDriver::inMainMenu);
    }

    /** From the main menu into hole 1 with player 1, aiming. */
    static void toFirstHole() {
        press(FIRE, "hole select", () -> game.inLevelSelect);
        press(FIRE, "player select", () -> game.inCharacterSelect);
        press(FIRE, "the hole", () -> MainPRG.gameState == -5);
        press(FIRE, "aiming", () -> MainPRG.gameState == -3);
    }
}

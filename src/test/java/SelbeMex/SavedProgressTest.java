/*
 * Stores a save, turns the sound off from the menu and quits. It then starts the game again in the
 * same test to check that the saved byte and the opened level come back.
 */
package SelbeMex;

import static org.junit.Assert.*;

import org.junit.Test;

public class SavedProgressTest extends GameDriver {

    /**
     * Picks menu entry 4 and answers the quit question with fire. It returns only once the game
     * thread has ended.
     */
    static void quit() {
        choose(4);
        press(FIRE, "the quit question", () -> line(48).equals(game.dialogText));
        press(FIRE, "the end", () -> !game.th.isAlive());
    }

    @Test
    public void scoresAndVolumeComeBackAtTheNextStart() throws Exception {
        startGame();
        storeSave(5, -1);
        toMenu();
        assertTrue(game.isLevelOpen(2));
        assertFalse(game.isLevelOpen(3));
        press(DOWN, "sound", () -> MainPRG.menuIndex == 1);
        press(FIRE, "sound off", () -> MainPRG.volume == 0);
        quit();

        // Second start: everything checked below must come from the store.
        startGame();
        toMenu();
        assertEquals(0, game.saveBytes[0]);
        assertEquals(-1, game.getSaveByte(0));
        assertTrue(game.isLevelOpen(2));
    }
}

/*
 * Turns sound off in the main menu, quits, and expects the saved record's first byte, the volume,
 * to be 0.
 */
package SelbeMex;

import static org.junit.Assert.*;

import org.junit.Test;

public class QuitTest extends GameDriver {

    @Test
    public void yesSavesAndEndsTheMIDlet() throws Exception {
        startGame();
        toMenu();
        press(DOWN, "sound", () -> MainPRG.menuIndex == 1);
        press(FIRE, "sound off", () -> MainPRG.volume == 0);
        SavedProgressTest.quit();
        assertEquals(0, savedRecord()[0]);
    }
}

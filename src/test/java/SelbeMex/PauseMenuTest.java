/*
 * Opens the pause menu while aiming, checks its four entries, then that Continue keeps game time
 * still and that Quit returns to the title.
 */
package SelbeMex;

import static org.junit.Assert.*;

import org.junit.Test;

public class PauseMenuTest extends GameDriver {

    @Test
    public void continueKeepsGameTimeAndQuitLeavesToTheTitle() throws Exception {
        startGame();
        toMenu();
        toFirstHole();
        press(SELECT, "the pause menu", () -> game.Cx.paused);
        assertArrayEquals(new String[] {line(3), line(8) + " " + line(9), line(5), line(7)},
            java.util.Arrays.copyOf(game.menu_item, MainPRG.menuCount));
        long pausedAt = game.Cx.pausedAt;
        long until = System.currentTimeMillis() + 500;
        waitFor("half a second", () -> System.currentTimeMillis() > until);
        press(FIRE, "continue", () -> !game.Cx.paused);
        // Half a second passed while paused, yet game time is expected to have moved less than 400
        // ms from pausedAt.
        assertTrue(game.Cx.time() - pausedAt < 400);
        assertEquals(-3, MainPRG.gameState);

        press(SELECT, "the pause menu", () -> game.Cx.paused);
        // From Continue at 0, UP wraps to Quit at index 3.
        press(UP, "quit", () -> MainPRG.menuIndex == 3);
        press(FIRE, "the title", GameDriver::inMainMenu);
        assertEquals(-16, MainPRG.gameState);
    }
}

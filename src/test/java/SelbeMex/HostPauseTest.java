/*
 * Calls the host's pauseApp once in the main menu and once while aiming, expecting a plain pause
 * in the menu and the pause menu, Continue first, in play.
 */
package SelbeMex;

import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class HostPauseTest extends GameDriver {

    @Test
    public void pauseInMenusWaitsForAKeyAndInPlayOpensThePauseMenu() throws Exception {
        startGame();
        toMenu();
        MIDletBridge.getMIDletAccess(game).pauseApp();
        assertTrue(game.Cx.paused);
        assertTrue(GameDriver.inMainMenu());
        // In the menu any key is expected to end the pause; STAR is used since it selects nothing.
        press(STAR, "the resume", () -> !game.Cx.paused);

        toFirstHole();
        MIDletBridge.getMIDletAccess(game).pauseApp();
        assertTrue(game.Cx.paused);
        assertEquals(line(3), game.menu_item[0]);
        press(FIRE, "continue", () -> !game.Cx.paused);
        assertEquals(-3, MainPRG.gameState);
    }
}

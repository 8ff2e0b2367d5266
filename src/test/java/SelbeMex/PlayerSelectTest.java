/*
 * Opens player select and checks the locked sixth entry: its portrait is freed and FIRE on it is
 * expected to be refused.
 */
package SelbeMex;

import static org.junit.Assert.*;

import org.junit.Test;

public class PlayerSelectTest extends GameDriver {

    @Test
    public void lockedPlayerCannotBeChosenAndBackReturns() throws Exception {
        startGame();
        toMenu();
        press(FIRE, "hole select", () -> game.inLevelSelect);
        press(FIRE, "player select", () -> game.inCharacterSelect);
        assertEquals(6, MainPRG.menuCount);
        assertEquals(line(56), game.menu_item[5]);
        // Slot 7 holds the shown portrait.
        waitFor("the first portrait", () -> game.Cx.images[7] != null);

        // UP from entry 0 wraps to the locked entry 5, whose portrait slot is then expected empty.
        press(UP, "the locked player", () -> MainPRG.menuIndex == 5 && game.Cx.images[7] == null);
        waitFor("the portrait delay", () -> game.hintDelay > 0);
        assertNull(game.Cx.images[7]);
        press(FIRE, "the refusal", () -> !game.Cx.isKeyDown(FIRE));
        assertTrue(game.inCharacterSelect);
        // State -16 is unchanged, so no hole was started.
        assertEquals(-16, MainPRG.gameState);

        press(DOWN, "player 1", () -> MainPRG.menuIndex == 0);
        press(BACK, "the menu", GameDriver::inMainMenu);
    }
}

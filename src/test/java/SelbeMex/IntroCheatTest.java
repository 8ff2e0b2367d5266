/*
 * Types digits at the intro prompt: introOffset is expected to count matched digits, reset on a
 * wrong one, and the full code to turn cheatUnlocked from 2 to 1.
 */
package SelbeMex;

import static org.junit.Assert.*;

import org.junit.Test;

public class IntroCheatTest extends GameDriver {

    static void type(String digits) {
        // Each digit stays held until the game clears that key's state, which marks it as read.
        for (char c : digits.toCharArray()) press(c, "digit " + c, () -> !game.Cx.isKeyDown(c));
    }

    @Test
    public void theCodeTurnsTheCheatOnAndAWrongDigitStartsOver() throws Exception {
        startGame();
        toIntro(true);
        waitFor("the prompt", () -> game.menuProgress == 400);
        type("642");
        assertEquals(3, game.introOffset);
        type("9");
        assertEquals(0, game.introOffset);
        assertEquals(2, MainPRG.cheatUnlocked);
        type("6427636786");
        assertEquals(1, MainPRG.cheatUnlocked);
        waitFor("the main menu", GameDriver::inMainMenu);
    }
}

/*
 * Walks the main menu: wrapping, sound toggle, About, Help paging and a cancelled Quit.
 */
package SelbeMex;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class MainMenuTest extends GameDriver {

    @Test
    public void wrapSoundAboutHelpAndQuitCancelled() throws Exception {
        startGame();
        toMenu();
        // From entry 0, UP is expected to wrap to the last of the five entries, and DOWN back to
        // 0.
        press(UP, "the wrap to the last entry", () -> MainPRG.menuIndex == 4);
        press(DOWN, "the wrap to the first entry", () -> MainPRG.menuIndex == 0);

        choose(1);
        press(FIRE, "sound off", () -> game.menu_item[1].equals(line(8) + " " + line(10)));
        assertEquals(0, MainPRG.volume);
        assertFalse(MainPRG.soundOn);
        press(FIRE, "sound on", () -> game.menu_item[1].equals(line(8) + " " + line(9)));
        assertEquals(5, MainPRG.volume);

        choose(2);
        press(FIRE, "the about text with the version", () -> {
            String[] text = game.textLines;
            return text != null && Arrays.asList(text).toString().contains("1.0.0");
        });
        press(BACK, "the menu", GameDriver::inMainMenu);

        choose(3);
        press(FIRE, "the help text", () -> game.textLines != null && game.scrollY == 0);
        press(DOWN, "the next page", () -> game.scrollY > 0);
        press(BACK, "the menu", GameDriver::inMainMenu);

        choose(4);
        press(FIRE, "the quit question", () -> line(48).equals(game.dialogText));
        press(BACK, "the menu", GameDriver::inMainMenu);
        // Answering BACK to the quit question must leave the game thread running.
        assertTrue(game.th.isAlive());
    }
}

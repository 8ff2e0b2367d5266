/*
 * Drives one game start and checks what it leaves: language 1 reading ENGLISH, sound on at volume
 * 5, a 56-byte save buffer and one record in the store.
 */
package SelbeMex;

import static org.junit.Assert.*;

import org.junit.Test;

public class StartUpTest extends GameDriver {

    @Test
    public void splashLoadingLanguageSoundQuestionSaveAndMusic() throws Exception {
        startGame();
        waitFor("the splash", () -> game.splashImage != null);
        waitFor("the sound question", GameDriver::atSoundQuestion);
        assertEquals(1, game.language);
        assertEquals("ENGLISH", game.readLangName("/lang01.txt"));
        // Fire answers the sound question, and the intro follows.
        press(FIRE, "the intro", () -> game.introMode);
        assertTrue(MainPRG.soundOn);
        assertEquals(5, MainPRG.volume);
        assertEquals(56, game.saveBytes.length);
        assertEquals(0x7f, game.getSaveByte(0));
        assertTrue(game.Cx.openStore("SelbeMexData"));
        assertEquals(1, game.Cx.recordCount());
    }
}

/*
 * Checks hole selection with three scores saved: the cursor is expected to wrap within a course's
 * open holes and to move between the two open courses only.
 */
package SelbeMex;

import static org.junit.Assert.*;

import org.junit.Test;

public class HoleSelectTest extends GameDriver {

    static void move(int key, int world, int hole) {
        press(key, "course " + world + " hole " + hole, () -> MainPRG.menuIndex == world && game.menuCursor == hole);
    }

    @Test
    public void cursorStaysOnOpenHoles() throws Exception {
        startGame();
        // Holes 1 to 3 get -1, 0 and 1; the rest keep save()'s 0x7f, and the test expects hole
        // index 3 as the last reachable.
        storeSave(5, -1, 0, 1);
        toMenu();
        press(FIRE, "hole select", () -> game.inLevelSelect);
        move(RIGHT, 0, 1);
        move(RIGHT, 0, 2);
        move(RIGHT, 0, 3);
        move(RIGHT, 0, 0);
        move(LEFT, 0, 3);
        move(DOWN, 1, 0);
        move(DOWN, 0, 0);
        move(UP, 1, 0);
        assertFalse(game.levelUnlocked(2));
        move(LEFT, 1, 0);
        press(FIRE, "player select", () -> game.inCharacterSelect);
        // Course 1, hole 0 is hole 1 * 12 + 0 + 1 = 13.
        assertEquals(13, MainPRG.levelNumber);
    }
}

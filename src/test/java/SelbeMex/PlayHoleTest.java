/*
 * Plays hole 1 with player 1 by steering each shot's landing onto the pin tile, then checks the
 * closing message, the saved score and that hole 2 opens.
 */
package SelbeMex;

import static org.junit.Assert.*;

import org.junit.Test;

public class PlayHoleTest extends GameDriver {

    /**
     * The test's landing estimate: ball x plus the remaining flight steps of the aimed shot.
     */
    static int landing() {
        return MainPRG.ballX + MainPRG.stepsLeft;
    }

    @Test
    public void holeOneIsPlayedToThePinAndTheScoreSaved() throws Exception {
        startGame();
        toMenu();
        toFirstHole();
        // Row 17 of 16-pixel tiles, in pixels.
        assertEquals(17 * 16, MainPRG.ballY);
        int pinX = 0;
        for (int x = 0; x < game.level.mapWidth; x++)
            for (int y = 0; y < game.level.mapHeight; y++)
                if (game.level.map[0][x][y] == 14) pinX = x * 16;
        final int pin = pinX;
        // State 2 is taken as too many strokes and 1 as holed.
        while (MainPRG.gameState != 1) {
            assertNotEquals("too many strokes", 2, MainPRG.gameState);
            waitFor("aiming", () -> MainPRG.gameState == -3 || MainPRG.gameState == 1 || MainPRG.gameState == 2);
            if (MainPRG.gameState != -3) continue;
            System.out.println("stroke " + MainPRG.strokes + " at " + MainPRG.ballX + "," + MainPRG.ballY + " club " + MainPRG.clubIndex + " pin " + pin);
            // On surface 0 no aiming is done: the test only waits for the game to take the putt.
            if (game.ballSurface() == 0) {
                waitFor("the putt", () -> MainPRG.gameState != -3);
                continue;
            }
            // Aims until the landing is within pin + 2 to pin + 14, inside the pin's tile, or
            // power hits the club's limit (right) or 10 (left).
            if (landing() < pin + 2)
                press(RIGHT, "the aim on the pin", () -> landing() >= pin + 2
                    || MainPRG.power == game.powerLimit(MainPRG.clubIndex));
            else if (landing() > pin + 14)
                press(LEFT, "the aim on the pin", () -> landing() <= pin + 14 || MainPRG.power == 10);
            final int want = MainPRG.power;
            press(FIRE, "the swing meter", () -> MainPRG.gameState == -2);
            // Waits until the meter reaches about the chosen power, one below it, before the
            // second FIRE.
            waitFor("the meter", () -> game.lastStep + 10 >= want - 1);
            press(FIRE, "the swing", () -> MainPRG.gameState == -1);
            waitFor("the flight", () -> MainPRG.gameState == 0 || MainPRG.gameState == 1);
            waitFor("the ball to stop", () -> MainPRG.gameState != 0);
        }
        assertTrue(game.hintText.startsWith(line(58) + " "));
        // Save byte 0 is hole 1's score, strokes minus par.
        assertEquals(MainPRG.strokes - MainPRG.par, game.getSaveByte(0));
        assertTrue(game.isLevelOpen(2));
    }
}

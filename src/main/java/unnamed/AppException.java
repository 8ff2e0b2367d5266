package unnamed;

/**
 * Thrown to leave the game loops, e.g. when Quit is chosen in the pause menu.
 */
public class AppException extends Exception {
}

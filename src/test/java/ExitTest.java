/*
 * Checks that choosing Exit in the main menu sets running to false and lets the canvas's game
 * thread finish.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ExitTest {
    @Test
    public void exitInTheMainMenuEndsTheGameLoopAndTheMidlet() {
        final GameCanvas c = Harness.canvas();
        Harness.press(-1); // up from "New game" wraps to "Exit"
        Harness.press(-5);
        assertTrue(Harness.waitFor(new Harness.Condition() {
            public boolean holds() {
                return !c.thread.isAlive();
            }
        }, 5000));
        assertFalse(c.running);
    }
}

import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
    @Test
    public void theMidletOpensTheMainMenuAndNewGameLoadsLevelOne() {
        GameCanvas c = Harness.canvas();
        assertTrue(GameCanvas.inSubMenu);
        assertNotNull(c.menu);
        Harness.newGame();
        assertEquals(1, Settings.level);
        assertFalse(GameCanvas.inSubMenu);
        assertTrue(c.levelReady);
        assertNull(c.messageLines);
        assertEquals(100, c.totalSteps > 0 ? 100 * c.progressSteps / c.totalSteps : 0);
    }
}

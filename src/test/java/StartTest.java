import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest {
    @Test
    public void theMidletOpensTheMainMenuAndNewGameLoadsLevelOneWhereAHeldKeyWalks() {
        final GameCanvas c = Harness.canvas();
        assertTrue(GameCanvas.inSubMenu);
        assertNotNull(c.menu);
        Settings.hintsOn = false; // no hint box stops the walk
        Harness.press('5'); // "New game", pressed and released
        assertTrue(Harness.waitFor(new Harness.Condition() {
            public boolean holds() {
                return !GameCanvas.inSubMenu && c.levelReady;
            }
        }, 10000));
        assertEquals(1, Settings.level);
        assertNull(c.messageLines);
        // 100 only when loading has finished; zero total steps give 0 and fail.
        assertEquals(100, c.totalSteps > 0 ? 100 * c.progressSteps / c.totalSteps : 0);
        // the loading bar, half done: its progress stands out against the rest of the bar
        Image bar = Image.createImage(c.getWidth(), c.getHeight());
        int progress = c.barProgress;
        c.barProgress = c.barWidth / 2;
        c.drawLoadingBar(bar.getGraphics());
        // Restores the progress, as the drawing above only tests the colours.
        c.barProgress = progress;
        int[] px = new int[2];
        // The middle row of the bar, which is drawn barX above the bottom edge.
        int row = c.getHeight() - c.barX - c.barHeight / 2;
        bar.getRGB(px, 0, 1, c.barX + c.barWidth / 4, row, 1, 1);
        bar.getRGB(px, 1, 1, c.barX + c.barWidth * 3 / 4, row, 1, 1);
        // Green channel: the filled quarter is brighter than the empty three-quarter, which is
        // still non-zero.
        assertTrue((px[0] >> 8 & 0xff) > (px[1] >> 8 & 0xff) && (px[1] >> 8 & 0xff) > 0);
        final int x = GameCanvas.unitData[1][0], y = GameCanvas.unitData[2][0];
        c.keyPressed('2'); // held: the player walks on, more than one step (16)
        boolean walks = Harness.waitFor(new Harness.Condition() {
            public boolean holds() {
                return Math.abs(GameCanvas.unitData[1][0] - x) + Math.abs(GameCanvas.unitData[2][0] - y) > 16;
            }
        }, 2000);
        // Released before the assert, so a failure never leaves the key held.
        c.keyReleased('2');
        assertTrue(walks);
    }
}

import org.microemu.app.Headless;

/** Starts the MIDlet once in MicroEmulator's headless host and drives its canvas as the player's keys do. */
final class Harness {
    /**
     * One emulator per JVM, shared by every test class.
     */
    private static GameCanvas canvas;

    static synchronized GameCanvas canvas() {
        if (canvas == null) {
            Thread host = new Thread(new Runnable() {
                public void run() {
                    // RMS records are kept in memory, so no progress from an earlier run is
                    // loaded.
                    Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "GameMidlet"});
                }
            });
            // A daemon thread, so the emulator does not keep the JVM alive after the tests.
            host.setDaemon(true);
            host.start();
            waitFor(new Condition() {
                public boolean holds() {
                    return GameMidlet.canvas != null && GameMenu.ready && GameCanvas.inSubMenu && GameMidlet.canvas.menu != null
                            && GameMidlet.canvas.levelReady;
                }
            }, 20000);
            canvas = GameMidlet.canvas;
        }
        return canvas;
    }

    interface Condition {
        boolean holds();
    }

    static boolean waitFor(Condition c, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            try {
                if (c.holds()) {
                    return true;
                }
            } catch (RuntimeException e) {
                // state in flux while the game thread works
            }
            sleep(20);
        }
        // One last check at the deadline.
        return c.holds();
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    /** One tap of a key: pressed until the game or the menu has handled it, then released. */
    static void press(int key) {
        final GameCanvas c = canvas();
        c.keyPressed(key);
        waitFor(new Condition() {
            public boolean holds() {
                // The menu and the game each keep their own keyHandled.
                return GameCanvas.inSubMenu ? c.menu.keyHandled : c.keyHandled;
            }
        }, 1000);
        // Held briefly after it has been handled, so the release clears it at once.
        sleep(30);
        c.keyReleased(key);
        sleep(30);
    }

    /** "New game" from the main menu: level 1 loads and its start message is paged away with 5. */
    static GameCanvas newGame() {
        final GameCanvas c = canvas();
        press(-5);
        waitFor(new Condition() {
            public boolean holds() {
                return !GameCanvas.inSubMenu && c.levelReady && c.messageLines != null;
            }
        }, 10000);
        closeMessage();
        return c;
    }

    /** Pages the message box with 5 until it is gone. */
    static void closeMessage() {
        final GameCanvas c = canvas();
        // At most 10 pages.
        for (int i = 0; i < 10 && c.messageLines != null; i++) {
            sleep(300);
            press('5');
            waitFor(new Condition() {
                public boolean holds() {
                    return c.messageLines == null;
                }
            }, 1500);
        }
    }

    /** Waits until a level is loaded and in play, its start message paged away. */
    static void waitLevel(final GameCanvas c) {
        org.junit.Assert.assertTrue(waitFor(new Condition() {
            public boolean holds() {
                return !GameCanvas.inSubMenu && !c.endRequested && c.levelReady;
            }
        }, 10000));
        sleep(300);
        closeMessage();
    }

    /** The level afresh: "restart level" in the pause menu, or 5 on the end-of-level banner. */
    static void restartLevel(final GameCanvas c) {
        if (c.endRequested) {
            org.junit.Assert.assertTrue(waitFor(new Condition() {
                public boolean holds() {
                    // The banner must be drawn before 5 is taken as the restart key.
                    return c.barDrawn;
                }
            }, 5000));
        } else {
            press(35);
            // Item 5 of the pause menu is "restart level".
            c.menuSelection = 5;
        }
        press('5');
        sleep(300);
        org.junit.Assert.assertTrue(waitFor(new Condition() {
            public boolean holds() {
                return c.levelReady && !c.endRequested;
            }
        }, 10000));
        waitFor(new Condition() {
            public boolean holds() {
                // The wait's result is ignored, and closeMessage does nothing when no message
                // shows.
                return c.messageLines != null; // the start message shows on the first starts only
            }
        }, 1000);
        closeMessage();
    }
}

/*
 * Drives the game's menus through Phone. Each test runs its steps on the host's event thread with
 * play, paints frames by hand and sends keys with press, then checks the canvas's screenState,
 * subState, menuSel and pageIndex, or pixels of the painted screen. Timed screens are skipped by
 * moving canvas.startTime back instead of waiting.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 1 to 6: start, main menu, help, about, settings and exit. */
public class MenuTest {
    private final Phone phone;
    private final FightCanvas canvas;

    /**
     * JUnit builds a fresh instance for each test, so each test starts the game again in its own
     * Phone.
     */
    public MenuTest() throws Exception {
        phone = new Phone();
        canvas = phone.canvas;
    }

    @Test
    public void logosThenTitleThenWipeIntoMenu() throws Throwable {
        phone.play(() -> {
            // startTime set to now makes the first frame show the first logo.
            canvas.startTime = System.currentTimeMillis();
            phone.frames(1);
            assertEquals("logo1", 0x283c78, phone.pixel(88, 104));
            // Moving startTime back 1600 ms, and later 1500 more, skips each logo's time without
            // waiting; the sampled pixel tells the two logos apart.
            canvas.startTime -= 1600;
            phone.frames(2);
            assertEquals("logo2", 0x78283c, phone.pixel(88, 104));
            canvas.startTime -= 1500;
            phone.frames(2);
            // screenState 1 with subState -1 is the title.
            assertEquals(1, canvas.screenState);
            assertEquals(-1, canvas.subState);
            phone.press(Phone.KICK);
            assertEquals("any key starts the wipe", -2, canvas.subState);
            // The wipe is still running after ten frames and ends on the eleventh, which is why
            // toMenu paints 11.
            phone.frames(10);
            assertEquals(-2, canvas.subState);
            phone.frames(1);
            assertEquals("main menu", 0, canvas.subState);
        });
    }

    @Test
    public void menuRowsWrapAndOpen() throws Throwable {
        phone.play(() -> {
            phone.toMenu();
            // From row 0, up wraps to the last row, 4, and down wraps back to 0.
            phone.press(Phone.UP);
            assertEquals(4, canvas.menuSel);
            phone.press(Phone.DOWN);
            assertEquals(0, canvas.menuSel);
            phone.press(Phone.DOWN);
            // Row 1 opens help, subState 2.
            phone.press(Phone.FIRE);
            assertEquals("help", 2, canvas.subState);
            // Soft right returns to the menu; down to row 2 and soft left open about, so soft left
            // also selects.
            phone.press(Phone.SOFT_RIGHT);
            phone.press(Phone.DOWN);
            phone.press(Phone.SOFT_LEFT);
            assertEquals("about", 3, canvas.subState);
        });
    }

    @Test
    public void helpTurnsPagesAndReturns() throws Throwable {
        phone.play(() -> {
            phone.toMenu();
            phone.press(Phone.DOWN);
            phone.press(Phone.FIRE);
            phone.press(Phone.DOWN);
            phone.press(Phone.FIRE);
            // In help, down, fire and soft left each turn a page forward, from 0 to 3, and up
            // turns one back.
            phone.press(Phone.SOFT_LEFT);
            assertEquals(3, canvas.pageIndex);
            phone.press(Phone.UP);
            assertEquals(2, canvas.pageIndex);
            // Counts the newlines in helpText; at five lines a page, (lines - 1) / 5 is the last
            // page, so 23 newlines give page 4.
            int lines = canvas.helpText.length() - canvas.helpText.replace("\n", "").length();
            for (int i = 0; i < 20; i++) {
                phone.press(Phone.DOWN);
            }
            phone.frames(1);
            assertEquals("stays on the last page", (lines - 1) / 5, canvas.pageIndex);
            phone.press(Phone.SOFT_RIGHT);
            assertEquals(0, canvas.subState);
        });
    }

    @Test
    public void aboutShowsItsOnePageAndReturns() throws Throwable {
        phone.play(() -> {
            phone.toMenu();
            canvas.menuSel = 2;
            phone.press(Phone.FIRE);
            assertEquals(3, canvas.subState);
            phone.frames(1);
            assertEquals("page background", 0xf2e9c0, phone.pixel(150, 120));
            // Down on about's single page leaves pageIndex at 0.
            phone.press(Phone.DOWN);
            phone.frames(1);
            assertEquals(0, canvas.pageIndex);
            phone.press(Phone.SOFT_RIGHT);
            assertEquals(0, canvas.subState);
        });
    }

    @Test
    public void settingsToggleSoundAndReturn() throws Throwable {
        phone.play(() -> {
            phone.toMenu();
            List<String> music = phone.recordMusic();
            canvas.menuSel = 3;
            phone.press(Phone.FIRE);
            assertEquals(4, canvas.subState);
            // Soft left toggles sound; turning it off makes the game call stop on the recording
            // player, seen after one frame.
            phone.press(Phone.SOFT_LEFT);
            assertFalse(canvas.soundOn);
            phone.frames(1);
            assertTrue("off stops the music", music.contains("stop"));
            phone.press(Phone.SOFT_LEFT);
            assertTrue(canvas.soundOn);
            // Soft right leaves settings for the main menu, screenState 1, subState 0.
            phone.press(Phone.SOFT_RIGHT);
            assertEquals(1, canvas.screenState);
            assertEquals(0, canvas.subState);
        });
    }

    @Test
    public void exitStopsMusicAndDestroysTheMidlet() throws Throwable {
        // An array, so the lambda can hand the recorded list back out of play.
        final List<String>[] music = new List[1];
        phone.play(() -> {
            phone.toMenu();
            music[0] = phone.recordMusic();
            canvas.menuSel = 4;
            phone.press(Phone.FIRE);
            phone.frames(1);
        });
        assertFalse(FightCanvas.running);
        assertTrue(music[0].contains("stop"));
        // instance may clear only after play returns, so it is polled for up to about two seconds.
        for (int i = 0; i < 100 && king_Of_The_Fight.instance != null; i++) {
            Thread.sleep(20);
        }
        assertNull("destroyApp ran", king_Of_The_Fight.instance);
        // The host's current MIDlet is no longer this game.
        assertNotSame("the host closed it", phone.midlet, MIDletBridge.getCurrentMIDlet());
        // running is static: the earlier tests' canvas loops end too; let them, before a new start
        Thread.sleep(200);
    }
}

/*
 * Runs the game inside a Phone harness: each test body runs through phone.play and moves the game
 * on with frames, press, until and live. The tests mostly check FightCanvas and Fighter fields and
 * screen pixels. Some steps read or write private fields by name through Phone.get and Phone.set,
 * to shorten a round or fill a gauge. Most tests reach a live fight through toMenu, toSelect and
 * toFight in that order. A few call Fighter methods such as reset and update directly between
 * presses.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 7 to 16 through the real FightCanvas: the select screen, the fight and the pause menu. */
public class FightTest {
    private final Phone phone;
    private final FightCanvas canvas;

    /**
     * JUnit 4 makes a new instance for each test method, so each test gets its own Phone and
     * starts from the game's opening state.
     */
    public FightTest() throws Exception {
        phone = new Phone();
        canvas = phone.canvas;
    }

    /**
     * Each step expects the screen the step before it leaves, so the order menu, select, fight
     * must be kept.
     */
    private void toFight() {
        phone.toMenu();
        phone.toSelect();
        phone.toFight();
    }

    /** Ends the live round: the loser's health below zero, or the clock run down with less health. */
    private void endRound(Fighter loser, boolean onTime) throws Exception {
        // Below zero is the knockout case: Fighter.update sets such a fighter to DOWN and ignores
        // its keys. At 20 the loser has less health than an unhurt opponent's MAX_HEALTH of 100.
        Phone.set(loser, "health", (short) (onTime ? 20 : -1));
        if (onTime) {
            // Setting the clock's two digits to 0 and 1 leaves it one step from zero, so the
            // callers' short waits see the time run out.
            short[] clock = (short[]) Phone.get(canvas, "roundDigits");
            clock[0] = 0;
            clock[1] = 1;
        }
    }

    @Test
    public void selectScreenShowsIconsAndPortraitAndBuildsTheChosenFighter() throws Throwable {
        phone.play(() -> {
            phone.toMenu();
            phone.toSelect();
            phone.frames(1);
            // Each slot's colour is checked against one fixed pixel, which tells which role's icon
            // was drawn there.
            assertEquals("icon of role 0 in the top slot", 0xc83232, phone.pixel(105, 25));
            assertEquals("icon of role 1 in the left slot", 0x325ad2, phone.pixel(67, 62));
            // Fighter.drawIcon centres the portrait on 28, 173 inside the clip of the lower-left
            // panel, so this pixel shows the portrait once one is drawn.
            assertEquals("no portrait before the selection moves", 0x3c3250, phone.pixel(28, 173));
            phone.press(Phone.LEFT);
            phone.frames(1);
            assertEquals(1, canvas.selectedChar);
            assertEquals("portrait of role 1", 0x325ad2, phone.pixel(28, 173));
            phone.press(Phone.RIGHT);
            phone.frames(1);
            assertEquals(3, canvas.selectedChar);
            assertEquals("portrait of role 3", 0xd2aa28, phone.pixel(28, 173));
            // Confirming the choice gives player one the selected role, which picks the image
            // files by role + 1, and gives player two the current rosterIndex.
            phone.press(Phone.SOFT_LEFT);
            assertEquals(3, role(phone.playerOne()));
            assertEquals("player two is rosterIndex", 0, role(phone.playerTwo()));
            phone.live();
        });
    }

    @Test
    public void roundStartsWithStageIntroAndCountdown() throws Throwable {
        phone.play(() -> {
            phone.toMenu();
            phone.toSelect();
            phone.press(Phone.FIRE);
            phone.until(() -> canvas.subState == 5, 200);
            Fighter one = phone.playerOne();
            Fighter two = phone.playerTwo();
            for (Image layer : (Image[]) Phone.get(canvas, "backgroundImages")) {
                assertNotNull(layer);
            }
            assertNotNull("the countdown", canvas.wordImage);
            phone.live();
            assertNull(canvas.wordImage);
            // Fighter.moveBy never places a body closer than MARGIN, 16, to a side, so both
            // fighters end up pressed against their edges.
            assertEquals("each backed off to its side", Fighter.MARGIN, one.getX());
            assertEquals(FightCanvas.screenWidth - Fighter.MARGIN, two.getX());
            assertEquals(Fighter.MAX_HEALTH, two.getHealth());
            short[] clock = (short[]) Phone.get(canvas, "roundDigits");
            assertEquals(9, clock[0]);
            assertEquals(9, clock[1]);
        });
    }

    /** From the round's start places, holds the keys for one live frame: player one's action. */
    private byte act(int... keys) throws Exception {
        phone.press(keys);
        return phone.playerOne().getAction();
    }

    /** Both fighters back at the round's start places, and no taps counted. */
    private void fresh() throws Exception {
        canvas.resetCombo();
        phone.playerOne().reset();
        phone.playerTwo().reset();
    }

    @Test
    public void playerOneMovesByKeys() throws Throwable {
        phone.play(() -> {
            toFight();
            // player one moves from the second live frame on
            phone.frames(2);
            Fighter one = phone.playerOne();
            Fighter two = phone.playerTwo();
            fresh();
            assertEquals(Fighter.WALK, act(Phone.RIGHT));
            // reset faces player one right (dir 0) and a walk step is sign() * 3, so 43 means the
            // start x is 40 plus one step of 3.
            assertEquals(43, one.getX());
            fresh();
            assertEquals(Fighter.WALK_BACK, act(Phone.LEFT));
            fresh();
            assertEquals(Fighter.CROUCH, act(Phone.DOWN));
            fresh();
            assertEquals(Fighter.PUNCH, act(Phone.PUNCH));
            fresh();
            assertEquals(Fighter.KICK, act(Phone.KICK));
            fresh();
            assertEquals(Fighter.LOW_PUNCH, act(Phone.DOWN, Phone.PUNCH));
            fresh();
            assertEquals(Fighter.LOW_KICK, act(Phone.DOWN, Phone.KICK));
            fresh();
            assertEquals(Fighter.JUMP, act(Phone.UP));
            phone.frames(2);
            assertTrue(one.getY() < canvas.groundY);
            // reset left armed set and a jump does not clear it, so a kick during the jump's
            // cooldown turns it into AIR_KICK.
            assertEquals(Fighter.AIR_KICK, act(Phone.KICK));
            fresh();
            // The first RIGHT is the first tap; the second press while held sets combo, which
            // makes RUN and spends the taps through comboUsed.
            phone.press(Phone.RIGHT);
            assertEquals(Fighter.RUN, act(Phone.RIGHT));
            assertFalse("the taps are spent", canvas.comboReady);
            fresh();
            phone.press(Phone.LEFT);
            assertEquals(Fighter.BACKDASH, act(Phone.LEFT));
            fresh();
            phone.press(Phone.DOWN);
            assertEquals(Fighter.SPECIAL1, act(Phone.DOWN, Phone.PUNCH));
            fresh();
            phone.press(Phone.DOWN);
            assertEquals(Fighter.SPECIAL2, act(Phone.DOWN, Phone.KICK));
            fresh();
            // Player two starts a punch, so foe.isFront() is true and holding back gives GUARD
            // instead of WALK_BACK.
            two.update(0, canvas.keyPunch, false);
            assertEquals(Fighter.GUARD, act(Phone.LEFT));
            fresh();
            two.update(0, canvas.keyPunch, false);
            assertEquals(Fighter.LOW_GUARD, act(Phone.DOWN));
            fresh();
            // With power at MAX_POWER the down double tap plus kick picks SUPER instead of
            // SPECIAL2, and the power is zeroed.
            Phone.set(one, "power", Fighter.MAX_POWER);
            phone.press(Phone.DOWN);
            assertEquals(Fighter.SUPER, act(Phone.DOWN, Phone.KICK));
            assertEquals("the super's start freezes play", 30, canvas.phaseTimer);
        });
    }

    @Test
    public void cpuClosesInAndAttacksAnIdlePlayer() throws Throwable {
        phone.play(() -> {
            toFight();
            Fighter one = phone.playerOne();
            Fighter two = phone.playerTwo();
            int start = two.getX();
            boolean attacked = false;
            // The loop stops at the first damage, or after 1000 frames.
            for (int i = 0; i < 1000 && one.getHealth() == Fighter.MAX_HEALTH; i++) {
                phone.frames(1);
                // An attack lasts only a few frames, so whether one happened is collected over
                // every frame.
                attacked |= two.isFront();
            }
            assertTrue("closed in", two.getX() < start);
            assertTrue(attacked);
            assertTrue("hurt the player", one.getHealth() < Fighter.MAX_HEALTH);
        });
    }

    @Test
    public void hitCostsHealthAndKnockoutEndsTheRound() throws Throwable {
        phone.play(() -> {
            toFight();
            Fighter one = phone.playerOne();
            Fighter two = phone.playerTwo();
            for (int i = 0; i < 1000 && two.getHealth() == Fighter.MAX_HEALTH; i++) {
                // A punch reaches when the gap is at most 2 * BODY + 22 = 46. Player one walks 3 a
                // frame until the gap is under 44, then punches.
                int key = two.getX() - one.getX() < 44 ? Phone.PUNCH : Phone.RIGHT;
                act(key);
            }
            // The punch row of ATTACKS deals 4, so 100 becomes 96.
            assertEquals(Fighter.MAX_HEALTH - 4, two.getHealth());
            assertEquals("hit-stop", 3, canvas.subState);
            assertEquals("the punch freezes 2 frames", 2, canvas.phaseTimer);
            phone.frames(1);
            // Player two's bar starts at 112 and fills from its right end. 96 * 60 / 100 = 57
            // (integer division), so yellow starts at 115 and x 113 shows the dark red background.
            assertEquals("the lost health shows on the bar", 0x800000, phone.pixel(113, 19));
            // With health below zero the fighter is knocked out and lies DOWN until reset.
            Phone.set(two, "health", (short) -1);
            phone.until(() -> canvas.subState == 6, 80);
            phone.frames(1);
            assertEquals(Fighter.DOWN, two.getAction());
            // Row 0 of roundWinGrid counts player one's rounds; the tests below use row 1 for
            // player two.
            assertEquals(1, canvas.roundWinGrid[0][0]);
            assertEquals(1, canvas.roundResult);
            phone.live();
            // The next round's reset brings player two back to MAX_HEALTH, while player one's won
            // round stays counted.
            assertEquals("the next round", Fighter.MAX_HEALTH, two.getHealth());
            assertEquals(1, canvas.roundWinGrid[0][0]);
        });
    }

    @Test
    public void timeUpGivesTheRoundToMoreHealth() throws Throwable {
        phone.play(() -> {
            toFight();
            // Player two is left with 20 against player one's full health, so time up gives player
            // one the round.
            endRound(phone.playerTwo(), true);
            phone.until(() -> canvas.subState == 11, 60);
            phone.until(() -> canvas.subState == 12, 40);
            phone.frames(1);
            assertEquals(1, canvas.roundWinGrid[0][0]);
            assertEquals(0, canvas.roundWinGrid[1][0]);
            assertEquals(1, canvas.roundResult);
        });
    }

    @Test
    public void matchEndsBringTheNextOpponentOrTheTitle() throws Throwable {
        phone.play(() -> {
            toFight();
            Fighter first = phone.playerTwo();
            // With one round already marked won, this knockout completes the match.
            canvas.roundWinGrid[0][0] = 1;
            endRound(first, false);
            phone.until(() -> canvas.screenState == 3, 100);
            phone.live();
            assertEquals(1, canvas.rosterIndex);
            assertEquals(1, role(phone.playerTwo()));
            assertEquals("a new match", 0, canvas.roundWinGrid[0][0]);
            // the last opponent beaten
            canvas.rosterIndex = 3;
            canvas.roundWinGrid[0][0] = 1;
            endRound(phone.playerTwo(), false);
            phone.until(() -> canvas.screenState == 1 && canvas.subState == 0, 300);
            assertEquals(0, canvas.rosterIndex);
            // Leaving the fight unloads the fighters, so the canvas has no player one.
            assertNull(phone.playerOne());
            // player one's loss
            phone.toSelect();
            phone.toFight();
            // This time player two has the marked round, so player one's knockout loses the match
            // and also resets the roster.
            canvas.roundWinGrid[1][0] = 1;
            endRound(phone.playerOne(), false);
            phone.until(() -> canvas.screenState == 1 && canvas.subState == 0, 300);
            assertEquals(0, canvas.rosterIndex);
        });
    }

    @Test
    public void matchWonOnTimeEndsTheGameOnlyAfterTheFourthOpponent() throws Throwable {
        phone.play(() -> {
            toFight();
            // Starting at index 2 checks that a win on time moves on to the fourth opponent and
            // only the next win ends the game.
            canvas.rosterIndex = 2;
            canvas.roundWinGrid[0][0] = 1;
            endRound(phone.playerTwo(), true);
            phone.until(() -> canvas.screenState == 3, 200);
            phone.live();
            assertEquals(3, canvas.rosterIndex);
            assertEquals(3, role(phone.playerTwo()));
            canvas.roundWinGrid[0][0] = 1;
            endRound(phone.playerTwo(), true);
            phone.until(() -> canvas.screenState == 1, 200);
            assertEquals(0, canvas.rosterIndex);
        });
    }

    @Test
    public void pauseMenuWrapsActsAndReturnsToTheMainMenu() throws Throwable {
        phone.play(() -> {
            toFight();
            phone.press(Phone.SOFT_LEFT);
            assertEquals(1, canvas.subState);
            // The selection wraps: up from the first entry goes to the last, index 3, and down
            // from there goes back to 0.
            phone.press(Phone.UP);
            assertEquals(3, canvas.subMenuSel);
            phone.press(Phone.DOWN);
            assertEquals(0, canvas.subMenuSel);
            phone.press(Phone.SOFT_RIGHT);
            assertEquals("resumed", 0, canvas.subState);
            phone.press(Phone.SOFT_LEFT);
            phone.press(Phone.DOWN);
            phone.press(Phone.FIRE);
            assertEquals("help", 2, canvas.subState);
            phone.press(Phone.SOFT_RIGHT);
            assertEquals(1, canvas.subState);
            phone.press(Phone.DOWN);
            phone.press(Phone.DOWN);
            // SOFT_LEFT on this entry switches the music off instead of leaving the menu.
            phone.press(Phone.SOFT_LEFT);
            assertFalse("music off", canvas.soundOn);
            phone.press(Phone.UP);
            phone.press(Phone.FIRE);
            phone.until(() -> canvas.screenState == 1 && canvas.subState == 0, 100);
            assertNull("the fight is unloaded", phone.playerOne());
        });
    }

    @Test
    public void musicPlaysOnlyInLivePlayWithSoundOn() throws Throwable {
        phone.play(() -> {
            // The music is already loaded when the canvas is built, before any fight starts.
            assertTrue("music.mid is read", canvas.musicPlayer.getState() >= Player.REALIZED);
            toFight();
            // From here recordMusic lists each start and stop the music player is given, in order.
            List<String> music = phone.recordMusic();
            phone.frames(1);
            assertTrue(music.remove("start"));
            phone.press(Phone.SOFT_LEFT);
            music.clear();
            phone.frames(2);
            // The pause menu stops the music, and it must not start again while paused.
            assertTrue("paused", music.contains("stop") && !music.contains("start"));
            phone.press(Phone.UP);
            phone.press(Phone.FIRE);
            // After the music is switched off and play resumes, live frames must not start it.
            phone.press(Phone.SOFT_RIGHT);
            music.clear();
            phone.frames(5);
            assertFalse("sound off", music.contains("start"));
            canvas.hideNotify();
            assertTrue("hidden", music.contains("stop"));
        });
    }

    @Test
    public void hostPauseKeepsTheScreenAndHidingPausesTheFight() throws Throwable {
        final Display display = Display.getDisplay(phone.midlet);
        phone.play(() -> {
            toFight();
            // The host pauses the MIDlet and shows another screen over the canvas, as an incoming
            // call would.
            MIDletBridge.getMIDletAccess(phone.midlet).pauseApp();
            display.setCurrent(new Form("call"));
        });
        // the host hides the canvas two events later
        phone.play(() -> { });
        phone.play(() -> {
            assertEquals("hidden in a fight: the pause menu", 1, canvas.subState);
            MIDletBridge.getMIDletAccess(phone.midlet).startApp();
        });
        phone.play(() -> { });
        phone.play(() -> {
            assertSame(canvas, display.getCurrent());
            assertEquals(2, canvas.screenState);
            // hidden while the won round's bars slide in: the round is counted once
            phone.press(Phone.SOFT_RIGHT);
            endRound(phone.playerTwo(), false);
            phone.until(() -> canvas.subState == 7, 100);
            display.setCurrent(new Form("call"));
        });
        phone.play(() -> { });
        phone.play(() -> display.setCurrent(canvas));
        phone.play(() -> { });
        phone.play(() -> {
            phone.press(Phone.SOFT_RIGHT);
            phone.frames(40);
            // The round won while hidden counts in the first column only and is not counted a
            // second time.
            assertEquals(1, canvas.roundWinGrid[0][0]);
            assertEquals(0, canvas.roundWinGrid[0][1]);
            phone.live();
            assertEquals(Fighter.MAX_HEALTH, phone.playerTwo().getHealth());
        });
    }

    /**
     * role is a byte field, so the value read back is a Byte.
     */
    private static int role(Fighter fighter) throws Exception {
        return ((Byte) Phone.get(fighter, "role")).intValue();
    }
}

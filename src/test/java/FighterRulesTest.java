/*
 * Checks the fight rules on Fighter objects built against the canvas of one running game. Each
 * test places fighters on the canvas's ground line and drives them with key masks, through update
 * for a player or setTarget then tick for the CPU. It then calls engage so contact is resolved,
 * and reads the result through getters or through Phone.get and Phone.set, which reach private
 * fields by reflection. All tests share the one canvas set in start, so a test that relies on
 * scrollX or comboReady sets it first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the fight rests on, with fighters built on the running game's canvas and driven the
 * way drawPlayerOne and drawPlayerTwo drive them: update or tick, then engage.
 */
public class FighterRulesTest {
    /**
     * Shared by every test and set once, because building a Phone launches the whole game in the
     * headless host.
     */
    private static FightCanvas canvas;
    /**
     * The canvas's groundY, used as the y of every fighter built here so each starts on the floor.
     */
    private static int ground;

    @BeforeClass
    public static void start() throws Exception {
        // Phone's constructor polls the display up to 200 times, 20 ms apart, for a FightCanvas;
        // if none appears, canvas stays null.
        canvas = new Phone().canvas;
        ground = canvas.groundY;
    }

    /** Player one at x1 facing player two, the CPU, at x2; each has seen the other. */
    private static Fighter[] pair(int x1, int x2) {
        // The boolean picks the CPU, false here and true for two; the 0 is the role, which guards
        // varies.
        Fighter one = new Fighter(canvas, 0, false, x1, ground);
        Fighter two = new Fighter(canvas, 0, true, x2, ground);
        one.engage(two);
        two.engage(one);
        return new Fighter[] {one, two};
    }

    /**
     * Player one attacks with held and pressed while player two holds twoHeld, until the attack
     * lands, is guarded or ends: the stance it showed, 1 landed, 3 guarded, 0 missed.
     */
    private static int strike(Fighter one, Fighter two, int held, int pressed, int twoHeld) {
        // Two updates first with its held keys, so a crouch, jump or guard is already in place
        // when the attack starts.
        two.update(twoHeld, 0, false);
        // pressed is given only on this first update; the loop below passes 0, so the attack is
        // started once and then only held.
        one.update(held, pressed, false);
        // release lets a later press on this fighter count as new, since a held press does not
        // start a second attack.
        one.release();
        int stance = 0;
        // Ends after 40 frames, at the first nonzero stance, or once isFront turns false, which
        // leaves 0 as the miss result.
        for (int i = 0; i < 40 && stance == 0 && one.isFront(); i++) {
            // engage comes before getStance, so the stance read reflects contact resolved this
            // frame; both fighters then advance one frame.
            one.engage(two);
            stance = one.getStance();
            one.update(held, 0, false);
            two.update(twoHeld, 0, false);
        }
        return stance;
    }

    @Test
    public void reachAndHeightDecideTheHit() {
        // 44 apart, from 60 to 104, the punch lands; 50 apart, at 110, it does not, so its reach
        // ends between those gaps.
        Fighter[] f = pair(60, 104);
        assertEquals("in reach", 1, strike(f[0], f[1], 0, canvas.keyPunch, 0));
        // A landed punch costs 4 health.
        assertEquals(Fighter.MAX_HEALTH - 4, f[1].getHealth());
        assertEquals(Fighter.HURT, f[1].getAction());
        assertTrue("knocked back", f[1].getX() > 104);
        f = pair(60, 110);
        assertEquals("out of reach", 0, strike(f[0], f[1], 0, canvas.keyPunch, 0));
        f = pair(60, 100);
        // 40 apart keeps the punch in reach, so only two's crouch on keyDown makes it miss.
        assertEquals("the punch passes over a crouch", 0, strike(f[0], f[1], 0, canvas.keyPunch, canvas.keyDown));
        f = pair(60, 100);
        assertEquals("the low kick passes under a jump", 0,
                strike(f[0], f[1], canvas.keyDown, canvas.keyKick, canvas.keyUp));
    }

    @Test
    public void guardsBlockByHeight() {
        // Player two stands to the right of player one, so holding right is holding away from the
        // attacker.
        int back = canvas.keyRight;
        Fighter[] f = pair(60, 100);
        assertEquals("standing guard", 3, strike(f[0], f[1], 0, canvas.keyPunch, back));
        // Guarded, stance 3, the punch leaves health whole.
        assertEquals(Fighter.MAX_HEALTH, f[1].getHealth());
        assertEquals(Fighter.GUARD, f[1].getAction());
        f = pair(60, 100);
        assertEquals("the low kick beats a standing guard", 1,
                strike(f[0], f[1], canvas.keyDown, canvas.keyKick, back));
        f = pair(60, 100);
        assertEquals("crouching guard", 3, strike(f[0], f[1], canvas.keyDown, canvas.keyKick, canvas.keyDown));
        assertEquals(Fighter.LOW_GUARD, f[1].getAction());
        f = pair(60, 100);
        // keyUp and then an empty update put player one in a jump before strike presses kick,
        // which makes it the air kick.
        f[0].update(canvas.keyUp, 0, false);
        f[0].update(0, 0, false);
        assertEquals("an air kick beats a crouching guard", 1, strike(f[0], f[1], 0, canvas.keyKick, canvas.keyDown));
        f = pair(60, 100);
        // The third argument true, with down and punch, yields SPECIAL1 at once; strike then
        // presses nothing, so only that move plays.
        f[0].update(canvas.keyDown, canvas.keyPunch, true);
        assertEquals(Fighter.SPECIAL1, f[0].getAction());
        assertEquals(3, strike(f[0], f[1], 0, 0, back));
        // A guarded special still takes 3 health, where the guarded punch above took none.
        assertEquals("a special chips through", Fighter.MAX_HEALTH - 3, f[1].getHealth());
    }

    @Test
    public void aBlowBelowZeroKnocksOutUntilReset() throws Exception {
        Fighter[] f = pair(60, 104);
        // Health is a short set by reflection; at 4, the 4-point punch leaves exactly 0.
        Phone.set(f[1], "health", (short) 4);
        strike(f[0], f[1], 0, canvas.keyPunch, 0);
        assertEquals("zero is not out", Fighter.HURT, f[1].getAction());
        f = pair(60, 104);
        // At 3 the same punch leaves -1, below zero, which throws the fighter.
        Phone.set(f[1], "health", (short) 3);
        strike(f[0], f[1], 0, canvas.keyPunch, 0);
        assertEquals(-1, f[1].getHealth());
        assertEquals("thrown", Fighter.FALL, f[1].getAction());
        // 60 updates with up and punch held show that no input gets the fighter out of the fall or
        // off the ground.
        for (int i = 0; i < 60; i++) {
            f[1].update(canvas.keyUp, canvas.keyPunch, false);
        }
        assertEquals("lies, whatever is pressed", Fighter.DOWN, f[1].getAction());
        assertEquals(ground, f[1].getY());
        // A fresh attacker 30 to the left, engaged one way only; its low kick is in reach, so only
        // the lying state stops the hit.
        Fighter near = new Fighter(canvas, 0, false, f[1].getX() - 30, ground);
        near.engage(f[1]);
        assertEquals("no hit on a fighter lying down", 0, strike(near, f[1], canvas.keyDown, canvas.keyKick, 0));
        assertEquals(-1, f[1].getHealth());
        // reset restores full health and the standing action.
        f[1].reset();
        assertEquals(Fighter.MAX_HEALTH, f[1].getHealth());
        assertEquals(Fighter.STAND, f[1].getAction());
    }

    @Test
    public void hitsFillTheGaugeAndTheSuperEmptiesIt() throws Exception {
        Fighter[] f = pair(60, 104);
        // One landed punch gives the attacker 10 power and the fighter hit 5.
        strike(f[0], f[1], 0, canvas.keyPunch, 0);
        assertEquals("landed", (short) 10, Phone.get(f[0], "power"));
        assertEquals("taken", (short) 5, Phone.get(f[1], "power"));
        f = pair(60, 100);
        // Down and kick with the flag give SPECIAL2 while the gauge is short; the same input at
        // full power below gives SUPER.
        f[0].update(canvas.keyDown, canvas.keyKick, true);
        assertEquals("no super without a full gauge", Fighter.SPECIAL2, f[0].getAction());
        f = pair(60, 104);
        // 95 plus the 10 a landed hit gives would be 105; the next assert expects the gauge to
        // stop at MAX_POWER.
        Phone.set(f[0], "power", (short) 95);
        strike(f[0], f[1], 0, canvas.keyPunch, 0);
        assertEquals("full", Fighter.MAX_POWER, Phone.get(f[0], "power"));
        f = pair(60, 100);
        Phone.set(f[0], "power", Fighter.MAX_POWER);
        f[0].update(canvas.keyDown, canvas.keyKick, true);
        assertEquals(Fighter.SUPER, f[0].getAction());
        // Starting the super spends the whole gauge before it lands.
        assertEquals((short) 0, Phone.get(f[0], "power"));
        assertEquals(1, strike(f[0], f[1], 0, 0, 0));
        // The super takes 30 health.
        assertEquals(Fighter.MAX_HEALTH - 30, f[1].getHealth());
        // 20 empty updates give the fighter hit time to end up DOWN.
        for (int i = 0; i < 20; i++) {
            f[1].update(0, 0, false);
        }
        assertEquals("knocked down", Fighter.DOWN, f[1].getAction());
    }

    @Test
    public void doubleTapsRunAndBackdashAndHeldKeysDoNotRepeat() {
        Fighter one = new Fighter(canvas, 0, false, 60, ground);
        // comboReady is a canvas flag set by hand here; player one's run consumes it, and the
        // CPU's run below does not.
        canvas.comboReady = true;
        one.update(canvas.keyRight, 0, true);
        assertEquals(Fighter.RUN, one.getAction());
        assertFalse("player one's taps are spent", canvas.comboReady);
        one.update(canvas.keyRight, 0, false);
        assertEquals("runs while held", Fighter.RUN, one.getAction());
        // The two running updates carry player one from 60 to 72.
        assertEquals(72, one.getX());
        one.update(canvas.keyLeft, 0, true);
        assertEquals(Fighter.BACKDASH, one.getAction());
        one.update(0, 0, false);
        // The backdash ends at 65, 7 back from 72, and leaves a cooldown.
        assertEquals(65, one.getX());
        assertTrue(one.getCooldown() > 0);
        Fighter cpu = new Fighter(canvas, 0, true, 120, ground);
        canvas.comboReady = true;
        // The CPU, given the flag, also runs.
        cpu.update(canvas.keyLeft, 0, true);
        assertEquals(Fighter.RUN, cpu.getAction());
        assertTrue("the CPU leaves them alone", canvas.comboReady);
        one.reset();
        one.update(0, canvas.keyPunch, false);
        // After reset the punch key stays down for 11 updates, and the fighter is standing at the
        // end, not starting another punch.
        for (int i = 0; i < 10; i++) {
            one.update(0, canvas.keyPunch, false);
        }
        assertEquals("a held punch does not repeat", Fighter.STAND, one.getAction());
        // Only after release does the same key start a punch again.
        one.release();
        one.update(0, canvas.keyPunch, false);
        assertEquals(Fighter.PUNCH, one.getAction());
    }

    @Test
    public void theMarginScrollsTheCameraWithinTheStageAndBodiesNeverOverlap() {
        // With scrollX at 4 and player one walking left from 20, the camera can give only 4 before
        // it reaches 0.
        canvas.scrollX = 4;
        Fighter[] f = pair(20, 100);
        for (int i = 0; i < 5; i++) {
            f[0].update(canvas.keyLeft, 0, false);
        }
        assertEquals(Fighter.MARGIN, f[0].getX());
        assertEquals("scrolled down to 0 and no further", 0, canvas.scrollX);
        // Player two goes from 100 to 104: the 4 the stage scrolled shifts a fighter on screen by
        // 4.
        assertEquals("the other moves with the stage", 104, f[1].getX());
        canvas.scrollX = 90;
        // scrollX 90 and the fighters 24 apart; player one walks right for 30 frames, pushing two.
        f = pair(100, 124);
        for (int i = 0; i < 30; i++) {
            f[0].update(canvas.keyRight, 0, false);
            f[0].engage(f[1]);
            // After every frame the two x values stay at least two BODY widths apart.
            assertTrue(f[1].getX() - f[0].getX() >= 2 * Fighter.BODY);
        }
        assertEquals("pushed to the margin", FightCanvas.screenWidth - Fighter.MARGIN, f[1].getX());
        // The scroll rose above 90 but never past the bound 360 minus screenWidth.
        assertTrue(canvas.scrollX > 90 && canvas.scrollX <= 360 - FightCanvas.screenWidth);
    }

    @Test
    public void cpuClosesInFromEitherSide() {
        // pair gives a CPU on the right at 150; the second CPU starts on the left at 30, engaged
        // one way.
        Fighter[] f = pair(30, 150);
        Fighter player = new Fighter(canvas, 0, false, 150, ground);
        Fighter cpu = new Fighter(canvas, 0, true, 30, ground);
        cpu.engage(player);
        for (int i = 0; i < 5; i++) {
            // setTarget before each tick gives the CPU the player's current place.
            f[1].setTarget(f[0].getX(), f[0].getY());
            f[1].tick();
            cpu.setTarget(player.getX(), player.getY());
            cpu.tick();
        }
        assertTrue(f[1].getX() < 140);
        assertTrue("from the left side", cpu.getX() > 40);
    }

    @Test
    public void cpuUsesItsAttacksSpecialsAndTheSuper() throws Exception {
        // Indexed by action code, so every code reached is taken to be below 100.
        boolean[] seen = new boolean[100];
        Fighter[] f = pair(60, 100);
        // 8000 ticks give the CPU's choices room to show each listed move.
        for (int i = 0; i < 8000; i++) {
            // Player one is reset each time, so the CPU always meets a standing target.
            f[0].reset();
            // The CPU is reset only once its cooldown has run out, so a move it starts plays out;
            // past tick 5000 a reset also fills its gauge, allowing the super.
            if (f[1].getCooldown() <= 0) {
                f[1].reset();
                Phone.set(f[1], "power", i > 5000 ? Fighter.MAX_POWER : (short) 0);
            }
            f[1].setTarget(f[0].getX(), f[0].getY());
            f[1].tick();
            f[1].engage(f[0]);
            seen[f[1].getAction()] = true;
        }
        byte[] moves = {Fighter.PUNCH, Fighter.KICK, Fighter.LOW_PUNCH, Fighter.LOW_KICK,
                Fighter.SPECIAL1, Fighter.SPECIAL2, Fighter.SUPER};
        for (byte move : moves) {
            assertTrue("move " + move, seen[move]);
        }
    }

    /** How often of 400 the CPU of this role guards a punch begun in front of it. */
    private static int guards(int role) {
        // Player one at 60 and the CPU at 100, 40 apart, as in the guard tests.
        Fighter player = new Fighter(canvas, 0, false, 60, ground);
        Fighter cpu = new Fighter(canvas, role, true, 100, ground);
        cpu.engage(player);
        int guarded = 0;
        for (int i = 0; i < 400; i++) {
            player.reset();
            cpu.reset();
            // The punch starts before the CPU's tick, so that tick sees it under way.
            player.update(0, canvas.keyPunch, false);
            cpu.tick();
            if (cpu.getAction() == Fighter.GUARD) {
                guarded++;
            }
        }
        return guarded;
    }

    @Test
    public void laterCpusGuardMore() {
        int first = guards(0);
        int last = guards(3);
        // Role 0 guards more than 40 of 400 times, and role 3 at least 61 times more than role 0.
        assertTrue(first > 40);
        assertTrue(first + " then " + last, last > first + 60);
    }

    @Test
    public void cpuDoesNothingKnockedOutAndSparesAPlayerLyingDown() throws Exception {
        Fighter[] f = pair(60, 100);
        // At -1 health the CPU neither moves from 100 nor leaves DOWN over 200 ticks.
        Phone.set(f[1], "health", (short) -1);
        for (int i = 0; i < 200; i++) {
            f[1].tick();
            assertEquals(100, f[1].getX());
            assertEquals(Fighter.DOWN, f[1].getAction());
        }
        f = pair(60, 100);
        Phone.set(f[0], "health", (short) -1);
        // One update puts player one, at -1, down before the CPU acts.
        f[0].update(0, 0, false);
        for (int i = 0; i < 500; i++) {
            f[1].setTarget(f[0].getX(), f[0].getY());
            f[1].tick();
            f[1].engage(f[0]);
            // isFront is false on all 500 frames, so the CPU never attacks a player lying down.
            assertFalse(f[1].isFront());
        }
    }

    @Test
    public void roundGoesToMoreHealthAndATieToNobody() throws Exception {
        Fighter[] f = pair(40, 136);
        // playerOne and playerTwo are private canvas fields, set to this pair so updateRoundResult
        // reads their health.
        Phone.set(canvas, "playerOne", f[0]);
        Phone.set(canvas, "playerTwo", f[1]);
        // Row 1 holds player two's wins, one column per win, as the asserts below show; equal full
        // health is a tie and marks no win.
        canvas.roundWinGrid = new int[][] {{0, 0}, {0, 0}};
        canvas.updateRoundResult();
        assertEquals("tie", 0, canvas.roundResult);
        assertEquals(0, canvas.roundWinGrid[0][0] + canvas.roundWinGrid[1][0]);
        // Player one at 50 against full health: result 2, and player two's first win goes to row
        // 1, column 0.
        Phone.set(f[0], "health", (short) 50);
        canvas.updateRoundResult();
        assertEquals(2, canvas.roundResult);
        assertEquals(1, canvas.roundWinGrid[1][0]);
        // The same health again records player two's second win in the next column.
        canvas.updateRoundResult();
        assertEquals("second win", 1, canvas.roundWinGrid[1][1]);
        // Both below zero is a tie even though -1 is higher than -5.
        Phone.set(f[1], "health", (short) -5);
        Phone.set(f[0], "health", (short) -1);
        canvas.updateRoundResult();
        assertEquals("both out", 0, canvas.roundResult);
    }
}

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * One fighter on the screen, driven by player one's keys through update or by its own CPU play
 * through tick. Positions are screen coordinates: x is the middle of the body and y the feet, which
 * stand on the ground line given to the constructor and rise while jumping.
 */
public class Fighter {
    // Actions, one code each. FightCanvas fixes three of them: 4 the standing punch, 44 the super
    // move and 99 lying on the ground.
    static final byte STAND = 0;
    static final byte WALK = 1;
    static final byte WALK_BACK = 2;
    static final byte CROUCH = 3;
    static final byte PUNCH = 4;
    static final byte KICK = 5;
    static final byte LOW_PUNCH = 6;
    static final byte LOW_KICK = 7;
    static final byte JUMP = 8;
    static final byte AIR_PUNCH = 9;
    static final byte AIR_KICK = 10;
    static final byte RUN = 11;
    static final byte BACKDASH = 12;
    static final byte GUARD = 13;
    static final byte LOW_GUARD = 14;
    static final byte HURT = 15;
    static final byte SPECIAL1 = 16;
    static final byte SPECIAL2 = 17;
    static final byte GET_UP = 18;
    static final byte FALL = 19;
    static final byte SUPER = 44;
    static final byte DOWN = 99;

    static final short MAX_HEALTH = 100;
    static final short MAX_POWER = 100;
    /** Half the width of a body; two bodies are pushed apart until their middles are 24 apart. */
    static final byte BODY = 12;
    /** The closest a body comes to either side of the screen. */
    static final byte MARGIN = 16;
    static final byte JUMP_SPEED = 10;
    static final byte LIE_TIME = 14;
    /** Each action has a cell of 80 by 64 in the fight sheet: 0 to 19, then 44 and 99 as 20 and 21. */
    static final byte CELL_W = 80;
    static final byte CELL_H = 64;

    /**
     * One row per attack: the action, the first and last frame that can hit, the reach in front of
     * the body, the lowest and highest point it covers above the ground, the damage, the length in
     * frames and the forward speed. The air attacks have length 0: they last until landing, and
     * their heights count from the attacker's feet.
     */
    static final short[][] ATTACKS = {
            {PUNCH, 1, 2, 22, 40, 58, 4, 5, 0},
            {KICK, 2, 4, 30, 18, 50, 6, 8, 0},
            {LOW_PUNCH, 1, 2, 20, 14, 34, 3, 5, 0},
            {LOW_KICK, 2, 4, 32, 0, 12, 5, 9, 0},
            {AIR_PUNCH, 1, 99, 18, -10, 30, 5, 0, 0},
            {AIR_KICK, 1, 99, 24, -24, 16, 6, 0, 0},
            {SPECIAL1, 3, 9, 40, 16, 58, 12, 14, 3},
            {SPECIAL2, 4, 11, 34, 0, 80, 14, 16, 1},
            {SUPER, 6, 14, 56, 0, 90, 30, 26, 3},
    };

    private FightCanvas canvas;
    private Fighter foe;
    private Random random;
    private boolean computer;
    private byte role;
    private short startX;
    private short groundY;
    private short x;
    private short y;
    private short vx;
    private short vy;
    private byte dir;
    private byte action;
    private short cooldown;
    private short health;
    private short power;
    private byte stance;
    private int held;
    private boolean armed;
    private boolean hitDone;
    private short targetX;
    private short targetY;
    private short fxX;
    private short fxY;
    private byte fxTimer;
    private Image icon;
    private Image face;
    private Image sheet;

    public Fighter(FightCanvas canvas, int role, boolean computer, int x, int y) {
        this.canvas = canvas;
        this.role = (byte) role;
        this.computer = computer;
        startX = (short) x;
        groundY = (short) y;
        random = new Random();
        reset();
    }

    /** Select screen: loading makes index this entry's role and loads its icon. */
    public void loadStep(boolean loading, int index) {
        if (loading) {
            role = (byte) index;
            icon = loadImage("/icon");
        } else {
            icon = null;
            face = null;
        }
    }

    public Image getIcon() {
        return icon;
    }

    public void loadAssets() {
        if (face == null) {
            face = loadImage("/face");
        }
    }

    /** The portrait, in the select screen's free lower-left panel (x 0 to 56, y 138 to 208). */
    public void drawIcon(int slot, Graphics g) {
        if (face != null) {
            g.setClip(0, 138, 57, 70);
            g.drawImage(face, 28, 173, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    public void setActive(boolean active) {
        sheet = active ? loadImage("/fighter") : null;
    }

    /** The role's image: name, role + 1, ".png", through the canvas's loader (null if missing). */
    private Image loadImage(String name) {
        return canvas.loadImage(null, (new StringBuffer()).append(name).append(role + 1)
                .append(".png").toString());
    }

    public void reset() {
        health = MAX_HEALTH;
        power = 0;
        x = startX;
        y = groundY;
        vx = 0;
        vy = 0;
        dir = (byte) (computer ? 1 : 0);
        setAction(STAND, 0);
        stance = 0;
        fxTimer = 0;
        held = 0;
        armed = true;
    }

    public void setDirection(int dir) {
        this.dir = (byte) dir;
    }

    /** The opponent's position; a free fighter turns toward it. */
    public void setTarget(int x, int y) {
        targetX = (short) x;
        targetY = (short) y;
        if (cooldown <= 0 && this.y == groundY && x != this.x) {
            dir = (byte) (x > this.x ? 0 : 1);
        }
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public byte getAction() {
        return action;
    }

    public byte getStance() {
        return stance;
    }

    public int getHealth() {
        return health;
    }

    public int getCooldown() {
        return cooldown;
    }

    /** True while attacking, so the attacker is drawn over the other. */
    public boolean isFront() {
        return attack(action) != null;
    }

    public void release() {
        armed = true;
    }

    private void setAction(byte a, int length) {
        action = a;
        cooldown = (short) length;
        hitDone = false;
    }

    private int sign() {
        return dir == 0 ? 1 : -1;
    }

    static short[] attack(byte a) {
        for (int i = 0; i < ATTACKS.length; i++) {
            if (ATTACKS[i][0] == a) {
                return ATTACKS[i];
            }
        }
        return null;
    }

    /**
     * Whether the attack m is in the frames that can hit, counted from its start; an air attack
     * counts as frame 1 until it lands.
     */
    private boolean hitting(short[] m) {
        int t = m[7] > 0 ? m[7] - cooldown : 1;
        return t >= m[1] && t <= m[2];
    }

    /** The direction bits, in screen terms, toward the facing and away from it. */
    private int forward() {
        return dir == 0 ? canvas.keyRight : canvas.keyLeft;
    }

    private int back() {
        return dir == 0 ? canvas.keyLeft : canvas.keyRight;
    }

    private void startAttack(byte a) {
        short[] m = attack(a);
        armed = false;
        if (m[7] > 0) {
            setAction(a, m[7]);
            vx = (short) (sign() * m[8]);
        } else {
            setAction(a, 1);
        }
        // Actions from SPECIAL1 up are the specials and the super, made of the double tap.
        if (a >= SPECIAL1) {
            comboUsed();
        }
    }

    /** After a double-tap move player one's taps are spent; the CPU leaves them alone. */
    private void comboUsed() {
        if (!computer) {
            canvas.resetCombo();
        }
    }

    /**
     * One frame. held has the direction bits in screen terms, pressed the keyPunch and keyKick
     * bits, and combo is set while the second of two quick taps is held.
     */
    public void update(int held, int pressed, boolean combo) {
        stance = 0;
        this.held = held;
        if (fxTimer > 0) {
            fxTimer--;
        }
        if (y < groundY || vy != 0) {
            y = (short) (y - vy);
            vy--;
            if (y >= groundY) {
                y = groundY;
                vy = 0;
                vx = 0;
                if (action == FALL) {
                    setAction(DOWN, LIE_TIME);
                } else if (action == JUMP || action == AIR_PUNCH || action == AIR_KICK) {
                    setAction(STAND, 0);
                }
            }
        } else if (health < 0) {
            // knocked out: lies until reset
            action = DOWN;
            vx = 0;
        } else if (cooldown > 0 && --cooldown == 0) {
            vx = 0;
            if (action == DOWN) {
                setAction(GET_UP, 6);
            } else {
                setAction(STAND, 0);
            }
        }
        if (vx != 0) {
            moveBy(vx);
        }
        if (health < 0) {
            return;
        }
        int punchOrKick = pressed & (canvas.keyPunch | canvas.keyKick);
        boolean punch = (pressed & canvas.keyPunch) != 0;
        if (cooldown > 0) {
            // a jump may still turn into a punch or a kick
            if (action == JUMP && armed && punchOrKick != 0) {
                startAttack(punch ? AIR_PUNCH : AIR_KICK);
            }
            return;
        }
        int forward = forward();
        int back = back();
        boolean down = (held & canvas.keyDown) != 0;
        boolean foeAttacks = foe != null && foe.isFront();
        if (armed && punchOrKick != 0) {
            if (down && combo) {
                if (punch) {
                    startAttack(SPECIAL1);
                } else if (power >= MAX_POWER) {
                    power = 0;
                    startAttack(SUPER);
                } else {
                    startAttack(SPECIAL2);
                }
            } else if (down) {
                startAttack(punch ? LOW_PUNCH : LOW_KICK);
            } else {
                startAttack(punch ? PUNCH : KICK);
            }
        } else if ((held & canvas.keyUp) != 0) {
            setAction(JUMP, 1);
            vy = JUMP_SPEED;
            vx = (short) ((held & forward) != 0 ? sign() * 3 : (held & back) != 0 ? -sign() * 3 : 0);
        } else if ((held & forward) != 0) {
            if (combo && action != RUN) {
                comboUsed();
                action = RUN;
            } else if (action != RUN) {
                action = WALK;
            }
            moveBy(sign() * (action == RUN ? 6 : 3));
        } else if ((held & back) != 0) {
            if (combo) {
                comboUsed();
                setAction(BACKDASH, 6);
                vx = (short) (-sign() * 7);
            } else if (foeAttacks) {
                action = GUARD;
            } else {
                action = WALK_BACK;
                moveBy(-sign() * 2);
            }
        } else if (down) {
            action = foeAttacks ? LOW_GUARD : CROUCH;
        } else {
            action = STAND;
        }
    }

    /**
     * Moves by dx. At the margin the camera scrolls instead, as far as the stage (scrollX 0 to 360
     * - screenWidth) and the opponent's room on the other side allow; the opponent moves on the
     * screen with the stage. Past that the fighter stops at the margin.
     */
    private void moveBy(int dx) {
        int to = x + dx;
        int edge = Math.max(MARGIN, Math.min(FightCanvas.screenWidth - MARGIN, to));
        int over = to - edge;
        if (over != 0 && foe != null) {
            int room = over < 0
                    ? Math.min(canvas.scrollX, FightCanvas.screenWidth - MARGIN - foe.x)
                    : Math.min(360 - FightCanvas.screenWidth - canvas.scrollX, foe.x - MARGIN);
            int step = Math.min(Math.abs(over), Math.max(room, 0));
            if (step > 0) {
                canvas.scroll(step, over < 0);
                foe.x = (short) (foe.x + (over < 0 ? step : -step));
            }
        }
        x = (short) edge;
    }

    /** How tall the body stands in its current action. */
    private int height() {
        switch (action) {
            case CROUCH:
            case LOW_PUNCH:
            case LOW_KICK:
            case LOW_GUARD:
            case GET_UP:
                return 40;
            case JUMP:
            case AIR_PUNCH:
            case AIR_KICK:
                return 50;
            case FALL:
                return 30;
            case DOWN:
                return 16;
            default:
                return 60;
        }
    }

    /**
     * This fighter against the other, once a frame after it moved: a live attack that reaches the
     * other's body hits it or is guarded, and the bodies are pushed apart.
     */
    public void engage(Fighter other) {
        foe = other;
        short[] m = attack(action);
        if (m != null && !hitDone && hitting(m) && other.action != DOWN && other.action != FALL) {
            int s = sign();
            int lift = m[7] > 0 ? 0 : groundY - y;
            int low = lift + m[4];
            int high = lift + m[5];
            int bottom = groundY - other.y;
            int top = bottom + other.height();
            int ahead = (other.x - x) * s;
            if (ahead >= 0 && ahead <= 2 * BODY + m[3] && low < top && high > bottom) {
                hitDone = true;
                if (other.guards(m)) {
                    // a special or the super chips a little through the guard
                    if (m[0] >= SPECIAL1) {
                        other.health = (short) (other.health - m[6] / 4);
                    }
                    other.vx = (short) (s * 2);
                    stance = 3;
                } else {
                    other.health = (short) (other.health - m[6]);
                    power = (short) Math.min(MAX_POWER, power + 10);
                    other.power = (short) Math.min(MAX_POWER, other.power + 5);
                    if (m[0] >= SPECIAL1 || other.health < 0) {
                        // thrown up, then down on the ground when landing
                        other.setAction(FALL, 1);
                        other.vy = 5;
                        other.vx = (short) (s * 3);
                    } else {
                        other.setAction(HURT, 6);
                        other.vx = (short) (s * 3);
                    }
                    fxX = (short) (other.x - s * BODY);
                    fxY = (short) (groundY - (Math.max(low, bottom) + Math.min(high, top)) / 2);
                    fxTimer = 4;
                    stance = 1;
                }
            }
        }
        int d = other.x - x;
        int overlap = 2 * BODY - Math.abs(d);
        if (overlap > 0) {
            int s = d > 0 || (d == 0 && dir == 0) ? 1 : -1;
            other.moveBy(s * overlap);
            overlap = 2 * BODY - Math.abs(other.x - x);
            if (overlap > 0) {
                moveBy(-s * overlap);
            }
        }
    }

    /**
     * Whether this fighter, on the ground, guards the attack m: already guarding, or free and
     * holding down (a crouching guard, open to air attacks) or back (a standing guard, open to the
     * low kick).
     */
    private boolean guards(short[] m) {
        boolean free = cooldown <= 0 && y == groundY;
        byte guard;
        if (action == LOW_GUARD || (free && (held & canvas.keyDown) != 0)) {
            guard = LOW_GUARD;
        } else if (action == GUARD || (free && (held & back()) != 0)) {
            guard = GUARD;
        } else {
            return false;
        }
        if (guard == LOW_GUARD ? m[7] == 0 : m[0] == LOW_KICK) {
            return false;
        }
        setAction(guard, 4);
        return true;
    }

    /**
     * The CPU's frame: it chooses held, pressed and combo as a player would and plays them through
     * update. Its role, the opponent's number in the roster, makes it react more.
     */
    public void tick() {
        int held = 0;
        int pressed = 0;
        boolean combo = false;
        armed = true;
        if (foe != null && health >= 0 && cooldown <= 0) {
            int forward = forward();
            int back = back();
            int distance = Math.abs(targetX - x);
            int roll = Math.abs(random.nextInt()) % 100;
            int skill = role * 10;
            if (foe.action == DOWN || foe.action == FALL) {
                // no attack on a fighter lying down: wait, or step back
                if (roll < 20) {
                    held = back;
                }
            } else if (foe.isFront() && roll < 30 + skill) {
                // a crouching guard against the low kick, a standing one against the rest
                held = foe.action == LOW_KICK ? canvas.keyDown : back;
            } else if (targetY < groundY && distance < 70 && roll < 15 + skill) {
                // special 2 rises to meet a jump
                held = canvas.keyDown;
                pressed = canvas.keyKick;
                combo = true;
            } else if (distance > 60) {
                held = forward;
                combo = roll < 10 + skill / 2;
                if (roll > 96) {
                    held |= canvas.keyUp;
                }
            } else if (roll < 6 + skill / 2) {
                switch (Math.abs(random.nextInt()) % 6) {
                    case 0:
                        pressed = canvas.keyPunch;
                        break;
                    case 1:
                        pressed = canvas.keyKick;
                        break;
                    case 2:
                        held = canvas.keyDown;
                        pressed = canvas.keyPunch;
                        break;
                    case 3:
                        held = canvas.keyDown;
                        pressed = canvas.keyKick;
                        break;
                    case 4:
                        held = canvas.keyDown;
                        pressed = canvas.keyPunch;
                        combo = true;
                        break;
                    default:
                        // special 2, or the super with a full gauge
                        held = canvas.keyDown;
                        pressed = canvas.keyKick;
                        combo = true;
                        break;
                }
            } else if (roll > 94) {
                // back off: a backdash or a jump back
                held = roll > 97 ? back : back | canvas.keyUp;
                combo = roll > 97;
            } else if (distance > 40) {
                held = forward;
            }
        } else if (action == JUMP && Math.abs(targetX - x) < 50) {
            pressed = canvas.keyKick;
        }
        update(held, pressed, combo);
    }

    /** The current frame, facing its way; it advances nothing. */
    public void draw(Graphics g) {
        short[] m = attack(action);
        int w = 2 * BODY;
        if (action == DOWN || action == FALL) {
            w = 48;
        } else if (m != null && hitting(m)) {
            w = 2 * BODY + m[3];
        }
        int h = height();
        int cell = action == SUPER ? 20 : action == DOWN ? 21 : action;
        g.setClip(0, 0, FightCanvas.screenWidth, FightCanvas.screenHeight);
        g.drawRegion(sheet, cell * CELL_W, CELL_H - h, w, h,
                dir == 0 ? Sprite.TRANS_NONE : Sprite.TRANS_MIRROR,
                dir == 0 ? x - BODY : x + BODY - w, y - h, Graphics.TOP | Graphics.LEFT);
    }

    /** The dark ellipse on the ground under the fighter, also while jumping. */
    public void drawShadow(Graphics g) {
        g.setClip(0, 0, FightCanvas.screenWidth, FightCanvas.screenHeight);
        g.setColor(0x202020);
        g.fillArc(x - 14, groundY - 3, 28, 6, 0, 360);
    }

    /**
     * Health bar and power gauge: player one's from x 4 to 64, left of the clock box, player two's
     * mirrored from 112 to 172. Each fills from its outer end.
     */
    public void drawEffects(Graphics g) {
        int bar = 60;
        int left = computer ? FightCanvas.screenWidth - 4 - bar : 4;
        int life = health < 0 ? 0 : health * bar / MAX_HEALTH;
        int gauge = power * bar / MAX_POWER;
        g.setClip(0, 0, FightCanvas.screenWidth, FightCanvas.screenHeight);
        g.setColor(0xffffff);
        g.drawRect(left - 1, 15, bar + 1, 8);
        g.setColor(0x800000);
        g.fillRect(left, 16, bar, 7);
        g.setColor(0xf0d000);
        g.fillRect(computer ? left + bar - life : left, 16, life, 7);
        g.setColor(0x202060);
        g.fillRect(left, 26, bar, 4);
        g.setColor(power >= MAX_POWER ? 0xff4040 : 0x40a0ff);
        g.fillRect(computer ? left + bar - gauge : left, 26, gauge, 4);
    }

    /** The spark where this fighter's last hit landed, for a few frames. */
    public void drawHitFx(Graphics g) {
        if (fxTimer > 0) {
            g.setClip(0, 0, FightCanvas.screenWidth, FightCanvas.screenHeight);
            g.setColor(255, 220, 60);
            g.fillArc(fxX - 8, fxY - 8, 16, 16, 0, 360);
            g.setColor(255, 255, 255);
            g.fillArc(fxX - 4, fxY - 4, 8, 8, 0, 360);
        }
    }
}

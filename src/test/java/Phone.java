import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.microemu.app.Headless;

/**
 * Test helper: starts king_Of_The_Fight in MicroEmulator's headless host and drives its FightCanvas
 * on the host's event thread (Display.callSerially), where the host itself paints and delivers
 * keys, so no frame of the canvas's own loop runs in the middle of a test's steps.
 */
class Phone {
    // MicroEmulator's default phone
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    static final int PUNCH = 48;
    static final int KICK = 35;

    interface Steps {
        void run() throws Exception;
    }

    final king_Of_The_Fight midlet;
    final FightCanvas canvas;
    final Image screen;
    final Graphics graphics;

    Phone() throws Exception {
        Headless.main(new String[] {"--appclassloader", "system", "king_Of_The_Fight"});
        midlet = king_Of_The_Fight.instance;
        Object current = null;
        for (int i = 0; i < 200 && !(current instanceof FightCanvas); i++) {
            Thread.sleep(20);
            current = Display.getDisplay(midlet).getCurrent();
        }
        canvas = (FightCanvas) current;
        screen = Image.createImage(176, 220);
        graphics = screen.getGraphics();
    }

    /** Runs the steps on the host's event thread, waits for them and rethrows their failure. */
    void play(final Steps steps) throws Throwable {
        final Throwable[] failure = new Throwable[1];
        final CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(() -> {
            try {
                steps.run();
            } catch (Throwable t) {
                failure[0] = t;
            }
            done.countDown();
        });
        if (!done.await(120, TimeUnit.SECONDS)) {
            throw new AssertionError("the steps did not finish");
        }
        if (failure[0] != null) {
            throw failure[0];
        }
    }

    void frames(int n) {
        for (int i = 0; i < n; i++) {
            canvas.paint(graphics);
        }
    }

    /** Keys held together for one frame. */
    void press(int... keys) {
        for (int key : keys) {
            canvas.keyPressed(key);
        }
        frames(1);
        for (int key : keys) {
            canvas.keyReleased(key);
        }
    }

    int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    /** Past both logos and the title's wipe, into the main menu. */
    void toMenu() {
        canvas.startTime = System.currentTimeMillis() - 3001;
        frames(3);
        press(FIRE);
        frames(11);
    }

    /** From the main menu's first row through the loading into the select screen. */
    void toSelect() {
        canvas.menuSel = 0;
        press(FIRE);
        until(() -> canvas.screenState == 7, 60);
    }

    /** Confirms the select screen's choice, then the loading and the round intro into live play. */
    void toFight() {
        press(FIRE);
        live();
    }

    void live() {
        until(() -> canvas.screenState == 2 && canvas.subState == 0, 400);
    }

    /** Frames until reached holds; fails after max frames. */
    void until(BooleanSupplier reached, int max) {
        for (int i = 0; !reached.getAsBoolean(); i++) {
            if (i == max) {
                throw new AssertionError("not reached, at " + canvas.screenState + "/" + canvas.subState);
            }
            frames(1);
        }
    }

    /** Puts a player in place of the music that records the calls the game makes on it. */
    List<String> recordMusic() {
        final List<String> calls = new ArrayList<String>();
        canvas.musicPlayer = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(),
                new Class[] {Player.class}, (proxy, method, args) -> {
                    calls.add(method.getName());
                    Class<?> type = method.getReturnType();
                    return type == int.class ? Integer.valueOf(0) : type == long.class ? Long.valueOf(0) : null;
                });
        return calls;
    }

    Fighter playerOne() throws Exception {
        return (Fighter) get(canvas, "playerOne");
    }

    Fighter playerTwo() throws Exception {
        return (Fighter) get(canvas, "playerTwo");
    }

    static Object get(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    static void set(Object owner, String name, Object value) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }
}

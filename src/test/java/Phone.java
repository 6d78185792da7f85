import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.junit.rules.ExternalResource;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Headless;

/**
 * The game started in MicroEmulator with no window for each test (a JUnit rule), driven by key
 * presses through the emulator's display. The game's objects come from the emulator's class
 * loader, so they are read by reflection.
 */
final class Phone extends ExternalResource {
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    Object midlet;
    private MIDletContext context;
    private DisplayAccess display;
    /** The menu screen states seen while starting, each once in a row. */
    final List<Integer> startStates = new ArrayList<>();

    /** Starts the MIDlet and waits for the main menu, after the splash and the title. */
    @Override
    protected void before() {
        // This starts the emulator with no window and loads the MIDlet class named here.
        Headless.main(new String[] {"GameMIDlet"});
        midlet = MIDletBridge.getCurrentMIDlet();
        context = MIDletBridge.getMIDletContext((MIDlet) midlet);
        display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        await("main menu", () -> {
            int s = menuState();
            // Screens other than MenuScreen (-99) are skipped, and a state is recorded only when
            // it differs from the last one.
            if (s != -99 && (startStates.isEmpty() || startStates.get(startStates.size() - 1) != s)) {
                startStates.add(s);
            }
            return s == 2;
        });
    }

    Object screen() {
        return display.getCurrent();
    }

    /** MenuScreen's screenState, or -99 when another screen is shown. */
    int menuState() {
        Object s = screen();
        if (s == null || !s.getClass().getName().equals("MenuScreen")) {
            return -99;
        }
        // Waking the timer on every poll keeps the splash from stalling.
        wake(get(s, "timer"));
        return (Integer) get(s, "screenState");
    }

    /**
     * The emulator runs the splash timer as a MIDletTimer, whose thread can look for tasks just
     * before the task is added and then wait with no end: the splash would stay up. A spurious
     * wake-up only makes it look again.
     */
    private static void wake(Object timer) {
        Object tasks = get(timer, "tasks");
        // notifyAll needs the monitor held, or it throws IllegalMonitorStateException.
        synchronized (tasks) {
            tasks.notifyAll();
        }
    }

    Object game() {
        return get(midlet, "game");
    }

    int state() {
        return (Integer) get(game(), "state");
    }

    Object hero() {
        return get(game(), "hero");
    }

    Object enemy(int index) {
        return ((Vector<?>) get(game(), "enemies")).elementAt(index);
    }

    void press(int... keys) {
        for (int key : keys) {
            display.keyPressed(key);
            display.keyReleased(key);
        }
        settle();
    }

    void hold(int key) {
        display.keyPressed(key);
        settle();
    }

    void release(int key) {
        display.keyReleased(key);
        settle();
    }

    /** Returns once the display has handled every key event sent before, or the MIDlet has ended. */
    void settle() {
        CountDownLatch done = new CountDownLatch(1);
        // The runnable runs on the display's event thread after the events already queued.
        display.getDisplay().callSerially(done::countDown);
        // After exit the runnable may never run, so an ended MIDlet also ends the wait.
        await("key events handled", () -> done.getCount() == 0 || ended());
    }

    /** True once the emulator has destroyed the MIDlet's context, after notifyDestroyed. */
    boolean ended() {
        // A Class target reads the static map.
        return !((Map<?, ?>) get(MIDletBridge.class, "midletContexts")).containsValue(context);
    }

    /** New game, the given mission, briefing skipped with 5: returns when play has begun. */
    void play(int mission) {
        // 5 picks New Game, then each 8 moves down one mission before 5 starts it.
        press('5');
        for (int i = 0; i < mission; i++) {
            press('8');
        }
        press('5');
        // State -5 is the briefing.
        await("briefing", () -> screen() == game() && state() == -5);
        press('5');
        await("play", () -> state() == 1);
    }

    /**
     * Pauses play with the right soft key, makes the change, waits until the paused view has been
     * drawn again around it (paint sets cameraX), then resumes the game.
     */
    void whilePaused(Runnable change) {
        press(RIGHT_SOFT);
        await("pause dialog", () -> state() == 10);
        change.run();
        set(game(), "cameraX", Integer.MIN_VALUE);
        await("view drawn", () -> getInt(game(), "cameraX") != Integer.MIN_VALUE);
        press(LEFT_SOFT);
        // The game may leave state 10 for a state other than play, for instance 1 or the fade-out.
        await("play", () -> state() != 10);
    }

    /** Puts the hero at a pixel position while the game is paused. */
    void placeHero(int x, int y) {
        whilePaused(() -> {
            set(hero(), "x", x);
            set(hero(), "y", y);
        });
    }

    /** Waits for the hero to be updated n more times. */
    void frames(int n) {
        for (int i = 0; i < n; i++) {
            // Each wait ends when tick changes, which is once per hero update.
            int tick = getInt(hero(), "tick");
            await("frame", () -> getInt(hero(), "tick") != tick);
        }
    }

    @Override
    protected void after() {
        // context is null if before() failed early, and a test may already have exited the game.
        if (context != null && !ended()) {
            call(midlet, "exitGame");
        }
    }

    static void await(String what, BooleanSupplier condition) {
        // The wait lasts at most 120 s and polls every 20 ms.
        long end = System.currentTimeMillis() + 120000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static Field field(Object o, String name) {
        // A Class target means its static fields. Superclasses are searched for inherited private
        // fields.
        for (Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new AssertionError("no field " + name);
    }

    static Object get(Object o, String name) {
        try {
            // A null receiver is used for static fields.
            return field(o, name).get(o instanceof Class ? null : o);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static int getInt(Object o, String name) {
        // This throws NullPointerException on a null field and ClassCastException on a field that
        // is not an int.
        return (Integer) get(o, name);
    }

    static void set(Object o, String name, Object value) {
        try {
            field(o, name).set(o, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** Calls a method by name and argument count; a Class target calls a static method. */
    static Object call(Object o, String name, Object... args) {
        Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass();
        for (; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                // The first match wins, searching the class before its superclasses, so overloads
                // with the same count are not told apart.
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    try {
                        m.setAccessible(true);
                        return m.invoke(o instanceof Class ? null : o, args);
                    } catch (ReflectiveOperationException e) {
                        throw new AssertionError(e);
                    }
                }
            }
        }
        throw new AssertionError("no method " + name);
    }
}

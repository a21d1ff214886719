package unnamed;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.PrintStream;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.*;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.sound.midi.MidiUnavailableException;

import org.microemu.*;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.*;
import org.microemu.log.Logger;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Runs the game end to end as the program runs: MicroEmulator's headless host (as
 * {@code org.microemu.app.Headless} builds it; it paints into an off-screen image, no display
 * needed) starts {@code com.ea.sdk.SDKMIDlet} on a 240x400 device with src/main/jad/game.jad's
 * attributes, and its MIDlet class loader loads the game from target/classes. Those are not the
 * classes a test compiles against: reach game objects only by reflection (get, call, type).
 * <pre>
 * static final GameHarness game = new GameHarness();
 * &#64;BeforeClass public static void boot() { game.start(true); game.toMainMenu(true); } // ~16 s
 * &#64;AfterClass public static void end() { game.stop(); }
 *   game.key(GameHarness.DOWN); game.key('5'); game.tap(120, 200); game.softKey(4);
 *   assertTrue(game.waitFor(() -&gt; game.state() == 8, 3000));
 *   int lang = (Integer) game.get("GameScreen.instance.saveSlot");   // Class.static.field...
 *   Object text = game.call(game.get("GameScreen.instance"), "getText", 74);
 * </pre>
 * Input goes through MicroEmulator's display to the GameCanvas; key() and tap() return once the
 * loop has taken it. pause()/resume() = the host's pauseApp/startApp. The record store is in
 * memory, kept by this object: start(false)/restart() keep it, start(true) empties it. call()
 * holds GameSystem.lock (never inside a tick or paint). errors() = exceptions MicroEmulator caught
 * from the game (one that ends the loop lands there; stop() fails on them); vibrations() =
 * Display.vibrate calls.
 */
public final class GameHarness {
    /** Codes MicroEmulator's device sends; digits, '*' and '#' are their characters; -8 = clear. */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7, CLEAR = -8;

    /**
     * Captured once, when the class loads, so each start() wraps the real stderr and not the
     * stream an earlier start() installed; otherwise every caught exception would be counted once
     * per start.
     */
    private static final PrintStream ERR = System.err;
    private final MemoryRecordStoreManager store = new MemoryRecordStoreManager();
    /**
     * Vector, because emulator threads add to it while the test thread reads and copies it.
     */
    private final List<Throwable> errors = new Vector<Throwable>();
    /**
     * Written by the repaint listener on the emulator's thread and read by the test thread.
     */
    private volatile BufferedImage frame;
    private MIDlet midlet;

    /** Starts the MIDlet and returns (see waitBooted); fresh = with an empty record store. */
    public void start(boolean fresh) {
        if (fresh) {
            store.deleteStores();
        }
        // The list is static and outlives a harness, so each start begins counting from zero.
        Device.vibrations.clear();
        // The emulator prints what it catches from the game (paint, key and pointer events, its
        // MIDlet thread) with printStackTrace, which hands the exception itself to println:
        // count each, but not the one a host without an audio line gives for each MIDI player.
        System.setErr(new PrintStream(ERR, true) {
            public void println(Object x) {
                if (x instanceof Throwable && !(x instanceof MidiUnavailableException)) errors.add((Throwable) x);
                super.println(x);
            }
        });
        Logger.removeAllAppenders();    // it logs every class it loads: keep what has an exception
        Logger.addAppender(event -> {
            if (event.getThrowable() != null) {
                // printStackTrace goes through System.err, which is now the counting stream, so an
                // exception the emulator only logs also lands in errors.
                System.err.println(event.getMessage());
                event.getThrowable().printStackTrace();
            }
        });
        Headless host = new Headless();
        // Headless keeps its emulator and context in private fields, read here by reflection.
        Common emulator = (Common) get(host, "emulator");
        emulator.initParams(new ArrayList<String>(Arrays.asList("--propertiesjad", "src/main/jad/game.jad",
                "--resizableDevice", "240", "400", "com.ea.sdk.SDKMIDlet")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                Device.class);
        // Set before initMIDlet starts the game, so every store the game opens is in this
        // in-memory manager.
        emulator.setRecordStoreManager(store);
        ((EmulatorContext) get(host, "context")).getDisplayComponent().addDisplayRepaintListener(
                image -> frame = copy(((J2SEMutableImage) image).getImage()));
        emulator.initMIDlet(true);
        midlet = MIDletBridge.getCurrentMIDlet();
        check(midlet != null && midlet.getClass().getName().equals("com.ea.sdk.SDKMIDlet"), "MIDlet did not start");
        // On Java 9+ the accessors reflection generates after 15 calls extend jdk.internal.reflect
        // classes, which the MIDlet class loader must leave to the JDK (as it does sun.reflect).
        MIDletClassLoader loader = (MIDletClassLoader) midlet.getClass().getClassLoader();
        loader.disableClassPreporcessing("jdk.internal.reflect.MethodAccessorImpl");
        loader.disableClassPreporcessing("jdk.internal.reflect.ConstructorAccessorImpl");
    }

    /**
     * Ends the MIDlet as the host does (destroyApp), waits for the game loop to end, then fails
     * naming the exceptions the game threw since start (errors()), so every class that runs the
     * game fails on them.
     */
    public void stop() {
        if (midlet != null) {
            // destroyApp, then up to 5 s for the loop thread to end, then the context is dropped;
            // clearing midlet makes a second stop() skip this.
            unchecked(() -> {
                access().destroyApp(true);
                ((Thread) get(midlet, "gameThread")).join(5000);
                MIDletBridge.destroyMIDletContext(MIDletBridge.getMIDletContext(midlet));
                return midlet = null;
            });
        }
        List<Throwable> thrown = errors();
        // Cleared before the throw, so the next start or test counts only its own exceptions.
        errors.clear();
        if (!thrown.isEmpty()) throw new AssertionError("the game threw " + thrown.size() + ", first " + thrown.get(0), thrown.get(0));
    }

    /** stop(), start(false), waitBooted(): a new class loader (fresh statics), the same records. */
    public void restart() {
        stop();
        start(false);
        waitBooted();
    }

    /** Waits for the boot stages to end (GameScreen.initialized, a scene set), ~6 s. */
    public void waitBooted() {
        check(waitFor(() -> Boolean.TRUE.equals(get("GameScreen.instance.initialized")) && scene() != null, 20000),
                "boot did not finish");
    }

    /** After start: answers the sound prompt (yes = FIRE, no = its soft key), waits out the title, taps. */
    public void toMainMenu(boolean sound) {
        waitBooted();
        check(waitFor(() -> state() == 5, 3000), "no sound prompt");
        if (sound) key(FIRE); else softKey(512);
        check(waitFor(() -> state() == 6 && (Integer) get("GameScreen.instance.scene.phase") == 12, 20000), "no title");
        tap(120, 200);
        check(waitFor(() -> state() == 7 && !Boolean.TRUE.equals(get("GameScreen.instance.fading")), 5000), "no menu");
    }

    /** Polls every 10 ms; an exception in the condition (e.g. a null on a path) counts as false. */
    public boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        // The do-while checks the condition at least once, even with a timeout of 0.
        long end = System.currentTimeMillis() + timeoutMs;
        do {
            try {
                if (condition.getAsBoolean()) return true;
            } catch (RuntimeException notYet) { // e.g. a null on the path
            }
            sleep(10);
        } while (System.currentTimeMillis() < end);
        return false;
    }

    public static void sleep(long ms) {
        unchecked(() -> { Thread.sleep(ms); return null; });
    }

    public void press(int keyCode) { display().keyPressed(keyCode); }

    public void release(int keyCode) { display().keyReleased(keyCode); }

    private int held;

    /** Holds key (0: none), releasing the one held before. */
    public void hold(int keyCode) {
        // Holding the key already held does nothing; hold(0) only releases.
        if (keyCode != held && held != 0) release(held);
        if (keyCode != held && keyCode != 0) press(keyCode);
        held = keyCode;
    }

    public void key(int keyCode) {
        press(keyCode);
        // Waits between press and release, so the loop has taken the press before the release is
        // queued.
        settle();
        release(keyCode);
        settle();
    }

    /** Waits (1 s at most) until the loop has handed all queued input to a tick, then 30 ms. */
    public void settle() {
        waitFor(() -> (Integer) get("SDKMIDlet.instance.queueSize") == 0
                && (Integer) get("GameScreen.instance.pendingKeyCount") == 0, 1000);
        // The two counters reaching zero mean the input was dequeued; the extra 30 ms give the
        // tick that took it time to act on it.
        sleep(30);
    }

    /** Taps at game coordinates (0..239, 0..399). */
    public void tap(int x, int y) {
        display().pointerPressed(x, y);
        settle();
        display().pointerReleased(x, y);
        settle();
    }

    /** Press, drag in 5 steps of 40 ms, release. */
    public void drag(int x1, int y1, int x2, int y2) {
        display().pointerPressed(x1, y1);
        for (int i = 1; i <= 5; i++) {
            sleep(40);
            // Integer steps that end exactly on the target; e.g. 0 to 100 goes 20, 40, 60, 80,
            // 100.
            display().pointerDragged(x1 + (x2 - x1) * i / 5, y1 + (y2 - y1) * i / 5);
        }
        sleep(40);
        display().pointerReleased(x2, y2);
        settle();
    }

    /**
     * Waits up to 3 s for soft-key action n to show, then taps its bottom corner (rightAction is
     * drawn left, leftAction right).
     */
    public void softKey(int action) {
        // The result is ignored here; the check below reports a missing key.
        waitFor(() -> (Integer) get("GameScreen.instance.rightAction") == action
                || (Integer) get("GameScreen.instance.leftAction") == action, 3000);
        // rightAction is drawn on the left, so a match there means the left corner (x 20); y 385
        // is within the bottom 15 pixels of the 400-pixel screen.
        boolean left = (Integer) get("GameScreen.instance.rightAction") == action;
        check(left || (Integer) get("GameScreen.instance.leftAction") == action, "no soft key " + action);
        tap(left ? 20 : 220, 385);
    }

    /** Moves a menu list's cursor (list[2], rows from list[5]) down to entry id, then FIRE. */
    public void choose(java.util.function.Supplier<short[]> list, int id) {
        // The row id under the cursor is list[5 + list[2]]; at most 14 moves, then the check
        // fails.
        for (int i = 0; i < 14 && list.get()[5 + list.get()[2]] != id; i++) {
            short at = list.get()[2];
            key(DOWN);
            // Waits for the cursor to move, so the next DOWN is not sent before the list has taken
            // this one.
            waitFor(() -> list.get()[2] != at, 2000);   // the list moved
        }
        check(list.get()[5 + list.get()[2]] == id, "no entry " + id + " in " + Arrays.toString(list.get()));
        key(FIRE);
    }

    /**
     * From the save-slot list (MenuScreen state 14) on an empty slot: creates a character with
     * the first choices (states 10, 11, 12, 13, 18) and waits for the session to take keys.
     * Returns the MenuScene.
     */
    public Object createCharacter() {
        check(waitFor(() -> state() == 14 && !(Boolean) get("GameScreen.instance.fading"), 5000), "no slot list");
        key(FIRE);
        check(waitFor(() -> state() == 10, 5000), "no character creation");
        nextCreationStep(11);
        key(FIRE);
        nextCreationStep(12);
        // Five picks, each FIRE on a row and then DOWN to the next one.
        for (int i = 0; i < 5; i++) {
            key(FIRE);
            key(DOWN);
        }
        nextCreationStep(13);
        key('2');
        nextCreationStep(18);
        key(FIRE);
        check(waitFor(() -> "MenuScene".equals(scene()) && (Integer) get("GameScreen.instance.scene.screenMode") == 5, 15000),
                "no session");
        return get("GameScreen.instance.scene");
    }

    /**
     * In free play: taps the first object of this type where the screen shows it (just below
     * its point; the item under the exact point is skipped), waits for its action list and
     * chooses the action (DOWN to its row, FIRE). A goal offer or tip that shows first is
     * answered with FIRE, as a player would, and the object tapped again.
     */
    public void useObject(int type, int action) {
        Object scene = get("GameScreen.instance.scene");
        for (Object e : (Object[]) call(scene, "getItems")) {
            if ((Integer) get(e, "opcode") == type) {
                // Up to 3 taps; a box shown first can take a tap, and it is answered before the
                // next try.
                for (int i = 0; i < 3 && !(Boolean) get(scene, "actionListOpen"); i++) {
                    waitPlaying(() -> (Integer) get(scene, "screenMode") == 5 && !(Boolean) get(scene, "tipOpen"), 3000);
                    tapObject(e);
                    waitFor(() -> (Boolean) get(scene, "actionListOpen"), 2000);
                }
                check((Boolean) get(scene, "actionListOpen"), "no action list on object " + type);
                pickAction(action);
                return;
            }
        }
        throw new AssertionError("no object " + type);
    }

    /** Taps the screen just below an object's point (the item under the exact point is skipped). */
    public void tapObject(Object e) {
        Object catalog = get("GameScreen.instance.scene.catalog");
        // Positions are 16.16 fixed point: 2 << 16 is 2 units down, e.g. posY 10 << 16 becomes 12
        // << 16.
        int x = (Integer) get(e, "posX"), y = (Integer) get(e, "posY") + (2 << 16);
        // The shift drops the fraction to get whole pixels, and the screen offset is added after
        // projecting.
        tap(((Integer) call(catalog, "projectX", x, y) >> 16) + (Integer) call(catalog, "getScreenOffsetX"),
                ((Integer) call(catalog, "projectY", x, y) >> 16) + (Integer) call(catalog, "getScreenOffsetY"));
    }

    /** In free play: opens the action menu (soft key 1024) and runs its entry id. */
    public void actionMenu(int id) {
        softKey(1024);
        check(waitFor(() -> (Boolean) get("GameScreen.instance.scene.menuOpen"), 2000), "no action menu");
        choose(() -> (short[]) get("GameScreen.instance.scene.menuEntries"), id);
    }

    /** In an open action list: DOWN to the row of action id, then FIRE. */
    public void pickAction(int action) {
        Object scene = get("GameScreen.instance.scene");
        // Read once; the cursor in actionLabels[2] is read again after every key.
        short[] rows = (short[]) get(scene, "actionCodes");   // the actions of the rows actionLabels shows
        for (int i = 0; i < 8 && rows[5 + ((short[]) get(scene, "actionLabels"))[2]] != action; i++) {
            short at = ((short[]) get(scene, "actionLabels"))[2];
            key(DOWN);
            waitFor(() -> ((short[]) get(scene, "actionLabels"))[2] != at, 2000);   // the list moved
        }
        check(rows[5 + ((short[]) get(scene, "actionLabels"))[2]] == action, "no action " + action + " in " + Arrays.toString(rows));
        key(FIRE);
    }

    /** In the session: waits for done, answering with FIRE a goal offer (screenMode 14) or tip that shows meanwhile. */
    public boolean waitPlaying(BooleanSupplier done, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        // Waits in 300 ms slices and answers a box between them; the total can pass timeoutMs by
        // about one slice plus a fire().
        while (!waitFor(done, 300)) {
            if (System.currentTimeMillis() > end) return false;
            if ((Integer) get("GameScreen.instance.scene.screenMode") == 14 || (Boolean) get("GameScreen.instance.scene.tipOpen")) {
                fire();
            }
        }
        return true;
    }

    /** FIRE on a box or tip; returns once the game has taken it (the box, tip or screen changed; 3 s at most). */
    public void fire() {
        // A snapshot string of mode, tip and banner; any change to one of them counts as the game
        // having taken the key.
        String shown = boxShown();
        key(FIRE);
        waitFor(() -> !shown.equals(boxShown()), 3000);
    }

    private String boxShown() {
        Object scene = get("GameScreen.instance.scene");
        return get(scene, "screenMode") + " " + get(scene, "tipOpen") + " " + get(scene, "bannerText");
    }

    private void nextCreationStep(int state) {
        softKey(2);
        // The new state takes keys only once its fade is over or reports done.
        check(waitFor(() -> state() == state && (!(Boolean) get("GameScreen.instance.fading")
                || (Boolean) get("GameScreen.instance.fadeDone")), 5000), "no state " + state);
    }

    public void pause() { access().pauseApp(); }

    public void resume() { unchecked(() -> { access().startApp(); return null; }); }

    public MIDlet midlet() { return midlet; }

    public List<Throwable> errors() { return new ArrayList<Throwable>(errors); }

    public List<Integer> vibrations() { return new ArrayList<Integer>(Device.vibrations); }

    public BufferedImage screenshot() { return frame; }

    /** A record of the game's record store as the game left it, or null. */
    public byte[] record(String storeName, int id) {
        // false means the store is not created; a missing store ends in a RuntimeException from
        // unchecked.
        RecordStore rs = (RecordStore) unchecked(() -> store.openRecordStore(storeName, false));
        // Record ids start at 1; an id above the count gives null.
        return (byte[]) unchecked(() -> id <= rs.getNumRecords() ? rs.getRecord(id) : null);
    }

    /** A game class as the running game sees it; a name without a dot is in package unnamed. */
    public Class<?> type(String name) {
        String full = name.equals("SDKMIDlet") ? "com.ea.sdk.SDKMIDlet" : name.indexOf('.') < 0 ? "unnamed." + name : name;
        // Loaded, and initialized, through the MIDlet's loader, so this is the class the running
        // game uses.
        return (Class<?>) unchecked(() -> Class.forName(full, true, midlet.getClass().getClassLoader()));
    }

    /** "Class.staticField.field...", e.g. "GameScreen.instance.stage"; "SDKMIDlet.instance" too. */
    public Object get(String path) {
        // Limit 3 splits "GameScreen.instance.scene.phase" into GameScreen, instance and
        // "scene.phase": a static field first, then instance fields.
        String[] names = path.split("\\.", 3);
        Object value = unchecked(() -> open(type(names[0]).getDeclaredField(names[1])).get(null));
        return names.length < 3 ? value : get(value, names[2]);
    }

    /** Follows instance fields ("a.b.c"), private or inherited. */
    public static Object get(Object target, String path) {
        for (String name : path.split("\\.")) {
            target = field(target, name);
        }
        return target;
    }

    private static Object field(Object target, String name) {
        // Starts with the object's own class, so a field there hides a field of the same name in a
        // superclass.
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(name)) {
                    return unchecked(() -> open(f).get(target));
                }
            }
        }
        // A null on the path fails earlier, at target.getClass(); waitFor counts that as false.
        throw new IllegalArgumentException("no field " + name + " in " + target.getClass().getName());
    }

    /** Calls a method by name and argument count (an Integer/Boolean fits int/boolean); a Class = static. */
    public Object call(Object target, String method, Object... args) {
        for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                    try {
                        // Held so that a call never runs in the middle of a tick or paint;
                        // GameSystem.lock must be set before the first call.
                        synchronized (get("GameSystem.lock")) {
                            return open(m).invoke(target instanceof Class ? null : target, args);
                        }
                    } catch (IllegalArgumentException otherTypes) {
                        continue;
                    } catch (ReflectiveOperationException e) {
                        // For InvocationTargetException the cause is the game's own exception.
                        throw new RuntimeException(e.getCause());
                    }
                }
            }
        }
        throw new IllegalArgumentException("no method " + method + " for " + args.length + " arguments");
    }

    /** Simple name of the current scene's class (MenuScreen, MenuScene), or null. */
    public String scene() {
        Object scene = get("GameScreen.instance.scene");
        return scene == null ? null : scene.getClass().getSimpleName();
    }

    /** The current scene's "state" field. */
    public int state() {
        // Unboxing throws when the scene is null, so state() fails until a scene is set.
        return (Integer) get(get("GameScreen.instance.scene"), "state");
    }

    /** The device MicroEmulator makes (the resizable device.xml names no class); logs vibrate(). */
    public static class Device extends J2SEDevice {
        static final List<Integer> vibrations = new Vector<Integer>();

        public boolean vibrate(int ms) {
            // Always true, as List.add is; the milliseconds are kept in call order.
            return vibrations.add(ms);
        }
    }

    private static BufferedImage copy(Image image) {
        // TYPE_INT_RGB keeps no alpha, so a frame copies as opaque.
        BufferedImage copy = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_RGB);
        Graphics g = copy.getGraphics();
        g.drawImage(image, 0, 0, null);
        g.dispose();
        return copy;
    }

    /** Runs an action; a checked exception it throws becomes unchecked. */
    private static Object unchecked(Callable<Object> action) {
        try {
            return action.call();
        } catch (RuntimeException e) {
            // Passed on as it is, so waitFor sees a RuntimeException and treats it as false.
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static void check(boolean ok, String what) {
        if (!ok) throw new AssertionError(what);
    }

    private MIDletAccess access() { return MIDletBridge.getMIDletAccess(midlet); }

    private DisplayAccess display() { return access().getDisplayAccess(); }

    private static <T extends AccessibleObject> T open(T member) {
        member.setAccessible(true);
        return member;
    }
}

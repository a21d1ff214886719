package unnamed;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.log.Logger;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Runs the game end to end, the way the program runs: MicroEmulator's headless host (what
 * {@code org.microemu.app.Headless} builds; it paints every repaint into an off-screen image)
 * starts {@code com.ea.sdk.SDKMIDlet} on a 240x400 device with the attributes of
 * src/main/jad/game.jad; MicroEmulator's MIDlet class loader loads the game from target/classes.
 * Those game classes are not the ones a test compiles against, so reach game state by reflection:
 * <pre>
 * static final GameHarness game = new GameHarness();
 * &#64;BeforeClass public static void boot() { game.start(true); game.toMainMenu(true); }  // ~20 s
 * &#64;AfterClass public static void end() { game.stop(); }
 *   game.key(GameHarness.DOWN);  game.key('5');  game.tap(120, 200);  game.softKey(4);
 *   assertTrue(game.waitFor(() -> game.state() == 8, 3000));
 *   int slot = (Integer) game.get("GameScreen.instance.saveSlot");  // class, static, fields
 *   Object text = game.call(game.get("GameScreen.instance"), "getText", 74);
 * </pre>
 * Keys and taps go through MicroEmulator's display to GameCanvas, as from a phone's keypad and
 * screen; pause()/resume() are the host's pauseApp/startApp. The record store is in memory and
 * kept by this object: start(false)/restart() keep it, start(true) empties it. call() runs under
 * GameSystem.lock, so never inside a tick or paint. errors() = exceptions MicroEmulator caught
 * from the game (one that ends the loop thread lands there); vibrations() = Display.vibrate calls.
 */
public final class GameHarness {
    /** Codes MicroEmulator's device sends; digits and '*' '#' are their characters. -8 = clear. */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7, CLEAR = -8;

    private final MemoryRecordStoreManager store = new MemoryRecordStoreManager();
    private final List<Throwable> errors = new ArrayList<Throwable>();
    private BufferedImage frame;
    private MIDlet midlet;

    /** Starts the MIDlet (returns at once; see waitBooted); fresh = with an empty record store. */
    public void start(boolean fresh) {
        if (fresh) {
            store.deleteStores();
        }
        Device.vibrations.clear();
        // MicroEmulator logs every class it loads: keep only what carries an exception.
        Logger.removeAllAppenders();
        Logger.addAppender(event -> {
            if (event.getThrowable() != null) {
                System.err.println(event.getMessage());
                event.getThrowable().printStackTrace();
                synchronized (errors) {
                    errors.add(event.getThrowable());
                }
            }
        });
        Headless host = new Headless();
        Common emulator = (Common) field(host, "emulator");
        emulator.initParams(new ArrayList<String>(Arrays.asList("--propertiesjad", "src/main/jad/game.jad",
                "--resizableDevice", "240", "400", "com.ea.sdk.SDKMIDlet")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                Device.class);
        emulator.setRecordStoreManager(store);
        ((EmulatorContext) field(host, "context")).getDisplayComponent().addDisplayRepaintListener(image -> {
            BufferedImage shown = copy(((J2SEMutableImage) image).getImage());
            synchronized (errors) {
                frame = shown;
            }
        });
        emulator.initMIDlet(true);
        midlet = MIDletBridge.getCurrentMIDlet();
        if (midlet == null || !midlet.getClass().getName().equals("com.ea.sdk.SDKMIDlet")) {
            throw new IllegalStateException("MIDlet did not start: " + midlet);
        }
    }

    /** Ends the MIDlet as the host does (destroyApp) and waits for the game loop to end. */
    public void stop() {
        if (midlet != null) {
            try {
                access().destroyApp(true);
                Thread loop = (Thread) field(midlet, "gameThread");
                if (loop != null) {
                    loop.join(5000);
                }
                MIDletBridge.destroyMIDletContext(MIDletBridge.getMIDletContext(midlet));
            } catch (Exception e) {
                throw new RuntimeException(e);
            } finally {
                midlet = null;
            }
        }
    }

    /** stop() then start(false) and waitBooted(): new class loader (fresh statics), same records. */
    public void restart() {
        stop();
        start(false);
        waitBooted();
    }

    /** Waits (10 s at most) for the boot stages to end: GameScreen.initialized and a scene set. */
    public void waitBooted() {
        check(waitFor(() -> Boolean.TRUE.equals(get("GameScreen.instance.initialized")) && scene() != null, 10000),
                "boot did not finish");
    }

    /** From boot: answers the sound prompt (FIRE = yes, else "no" soft key), waits out the title, taps. */
    public void toMainMenu(boolean sound) {
        waitBooted();
        check(waitFor(() -> state() == 5, 3000), "no sound prompt");
        if (sound) {
            key(FIRE);
        } else {
            softKey(512);
        }
        check(waitFor(() -> state() == 6 && (Integer) get("GameScreen.instance.scene.phase") == 12, 20000), "no title");
        tap(120, 200);
        check(waitFor(() -> state() == 7 && !Boolean.TRUE.equals(get("GameScreen.instance.fading")), 5000), "no menu");
    }

    /** Polls every 10 ms; an exception in the condition (a null on a path) counts as false. */
    public boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        do {
            try {
                if (condition.getAsBoolean()) {
                    return true;
                }
            } catch (RuntimeException notYet) {
                // not there yet
            }
            sleep(10);
        } while (System.currentTimeMillis() < end);
        return false;
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public void press(int keyCode) {
        display().keyPressed(keyCode);
    }

    public void release(int keyCode) {
        display().keyReleased(keyCode);
    }

    /** Press, then release once the game took the press, then wait until it took the release. */
    public void key(int keyCode) {
        press(keyCode);
        settle();
        release(keyCode);
        settle();
    }

    /** Waits (1 s at most) until the loop has handed all queued input to a tick, plus 30 ms. */
    public void settle() {
        waitFor(() -> (Integer) get("SDKMIDlet.instance.queueSize") == 0
                && (Integer) get("GameScreen.instance.pendingKeyCount") == 0, 1000);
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
            display().pointerDragged(x1 + (x2 - x1) * i / 5, y1 + (y2 - y1) * i / 5);
        }
        sleep(40);
        display().pointerReleased(x2, y2);
        settle();
    }

    /** Taps the bottom corner that shows soft-key action (rightAction left, leftAction right). */
    public void softKey(int action) {
        boolean left = (Integer) get("GameScreen.instance.rightAction") == action;
        check(left || (Integer) get("GameScreen.instance.leftAction") == action, "no soft key " + action);
        tap(left ? 20 : 220, 385);
    }

    /** The host pausing (pauseApp) and resuming (startApp) the MIDlet. */
    public void pause() {
        access().pauseApp();
    }

    public void resume() {
        try {
            access().startApp();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public MIDlet midlet() {
        return midlet;
    }

    public List<Throwable> errors() {
        synchronized (errors) {
            return new ArrayList<Throwable>(errors);
        }
    }

    public List<Integer> vibrations() {
        synchronized (Device.vibrations) {
            return new ArrayList<Integer>(Device.vibrations);
        }
    }

    /** A record of the game's record store, as the game left it (null if none). */
    public byte[] record(String storeName, int id) {
        try {
            RecordStore rs = store.openRecordStore(storeName, false);
            return id <= rs.getNumRecords() ? rs.getRecord(id) : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** A game class as the running game sees it; a name without a dot is in package unnamed. */
    public Class<?> type(String name) {
        try {
            return Class.forName(name.indexOf('.') < 0 ? "unnamed." + name : name, true,
                    midlet.getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** "Class.staticField.field...", e.g. "GameScreen.instance.stage"; "SDKMIDlet.instance" works too. */
    public Object get(String path) {
        String[] names = path.split("\\.", 3);
        Class<?> c = type(names[0].equals("SDKMIDlet") ? "com.ea.sdk.SDKMIDlet" : names[0]);
        try {
            Object value = open(c.getDeclaredField(names[1])).get(null);
            return names.length < 3 ? value : get(value, names[2]);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(path, e);
        }
    }

    /** Follows instance fields ("a.b.c"), private or inherited. */
    public static Object get(Object target, String path) {
        for (String name : path.split("\\.")) {
            target = field(target, name);
        }
        return target;
    }

    /** Calls a method by name and argument count (an Integer/Boolean argument fits int/boolean). */
    public Object call(Object target, String method, Object... args) {
        for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                    try {
                        synchronized (get("GameSystem.lock")) {
                            return open(m).invoke(target instanceof Class ? null : target, args);
                        }
                    } catch (IllegalArgumentException otherTypes) {
                        continue;
                    } catch (ReflectiveOperationException e) {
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
        return (Integer) get(get("GameScreen.instance.scene"), "state");
    }

    /** A copy of the last frame the game finished painting, null before the first. */
    public BufferedImage screenshot() {
        synchronized (errors) {
            return frame == null ? null : copy(frame);
        }
    }

    /** The device MicroEmulator makes (the resizable device.xml names no class); logs vibrate(). */
    public static class Device extends J2SEDevice {
        static final List<Integer> vibrations = new ArrayList<Integer>();

        public boolean vibrate(int ms) {
            synchronized (vibrations) {
                vibrations.add(ms);
            }
            return true;
        }
    }

    private static BufferedImage copy(Image image) {
        BufferedImage copy = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_RGB);
        Graphics g = copy.getGraphics();
        g.drawImage(image, 0, 0, null);
        g.dispose();
        return copy;
    }

    private static void check(boolean ok, String what) {
        if (!ok) {
            throw new AssertionError(what);
        }
    }

    private MIDletAccess access() {
        return MIDletBridge.getMIDletAccess(midlet);
    }

    private DisplayAccess display() {
        return access().getDisplayAccess();
    }

    private static Object field(Object target, String name) {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                return open(c.getDeclaredField(name)).get(target);
            } catch (NoSuchFieldException e) {
                continue;
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        throw new IllegalArgumentException("no field " + name + " in " + target.getClass().getName());
    }

    private static <T extends AccessibleObject> T open(T member) {
        member.setAccessible(true);
        return member;
    }
}

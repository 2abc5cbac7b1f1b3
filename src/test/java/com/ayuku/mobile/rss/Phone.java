/*
 * Starts the MIDlet under MicroEmulator's headless runner on a freshly emptied JSR-75 folder,
 * serves feeds from a loopback HTTP server, and plays the user by calling command listeners
 * directly rather than through key events. start must run first, since every other method reads
 * the static midlet and server it sets. Fields and methods of the MIDlet's classes are reached
 * through get, set and call, each of which searches the superclass chain. Every wait goes through
 * await, which polls every 50 ms for up to 20 seconds and fails with the screen then showing.
 */
package com.ayuku.mobile.rss;

import static org.junit.Assert.fail;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** The phone for the tests: the MIDlet started once in MicroEmulator's headless mode (in-memory
  * record stores, the JSR-75 file system under user.home), a feed server on 127.0.0.1, and the
  * presses a user makes. The MIDlet's classes come from MicroEmulator's class loader, so their
  * members are reached by reflection. */
final class Phone {
    static MIDlet midlet;
    static HttpServer server;

    static synchronized void start() throws Exception {
        // With the method synchronized, this guard lets every test class call start while only one
        // emulator and one server ever exist.
        if (midlet != null) return;
        // Port 0 lets the system choose a free port, which url reads back; backlog 0 means the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool runs each exchange on its own thread, so a handler that blocks does not
        // hold up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        File c = new File(System.getProperty("user.home"), ".microemulator/filesystem/c");
        if (c.exists()) {
            // Files.walk yields the root too; reverse order puts children before their folder, so
            // each folder is empty when deleted, and mkdirs below recreates the root.
            try (Stream<Path> files = Files.walk(c.toPath())) {
                files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
        c.mkdirs();
        Headless.main(new String[] {"--quiet", "--impl", "org.microemu.cldc.file.FileSystem",
            AyukuRssMIDlet.class.getName()});
        // Taken as soon as main returns; the await below covers a MIDlet that has not yet built
        // its screens.
        midlet = MIDletBridge.getCurrentMIDlet();
        await("the channel list", () -> get(midlet, "mainMenu") != null
            && current() == get(midlet, "channelList") && list("channelList").size() > 0);
        // Sleeping past that timer keeps it from replacing a screen a test has just opened.
        Thread.sleep(3500); // the splash's timer shows the channel list once more
    }

    static String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Concurrent maps, because handlers write from pool threads while the test thread reads.
     */
    static final Map<String, Integer> hits = new ConcurrentHashMap<>();
    static final Map<String, Headers> lastRequest = new ConcurrentHashMap<>();

    /** Serves path with the handler, counting the requests and keeping the last one's headers. */
    static void serve(String path, HttpHandler handler) {
        // HttpServer refuses a second context for the same path, so each path can be served once
        // per run; counts are keyed by the registered path, not the request URI.
        server.createContext(path, ex -> {
            hits.merge(path, 1, Integer::sum);
            lastRequest.put(path, ex.getRequestHeaders());
            handler.handle(ex);
        });
    }

    /** Serves body at path, with the given response headers as name, value pairs. */
    static void serve(String path, String type, byte[] body, String... headers) {
        serve(path, ex -> {
            ex.getResponseHeaders().set("Content-Type", type);
            // headers must hold an even count; an odd one leaves its last name without a value and
            // throws.
            for (int i = 0; i < headers.length; i += 2) ex.getResponseHeaders().set(headers[i], headers[i + 1]);
            // The length is fixed up front; an empty body passes 0, which HttpServer takes as a
            // chunked response of any length.
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
    }

    static Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    static List list(String field) {
        return (List) get(midlet, field);
    }

    /** Shows the channel list, as Back does. */
    static List home() {
        // Calls the MIDlet's show directly, so no Back command need be present.
        List channels = list("channelList");
        call(midlet, "show", channels);
        await("the channel list", () -> current() == channels);
        return channels;
    }

    /** Adds a channel through the main menu's channel form. */
    static void addChannel(String name, String url) {
        press(home(), "Menu");
        select((List) get(midlet, "mainMenu"), "Add channel");
        // Fields 0 and 1 of the form are taken as name and URL; shown skips the channel list and
        // main menu, so a menu still on screen is not mistaken for the form.
        Form form = shown(Form.class);
        ((TextField) form.get(0)).setString(name);
        ((TextField) form.get(1)).setString(url);
        press(form, "Save");
        // Waiting for the name as well as the screen keeps the return to the list from passing
        // before the channel is listed.
        await("the new channel", () -> current() == list("channelList") && indexOf(list("channelList"), name) != -1);
    }

    /** Waits until a screen of the type shows, other than the channel list and the main menu. */
    static <T> T shown(Class<T> type) {
        await("a " + type.getSimpleName(), () -> type.isInstance(current())
            && current() != get(midlet, "channelList") && current() != get(midlet, "mainMenu"));
        return type.cast(current());
    }

    /** Selects the channel and waits until its items are listed. */
    static List open(String name) {
        List channels = home();
        // A name not listed gives index -1, which setSelectedIndex rejects with an exception.
        select(channels, indexOf(channels, name));
        List reader = list("readerList");
        // running must also be false, so the item list is not read while threads still fetch or
        // store.
        await("the item list of " + name, () -> current() == reader && !running());
        return reader;
    }

    /** Whether a thread of the MIDlet still reads, writes or fetches. */
    static boolean running() {
        // Checks the stack of every live thread; any frame from a class in package unnamed, other
        // than the splash, counts as work, so a thread sitting in the splash does not hold waits
        // open.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement e : t.getStackTrace()) {
                String c = e.getClassName();
                if (c.startsWith("unnamed.") && !c.startsWith("unnamed.SplashCanvas")) return true;
            }
        }
        return false;
    }

    /**
     * First exact match, or -1; for entries "A", "B" and s "B" it gives 1.
     */
    static int indexOf(List l, String s) {
        for (int i = 0; i < l.size(); i++) if (l.getString(i).equals(s)) return i;
        return -1;
    }

    static void select(List l, String s) {
        select(l, indexOf(l, s));
    }

    static void select(List l, int index) {
        // Sets the selection, then sends SELECT_COMMAND to the list's own listener, as a select
        // key would for an implicit list.
        l.setSelectedIndex(index, true);
        listener(l).commandAction(List.SELECT_COMMAND, l);
    }

    static void press(Displayable d, String label) {
        // The commands are copied into a new vector so adding the select command below leaves the
        // displayable's own vector alone.
        Vector<Object> commands = new Vector<>((Vector<?>) invoke(d, Displayable.class, "getCommands"));
        // A List's select command is added so it can be pressed by label too; it may be null,
        // hence the null check in the loop.
        if (d instanceof List) commands.add(get(d, "selCommand"));
        for (Object c : commands) {
            if (c != null && ((Command) c).getLabel().equals(label)) {
                listener(d).commandAction((Command) c, d);
                return;
            }
        }
        fail("no command " + label + " on " + d);
    }

    /**
     * Labels in the order getCommands gives them; unlike press, a List's select command is not
     * included.
     */
    static java.util.List<String> labels(Displayable d) {
        java.util.List<String> out = new java.util.ArrayList<>();
        for (Object c : (Vector<?>) invoke(d, Displayable.class, "getCommands")) out.add(((Command) c).getLabel());
        return out;
    }

    static CommandListener listener(Displayable d) {
        return (CommandListener) invoke(d, Displayable.class, "getCommandListener");
    }

    static void await(String what, BooleanSupplier ok) {
        // The deadline is checked only after a false condition, so a condition that turns true at
        // the last poll still passes.
        long end = System.currentTimeMillis() + 20000;
        while (!ok.getAsBoolean()) {
            // An Alert's text is shown in the message, since it is the most telling thing on
            // screen.
            if (System.currentTimeMillis() > end) fail("waited in vain for " + what + ", showing " + (current() instanceof Alert ? ((Alert) current()).getString() : current()));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A class of the MIDlet, as MicroEmulator loaded it. */
    static Class<?> type(String name) throws ClassNotFoundException {
        // Loading through the MIDlet's loader gives the classes it runs, so instances made from
        // them can be passed to its methods.
        return midlet.getClass().getClassLoader().loadClass(name);
    }

    static Object get(Object o, String name) {
        try {
            Field f = field(o instanceof Class ? (Class<?>) o : o.getClass(), name);
            // A Class argument means a static field, read with a null receiver.
            return f.get(o instanceof Class ? null : o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Unlike get, works only on instances and leaves reflective failures to the caller.
     */
    static void set(Object o, String name, Object value) throws ReflectiveOperationException {
        field(o.getClass(), name).set(o, value);
    }

    /**
     * The nearest class wins when a field name is declared at several levels.
     */
    private static Field field(Class<?> c, String name) throws NoSuchFieldException {
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Calls a method of the object, or a static one where o is a class. */
    static Object call(Object o, String name, Object... args) {
        Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass();
        for (; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                // Matches by name and argument count only, taking the first in getDeclaredMethods
                // order, so overloads of equal arity are not told apart.
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    return invoke(o instanceof Class ? null : o, m, args);
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    private static Object invoke(Object o, Class<?> c, String name) {
        try {
            // Looks only in c itself, which is why press passes Displayable.class for a List.
            return invoke(o, c.getDeclaredMethod(name), new Object[0]);
        } catch (NoSuchMethodException e) {
            throw new AssertionError(e);
        }
    }

    private static Object invoke(Object o, Method m, Object[] args) {
        try {
            m.setAccessible(true);
            return m.invoke(o, args);
        } catch (java.lang.reflect.InvocationTargetException e) {
            // Unwrapping the cause makes the failure show the MIDlet's own exception.
            throw new AssertionError(e.getCause());
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }
}

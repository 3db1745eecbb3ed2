/*
 * Starts the program inside the test JVM and works its main window the way a user would. Every
 * read or change of a Swing component goes through call or run, which execute on the event thread
 * and wait for the result. Components are reached by reflection on BoxMain's private fields, by
 * their field names. until polls a condition every 20 ms for up to 15 seconds, and the waiting
 * helpers are built on it. files clears the three saved files from the working folder, so each
 * test class starts from settings, keys and a node list of its own.
 */
package pp4u;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import velroza.ManageNodes;

/** Test helper: starts the program in this JVM and drives its window as a user does. */
public class Gui {

    /** Removes the node's files from the working folder, then writes the given ones (name, text, ...). */
    static void files(String... nameAndText) throws Exception {
	// A file that does not exist only makes delete return false.
	for (String name : new String[] { "pp4u.properties", "pp4ukey.db", "pp4unode.txt" }) {
	    new File(name).delete();
	}
	// Arguments are read in pairs, name then contents; each file is written as UTF-8 after its
	// parent folders are created.
	for (int i = 0; i < nameAndText.length; i += 2) {
	    write(new File(nameAndText[i]), nameAndText[i + 1]);
	}
    }

    static void write(File file, String text) throws Exception {
	file.getAbsoluteFile().getParentFile().mkdirs();
	Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    static int freePort() throws Exception {
	// Port 0 asks the system for a free port; the socket is closed before the number is returned.
	try (ServerSocket socket = new ServerSocket(0)) {
	    return socket.getLocalPort();
	}
    }

    /** AppMain.main, then waits until opening the window has loaded the files. */
    static BoxMain start() throws Exception {
	AppMain.main(new String[0]);
	// main only queues the window's creation and returns before the window exists, so this polls
	// until the node table's model is the node manager.
	until("the window loads its tables", () -> table("tableNodes").getModel() == ManageNodes.getInstance());
	return call(BoxMain::getInstance);
    }

    static <T> T call(Callable<T> callable) throws Exception {
	FutureTask<T> task = new FutureTask<T>(callable);
	// invokeAndWait blocks until the callable has run on the event thread, and get returns its
	// value or rethrows its exception wrapped in ExecutionException. These helpers must not be
	// called from the event thread itself, where invokeAndWait throws an Error.
	EventQueue.invokeAndWait(task);
	return task.get();
    }

    static void run(Runnable runnable) throws Exception {
	EventQueue.invokeAndWait(runnable);
    }

    @SuppressWarnings("unchecked")
    static <T> T field(String name) throws Exception {
	// Reads the private field of the current BoxMain by its declared name; because the cast is
	// unchecked, a wrong type fails only where the caller uses the value.
	Field field = BoxMain.class.getDeclaredField(name);
	field.setAccessible(true);
	return (T) field.get(call(BoxMain::getInstance));
    }

    static JTable table(String name) throws Exception {
	return field(name);
    }

    static int rows(JTable table) throws Exception {
	return call(table::getRowCount);
    }

    static String cell(JTable table, int row, int column) throws Exception {
	return call(() -> String.valueOf(table.getValueAt(row, column)));
    }

    /** Clicks a button or menu item of the main window, named by its field. */
    static void click(String name) throws Exception {
	AbstractButton button = field(name);
	run(button::doClick);
    }

    static boolean enabled(String name) throws Exception {
	AbstractButton button = field(name);
	return call(button::isEnabled);
    }

    /**
     * A key press with no modifiers and no character, sent straight to the component on the event
     * thread.
     */
    static void press(Component component, int key) throws Exception {
	run(() -> component.dispatchEvent(new KeyEvent(component, KeyEvent.KEY_PRESSED,
		System.currentTimeMillis(), 0, key, KeyEvent.CHAR_UNDEFINED)));
    }

    /**
     * A single MOUSE_CLICKED event with click count 2 at point (5, 5) inside the table; no press
     * or release events are sent.
     */
    static void doubleClick(JTable table) throws Exception {
	run(() -> table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED,
		System.currentTimeMillis(), 0, 5, 5, 2, false)));
    }

    static void select(JTable table, int row) throws Exception {
	run(() -> table.setRowSelectionInterval(row, row));
    }

    /** Types the word in the search box and presses Enter. */
    static void search(String word) throws Exception {
	JTextField box = field("txtSearchBox");
	run(() -> {
	    box.setText(word);
	    // postActionEvent fires the field's action listeners just as pressing Enter does.
	    box.postActionEvent();
	});
    }

    static String log() throws Exception {
	JTextArea area = field("taOutput");
	return call(area::getText);
    }

    static void clearLog() throws Exception {
	click("btnClear");
	until("the log is cleared", () -> log().isEmpty());
    }

    static void waitLog(String text) throws Exception {
	try {
	    until("the log shows " + text, () -> log().contains(text));
	} catch (AssertionError error) {
	    // On a timeout, the message is extended with the whole log text.
	    throw new AssertionError(error.getMessage() + "; the log:\n" + log());
	}
    }

    static void until(String what, Callable<Boolean> condition) throws Exception {
	// The condition is checked before the first sleep, so one that already holds returns at once.
	long end = System.currentTimeMillis() + 15000;
	while (!condition.call()) {
	    if (System.currentTimeMillis() > end) {
		throw new AssertionError("timed out waiting until " + what);
	    }
	    Thread.sleep(20);
	}
    }

    static JDialog dialog(String title) throws Exception {
	List<JDialog> found = new ArrayList<JDialog>();
	// Only the first showing dialog with exactly this title is kept.
	until("a dialog " + title + " shows", () -> {
	    for (Window window : Window.getWindows()) {
		if (window instanceof JDialog && window.isShowing() && title.equals(((JDialog) window).getTitle())) {
		    found.add((JDialog) window);
		    return true;
		}
	    }
	    return false;
	});
	// Dialogs belong on the event thread: one shown from a worker and closed in the instant
	// before it entered its modal loop left that loop waiting for good.
	for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
	    if (!thread.getKey().getName().startsWith("AWT-EventQueue")
		    && Arrays.toString(thread.getValue()).contains("java.awt.Dialog.show")) {
		throw new AssertionError(title + " is shown off the event thread, on " + thread.getKey());
	    }
	}
	return found.get(0);
    }

    /**
     * Searches depth first through nested containers; the root itself is not included.
     */
    static <T> List<T> all(Container root, Class<T> type) {
	List<T> list = new ArrayList<T>();
	for (Component child : root.getComponents()) {
	    if (type.isInstance(child)) list.add(type.cast(child));
	    if (child instanceof Container) list.addAll(all((Container) child, type));
	}
	return list;
    }

    /**
     * Returns the first button, in depth-first order, whose text matches exactly.
     */
    static AbstractButton button(Container root, String text) {
	for (AbstractButton button : all(root, AbstractButton.class)) {
	    if (text.equals(button.getText())) return button;
	}
	throw new AssertionError("no button " + text);
    }

    /** Quits through the menu and answers the confirmation. */
    static void quit(int answer) throws Exception {
	click("quitMenuItem");
	// Setting the value on the option pane closes the confirmation as if the button for that
	// answer were pressed, e.g. JOptionPane.YES_OPTION.
	JOptionPane pane = all(dialog("いいの？"), JOptionPane.class).get(0);
	run(() -> pane.setValue(answer));
    }
}

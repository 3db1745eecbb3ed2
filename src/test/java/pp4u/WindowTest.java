/*
 * Drives one running node window through its menus, dialogs and tables, and checks the log, the
 * tables and the config, key and node singletons after each step. The tests run in name order
 * because each depends on state left by the ones before it. Test d sets the upload folder "share",
 * which g fills with files and scans, and i then searches for one of them. Every test shares the
 * static window main, opened once before any test runs.
 */
package pp4u;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import velroza.ManageConfigure;
import velroza.ManageKeys;
import velroza.ThreadNodes;

/** One node on its own: start, log, about, settings, node list, scan, tasks, quit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WindowTest {

    /**
     * Shared by every test; assigned once in startWithoutFiles and never reopened, so a test that
     * closes the window would break all later tests.
     */
    static BoxMain main;

    @BeforeClass
    public static void startWithoutFiles() throws Exception {
	// Gui.files() runs before the window starts; test a relies on this start reporting three load
	// failures: settings, key list and node list.
	Gui.files();
	main = Gui.start();
    }

    @Test
    public void a_startLogsMissingFilesAndShowsColumns() throws Exception {
	assertTrue(Gui.call(main::isShowing));
	Gui.waitLog("X 設定読込失敗");
	Gui.waitLog("X キーリスト読込失敗");
	Gui.waitLog("X ノードリスト読込失敗");
	// The column indices checked below are fixed: file name is column 0 of the search table, and
	// priority and status are column 3 of the node and task tables.
	JTable search = Gui.table("tableSearch"), nodes = Gui.table("tableNodes"), tasks = Gui.table("tableTasks");
	assertEquals("ファイル名", Gui.call(() -> search.getColumnName(0)));
	assertEquals("優先度", Gui.call(() -> nodes.getColumnName(3)));
	assertEquals("ステータス", Gui.call(() -> tasks.getColumnName(3)));
    }

    @Test
    public void b_logShowsEachMessageAndClears() throws Exception {
	AppMain.debug("O テスト表示");
	// The log text ends each message with a newline, but the status label shows the last message
	// without one.
	Gui.waitLog("O テスト表示\n");
	JLabel status = Gui.field("labelStatus");
	assertEquals("O テスト表示", Gui.call(status::getText));
	Gui.clearLog();
    }

    @Test
    public void c_aboutNamesTheProgramByItsTitle() throws Exception {
	String title = Gui.call(main::getTitle);
	Gui.click("aboutMenuItem");
	JDialog about = Gui.dialog(title + "について");
	// The about box's JOptionPane message must equal the main window title.
	assertEquals(title, Gui.all(about, JOptionPane.class).get(0).getMessage());
	Gui.run(Gui.button(about, "閉じる(C)")::doClick);
	Gui.until("about closes", () -> !about.isShowing());
    }

    @Test
    public void d_settingsApplyOnOkAndKeepPortThatIsNoNumber() throws Exception {
	// The settings fields come in this order: port, dynamic address, upload folder, download
	// folder, as the asserts below show.
	List<JTextField> fields = openSettings();
	Gui.run(() -> {
	    fields.get(0).setText("7100");
	    fields.get(1).setText("127.0.0.1");
	    fields.get(2).setText("share");
	    fields.get(3).setText("dl");
	});
	closeSettings("OK");
	ManageConfigure config = ManageConfigure.getInstance();
	assertEquals(7100, config.getPort());
	assertEquals("127.0.0.1", config.getDynamic());
	assertEquals(new File("share"), config.getUpload());
	assertEquals(new File("dl"), config.getDownload());

	List<JTextField> again = openSettings();
	assertEquals("7100", Gui.call(again.get(0)::getText));
	// "71OO" ends in two capital letters O rather than zeros, so it is no number; the port stays
	// 7100 and the failure is logged with the bad text.
	Gui.run(() -> again.get(0).setText("71OO"));
	closeSettings("OK");
	Gui.waitLog("X ポート設定失敗 <71OO>");
	assertEquals(7100, config.getPort());

	List<JTextField> third = openSettings();
	Gui.run(() -> third.get(1).setText("elsewhere"));
	// Cancel discards the edited address, so the earlier value remains.
	closeSettings("キャンセル(C)");
	assertEquals("127.0.0.1", config.getDynamic());
    }

    private static List<JTextField> openSettings() throws Exception {
	Gui.click("optionMenuItem");
	return Gui.all(Gui.dialog("設定"), JTextField.class);
    }

    private static void closeSettings(String button) throws Exception {
	JDialog box = Gui.dialog("設定");
	Gui.run(Gui.button(box, button)::doClick);
	Gui.until("settings close", () -> !box.isShowing());
    }

    @Test
    public void e_nodeSettingsAddEachLineAndSkipMalformed() throws Exception {
	JTable nodes = Gui.table("tableNodes");
	int before = Gui.rows(nodes);
	JDialog box = openNodeSettings();
	JTextArea input = Gui.all(box, JTextArea.class).get(0);
	// Four lines: two valid addresses, one malformed line and one empty line; only the malformed
	// line is logged, and exactly two rows are added.
	Gui.run(() -> input.setText("127.0.0.1:7301\nnot-a-node\n\n127.0.0.1:7302\n"));
	Gui.run(Gui.button(box, "追加(A)")::doClick);
	Gui.until("node settings close", () -> !box.isShowing());
	Gui.waitLog("X ノード形式エラー <not-a-node>");
	Gui.until("two nodes are listed", () -> Gui.rows(nodes) == before + 2);
	// A new node shows "未接続" in column 1 and host:port in column 2, and its column 0 text begins
	// with "待機".
	assertEquals("未接続", Gui.cell(nodes, before, 1));
	assertEquals("127.0.0.1:7301", Gui.cell(nodes, before, 2));
	assertTrue(Gui.cell(nodes, before + 1, 0).startsWith("待機"));

	JDialog escaped = openNodeSettings();
	Gui.press(Gui.all(escaped, JTextArea.class).get(0), KeyEvent.VK_ESCAPE);
	Gui.until("Escape closes", () -> !escaped.isShowing());
	JDialog closed = openNodeSettings();
	Gui.run(Gui.button(closed, "閉じる(C)")::doClick);
	Gui.until("閉じる closes", () -> !closed.isShowing());
	// Neither Escape nor the close button adds anything, so the count stays two above the start.
	assertEquals(before + 2, Gui.rows(nodes));
    }

    private static JDialog openNodeSettings() throws Exception {
	Gui.click("nodeMenuItem");
	return Gui.dialog("ノード設定");
    }

    @Test
    public void f_deleteRemovesTheSelectedNode() throws Exception {
	// The node is added straight through ThreadNodes rather than the dialog, and it becomes the
	// last table row, which the Delete below removes.
	ThreadNodes.getInstance().add(new InfoNode("127.0.0.1", 7303));
	JTable nodes = Gui.table("tableNodes");
	JTabbedPane tabs = Gui.field("tabPaneUpper");
	Gui.run(() -> tabs.setSelectedIndex(1));
	int count = Gui.rows(nodes);
	Gui.run(nodes::clearSelection);
	Gui.press(nodes, KeyEvent.VK_DELETE);
	// With no selected row, Delete removes nothing.
	assertEquals(count, Gui.rows(nodes));

	Gui.select(nodes, count - 1);
	Gui.press(nodes, KeyEvent.VK_DELETE);
	Gui.waitLog("- ノード削除 <127.0.0.1:7303>");
	assertEquals(count - 1, Gui.rows(nodes));
	// After the delete, row count - 2 is the new last row and must be some other node.
	assertFalse(Gui.cell(nodes, count - 2, 2).equals("127.0.0.1:7303"));
    }

    @Test
    public void g_scanKeysTheUploadFolder() throws Exception {
	ManageConfigure config = ManageConfigure.getInstance();
	// With no upload folder set, the scan logs a failure.
	config.setUpload(null);
	Gui.clearLog();
	Gui.click("scanMenuItem");
	Gui.waitLog("X スキャン失敗");

	File share = new File("share");
	File changed = new File(share, "a.txt");
	File gone = new File(share, "b.txt");
	Gui.write(changed, "one");
	Gui.write(gone, "two");
	try (RandomAccessFile big = new RandomAccessFile(new File(share, "big.bin"), "rw")) {
	    // Extends the file to 300 MiB, 314,572,800 bytes, so hashing lasts long enough to see the
	    // menu item disabled.
	    big.setLength(300L * 1024 * 1024);	// long enough to see the menu grey
	}
	config.setUpload(share);
	Gui.clearLog();
	Gui.click("scanMenuItem");
	Gui.until("scan is grey while scanning", () -> !Gui.enabled("scanMenuItem"));
	Gui.waitLog("O スキャン成功");
	Gui.until("scan is enabled again", () -> Gui.enabled("scanMenuItem"));
	// An empty query matches every local key: a.txt, b.txt and big.bin.
	assertEquals(3, ManageKeys.getInstance().searchLocal("").size());
	assertTrue(Gui.log().contains("+ キー追加 <a.txt>"));

	Gui.write(changed, "changed");
	// Moving the modification time 5 seconds forward makes the change visible to the scan even
	// when file times are coarse.
	changed.setLastModified(changed.lastModified() + 5000);
	gone.delete();
	scan();
	assertTrue(Gui.log().contains("- キー削除 <b.txt>"));
	List<String> digests = new ArrayList<String>();
	for (InfoKey key : ManageKeys.getInstance().searchLocal(".txt")) digests.add(key.getDigest());
	byte[] sha = MessageDigest.getInstance("SHA-1").digest("changed".getBytes("UTF-8"));
	// Only a.txt is left among the .txt keys, and its digest must be the SHA-1 of "changed" as 40
	// lowercase hex digits; BigInteger(1, …) keeps the value positive, and %040x restores any
	// leading zeros.
	assertEquals(List.of(String.format("%040x", new BigInteger(1, sha))), digests);
    }

    private static void scan() throws Exception {
	Gui.clearLog();
	Gui.click("scanMenuItem");
	Gui.waitLog("O スキャン成功");
    }

    @Test
    public void h_busyPortIsReportedAndTheNodeStaysOffline() throws Exception {
	// Port 0 picks a free port, and the open socket keeps it bound, so the node cannot listen on
	// it.
	try (ServerSocket busy = new ServerSocket(0)) {
	    ManageConfigure.getInstance().setPort(busy.getLocalPort());
	    Gui.click("connectMenuItem");
	    Gui.waitLog("X 待ち受け失敗 <" + busy.getLocalPort() + ">");
	}
	// The pause gives the window time to update its menus; afterwards connect is still enabled and
	// disconnect disabled, so the node stayed offline.
	Thread.sleep(300);
	assertTrue(Gui.enabled("connectMenuItem"));
	assertFalse(Gui.enabled("disconnectMenuItem"));
    }

    @Test
    public void i_deleteCancelsTheSelectedTask() throws Exception {
	// a node that takes the connection and never answers keeps the receive task running
	try (ServerSocket silent = new ServerSocket(0)) {
	    ManageConfigure.getInstance().setPort(silent.getLocalPort());
	    ManageConfigure.getInstance().setUpload(new File("share"));
	    scan();
	    // a.txt is the file left in share by test g, so the search must return exactly one result.
	    Gui.search("a.txt");
	    JTable results = Gui.table("tableSearch");
	    JTable tasks = Gui.table("tableTasks");
	    Gui.until("the key is found", () -> Gui.rows(results) == 1);
	    Gui.select(results, 0);
	    Gui.doubleClick(results);
	    Gui.until("one receive task shows", () -> Gui.rows(tasks) == 1);
	    assertEquals("受信タスク", Gui.cell(tasks, 0, 0));

	    // As with nodes, Delete with no selection keeps the task, and with the row selected it
	    // removes the task and logs the file name.
	    Gui.run(tasks::clearSelection);
	    Gui.press(tasks, KeyEvent.VK_DELETE);
	    assertEquals(1, Gui.rows(tasks));
	    Gui.select(tasks, 0);
	    Gui.press(tasks, KeyEvent.VK_DELETE);
	    Gui.waitLog("X タスク削除 <a.txt>");
	    assertEquals(0, Gui.rows(tasks));
	}
    }

    @Test
    public void j_quitAnsweredNoLeavesEverythingAsItWas() throws Exception {
	// Posting WINDOW_CLOSING to the event queue acts as if the user closed the window, which
	// brings up the quit confirmation.
	Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new WindowEvent(main, WindowEvent.WINDOW_CLOSING));
	JOptionPane pane = Gui.all(Gui.dialog("いいの？"), JOptionPane.class).get(0);
	// Setting NO_OPTION on the pane answers the confirmation with No.
	Gui.run(() -> pane.setValue(JOptionPane.NO_OPTION));
	Thread.sleep(500);
	// After the No, the window is still displayable and neither the node list nor the properties
	// file has been written.
	assertTrue(Gui.call(main::isDisplayable));
	assertFalse(new File("pp4unode.txt").exists());
	assertFalse(new File("pp4u.properties").exists());
    }
}

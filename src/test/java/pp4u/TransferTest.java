/*
 * Runs the program as two nodes on one machine. Node B runs in its own process and folder through
 * NodeDriver and shares one file of 5 MB plus 123 bytes; node A runs in this JVM, with a download
 * folder and node B in its node list. The tests run in name order: a checks what A loaded, b
 * connects, finds B's file and downloads it over a 3 MB partial copy, and c makes B quit and reads
 * what B saved. Node B's output goes to a file, which the setup polls for the ready line.
 */
package pp4u;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import javax.swing.JTable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import velroza.ManageConfigure;
import velroza.ManageKeys;

/** Two nodes on this machine: this JVM, and the program started again in target/nodeB. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TransferTest {

    /**
     * A relative path, so node B's folder sits beside the working folder.
     */
    static final File folderB = new File("../nodeB");
    /**
     * 5,242,880 + 123 = 5,243,003 bytes: two full 2 MB blocks plus a third block of 1 MB and 123
     * bytes.
     */
    static final byte[] movie = new byte[5 * 1024 * 1024 + 123];	// three 2 MB blocks
    static int portA;
    static int portB;
    static Process nodeB;
    static final File outputB = new File(folderB, "output.txt");

    @BeforeClass
    public static void startTwoNodes() throws Exception {
	portA = Gui.freePort();
	portB = Gui.freePort();
	// A fixed seed gives the same content on every run.
	new Random(7).nextBytes(movie);
	// Clears B's saved files, so B starts only from the settings written next.
	for (String name : new String[] { "pp4u.properties", "pp4ukey.db", "pp4unode.txt" }) {
	    new File(folderB, name).delete();
	}
	Gui.write(new File(folderB, "pp4u.properties"), "port=" + portB + "\ndynamic=127.0.0.1\nupload=share\n");
	new File(folderB, "share").mkdirs();
	Files.write(new File(folderB, "share/movie-2009.avi").toPath(), movie);
	// Joins the location of the main classes with that of the test classes, so the child JVM can
	// load both AppMain and NodeDriver.
	String classpath = new File(AppMain.class.getProtectionDomain().getCodeSource().getLocation().toURI())
		+ File.pathSeparator + new File(NodeDriver.class.getProtectionDomain().getCodeSource().getLocation().toURI());
	// B's folder is the child's working directory, so B reads and writes its own files there;
	// standard error is merged into the output file.
	nodeB = new ProcessBuilder("java", "-cp", classpath, "pp4u.NodeDriver").directory(folderB)
		.redirectErrorStream(true).redirectOutput(outputB).start();
	// NodeDriver prints ready only after its scan and its listening have both been logged.
	Gui.until("node B is ready", () -> outputB().contains("ready"));

	// Node A is set up once B is listening; its node list holds only B.
	Gui.files("pp4u.properties", "port=" + portA + "\ndynamic=127.0.0.1\ndownload=dl\n",
		"pp4unode.txt", "127.0.0.1:" + portB + "\n");
	File own = new File("own-notes.txt");
	Gui.write(own, "notes");
	// One key for own-notes.txt is written straight into the key file as a serialized object, so A
	// loads it on start, as test a checks.
	try (ObjectOutputStream keys = new ObjectOutputStream(new FileOutputStream("pp4ukey.db"))) {
	    keys.writeObject(new InfoKey(own));
	}
	Gui.start();
    }

    static String outputB() throws Exception {
	return outputB.exists() ? new String(Files.readAllBytes(outputB.toPath())) : "";
    }

    @AfterClass
    public static void stopNodeB() {
	nodeB.destroyForcibly();
    }

    @Test
    public void a_openingLoadsTheSettingsTheKeysAndTheNodes() throws Exception {
	Gui.waitLog("+ キー追加 <own-notes.txt>");
	assertEquals(1, ManageKeys.getInstance().searchLocal("own-notes").size());
	assertEquals(portA, ManageConfigure.getInstance().getPort());
	assertEquals(new File("dl"), ManageConfigure.getInstance().getDownload());
	JTable nodes = Gui.table("tableNodes");
	Gui.until("the node list is shown", () -> Gui.rows(nodes) == 1);
	assertEquals("127.0.0.1:" + portB, Gui.cell(nodes, 0, 2));
	// No read failure is logged by any of the loaders.
	assertFalse(Gui.log().contains("読込失敗"));
    }

    @Test
    public void b_aHitFromTheOtherNodeDownloadsAndResumesAPartialFile() throws Exception {
	Gui.click("connectMenuItem");
	Gui.waitLog("+ 検索リンク追加 <127.0.0.1:" + portB + ">");
	File target = new File("dl/movie-2009.avi");
	target.getParentFile().mkdirs();
	// The first 3 MB of the movie is already at A's target path before the search, so the download
	// must resume from 3 MB; the byte-for-byte comparison at the end shows the rest was appended
	// in the right place.
	Files.write(target.toPath(), Arrays.copyOf(movie, 3 * 1024 * 1024));

	JTable results = Gui.table("tableSearch");
	Gui.search("movie");
	Gui.until("the other node's hit shows", () -> {
	    Gui.click("btnSearchBox");
	    return Gui.rows(results) == 1;
	});
	assertEquals("仮想キー", Gui.cell(results, 0, 2));
	assertEquals("127.0.0.1:" + portB, Gui.cell(results, 0, 3));
	// Selects row 0, then double-clicks it, which queues the download of that hit.
	Gui.select(results, 0);
	Gui.doubleClick(results);
	Gui.waitLog("O タスク追加 <movie-2009.avi>");
	Gui.until("the file arrives", () -> target.length() == movie.length);
	Gui.waitLog("X タスク削除 <movie-2009.avi>");
	assertArrayEquals(movie, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void c_quitSavesTheNodeListTheKeysAndTheSettingsThenEnds() throws Exception {
	// Any line on B's input makes NodeDriver quit through the menu with Yes; waitFor gives B 30
	// seconds to end.
	nodeB.getOutputStream().write("quit\n".getBytes());
	nodeB.getOutputStream().flush();
	assertTrue("node B ends; its output:\n" + outputB(), nodeB.waitFor(30, TimeUnit.SECONDS));

	String saved = new String(Files.readAllBytes(new File(folderB, "pp4unode.txt").toPath()));
	// B started with an empty node list; A linked to B, and B's exit saves only after that link
	// has returned to its node list, so the file holds just A.
	assertEquals("127.0.0.1:" + portA + "\n", saved);
	try (ObjectInputStream keys = new ObjectInputStream(new FileInputStream(new File(folderB, "pp4ukey.db")))) {
	    assertEquals("movie-2009.avi", ((InfoKey) keys.readObject()).getFilename());
	}
	Properties settings = new Properties();
	try (FileInputStream in = new FileInputStream(new File(folderB, "pp4u.properties"))) {
	    settings.load(in);
	}
	// B's port and share folder are written back unchanged.
	assertEquals(String.valueOf(portB), settings.getProperty("port"));
	assertEquals("share", settings.getProperty("upload"));
    }
}

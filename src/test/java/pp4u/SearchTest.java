/*
 * Tests searching on a node that has scanned a share folder holding one file and is linked to two
 * Peer objects, first (node-P) and second (node-Q). The tests run in name order and read from the
 * same two sockets, so each packet a test causes must be read by that test, or a later test would
 * read it instead of what it expects. Test a covers local hits and a hit from a link, b which
 * words are sent, c relaying limits and the way hits travel back, and d two link threads writing
 * to each other's links at the same time.
 */
package pp4u;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.swing.JTable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import evdeza.Packet;
import evdeza.PacketFound;
import evdeza.PacketQuery;
import velroza.ThreadLinks;

/** Search: local hits, queries to links, relaying and hits coming back, with other nodes played over loopback. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SearchTest {

    static int port;
    static Peer first;
    static Peer second;
    static JTable results;

    @BeforeClass
    public static void startScannedAndConnected() throws Exception {
	port = Gui.freePort();
	// upload points at share-search, where one file matching movie is written before start, so the
	// scan finds it.
	Gui.files("pp4u.properties", "port=" + port + "\ndynamic=127.0.0.1\nupload=share-search\n");
	Gui.write(new File("share-search", "local-movie.txt"), "local");
	Gui.start();
	Gui.click("scanMenuItem");
	Gui.waitLog("O スキャン成功");
	Gui.click("connectMenuItem");
	Gui.waitLog("O 待ち受け開始");
	// The peers connect only after listening has started; each constructor waits for the program's
	// pong.
	first = new Peer(port, "node-P", "127.0.0.1");
	second = new Peer(port, "node-Q", "127.0.0.1");
	Gui.until("both links are kept", () -> ThreadLinks.getInstance().getSize() == 2);
	results = Gui.table("tableSearch");
    }

    @Test
    public void a_localHitsShowAtOnceAndRemoteHitsOnTheNextPress() throws Exception {
	Gui.search("movie");
	// Only local-movie.txt matches movie locally, so the table has one row.
	assertEquals(1, Gui.rows(results));
	assertEquals("保持キー", Gui.cell(results, 0, 2));

	PacketQuery query = (PacketQuery) first.recv();
	assertEquals("movie", query.getWord());
	// The query leaves with a path holding only this node's ID.
	assertEquals(List.of(AppMain.getNodeID()), query.getPath());
	assertEquals("movie", ((PacketQuery) second.recv()).getWord());

	File file = new File("movie-far.avi");
	Gui.write(file, "far");
	InfoKey remote = new InfoKey(file);
	remote.setNode(new InfoNode("127.0.0.1", first.socket.getLocalPort()));
	PacketFound found = new PacketFound(List.of(remote), query.getPath());
	// pop empties the one-entry path, addressing the hit to this node.
	found.pop();
	first.send(found);
	// Hits from links show on the next press of the search button, so each poll clicks it.
	Gui.until("the hit shows on the next press", () -> {
	    Gui.click("btnSearchBox");
	    return Gui.rows(results) == 2;
	});
	assertEquals("仮想キー", Gui.cell(results, 1, 2));
	assertEquals("127.0.0.1:" + first.socket.getLocalPort(), Gui.cell(results, 1, 3));
    }

    @Test
    public void b_aNewWordIsQueriedOnTheFirstPressAndAnEmptyOneNotAtAll() throws Exception {
	Gui.search("alpha");
	assertEquals("alpha", ((PacketQuery) first.recv()).getWord());
	Gui.search("beta");
	assertEquals("beta", ((PacketQuery) first.recv()).getWord());
	Gui.search("");
	Gui.search("gamma");
	assertEquals("gamma", ((PacketQuery) first.recv()).getWord());
	// This empty search must send nothing: test c reads first next and expects a hit there.
	Gui.search("");
	for (String word : new String[] { "alpha", "beta", "gamma" }) {
	    assertEquals(word, ((PacketQuery) second.recv()).getWord());
	}
    }

    @Test
    public void c_queriesAreRelayedUpToFiveHopsWithoutLoopsAndHitsGoBackAlongThePath() throws Exception {
	// A query from X arriving through first: the program answers first with its local hit, with an
	// empty path because first is the end, and relays the query to second with its own ID put in
	// front of X.
	first.send(Peer.query("movie", "X"));
	PacketFound local = (PacketFound) first.recv();
	assertTrue(local.getPath().isEmpty());
	assertEquals("local-movie.txt", local.getKeys().get(0).getFilename());
	PacketQuery relayed = (PacketQuery) second.recv();
	assertEquals(List.of(AppMain.getNodeID(), "X"), relayed.getPath());

	// A six-ID path is not relayed, and neither is a path already holding this node's ID. The
	// five-ID path is relayed with six IDs, so edge is the next packet second reads. None of the
	// three words matches the local file, so first gets no hits to read.
	first.send(Peer.query("deep", "1", "2", "3", "4", "5", "6"));
	first.send(Peer.query("loop", "Y", AppMain.getNodeID()));
	first.send(Peer.query("edge", "1", "2", "3", "4", "5"));
	PacketQuery next = (PacketQuery) second.recv();
	assertEquals("edge", next.getWord());
	assertEquals(6, next.getPath().size());

	File file = new File("movie-back.avi");
	Gui.write(file, "back");
	// Path ["node-P"] names the node the hit goes to next; the program sends it over first's link
	// with node-P taken off, so first gets an empty path.
	second.send(new PacketFound(List.of(new InfoKey(file)), List.of("node-P")));
	PacketFound back = (PacketFound) first.recv();
	assertTrue(back.getPath().isEmpty());
	assertEquals("movie-back.avi", back.getKeys().get(0).getFilename());
    }

    @Test
    public void d_aHitAndARelayedQueryWrittenToOneLinkAtOnceStayWhole() throws Exception {
	// first's link thread answers first while second's link thread relays to first, and back
	ExecutorService readers = Executors.newFixedThreadPool(2);
	// Each reader expects 400 packets: 200 local hits for the queries its own peer sent, plus 200
	// queries relayed from the other peer.
	Future<Integer> atFirst = readers.submit(() -> hits(first, 400));
	Future<Integer> atSecond = readers.submit(() -> hits(second, 400));
	// Neither peer waits between sends, so the program's two link threads write to the same link
	// at once; a packet split by another would make readObject fail or change the counts.
	for (int i = 0; i < 200; i++) {
	    first.send(Peer.query("movie", "F" + i));
	    second.send(Peer.query("movie", "S" + i));
	}
	assertEquals(200, (int) atFirst.get(30, TimeUnit.SECONDS));
	assertEquals(200, (int) atSecond.get(30, TimeUnit.SECONDS));
	readers.shutdown();
    }

    /** Reads count packets from the peer and gives how many were hits; the others are queries. */
    private static int hits(Peer peer, int count) throws Exception {
	int found = 0;
	for (int i = 0; i < count; i++) {
	    Packet packet = peer.recv();
	    // Any packet that is not a hit must be a relayed movie query.
	    if (packet instanceof PacketFound) found++;
	    else assertEquals("movie", ((PacketQuery) packet).getWord());
	}
	return found;
    }
}

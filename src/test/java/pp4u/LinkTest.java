package pp4u;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.swing.JTable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import evdeza.PacketFound;
import evdeza.PacketPong;
import evdeza.PacketQuery;
import evdeza.PacketQuit;
import velroza.ManageKeys;
import velroza.ManageSearch;
import velroza.ThreadLinks;
import velroza.ThreadNodes;

/** Connect and disconnect, with other nodes played over loopback sockets. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LinkTest {

    /**
     * A cached pool, so peers that block in accept can wait while the test drives the window.
     */
    static final ExecutorService background = Executors.newCachedThreadPool();
    static int port;
    static ServerSocket listed;
    /**
     * Completes once the program has dialled the listed node and received its OK pong.
     */
    static Future<Peer> linked;
    static JTable nodes;

    @BeforeClass
    public static void startWithOneListedNode() throws Exception {
	port = Gui.freePort();
	listed = new ServerSocket(0);
	Gui.files("pp4u.properties", "port=" + port + "\ndynamic=127.0.0.1\n",
		"pp4unode.txt", "127.0.0.1:" + listed.getLocalPort() + "\n");
	// The Peer constructor blocks in accept, so it runs in the background, waiting before connect
	// makes the program dial this address.
	linked = background.submit(() -> new Peer(listed, "node-S", new PacketPong(PacketPong.OK)));
	Gui.start();
	nodes = Gui.table("tableNodes");
    }

    @AfterClass
    public static void stopPeers() throws Exception {
	background.shutdownNow();
	listed.close();
    }

    @Test
    public void a_connectListensAndLinksTheListedNodes() throws Exception {
	Gui.click("connectMenuItem");
	Gui.waitLog("O 待ち受け開始 <" + port + ">");
	// Waits at most 10 seconds for the exchange on the listed socket to finish.
	linked.get(10, TimeUnit.SECONDS);
	Gui.until("the listed node becomes a link", () -> Gui.rows(nodes) == 1 && Gui.cell(nodes, 0, 0).startsWith("検索リンク"));
	assertEquals("127.0.0.1:" + listed.getLocalPort(), Gui.cell(nodes, 0, 2));
	Gui.until("connect greys", () -> !Gui.enabled("connectMenuItem"));
	assertTrue(Gui.enabled("disconnectMenuItem"));
    }

    @Test
    public void b_linkTypeIsNatOnlyWhenTheReportedAddressDiffers() throws Exception {
	try (Peer direct = new Peer(port, "node-raw", "127.0.0.1"); Peer behind = new Peer(port, "node-nat", "localhost")) {
	    Gui.until("both links show", () -> Gui.rows(nodes) >= 3);
	    assertEquals("Raw", typeOf(direct));
	    assertEquals("NAT", typeOf(behind));
	}
	Gui.until("the closed links leave", () -> ThreadLinks.getInstance().getSize() == 1);
    }

    private static String typeOf(Peer peer) throws Exception {
	String address = "127.0.0.1:" + peer.socket.getLocalPort();
	for (int row = 0; row < Gui.rows(nodes); row++) {
	    if (Gui.cell(nodes, row, 2).equals(address)) return Gui.cell(nodes, row, 1);
	}
	throw new AssertionError("no row for " + address);
    }

    @Test
    public void c_aFullNodeRefusesAndHandsOnItsLinks() throws Exception {
	List<Peer> peers = new ArrayList<Peer>();
	try {
	    // Adds peers one at a time, waiting until each is kept, until five links exist including
	    // the listed node's link; starting from 1 link, that is four peers.
	    while (ThreadLinks.getInstance().getSize() < 5) {
		peers.add(new Peer(port, "node-" + peers.size(), "127.0.0.1"));
		int expected = peers.size() + 1;
		Gui.until("the link is kept", () -> ThreadLinks.getInstance().getSize() == expected);
	    }
	    // The sixth request is refused; the pong's node list carries five addresses.
	    Peer sixth = new Peer(port, "node-6", "127.0.0.1");
	    peers.add(sixth);
	    assertEquals(PacketPong.NG, sixth.pong.getType());
	    assertEquals(5, sixth.pong.getNodes().length);
	} finally {
	    for (Peer peer : peers) peer.close();
	}

	// the other way round: the addresses a full node hands on join this node's list
	try (ServerSocket full = new ServerSocket(0)) {
	    InfoNode[] handed = { new InfoNode("127.0.0.1", 7401), new InfoNode("127.0.0.1", 7402) };
	    background.submit(() -> new Peer(full, "node-full", new PacketPong(PacketPong.NG, handed)));
	    ThreadNodes.getInstance().move(new InfoNode("127.0.0.1", full.getLocalPort()));
	    List<InfoNode> listedNodes = Arrays.asList(ThreadNodes.getInstance().getArray());
	    assertTrue(listedNodes.containsAll(Arrays.asList(handed)));
	}
	Gui.until("the closed links leave", () -> ThreadLinks.getInstance().getSize() == 1);
    }

    @Test
    public void d_disconnectReturnsLinksStopsTheSearchAndDropsLearnedKeys() throws Exception {
	// The link made in test a; the program sends its query over this link.
	Peer node = linked.get();
	Gui.search("film");
	PacketQuery query = (PacketQuery) node.recv();
	File file = new File("film-01.mp4");
	Gui.write(file, "film");
	InfoKey learned = new InfoKey(file);
	learned.setNode(new InfoNode("127.0.0.1", listed.getLocalPort()));
	// The query's path holds only this node's ID, and pop empties it, so the hit arrives with an
	// empty path, addressed to this node.
	PacketFound found = new PacketFound(List.of(learned), query.getPath());
	found.pop();
	node.send(found);
	// Hits from links show only after the search button is pressed again, so each poll clicks it.
	Gui.until("the learned key shows", () -> {
	    Gui.click("btnSearchBox");
	    return ManageSearch.getInstance().getRowCount() == 1;
	});

	Gui.click("disconnectMenuItem");
	Gui.waitLog("O 待ち受け停止");
	assertTrue(node.recv() instanceof PacketQuit);
	// The three checks must hold together, because the link leaves ThreadLinks and reaches
	// ThreadNodes on the link thread, not within the click.
	Gui.until("the link is back in the node list", () -> Gui.rows(nodes) > 0 && ThreadLinks.getInstance().getSize() == 0
		&& Arrays.asList(ThreadNodes.getInstance().getArray()).contains(new InfoNode("127.0.0.1", listed.getLocalPort())));
	assertTrue(Gui.cell(nodes, 0, 0).startsWith("待機"));
	Gui.until("the search stops", () -> ManageSearch.getInstance().getRowCount() == 0);
	// The film key came only from the link, so after disconnect no key matches film.
	assertTrue(ManageKeys.getInstance().searchAll("film").isEmpty());
	Gui.until("connect is enabled again", () -> Gui.enabled("connectMenuItem"));
	assertFalse(Gui.enabled("disconnectMenuItem"));
    }
}

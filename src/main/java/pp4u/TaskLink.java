/*
 * Keeps one search link to another node open, exchanging serialized Packet objects over a socket.
 * One constructor dials out and sends a Ping; the other answers a Ping already read by the
 * accepting side, refusing with an NG Pong that lists current links once five links exist. After
 * the handshake a thread runs run(), relaying each QUERY to the other links through ThreadLinks
 * and answering with a FOUND when local keys match, while FOUND packets are passed back hop by hop
 * until they reach the searching node. send is synchronized because other links' threads write
 * through it too, and priority is 0 while the reader thread runs and -1 otherwise.
 */
package pp4u;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;

import velroza.ManageKeys;
import velroza.ThreadLinks;
import velroza.ThreadNodes;

import evdeza.Packet;
import evdeza.PacketFound;
import evdeza.PacketPing;
import evdeza.PacketPong;
import evdeza.PacketQuery;
import evdeza.PacketQuit;

/**
 * リンクを維持するタスククラス。
 * 
 */
public class TaskLink implements Runnable {

    private Socket socket = null;
    private ObjectInputStream in = null;
    private ObjectOutputStream out = null;
    private boolean behind = false;
    private InfoNode gaddr = null;
    private InfoNode paddr = null;
    private String nodeID = null;
    private String linkID = null;
    private volatile int priority = -1;
    private volatile Thread thread = null;

    /**
     * リンク接続する。
     * 
     * @param node リンク先情報
     * @exception Exception 接続失敗
     */
    public TaskLink(InfoNode node) throws Exception {
	try {
	    InetSocketAddress adr = new InetSocketAddress(node.getHostname(), node.getPort());
	    
	    socket = new Socket();
	    socket.connect(adr, 5000);
	    // The output stream and Ping go out before the input stream is built, because the
	    // ObjectInputStream constructor blocks until the peer's stream header arrives.
	    out = new ObjectOutputStream(socket.getOutputStream());
	    
	    // Ping
	    PacketPing ping = new PacketPing(PacketPing.SEARCH);
	    send(ping);
	    
	    in = new ObjectInputStream(socket.getInputStream());
	    in.setObjectInputFilter(Packet.FILTER);
	    // A reply that is not a Pong throws ClassCastException here, which the catch below turns
	    // into stop() and a rethrow.
	    PacketPong pong = (PacketPong) recv();
	    ThreadNodes thnod = ThreadNodes.getInstance();
	    // The peer is full, so the addresses it offers are handed to ThreadNodes as other nodes to
	    // try before this link fails.
	    if (pong.getType() == PacketPong.NG) {
		InfoNode[] nodes = pong.getNodes();
		for (InfoNode i : nodes) {
		    thnod.add(i);
		}
		throw new Exception("検索リンク数の限界");
	    }
	    
	    // リンク登録
	    String ghost = socket.getInetAddress().getHostAddress();
	    int gport = pong.getAddress().getPort();
	    
	    paddr = pong.getAddress();
	    gaddr = new InfoNode(ghost, gport);
	    
	    // ネットワーク状況
	    if (!paddr.getHostname().equals(gaddr.getHostname())) {
		behind = true;
	    }
	    
	    // リモートノード情報
	    nodeID = pong.getNodeID();
	    // The link ID comes from the Ping this side sent, and the accepting side reads it from
	    // that same Ping, so both ends agree on it.
	    linkID = ping.getLinkID();
	    
	    thread = new Thread(this);
	    thread.start();
	    // Set only after the reader thread has started; run() puts it back to -1 when the link
	    // ends.
	    priority = 0;
	    
	} catch (Exception ex) {
	    // Sends Quit if the output stream exists and closes the socket, so a half-built link
	    // leaves nothing open.
	    stop();
	    throw ex;
	}
    }

    /**
     * 相手からPingを受けつける。
     * 
     * @param sock ソケット
     * @param in ストリーム
     * @param ping ping
     * @exception Exception 受理失敗
     */
    public TaskLink(Socket sock, ObjectInputStream in, PacketPing ping) throws Exception {
	try {
	    ThreadLinks thlnk = ThreadLinks.getInstance();
	    
	    this.socket = sock;
	    this.in = in;
	    out = new ObjectOutputStream(sock.getOutputStream());
	    // Flushing writes the stream header at once so the dialing side's ObjectInputStream
	    // constructor can return.
	    out.flush();
	    
	    // 接続数
	    if (thlnk.getSize() >= 5) {
		
		TaskLink[] taskset = thlnk.getArray();
		InfoNode[] nodes = new InfoNode[taskset.length];
		for (int i = 0; i < taskset.length; i++) {
		    // The refusal lists the global address of every current link so the caller can try
		    // those nodes instead.
		    nodes[i] = taskset[i].getGlobalAddr();
		}
		PacketPong pong = new PacketPong(PacketPong.NG, nodes);
		out.writeObject(pong);
		
		throw new Exception("検索リンク数の限界");
	    }
	    
	    // Pong
	    PacketPong pong = new PacketPong(PacketPong.OK);
	    out.writeObject(pong);
	    
	    // リンク登録
	    String ghost = socket.getInetAddress().getHostAddress();
	    // As in the dialing constructor, the port comes from the address the peer reports, the
	    // host from the socket.
	    int gport = ping.getAddress().getPort();
	    
	    paddr = ping.getAddress();
	    gaddr = new InfoNode(ghost, gport);
	    
	    // ネットワーク状況
	    if (!paddr.getHostname().equals(gaddr.getHostname())) {
		behind = true;
	    }
	    
	    // リモートノード情報
	    nodeID = ping.getNodeID();
	    linkID = ping.getLinkID();
	    
	    thread = new Thread(this);
	    thread.start();
	    priority = 0;
	    
	} catch (Exception ex) {
	    stop();
	    throw ex;
	}
	
    }

    /**
     * リンク切断
     */
    public void stop() {
	// Both steps are best effort: Quit fails quietly if the peer is already gone, and after run()
	// ends the socket is null so a later call does nothing.
	if (socket != null) {
	    // Quit
	    try {
		if (out != null) {
		    send(new PacketQuit());
		}
	    } catch (IOException iex) {
		// Ignore
	    }
	    try {
		socket.close();
	    } catch (IOException iex) {
		// Ignore
	    }
	}
    }

    /**
     * リンク処理
     */
    public void run() {
	try {
	    // Socket.isConnected stays true after close, so the loop actually ends when recv throws
	    // once the socket is closed or the peer disconnects.
	    while (socket.isConnected()) {
		Packet pac = recv();
		switch (pac.getCommand()) {
		case Packet.QUIT:
		    stop();
		    break;
		case Packet.QUERY:
		    PacketQuery query = (PacketQuery) pac;
		    callQuery(query);
		    break;
		case Packet.FOUND:
		    PacketFound found = (PacketFound) pac;
		    callFound(found);
		    break;
		default:
		}
	    }
	} catch (Exception ex) {
	    // なにもしない
	} finally {
	    stop();
	    
	    // Clearing these marks the link as dead; getPriority then reports -1.
	    thread = null;
	    socket = null;
	    priority = -1;
	}
    }

    /**
     * 検索要求受理
     * 
     * @param query 検索要求
     */
    private void callQuery(PacketQuery query) {
	ThreadLinks thlnk = ThreadLinks.getInstance();
	ManageKeys mkey = ManageKeys.getInstance();
	String nodeID = AppMain.getNodeID();
	
	// 中継数
	if (query.getPath().size() > 5) {
	    return;
	}
	
	// ループ
	if (query.getPath().contains(nodeID)) {
	    return;
	}
	
	// 検索語あり
	List<InfoKey> keys = mkey.searchLocal(query.getWord());
	if (!keys.isEmpty()) {
	    PacketFound found = new PacketFound(keys, query.getPath());
	    try {
		// One path entry is popped before the reply goes back over this link; each node on the way
		// back pops the next one in callFound.
		found.pop();
		send(found);
	    } catch (IOException iex) {
	    }
	}
	
	// コール
	try {
	    // Our ID is added so replies can be routed back through this node and so loops can be
	    // detected here later.
	    query.push(nodeID);
	    thlnk.broadcast(query, this);
	} catch (IOException iex) {
	}
    }

    /**
     * 発見受理
     * 
     * @param found 発見
     */
    private void callFound(PacketFound found) {
	ThreadLinks thlnk = ThreadLinks.getInstance();
	ManageKeys mkey = ManageKeys.getInstance();
	
	// An empty path means this node started the search; the keys are marked non-local so
	// ManageKeys neither saves them nor keeps them past stop().
	if (found.getPath().size() == 0) {
	    // 自分
	    for (InfoKey key : found.getKeys()) {
		key.setLocalKey(false);
		mkey.add(key);
	    }
	} else {
	    // 回送
	    String nodeID = found.pop();
	    // The next hop is found by node ID among current links; if that link is gone the reply is
	    // dropped.
	    TaskLink task = thlnk.search(nodeID);
	    if (task == null) {
		return;
	    }
	    try {
		task.send(found);
	    } catch (IOException iex) {
	    }
	}
    }

    /**
     * 送信する。自スレッドと他のリンクのスレッドから呼ばれるので、1つずつ書く。
     * 
     * @param pac 送信データ
     * @exception IOException 送信エラー
     */
    public synchronized void send(Packet pac) throws IOException {
	out.writeObject(pac);
	// reset clears the stream's table of already-written objects, so a packet object sent again is
	// written in full rather than as a back-reference to its first copy.
	out.reset();
    }

    /**
     * 受信する。
     * 
     * @return 受信データ
     * @exception IOException 受信エラー
     * @exception ClassNotFoundException 復元エラー
     */
    public Packet recv() throws IOException, ClassNotFoundException {
	return (Packet) in.readObject();
    }

    /**
     * Gets the priority.
     * 
     * @return the priority.
     */
    public int getPriority() {
	return priority;
    }

    /**
     * Return the global address.
     * 
     * @return The global address.
     */
    public InfoNode getGlobalAddr() {
	return gaddr;
    }

    /**
     * Return the private address.
     * 
     * @return The private address.
     */
    public InfoNode getPrivateAddr() {
	return paddr;
    }

    /**
     * Return the node ID.
     * 
     * @return The node ID.
     */
    public String getNodeID() {
	return nodeID;
    }

    /**
     * Return the link ID.
     * 
     * @return The link ID.
     */
    public String getLinkID() {
	return linkID;
    }

    /**
     * Gets the behind.
     * 
     * @return the behind.
     */
    public boolean isBehind() {
	return behind;
    }
}

/*
 * Holds one search link to another node over a socket carrying serialized Packet objects. A link
 * is built either outbound, by connecting and sending a SEARCH ping, or inbound, from a socket and
 * ping already accepted elsewhere. Either way it records the peer's reported and observed
 * addresses and starts a reader thread. The thread answers queries from local keys, forwards them
 * through ManageLinks, and routes found packets back hop by hop by popping node IDs from their
 * path. The link stops on QUIT or on any read error.
 */
package pp4u;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.List;

import velroza.ManageKeys;
import velroza.ManageLinks;
import velroza.ThreadNodes;

import evdeza.Packet;
import evdeza.PacketFound;
import evdeza.PacketPing;
import evdeza.PacketPong;
import evdeza.PacketQuery;
import evdeza.PacketQuit;

/**
 * 検索用リンク接続を管理
 * 
 * 検索パケットの送受信と転送を行う。
 */
public class LinkSearch implements Runnable {

  private Socket             socket = null;
  private ObjectInputStream  in     = null;
  private ObjectOutputStream out    = null;
  /**
   * Stays -1 while no reader thread runs. It becomes 0 only after the thread starts, and run's
   * finally puts it back to -1.
   */
  private volatile int       priority = -1;
  private volatile Thread    thread = null;
  /**
   * True when the host the peer reports for itself differs from the address the socket actually
   * connected with.
   */
  private volatile boolean   behind = false;
  private volatile InfoNode  gaddr  = null;
  private volatile InfoNode  paddr  = null;
  private volatile String    nodeID = null;
  private volatile String    linkID = null;
  
  /**
   * Outbound side. The ObjectOutputStream is created and the ping sent before the
   * ObjectInputStream is built. The input constructor blocks until it reads the peer's stream
   * header, so this order keeps both ends from waiting on each other.
   */
  public LinkSearch(InfoNode node) throws Exception {
    try {
      this.socket = new Socket(node.getHostname(), node.getPort());
      this.out    = new ObjectOutputStream(socket.getOutputStream());
      PacketPing ping = new PacketPing(PacketPing.SEARCH);
      send(ping);
      this.in     = new ObjectInputStream(socket.getInputStream());
      this.in.setObjectInputFilter(Packet.FILTER);
      PacketPong pong = (PacketPong)recv();
      ThreadNodes manNodes = ThreadNodes.getInstance();
      
      // A refusal carries the addresses of the peer's current links. These are handed to
      // ThreadNodes as alternatives before this link fails.
      if (pong.getType() != PacketPong.OK) {
        InfoNode[] arrayNodes = pong.getNodes();
        
        for (InfoNode alternative:arrayNodes) {
          manNodes.add(alternative);
        }
        throw new Exception("検索リンク数の限界");
      }

      String ghost = socket.getInetAddress().getHostAddress();
      int    gport = pong.getAddress().getPort();
      this.paddr  = pong.getAddress();
      this.gaddr  = new InfoNode(ghost, gport);
      // Compares hostnames only. For example, a peer reporting a LAN address but reached through a
      // public address gets behind = true.
      if (!this.paddr.getHostname().equals(this.gaddr.getHostname())) {
        this.behind = true;
      }
      this.nodeID = pong.getNodeID();
      // The link ID comes from the ping, and the inbound side takes it from the same ping, so both
      // ends share one ID for equals and hashCode.
      this.linkID = ping.getLinkID();
      this.thread = new Thread(this);
      this.thread.start();
      this.priority = 0;
    } catch (Exception ex) {
      // Any failure, including a refusal, closes the socket so no half-open connection is left
      // behind.
      if (socket != null) {
        try {
          socket.close();
        } catch (IOException iex) {
        }
      }
      throw ex;
    }
  }
  
  /**
   * Inbound side. The caller has already read the ping through in, so only the output stream is
   * created here.
   */
  public LinkSearch(Socket socket, ObjectInputStream in, PacketPing ping) throws Exception {
    try {
      this.socket = socket;
      this.in     = in;
      this.out    = new ObjectOutputStream(socket.getOutputStream());
      ManageLinks manLinks = ManageLinks.getInstance();
      
      // Accepts at most five links. At five or more, a refusal is sent listing each existing
      // link's global address, which the connecting side adds to its own node list.
      if (manLinks.getSize() >= 5) {
        LinkSearch[] arrayLinks = manLinks.getArray();
        InfoNode[] arrayNodes = new InfoNode[arrayLinks.length];

        for (int i=0; i<arrayLinks.length; i++) {
          arrayNodes[i] = arrayLinks[i].getGlobalAddr();
        }

        PacketPong pong = new PacketPong(PacketPong.NG, arrayNodes);
        out.writeObject(pong);
        throw new Exception("検索リンク数の限界");
      }

      PacketPong pong = new PacketPong(PacketPong.OK);
      out.writeObject(pong);

      String ghost = socket.getInetAddress().getHostAddress();
      int    gport = ping.getAddress().getPort();
      this.paddr  = ping.getAddress();
      this.gaddr  = new InfoNode(ghost, gport);
      if (!this.paddr.getHostname().equals(this.gaddr.getHostname())) {
        this.behind = true;
      }
      this.nodeID = ping.getNodeID();
      this.linkID = ping.getLinkID();
      this.thread = new Thread(this);
      this.thread.start();
      this.priority = 0;
    } catch (Exception ex) {
      // stop also sends QUIT, so a refused peer is told to close.
      stop();
      throw ex;
    }
  }
  
  /**
   * Sends QUIT only when an output stream exists. Send and close errors are ignored so stop can
   * run from any failure path.
   */
  public void stop() {
    if (socket != null) {
      try {
        if (out != null) {
          send(new PacketQuit());
        }
      } catch (IOException iex) {
      }
      try {
        socket.close();
      } catch (IOException iex) {
      }
    }
  }
  
  @Override
  public void run() {
    try {
      // isConnected stays true once a socket has connected, so the loop actually ends when recv
      // throws, for example after stop closes the socket on QUIT.
      while (socket.isConnected()) {
        Packet packet = recv();
        
        // QUIT: 終了, QUERY: 検索, FOUND: 検索ヒット
        switch(packet.getCommand()) {
          case Packet.QUIT:
            stop();
            break;
          case Packet.QUERY:
            PacketQuery query = (PacketQuery)packet;
            callQuery(query);
            break;
          case Packet.FOUND:
            PacketFound found = (PacketFound)packet;
            callFound(found);
            break;
        }
      }
    } catch (Exception ex) {
    } finally {
      // Clears thread, socket and priority so the link reads as inactive.
      stop();
      thread = null;
      socket = null;
      priority = -1;
    }
  }
  
  /**
   * A query is dropped once its path has more than five entries or already contains this node. For
   * example, a path of six IDs is dropped here. Otherwise hits are sent back on the link the query
   * came in on, and the query is forwarded with this node's ID pushed onto its path.
   */
  private void callQuery(PacketQuery query) {
    ManageLinks linkManager = ManageLinks.getInstance();
    ManageKeys keyManager = ManageKeys.getInstance();
    String localID = AppMain.getNodeID();

    /* 転送制限
     * 1. 検索パケットのパスが5を超える場合は処理しない。
     * 2. パスに自ノードが含まれる場合は処理しない。
     */
    if (query.getPath().size() > 5) {
      return;
    }
    if (query.getPath().contains(localID)) {
      return;
    }

    /* ローカル検索 */
    List<InfoKey> matchedList = keyManager.searchLocal(query.getWord());
    if (!matchedList.isEmpty()) {
      // The result copies the query's path. One ID is popped before sending because the reply is
      // already going back over this link.
      PacketFound found = new PacketFound(matchedList, query.getPath());
      try {
        found.pop();
        send(found);
      } catch (IOException iex) {
      }
    }

    /* 他のリンクへ転送 */
    try {
      // The same query object is then pushed to and broadcast. send's reset makes each write
      // serialize its current state rather than an earlier reference.
      query.push(localID);
      linkManager.broadcast(query, this);
    } catch (IOException iex) {
    }
  }

  /**
   * An empty path means this node issued the query, so the keys are stored as non-local. Otherwise
   * the next ID is popped and the packet goes out on the link ManageLinks finds for it. If no link
   * is found, the result is dropped.
   */
  private void callFound(PacketFound found) {
    ManageLinks linkManager = ManageLinks.getInstance();
    ManageKeys  keyManager = ManageKeys.getInstance();
    
    if (found.getPath().size() == 0) {
      for (InfoKey key:found.getKeys()) {
        key.setLocalKey(false);
        keyManager.add(key);
      }
    } else {
      String nextID = found.pop();
      LinkSearch node = linkManager.search(nextID);

      if (node == null) {
        return;
      }
      try {
        node.send(found);
      } catch (IOException iex) {
      }
    }
  }
  
  // 自スレッドと他のリンクのスレッドから呼ばれるので、1つずつ書く
  public synchronized void send(Packet packet) throws IOException {
    out.writeObject(packet);
    out.reset();
  }

  public Packet recv() throws IOException, ClassNotFoundException {
    return (Packet)in.readObject();
  }

  public int getPriority() {
    return priority;
  }

  public InfoNode getGlobalAddr() {
    return gaddr;
  }

  public InfoNode getPrivateAddr() {
    return paddr;
  }
  
  public String getNodeID() {
      return nodeID;
    }
  
   public String getLinkID() {
    return linkID;
   }

  public boolean isBehind() {
    return behind;
  }

  @Override
  public boolean equals(Object obj) {
    if ((obj == null) || (getClass() != obj.getClass())) {
      return false;
    }
    final LinkSearch other = (LinkSearch) obj;
    // Equality rests only on the shared link ID, so two objects for the two ends of one connection
    // compare equal.
    if (!this.linkID.equals(other.linkID)) {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    return linkID.hashCode();
  }
  
}

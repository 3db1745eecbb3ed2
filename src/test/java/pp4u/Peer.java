package pp4u;

import java.io.Closeable;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;

import evdeza.Packet;
import evdeza.PacketPing;
import evdeza.PacketPong;
import evdeza.PacketQuery;

/** Test helper: plays another node over a loopback socket with the program's own packet classes. */
class Peer implements Closeable {

    final Socket socket;
    final ObjectOutputStream out;
    final ObjectInputStream in;
    PacketPong pong;

    /** Asks the node listening on port for a search link, as node id advertising host. */
    Peer(int port, String id, String host) throws Exception {
	socket = new Socket("127.0.0.1", port);
	// A 10 s read timeout makes a missing packet fail the test instead of hanging it.
	socket.setSoTimeout(10000);
	// Output streams are made before the input streams they wait on, because ObjectInputStream's
	// constructor blocks until the other side's header arrives.
	out = new ObjectOutputStream(socket.getOutputStream());
	PacketPing ping = new PacketPing(PacketPing.SEARCH);
	set(ping, "nodeID", id);
	set(ping, "address", new InfoNode(host, socket.getLocalPort()));
	// The ping's private id and address are set by reflection so it speaks as another node.
	send(ping);
	in = new ObjectInputStream(socket.getInputStream());
	pong = (PacketPong) recv();
    }

    /** Takes the node's link request on server and answers with pong, as node id. */
    Peer(ServerSocket server, String id, PacketPong pong) throws Exception {
	socket = server.accept();
	socket.setSoTimeout(10000);
	in = new ObjectInputStream(socket.getInputStream());
	// The node's ping is read and discarded.
	recv();
	out = new ObjectOutputStream(socket.getOutputStream());
	set(pong, "nodeID", id);
	set(pong, "address", new InfoNode("127.0.0.1", server.getLocalPort()));
	send(pong);
    }

    static void set(Object packet, String name, Object value) throws Exception {
	Field field = packet.getClass().getDeclaredField(name);
	field.setAccessible(true);
	field.set(packet, value);
    }

    /** A query for word whose path already holds these node ids, the latest first. */
    static PacketQuery query(String word, String... path) {
	PacketQuery query = new PacketQuery(word);
	// Clears whatever path the constructor put in.
	query.getPath().clear();
	for (String id : path) query.getPath().add(id);
	return query;
    }

    void send(Packet packet) throws IOException {
	out.writeObject(packet);
	// reset() makes a packet sent again be written in full rather than as a back-reference to its
	// first state.
	out.reset();
    }

    Packet recv() throws Exception {
	return (Packet) in.readObject();
    }

    public void close() throws IOException {
	socket.close();
    }
}

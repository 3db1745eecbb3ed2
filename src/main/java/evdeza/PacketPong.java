/*
 * PONG reply holding a type (OK or NG) and the sender's local address and node ID, both read from
 * AppMain at construction. The two-argument constructor also attaches an array of nodes.
 */
package evdeza;

import pp4u.AppMain;
import pp4u.InfoNode;

public class PacketPong extends Packet
{
	private int type;
	private InfoNode address = null;
	private String nodeID = null;
	/**
	 * Stays null when the one-argument constructor is used, so callers of getNodes must handle
	 * null.
	 */
	private InfoNode[] nodes = null;

	public static int OK = 1;
	public static int NG = 2;

	/**
	 *	コンストラクタ
	 */
	public PacketPong(int type)
	{
		super(Packet.PONG);

		this.type = type;
		this.address = AppMain.getLocalhost();
		this.nodeID = AppMain.getNodeID();
	}

	/**
	 *	コンストラクタ
	 */
	public PacketPong(int type, InfoNode[] nodes)
	{
		super(Packet.PONG);

		this.type = type;
		this.nodes = nodes;
		this.address = AppMain.getLocalhost();
		this.nodeID = AppMain.getNodeID();
	}

	/**
	 *	種類
	 */
	public int getType()
	{
		return type;
	}

	public InfoNode[] getNodes()
	{
		return nodes;
	}

	/**
	 *	アドレスの取得
	 */
	public InfoNode getAddress()
	{
		return address;
	}

	public String getNodeID()
	{
		return nodeID;
	}
}

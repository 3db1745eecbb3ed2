/*
 * PING packet stamped at construction with the local address and node ID from AppMain, plus a
 * fresh random link ID. The type field carries SEARCH or TRANSFER.
 */
package evdeza;

import java.util.UUID;

import pp4u.AppMain;
import pp4u.InfoNode;

public class PacketPing extends Packet
{
	private InfoNode address = null;
	private String nodeID = null;
	private String linkID = null;
	private int type;

	public static final int SEARCH = 1;
	public static final int TRANSFER = 2;

	/**
	 *	コンストラクタ
	 */
	public PacketPing(int type)
	{
		super(Packet.PING);

		this.address = AppMain.getLocalhost();
		this.nodeID = AppMain.getNodeID();
		// A new random UUID is made for each ping, so every ping gets its own link ID.
		this.linkID = UUID.randomUUID().toString();
		this.type = type;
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

	public String getLinkID()
	{
		return linkID;
	}

	public int getType()
	{
		return type;
	}
}

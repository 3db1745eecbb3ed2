/*
 * QUERY packet holding a search word and a stack of node IDs. The constructor pushes the local
 * node ID first, and each later push adds a node ID to the front.
 */
package evdeza;

import java.util.LinkedList;
import java.util.List;

import pp4u.AppMain;

public class PacketQuery extends Packet
{
	private String word = null;
	private LinkedList<String> path = null;

	/**
	 *	コンストラクタ
	 */
	public PacketQuery(String word)
	{
		super(QUERY);
		this.word = word;
		this.path = new LinkedList<String>();
		this.path.push(AppMain.getNodeID());
	}

	/**
	 *	ノードを貯める
	 */
	public void push(String nodeID)
	{
		path.push(nodeID);
	}

	/**
	 *	単語の取得
	 */
	public String getWord()
	{
		return word;
	}

	/**
	 *	上がり経路の取得
	 */
	public List<String> getPath()
	{
		return path;
	}
}

/*
 * FOUND packet holding a list of keys and a list of node IDs that is consumed from the front by
 * pop. replaceHostnameOfKey rewrites the hostname of matching key nodes in place, and the getters
 * return the live lists.
 */
package evdeza;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import pp4u.InfoKey;
import pp4u.InfoNode;

public class PacketFound extends Packet
{
	private ArrayList<InfoKey> keys;
	private LinkedList<String> path;

	/**
	 *	コンストラクタ
	 */
	public PacketFound(List keys, List path)
	{
		super(FOUND);
		// The ArrayList and LinkedList constructors copy, so later changes to the caller's lists
		// do not reach the packet.
		this.keys = new ArrayList<InfoKey>(keys);
		this.path = new LinkedList<String>(path);
	}

	/**
	 *	ホスト名の置換
	 */
	public void replaceHostnameOfKey(String from, String to)
	{
		for( InfoKey key: keys )
		{
			InfoNode keyNode = key.getNode();
			if( keyNode.getHostname().equals(from) )
				keyNode.setHostname(to);
		}
	}

	/**
	 *	ノードを取り出す
	 */
	public String pop()
	{
		// LinkedList.pop throws NoSuchElementException once the path is empty.
		return path.pop();
	}

	/**
	 *	キーリストの取得
	 */
	public List<InfoKey> getKeys()
	{
		return keys;
	}

	/**
	 *	下り経路の取得
	 */
	public List<String> getPath()
	{
		return path;
	}
}

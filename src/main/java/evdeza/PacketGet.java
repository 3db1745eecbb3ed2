/*
 * GET request holding a key, a long position and an int length, all set in the constructor and
 * only read afterwards.
 */
package evdeza;

import pp4u.InfoKey;

public class PacketGet extends Packet
{
	private InfoKey key = null;
	private long index;
	private int length;

	/**
	 *	コンストラクタ
	 */
	public PacketGet(InfoKey key, long index, int length)
	{
		super(GET);
		this.key = key;
		this.index = index;
		this.length = length;
	}

	/**
	 *	キーの取得
	 */
	public InfoKey getKey()
	{
		return key;
	}

	/**
	 *	位置の取得
	 */
	public long getIndex()
	{
		return index;
	}

	/**
	 *	長さの取得
	 */
	public int getLength()
	{
		return length;
	}
}

/*
 * PUT request holding a key, a long position and a byte array. The array reference is stored and
 * returned as given, not copied.
 */
package evdeza;

import pp4u.InfoKey;

public class PacketPut extends Packet
{
	private InfoKey key = null;
	private long index;
	private byte[] bytes = null;

	/**
	 *	コンストラクタ
	 */
	public PacketPut(InfoKey key, long index, byte[] bytes)
	{
		super(PUT);
		this.key = key;
		this.index = index;
		this.bytes = bytes;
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
	 *	バイト列の取得
	 */
	public byte[] getBytes()
	{
		return bytes;
	}
}

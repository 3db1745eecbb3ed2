/*
 * Base class for serializable packets. Each subclass passes one of the command constants to this
 * constructor, and receivers read getCommand to pick the subclass before casting. FILTER limits
 * which classes a deserializing stream may restore.
 */
package evdeza;

import java.io.ObjectInputFilter;
import java.io.Serializable;

public class Packet implements Serializable
{
	protected int command;

	public static final int PING		= 1;
	public static final int PONG		= 2;
	public static final int QUIT		= 3;

	public static final int QUERY		= 4;
	public static final int FOUND		= 5;
	public static final int GET			= 6;
	public static final int PUT			= 7;

	/**
	 *	パケットの流れで読んでよいクラス。他のクラスは復元しない
	 *	(ArrayList は要素の配列を Object[] として確かめる)
	 */
	public static final ObjectInputFilter FILTER = ObjectInputFilter.Config.createFilter(
		"evdeza.*;pp4u.InfoKey;pp4u.InfoNode;java.util.ArrayList;java.util.LinkedList;java.lang.Object;!*");

	/**
	 * The no-argument constructor leaves command at 0, which matches none of the constants.
	 */
	public Packet() {}

	public Packet(int command)
	{
		this.command = command;
	}

	public int getCommand()
	{
		return command;
	}
}

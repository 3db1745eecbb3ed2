/*
 * QUIT packet with no payload beyond its command code.
 */
package evdeza;

public class PacketQuit extends Packet
{
	public PacketQuit()
	{
		super(QUIT);
	}
}

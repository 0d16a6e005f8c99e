/*
 * Answers XMPP pings. init registers Ping as the IQ provider for the ping element in
 * urn:xmpp:ping, plus a listener that replies to each incoming Ping with a result IQ. Replies go
 * out on the static connection, so a later init changes which connection sends them.
 */
package com.ctrip.im.xep;

import android.content.Context;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.provider.ProviderManager;

public class PingManager
{
	public static final String NAMESPACE = "urn:xmpp:ping";	
	public static final String ELEMENT = "ping";
	private static XMPPConnection connection;	
	// Auto receipt for pings to us
	private static PacketListener pingListener = new PacketListener()
	{
		public void processPacket(Packet packet)
		{
			try
			{
				// Any failure to build or send the reply is swallowed, and the ping goes
				// unanswered.
				IQ result = IQ.createResultIQ((Ping) packet);
				connection.sendPacket(result);
			}
			catch (Exception e)
			{
			}
		}
	};

	private static PacketFilter pingFilter = new PacketFilter()
	{
		public boolean accept(Packet message)
		{
			return (message instanceof Ping);
		}
	};

	public static void init(Context context, XMPPConnection connection)
	{		
		// The field is assigned before the null check, so a null argument also clears the stored
		// connection before the throw.
		PingManager.connection = connection;
		if(null == PingManager.connection) {
			throw new IllegalArgumentException("Invalid null connection!");
		}
		
	   PingManager.connection.addPacketListener(pingListener, pingFilter);
	   ProviderManager.getInstance().addIQProvider(ELEMENT, NAMESPACE, Ping.class);
	}
	
	public static class Ping extends IQ{
		
		@Override
		public String getChildElementXML() {
			// A result carries no child element; other types send the empty ping element.
			return getType() == Type.RESULT ? null : "<ping xmlns=\"urn:xmpp:ping\" />";
		}
		
	}
}

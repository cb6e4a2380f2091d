package cfm;

import cfm.viewer.TextViewer;

import com.google.code.sntpjc.SntpMessage;
import com.google.code.sntpjc.Timestamp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingWorker;

/**
 * This class uses simple network time protocal, or SNTP, to compute the difference between
 * the PC time and the time reported by public time servers.
 */
public class SntpOp extends SwingWorker<Double, Integer>
{
	final String newLine = "\n";
	TextViewer output;
	SntpListener listener;

	public SntpOp(SntpListener l, TextViewer textBox)
	{
		output = textBox;
		listener = l;
	}

	/**
	 * This method calculates the average time difference between the PC clock and the reachable
	 * SNTP servers, and reports it to the listener.
	 *
	 * @return	The time delta between what the PC thinks is the time and what the Net Time servers think it is,
	 * 			or null if no server could be reached.
	 */
	@Override
	protected Double doInBackground()
	{
		double totalOffset = 0.0;
		int offsetCount = 0;

		Double offset1 = checkOneServer("0.cn.pool.ntp.org");
		if (offset1 != null)
		{
			totalOffset += offset1;
			offsetCount++;
		}
		Double offset2 = checkOneServer("1.cn.pool.ntp.org");
		if (offset2 != null)
		{
			totalOffset += offset2;
			offsetCount++;
		}
		Double offset3 = checkOneServer("2.cn.pool.ntp.org");
		if (offset3 != null)
		{
			totalOffset += offset3;
			offsetCount++;
		}
		// Only servers that answered count toward the average, so one reply gives that server's
		// offset alone.
		if (offsetCount > 0)	// avoid divide by zero!
		{
			// The listener is notified only when at least one server answered. When none answered,
			// it hears nothing and the result is null.
			listener.SntpEvent(totalOffset / offsetCount);

			return totalOffset/offsetCount;
		}
		return null;
	}

	/**
	 * This routine calls an NTP server and handles potential errors.
	 *
	 * @param server
	 * @return	The calculated offset in seconds, or null if the server could not be queried
	 */
	private Double checkOneServer(String server)
	{
		// Stays null when any exception is caught, which tells doInBackground() to leave this
		// server out of the average.
		Double offset = null;
		try
		{
			output.println("Trying to reach server: " + server);
			offset = getLocalOffset(server);
			output.println("     server offset: " + new DecimalFormat("0.000").format(offset) + " seconds" + newLine);
		} catch (SocketException ex)
		{
			Logger.getLogger(SntpOp.class.getName()).log(Level.SEVERE, null, ex);
			output.println("     Unable to reach the network!");
		} catch (UnknownHostException ex)
		{
			output.println("     Unkown Host Exception!");
			Logger.getLogger(SntpOp.class.getName()).log(Level.SEVERE, null, ex);
		} catch (SocketTimeoutException ex)
		{
			output.println("     No reply from server. Skipping...");
			Logger.getLogger(SntpOp.class.getName()).log(Level.SEVERE, null, ex);
		} catch (IOException ex)
		{
			output.println("     IO Exception communicating to server.");
			Logger.getLogger(SntpOp.class.getName()).log(Level.SEVERE, null, ex);
		}
		return offset;
	}

	/**
	 * Get the difference between the local time and the time server.
	 *
	 * @param serverName
	 * @return	The calculated offset in seconds
	 * @throws IOException
	 */
	public double getLocalOffset(String serverName) throws IOException
	{
		DatagramSocket socket = null;

		try
		{
			final InetAddress address = InetAddress.getByName(serverName);

			socket = new DatagramSocket();
			// The socket gets a 3.5 second read timeout so receive() throws SocketTimeoutException
			// and does not block this worker forever on a silent server.
			socket.setSoTimeout(3500);

			SntpMessage msg = new SntpMessage();
			// An SNTP request is 48 bytes, and it goes to UDP port 123. The same packet buffer is
			// reused to receive the reply.
			DatagramPacket packet = new DatagramPacket(msg.getByteArray(), 48, address, 123);
			socket.send(packet);
			socket.receive(packet);

			msg = new SntpMessage(packet.getData());

			// The destination time is taken right after receive() returns, so it should stay next
			// to the receive call to keep the measurement tight.
			double destination = new Timestamp(System.currentTimeMillis()).getTimestamp();
			double receive = msg.getReceiveTimestamp().getTimestamp();
			double originate = msg.getOriginateTimestamp().getTimestamp();
			double transmit = msg.getTransmitTimestamp().getTimestamp();

			// Standard NTP clock offset ((T2 - T1) + (T3 - T4)) / 2, in seconds. Example:
			// originate 100.0, receive 100.6, transmit 100.7, destination 100.3 gives (0.6 + 0.4)
			// / 2 = 0.5, so the PC is 0.5 s behind.
			return ((receive - originate) + (transmit - destination)) / 2;
		}
		finally
		{
			// Skips close() when the name lookup failed before the socket was created.
			if (socket != null)
			{
				socket.close();
			}
		}
	}

	/**
	 * Given a double, return the double with ms accuracy.
	 * @param time
	 * @return
	 */
	static double toMS(double time)
	{
		// Truncates toward zero rather than rounding. Example: 1.23456 becomes 1.234, and -1.23456
		// becomes -1.234.
		long ms = (long) (time * 1000);
		return ms / 1000.0;
	}
}

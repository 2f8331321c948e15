// Stand-in for the MidiMixer phone app: sends each MESSAGE to the server the way the app does
// (a String written with ObjectOutputStream, one UDP datagram), waits for the answer and prints it.
// Run: java stubs/java/MidiMixerApp.java HOST PORT MESSAGE...
// A knob message is batches of "command,channel,id,value,packetNr", newest first; "heartbeat" only asks for the answer.
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class MidiMixerApp {

	public static void main(String[] args) throws Exception {
		for (int i = 2; i < args.length; i++) {
			System.out.println(args[i] + " -> " + send(args[0], Integer.parseInt(args[1]), args[i]));
		}
	}

	public static String send(String host, int port, String message) throws Exception {
		try (DatagramSocket socket = new DatagramSocket()) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(message);
			out.flush();
			socket.send(new DatagramPacket(bytes.toByteArray(), bytes.size(), InetAddress.getByName(host), port));
			socket.setSoTimeout(5000);
			DatagramPacket reply = new DatagramPacket(new byte[1024], 1024);
			socket.receive(reply);
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(reply.getData()));
			in.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.lang.String;!*"));
			return (String) in.readObject();
		}
	}
}

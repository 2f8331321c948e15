/*
 * Receives serialized strings over UDP and replays them as MIDI short messages on the device
 * selected in the server window. main builds the window and opens that device, then loops forever:
 * each pass binds a datagram socket, reads packets until something throws, and closes the socket.
 * Each received string is answered with "heartbeat". Other strings are parsed as five-field
 * batches and forwarded only when they are newer than what that sender has already delivered, and
 * a one-second timer keeps the window's light green while they keep coming.
 */
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Map;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Receiver;
import javax.sound.midi.ShortMessage;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;

public class MidiKnobsServer {

	private static ServerGUI gui;
	private static Timer timer = null;
	private static DatagramSocket socket;
	private static ServerSocket server;
	private static int port;
	private static Receiver receiver;
	private static MidiDevice inputDevice;
	private static byte[] incomingData;
	private static InetAddress senderAddress;
	private static int senderPort;
	private static int ITEMS_PER_BATCH = 5;
	/**
	 * Per sender address, the highest packet number already passed on to MIDI.
	 */
	private static Map<String, Integer> devicePacketNr = new DefaultHashMap<String, Integer>(0);

	public static void main(String[] args) throws IOException, InterruptedException, Exception {

		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception ignore) {
			//Unable to set look and feel
		}

		Utilities.initializeMidiDevices();
		SwingUtilities.invokeAndWait(() -> gui = new ServerGUI());
		port = Utilities.findFreePort();
		inputDevice = getInputMidiDevice();
		receiver = inputDevice.getReceiver();

		server = new ServerSocket(port);

		// Fires one second after the last data packet, restoring the idle colors and stopping;
		// each data packet restarts it.
		timer = new Timer(1000, new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				gui.receiving.setColor(Color.BLACK, Color.DARK_GRAY);
				timer.stop();
			}
		});

		try {
			// A failure in a pass is dropped and the socket is closed, so the next pass rebinds
			// the port and resumes listening.
			while (true) {
				try {
					waitForConnection();
					whileConnected();
				} catch (Exception ignored) {
				} finally {
					closeAll();
				}
			}
		} catch (Exception ignore) {
			return;
		} finally {
			server.close();
		}
	}

	private static void waitForConnection() throws IOException {

		socket = new DatagramSocket(port);
		incomingData = new byte[1024];

	}

	private static void whileConnected() throws IOException, InvalidMidiDataException, MidiUnavailableException {
		String received = null;
		ShortMessage msg = new ShortMessage();
		inputDevice.open();
		do {
			try { 
				received = null;

				DatagramPacket incomingPacket = new DatagramPacket(incomingData, incomingData.length);
				socket.receive(incomingPacket);

				byte[] data = incomingPacket.getData();
				ByteArrayInputStream bytesIn = new ByteArrayInputStream(data);
				ObjectInputStream objectIn = new ObjectInputStream(bytesIn);
				// Only String may be deserialized; other classes are rejected, and the exception
				// reaches the outer catch, which prints it and keeps looping.
				objectIn.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.lang.String;!*"));
				try {
					received = (String) objectIn.readObject();
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
				senderAddress = incomingPacket.getAddress();
				senderPort = incomingPacket.getPort();
				if (received != null) {
					sendMessage("heartbeat");
					if (!received.equals("heartbeat")) {
						try {
							// Data arrives as batches of five numbers: command, channel, id, value
							// and packet number. fields[4], the first batch's number, is taken as
							// the newest, and a value of 1 marks a restarted sender and clears
							// every entry.
							String[] fields = received.split(",");
							int packetNr = Integer.parseInt(fields[4]);
							if (packetNr == 1) {
								devicePacketNr.clear();
							}
							int prevPacketNr = devicePacketNr.get(senderAddress.toString());
							int packetDiff = packetNr - prevPacketNr;
							// The gap is capped at the number of whole batches present: 12 fields
							// hold 2 batches, so a gap of 5 becomes 2. A gap of zero or less skips
							// the loop.
							if (packetDiff > fields.length / ITEMS_PER_BATCH) {
								packetDiff = fields.length / ITEMS_PER_BATCH;
							}
							// Replay the batches newer than the last packet seen from this sender
							for(int i = ITEMS_PER_BATCH * packetDiff; i > ITEMS_PER_BATCH - 1; i -= ITEMS_PER_BATCH) {
								// With a stored 7 and batches numbered 10, 9, 8, i runs 15, 10, 5
								// and sends 8, 9, 10 in that order. Re-reading the stored value
								// each time drops any batch that is not newer than the last one
								// sent.
								int packet = Integer.parseInt(fields[i - 1]);
								int prevPacket = devicePacketNr.get(senderAddress.toString());
								if (packet > prevPacket) {
									int command = Integer.parseInt(fields[i - 5]);
									int channel = Integer.parseInt(fields[i - 4]);
									int id = Integer.parseInt(fields[i - 3]);
									int value = Integer.parseInt(fields[i - 2]);
									msg.setMessage(command, channel, id, value);
									receiver.send(msg, -1);
									devicePacketNr.put(senderAddress.toString(), packet);
								}
							}
							if (!timer.isRunning()) {
								gui.receiving.setColor(Color.GREEN, Color.decode("#00d2bb"));
								timer.start();
							} else {
								timer.restart();
							}
						} catch (NumberFormatException ignore) {
						}
					}
				}
				// The device is swapped when the selection no longer matches its name. Because
				// receive blocks, a new choice takes effect only after a packet arrives.
				if (!inputDevice.getDeviceInfo().getName().equals(gui.getSelectListIn().getSelectedItem())) {
					receiver.close();
					inputDevice.close();
					inputDevice = getInputMidiDevice();
					inputDevice.open();
					receiver = inputDevice.getReceiver();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} while (true);
	}

	/**
	 * Replies to the last packet's sender, serialized the same way as incoming data; send failures
	 * are ignored.
	 */
	private static void sendMessage(String message) throws IOException {
		try {
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			ObjectOutputStream os = new ObjectOutputStream(outputStream);
			os.writeObject(message);
			byte[] data = outputStream.toByteArray();
			DatagramPacket sendPacket = new DatagramPacket(data, data.length, senderAddress, senderPort);
			socket.send(sendPacket);
		} catch (IOException e) {
		}
	}

	public static void closeAll() throws IOException {
		socket.close();
	}

	public static MidiDevice getInputMidiDevice() throws MidiUnavailableException 
	{
		try {
			String selected = (String) gui.getSelectListIn().getSelectedItem();
			// If the selected device cannot be obtained, the first device the MIDI system lists is
			// used instead.
			MidiDevice.Info info = Utilities.deviceMap.get(selected);
			return MidiSystem.getMidiDevice(info);
		} catch (MidiUnavailableException m) {
			System.out.println("Error: Could not obtain midi device");
			MidiDevice.Info[] allInfo = MidiSystem.getMidiDeviceInfo();
			return MidiSystem.getMidiDevice(allInfo[0]);
		}
	}
}

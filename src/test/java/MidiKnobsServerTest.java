import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiSystem;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

// One server, started as the jar starts it, with the stand-in MIDI device from stubs/ on the class path.
public class MidiKnobsServerTest {

	private static final String STAND_IN = "Stand-in MIDI Out";
	private static final ByteArrayOutputStream midiOut = new ByteArrayOutputStream();
	private static JFrame frame;
	private static int port;

	@BeforeClass
	public static void startServer() throws Exception {
		System.setOut(new PrintStream(midiOut, true));
		Thread server = new Thread(() -> {
			try {
				MidiKnobsServer.main(new String[0]);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// A daemon thread, so the server's main does not keep the JVM alive after the tests end.
		server.setDaemon(true);
		server.start();
		// Polls every 100 ms until a frame titled "MidiMixer Server" exists, with no timeout.
		while (frame == null) {
			Thread.sleep(100);
			for (Frame f : Frame.getFrames()) {
				if ("MidiMixer Server".equals(f.getTitle())) {
					frame = (JFrame) f;
				}
			}
		}
		JTextPane addresses = find(frame, JTextPane.class);
		// For example, "Port: 5678" in the pane gives port 5678.
		Matcher shown = Pattern.compile("Port: (\\d+)").matcher(addresses.getDocument().getText(0, addresses.getDocument().getLength()));
		assertTrue(shown.find());
		port = Integer.parseInt(shown.group(1));
		Thread.sleep(1000); // the server binds the port just after the window opens
	}

	@Test
	public void startShowsThePortItAnswersOnAndTheMidiDevices() throws Exception {
		// The answer to a heartbeat is the word itself, showing the server listens on the port the
		// window shows.
		assertEquals("heartbeat", MidiMixerApp.send("127.0.0.1", port, "heartbeat"));
		List<String> outputs = new ArrayList<String>();
		// The expected list is built with the same receiver test as
		// Utilities.initializeMidiDevices, so the combo box must hold the same names in the same
		// order.
		for (MidiDevice.Info info : MidiSystem.getMidiDeviceInfo()) {
			if (MidiSystem.getMidiDevice(info).getMaxReceivers() != 0) {
				outputs.add(info.getName());
			}
		}
		JComboBox<?> list = find(frame, JComboBox.class);
		List<Object> shown = new ArrayList<Object>();
		for (int i = 0; i < list.getItemCount(); i++) {
			shown.add(list.getItemAt(i));
		}
		assertTrue(outputs.contains(STAND_IN));
		assertEquals(outputs, shown);
	}

	@Test
	public void relayPlaysNewBatchesOnceOldestFirst() throws Exception {
		use(STAND_IN);
		// Each batch is "command,channel,id,value,packetNr", newest first; after 1, the batch
		// numbered 3,2,1 plays only 2 and 3, oldest first (101, then 102).
		assertEquals(STAND_IN + ": 176 0 7 100\n", played("176,0,7,100,1"));
		assertEquals(STAND_IN + ": 176 0 7 101\n" + STAND_IN + ": 176 0 7 102\n", played("176,0,7,102,3,176,0,7,101,2,176,0,7,100,1"));
		// Packets 3 and 2 are not newer than the last played, so nothing plays; "bad" is still
		// answered with "heartbeat".
		assertEquals("", played("176,0,7,102,3,176,0,7,101,2", "bad"));
		assertEquals(STAND_IN + ": 176 0 7 50\n", played("176,0,7,50,1"));
		// A serialized object other than a String must be dropped without being deserialized,
		// since Probe.readObject would set created.
		sendObject(new Probe());
		assertEquals("", played());
		assertFalse(Probe.created);
	}

	@Test
	public void receivingLightTurnsGreenOnInputAndBackAfterASecond() throws Exception {
		ColoredCircle light = find(frame, ColoredCircle.class);
		played("176,0,7,1,1");
		assertEquals(Color.GREEN, light.getColor());
		// 1.5 s leaves a margin over the one-second reset.
		Thread.sleep(1500);
		assertEquals(Color.BLACK, light.getColor());
	}

	@Test
	public void chosenDeviceGetsThePacketsAfterTheNextOne() throws Exception {
		use(STAND_IN);
		select("Real Time Sequencer");
		assertEquals(STAND_IN + ": 176 0 7 1\n", played("176,0,7,1,1"));
		assertEquals("", played("176,0,7,2,2"));
	}

	@Test
	public void closingTheWindowRemembersTheDevice() throws Exception {
		select("Real Time Sequencer");
		// Fires each listener's windowClosing directly, with no close event from the window
		// system.
		for (WindowListener listener : frame.getWindowListeners()) {
			listener.windowClosing(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
		}
		Object[] remembered = new Object[1];
		// A new ServerGUI, built on the event thread, must preselect the device saved on close.
		SwingUtilities.invokeAndWait(() -> remembered[0] = new ServerGUI().getSelectListIn().getSelectedItem());
		assertEquals("Real Time Sequencer", remembered[0]);
	}

	private static void select(String device) throws Exception {
		// Runs on the event dispatch thread, as Swing requires, and returns once the selection is
		// made.
		SwingUtilities.invokeAndWait(() -> find(frame, JComboBox.class).setSelectedItem(device));
	}

	// Picks the device in the window; the server switches after the heartbeat that follows
	private static void use(String device) throws Exception {
		select(device);
		MidiMixerApp.send("127.0.0.1", port, "heartbeat");
	}

	// What the stand-in device printed for these packets; each is answered, and a last heartbeat waits until they are handled
	private static String played(String... packets) throws Exception {
		// Clears output left by earlier calls, so only these packets' lines are returned.
		midiOut.reset();
		for (String packet : packets) {
			assertEquals("heartbeat", MidiMixerApp.send("127.0.0.1", port, packet));
		}
		MidiMixerApp.send("127.0.0.1", port, "heartbeat");
		return midiOut.toString();
	}

	// A packet that holds an object other than the app's String
	private static void sendObject(Object object) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(object);
		out.flush();
		// Unlike MidiMixerApp.send, this waits for no answer.
		try (DatagramSocket socket = new DatagramSocket()) {
			socket.send(new DatagramPacket(bytes.toByteArray(), bytes.size(), InetAddress.getByName("127.0.0.1"), port));
		}
	}

	private static class Probe implements Serializable {
		/**
		 * Volatile because the flag would be set on the server's receiving thread and read on the
		 * test thread.
		 */
		private static volatile boolean created;

		private void readObject(ObjectInputStream in) {
			created = true;
		}
	}

	/**
	 * Depth-first over the component tree; returns the first match in child order, or null if
	 * none.
	 */
	private static <T> T find(Container container, Class<T> type) {
		for (Component component : container.getComponents()) {
			if (type.isInstance(component)) {
				return type.cast(component);
			}
			if (component instanceof Container) {
				T found = find((Container) component, type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}

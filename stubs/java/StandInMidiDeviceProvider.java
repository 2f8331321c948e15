// Stand-in for a MIDI output port (this machine has none, and Java's Gervill synthesizer cannot open
// without audio): one device, "Stand-in MIDI Out", that takes a Receiver and prints each message it
// is sent on one line (command, channel, data1, data2). Registered under META-INF/services; built as
// test sources only, so the product jar does not hold it.
import java.util.Collections;
import java.util.List;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.Receiver;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Transmitter;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.spi.MidiDeviceProvider;

public class StandInMidiDeviceProvider extends MidiDeviceProvider {

	private static final MidiDevice.Info INFO = new MidiDevice.Info("Stand-in MIDI Out", "MidiKnobs stubs", "Prints the MIDI it is sent", "1.0") {};
	private static final MidiDevice DEVICE = new StandInMidiDevice();

	@Override
	public MidiDevice.Info[] getDeviceInfo() {
		return new MidiDevice.Info[] { INFO };
	}

	@Override
	public MidiDevice getDevice(MidiDevice.Info info) {
		// Any info gives this device here, unlike MidiDeviceProvider, which throws
		// IllegalArgumentException for an unsupported info.
		return DEVICE;
	}

	private static class StandInMidiDevice implements MidiDevice, Receiver {

		private boolean open = false;

		@Override
		public void send(MidiMessage message, long timeStamp) {
			ShortMessage msg = (ShortMessage) message;
			System.out.println(INFO.getName() + ": " + msg.getCommand() + " " + msg.getChannel() + " " + msg.getData1() + " " + msg.getData2());
		}

		@Override
		public Info getDeviceInfo() {
			return INFO;
		}

		@Override
		public void open() {
			open = true;
		}

		@Override
		public void close() {
			open = false;
		}

		@Override
		public boolean isOpen() {
			return open;
		}

		@Override
		public long getMicrosecondPosition() {
			return -1;
		}

		@Override
		public int getMaxReceivers() {
			return -1;
		}

		@Override
		public int getMaxTransmitters() {
			return 0;
		}

		@Override
		public Receiver getReceiver() {
			return this;
		}

		@Override
		public List<Receiver> getReceivers() {
			return Collections.singletonList(this);
		}

		@Override
		public Transmitter getTransmitter() throws MidiUnavailableException {
			throw new MidiUnavailableException("The stand-in device has no transmitter");
		}

		@Override
		public List<Transmitter> getTransmitters() {
			return Collections.emptyList();
		}
	}
}

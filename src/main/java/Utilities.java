/*
 * Static helpers for the server: they collect the MIDI devices that can be sent messages, find a
 * port free for both TCP and UDP, and list the machine's IPv4 addresses as HTML text.
 */
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.SocketException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;

public class Utilities {

	public static final int DEFAULT_PORT = 5678;
	/**
	 * Keyed by device name in discovery order; a later device with the same name replaces the
	 * earlier entry's value but keeps its position.
	 */
	public static Map<String, MidiDevice.Info> deviceMap = new LinkedHashMap<String, MidiDevice.Info>();

	public static void initializeMidiDevices() {
		for (MidiDevice.Info info : MidiSystem.getMidiDeviceInfo()) {
			try {
				// getMaxReceivers gives -1 for unlimited, so any nonzero value means the device
				// accepts MIDI.
				if (MidiSystem.getMidiDevice(info).getMaxReceivers() != 0) {
					deviceMap.put(info.getName(), info);
				}
			} catch (MidiUnavailableException ignore) {
			}
		}
	}

	public static int findFreePort() {
		// Climbs from 5678 until one port opens for both TCP and UDP; both sockets close on
		// return, so the port is only known free at that moment.
		for (int port = DEFAULT_PORT; ; port++) {
			try (ServerSocket tcp = new ServerSocket(port); DatagramSocket udp = new DatagramSocket(port)) {
				return port;
			} catch (IOException ignore) {
				//In use, try the next one
			}
		}
	}

	public static String getIp() {
		String ip = "";
		try {
			for (NetworkInterface adapter : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!adapter.isUp() || adapter.isLoopback()) {
					continue;
				}
				for (InetAddress address : Collections.list(adapter.getInetAddresses())) {
					if (address instanceof Inet4Address) {
						ip += (ip.isEmpty() ? "" : "<BR />") + adapter.getDisplayName() + ": " + address.getHostAddress();
					}
				}
			}
		} catch (SocketException ignore) {
			//No adapters to show
		}
		// Empty when no up, non-loopback adapter has an IPv4 address.
		return ip;
	}
}

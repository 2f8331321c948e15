/*
 * Checks that findFreePort skips a port already bound for UDP and returns a higher one.
 */
import static org.junit.Assert.assertTrue;

import java.net.DatagramSocket;

import org.junit.Test;

public class UtilitiesTest {

	@Test
	public void findFreePortPassesOverABoundPort() throws Exception {
		int port = Utilities.findFreePort();
		try (DatagramSocket taken = new DatagramSocket(port)) {
			assertTrue(Utilities.findFreePort() > port);
		}
	}
}

/*
 * Starts the client with host and port from the system properties achat.host and achat.port, or
 * their defaults. Any failure goes to exceptionThrown, which prints the stack trace and exits.
 */
package zalberix;

import java.io.IOException;
import java.nio.channels.UnresolvedAddressException;

public class Main {
	private static Main instance;

	public static void main(String[] args) {
		try {
			Achat achatInstance = new Achat(System.getProperty("achat.host", "chat-server.example"), Integer.getInteger("achat.port", 2009));

			new Gui(achatInstance);
			achatInstance.connect();
		} catch (IOException | UnresolvedAddressException exc) {
			Main.getInstance().exceptionThrown(exc);
		}
	}

	public static Main getInstance() {
		return instance == null ? instance = new Main() : instance;
	}

	public void exceptionThrown(Exception exc) {
		exc.printStackTrace();
		System.exit(0);
	}
}

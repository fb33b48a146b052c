package zalberix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Runs the program as Main joins it, pointed through achat.host and achat.port at a server socket
 * of the test's own on 127.0.0.1. Needs a display (xvfb-run on a machine without one).
 */
public class AchatTest {
	private Socket server;
	private Frame frame;

	/**
	 * Starts the program afresh for each test, waits for its connection and finds its newest window.
	 */
	private void startMain() throws Exception {
		ServerSocket listener = new ServerSocket();
		// A small receive window, so that a long line takes the program more than one write.
		listener.setReceiveBufferSize(4096);
		listener.bind(new InetSocketAddress("127.0.0.1", 0), 1);
		listener.setSoTimeout(10000);
		System.setProperty("achat.host", "127.0.0.1");
		System.setProperty("achat.port", String.valueOf(listener.getLocalPort()));

		Main.main(new String[0]);
		server = listener.accept();
		server.setSoTimeout(10000);

		for (Frame each : Frame.getFrames()) {
			if ("Achat".equals(each.getTitle())) {
				frame = each;
			}
		}
	}

	@Test
	public void startOpensTheWindowAndConnects() throws Exception {
		// startMain() waits for the connection.
		startMain();
		assertTrue(frame.isShowing());
	}

	@Test
	public void enterSendsTheFieldAsALineAndClearsIt() throws Exception {
		startMain();
		JTextField field = find(frame, JTextField.class);
		DataInputStream in = new DataInputStream(server.getInputStream());

		for (String text : new String[] { "first", "second", "", "x".repeat(1 << 23) }) {
			SwingUtilities.invokeAndWait(() -> {
				field.setText(text);
				field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n'));
			});
			byte[] expected = (text + "\n").getBytes(StandardCharsets.UTF_8);
			byte[] received = new byte[expected.length];
			in.readFully(received);

			assertArrayEquals(expected, received);
			assertEquals("", field.getText());
		}
		// Sending hands the channel back to reading.
		server.getOutputStream().write("back\n".getBytes(StandardCharsets.UTF_8));
		assertShows(find(frame, JTextArea.class), "back\n");
	}

	@Test
	public void serverLinesShowInTheAreaScrolledToTheNewest() throws Exception {
		startMain();
		OutputStream out = server.getOutputStream();
		out.write("one\n".getBytes(StandardCharsets.UTF_8));
		out.write("two\n".getBytes(StandardCharsets.UTF_8));
		JTextArea area = find(frame, JTextArea.class);
		assertShows(area, "one\ntwo\n");

		// A character whose two bytes come in two reads.
		out.write(0xC3);
		Thread.sleep(500);
		out.write(new byte[] { (byte) 0xA9, '\n' });
		assertShows(area, "one\ntwo\n\u00e9\n");

		// When the server ends the stream, the program closes its end too.
		server.shutdownOutput();
		assertEquals(-1, server.getInputStream().read());
	}

	@Test
	public void ioErrorPrintsTheTraceAndExitsWithZero() throws Exception {
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		closed.close();
		// A closed port, and a host name that never resolves.
		String[][] cases = { { "127.0.0.1", "java.net.ConnectException" }, { "no-such-host.invalid", "java.nio.channels.UnresolvedAddressException" } };

		for (String[] each : cases) {
			Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dachat.host=" + each[0],
					"-Dachat.port=" + closed.getLocalPort(), "-cp", "target/classes", "zalberix.Main").redirectErrorStream(true).start();
			if (!process.waitFor(30, TimeUnit.SECONDS)) {
				process.destroyForcibly();
			}
			String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);

			assertEquals(0, process.exitValue());
			assertTrue(output, output.contains(each[1]) && output.contains("at zalberix.Main.main"));
		}
	}

	/**
	 * Waits up to ten seconds for the area to hold the text with the caret, and so the view, at its end.
	 */
	private static void assertShows(JTextArea area, String text) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 10000;
		while (!(area.getText().equals(text) && area.getCaretPosition() == text.length()) && System.currentTimeMillis() < deadline) {
			Thread.sleep(50);
		}
		assertEquals(text, area.getText());
		assertEquals(text.length(), area.getCaretPosition());
	}

	private static <T> T find(Container container, Class<T> type) {
		for (Component component : container.getComponents()) {
			if (type.isInstance(component)) {
				return type.cast(component);
			}
			T found = component instanceof Container ? find((Container) component, type) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}

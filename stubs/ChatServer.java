// Stand-in for the chat server that Achat connects to, for running and trying Achat on this machine.
// A line relay on the loopback address: every newline-ended line that one client sends is written,
// newline and all, to every connected client, the sender included. Run: java stubs/ChatServer.java [port]

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ChatServer {
	private static final List<OutputStream> clients = new CopyOnWriteArrayList<OutputStream>();

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 2009;
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());

		for (;;) {
			Socket socket = server.accept();
			new Thread(() -> relay(socket)).start();
		}
	}

	private static void relay(Socket socket) {
		OutputStream out = null;

		try (socket) {
			out = socket.getOutputStream();
			clients.add(out);
			InputStream in = new BufferedInputStream(socket.getInputStream());
			ByteArrayOutputStream line = new ByteArrayOutputStream();

			for (int b; (b = in.read()) != -1;) {
				line.write(b);

				if (b == '\n') {
					send(line.toByteArray());
					line.reset();
				}
			}
		} catch (IOException exc) {
			// A client whose connection fails is dropped like one that disconnects.
		} finally {
			clients.remove(out);
		}
	}

	private static synchronized void send(byte[] line) {
		for (OutputStream client : clients) {
			try {
				client.write(line);
				client.flush();
			} catch (IOException exc) {
				// Its own relay thread sees the failure too and drops it.
			}
		}
	}
}

package zalberix;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.util.Observable;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Logger;

public class Achat extends Observable {
	
	/**
	 * Background thread that owns the selector and runs reads and writes for the channel. The
	 * constructor starts it, so it is selecting before any channel is registered.
	 */
	private class Reactor extends Thread {
		private final Object gate = new Object();
		private final Selector selector = Selector.open();

		public Reactor() throws IOException {
			start();
		}
		
		public void run() {
			try {
				for (;;) {
					selector.select();
					Set<SelectionKey> keys = selector.selectedKeys();

					for (SelectionKey key : keys) {
						// The key's current interest, not its ready set, decides which action runs.
						if (key.interestOps() == SelectionKey.OP_WRITE) {
							write();
						}
						
						if (key.interestOps() == SelectionKey.OP_READ) {
							read();
						}
					}
					keys.clear();

					synchronized (gate) {					
					// lets a pending register() finish before selecting again
					}
				}
			} catch (IOException exc) {
				// Any selector or I/O error ends the loop, and exceptionThrown ends the process.
				Main.getInstance().exceptionThrown(exc);
			}
		}

		public void register(SelectableChannel selectableChannel, int option) throws ClosedChannelException {
			// register() blocks while select() is in progress on the same selector, so the wakeup
			// is needed. Holding gate keeps the reactor from selecting again until registration
			// completes.
			synchronized (gate) {
				selector.wakeup();
				selectableChannel.register(selector, option);
			}
		}
	}
	
	private static final Logger LOGGER = Logger.getAnonymousLogger();

	private final Charset charset = Charset.forName("UTF-8");

	private final CharsetDecoder decoder = charset.newDecoder();
	private final CharsetEncoder encoder = charset.newEncoder();
	// The Gui's thread adds to it and the reactor thread drains it.
	private final Queue<String> messages = new ConcurrentLinkedQueue<String>();
	
	private Reactor reactor;
	private SocketChannel channel;
	
	private String host;
	private int port;
	private ByteBuffer readBuffer;
		
	
	public Achat(String host, int port) {
		this.host = host;
		this.port = port;
	}
	
	public void connect() throws IOException {
		channel = SocketChannel.open(new InetSocketAddress(host, port));
		channel.configureBlocking(false);

		// Sized to the socket's receive buffer, so one read takes at most that many bytes.
		readBuffer = ByteBuffer.allocate(channel.socket().getReceiveBufferSize());

		reactor = new Reactor();
		reactor.register(channel, SelectionKey.OP_READ);

		LOGGER.info(String.format("Successfully connected to: %s", channel.socket().getLocalSocketAddress()));
	}

	public void send(String message) throws ClosedChannelException {
		// The newline ends each message on the wire.
		messages.add(message + '\n');
		// Switches interest to write. write() drains the queue and then switches back to read.
		reactor.register(channel, SelectionKey.OP_WRITE);
	}

	private void read() throws IOException {
		if (channel.read(readBuffer) < 0) {
			// The server closed the connection. Closing the channel cancels its key, so reading stops.
			channel.close();
			return;
		}
		readBuffer.flip();

		CharBuffer text = CharBuffer.allocate(readBuffer.remaining());
		CoderResult result = decoder.decode(readBuffer, text, false);
		if (result.isError()) {
			result.throwException();
		}
		// Keeps the first bytes of a character that the next read completes.
		readBuffer.compact();

		setChanged();
		// Observers run on the reactor thread.
		notifyObservers(text.flip().toString());
	}

	private void write() {
		try {
			while (messages.size() > 0) {	
				ByteBuffer buffer = encoder.encode(CharBuffer.wrap(messages.poll()));
				// A non-blocking write may take only part of the buffer.
				while (buffer.hasRemaining()) {
					channel.write(buffer);
				}
			}

			reactor.register(channel, SelectionKey.OP_READ);
			// A message queued after the loop above is sent on the next turn.
			if (messages.size() > 0) {
				reactor.register(channel, SelectionKey.OP_WRITE);
			}
		} catch (IOException exc) {
			Main.getInstance().exceptionThrown(exc);
		}
	}
}

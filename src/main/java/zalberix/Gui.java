/*
 * Builds a Swing window with a read-only, word-wrapped output area and an input field beneath it,
 * and ties them to one Achat. As an observer of that Achat, it gets decoded text from the reactor
 * thread and appends it on the event dispatch thread. Pressing Enter in the field passes its text
 * to Achat.send and clears the field.
 */
package zalberix;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.nio.channels.ClosedChannelException;
import java.util.Observable;
import java.util.Observer;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class Gui implements Observer, KeyListener {
	private JFrame mainFrame;
	private JTextArea outputArea = new JTextArea(20, 80);
	private JTextField inputField;

	private Achat chat;

	public Gui(Achat chat) {
		outputArea.setEditable(false);
		outputArea.setCaretPosition(0);
		outputArea.setFont(new Font("Monospaced", Font.PLAIN, 12));
		outputArea.setLineWrap(true);
		outputArea.setWrapStyleWord(true);

		JScrollPane scrollPane = new JScrollPane(outputArea, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

		inputField = new JTextField();
		inputField.addKeyListener(this);
		inputField.setBorder(BorderFactory.createLineBorder(Color.GRAY));
		inputField.setFont(new Font("Monospaced", Font.PLAIN, 12));

		BorderLayout borderLayout = new BorderLayout();
		borderLayout.setHgap(5);
		borderLayout.setVgap(5);

		mainFrame = new JFrame("Achat");
		mainFrame.setLayout(borderLayout);
		// Closing the window ends the whole process, network thread included.
		mainFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		mainFrame.add(scrollPane, BorderLayout.CENTER);
		mainFrame.add(inputField, BorderLayout.SOUTH);
		mainFrame.pack();
		mainFrame.setLocationRelativeTo(null);
		mainFrame.setVisible(true);

		this.chat = chat;
		// Registered after the frame is shown. Main builds the Gui before calling connect, so no
		// received text is missed.
		this.chat.addObserver(this);
	}

	
	@Override
	public void update(Observable observable, Object message) {
		// Achat passes decoded text. This is called from its reactor thread, so the area is changed on
		// the event dispatch thread.
		SwingUtilities.invokeLater(() -> {
			outputArea.append((String) message);
			// Moving the caret to the end scrolls the area to the newest text.
			outputArea.setCaretPosition(outputArea.getText().length());
		});
	}
	
	
	@Override
	public void keyPressed(KeyEvent keyEvent) {
		try {
			if (keyEvent.getKeyCode() == KeyEvent.VK_ENTER) {
				// send adds a newline and queues the text for the reactor thread. Its
				// ClosedChannelException comes from registering write interest on a closed
				// channel.
				chat.send(inputField.getText());
				inputField.setText("");
			}
		} catch (ClosedChannelException exc) {
			Main.getInstance().exceptionThrown(exc);
		}
	}

	@Override
	public void keyReleased(KeyEvent keyEvent) {
		;
	}

	@Override
	public void keyTyped(KeyEvent keyEvent) {
		;
	}
}

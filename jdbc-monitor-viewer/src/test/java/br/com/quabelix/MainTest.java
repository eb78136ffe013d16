/*
 * Drives the JDBC Monitor Viewer end to end over loopback UDP. Tests play the monitor by sending
 * size-header and message packets to port 9998, then poll the text area, sqlmon.log and the
 * showing windows until the expected state appears. A second socket listens on the port named in
 * config.properties, so the commands the viewer sends back can be read. Clicks run on the event
 * thread, while the dialogs they open are found among showing windows and closed from the test
 * thread.
 */
package br.com.quabelix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The viewer binds UDP port 9998 for its whole life, so every test drives the one Main started
 * here, in surefire's working directory target/. Exit runs last.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MainTest {

	private static DatagramSocket monitor;

	@BeforeAll
	static void startViewer() throws Exception {
		// Bound to a free loopback port. The ten-second timeout makes receive fail instead of
		// hanging when no command arrives.
		monitor = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		monitor.setSoTimeout(10000);
		// Written before the viewer starts, because readproperties reads config.properties once in
		// the Main constructor; commands such as SAIR then reach monitor.
		Files.writeString(Path.of("config.properties"), "host=localhost\nport=" + monitor.getLocalPort() + "\n");
		// Old content that showsAndLogsReceivedMessages expects to be gone, which shows that Main
		// empties sqlmon.log at launch.
		Files.writeString(Path.of("sqlmon.log"), "execucao anterior");
		Main.main(new String[0]);
		// Each try sends again, since packets that arrive before the listener thread binds 9998
		// are lost.
		waitFor(() -> {
			send("pronto");
			return text().contains("pronto");
		});
	}

	@Test
	void showsAndLogsReceivedMessages() throws Exception {
		// Each header counts the text without its newline, so the buffer is one byte short and the
		// newline is cut: 22 of 23 bytes arrive, and the log gets "\nSELECT * FROM clientes" then
		// "\nUPDATE clientes SET ativo = 1" with no break between them.
		send("SELECT * FROM clientes");
		send("UPDATE clientes SET ativo = 1");
		waitFor(() -> log().contains("\nSELECT * FROM clientes\nUPDATE clientes SET ativo = 1"));
		assertTrue(text().contains("\n\nSELECT * FROM clientes\n\nUPDATE clientes SET ativo = 1"), text());
		assertFalse(log().contains("execucao anterior"));

		// without a size header the packet lands in the 1024-byte buffer
		final byte[] plain = "SELECT sem cabecalho\n".getBytes();
		try (DatagramSocket socket = new DatagramSocket()) {
			// The previous message reset the buffer to 1024 bytes, so all 21 bytes, newline
			// included, arrive.
			socket.send(new DatagramPacket(plain, plain.length, InetAddress.getLoopbackAddress(), 9998));
		}
		waitFor(() -> log().endsWith("\nSELECT sem cabecalho\n"));
		// The string is cut at the packet length, so the unused zero bytes of the 1024-byte buffer
		// never reach the text.
		assertFalse(text().contains("\0"));
	}

	@Test
	void reportsPortAlreadyInUse() throws Exception {
		// Its listener cannot bind 9998, which the first viewer holds, so run shows the receive
		// error dialog.
		final Main second = new Main();
		assertTrue(closeMessage().startsWith("Erro ao receber mensagens"));
		second.dispose();
	}

	@Test
	void pauseDropsMessagesUntilContinue() throws Exception {
		final JButton pause = button("Pause");
		SwingUtilities.invokeAndWait(pause::doClick);
		assertEquals("Continue", pause.getText());
		send("DELETE FROM perdida");
		// Gives the listener time to receive and drop the paused packets before Continue; if they
		// arrived later, they would be shown.
		Thread.sleep(500);
		SwingUtilities.invokeAndWait(pause::doClick);
		assertEquals("Pause", pause.getText());
		send("DELETE FROM recebida");
		waitFor(() -> text().contains("DELETE FROM recebida"));
		assertFalse(text().contains("perdida"));
	}

	@Test
	void clearEmptiesTextArea() throws Exception {
		SwingUtilities.invokeAndWait(button("Clear")::doClick);
		assertEquals("", text());
	}

	@Test
	void saveLogWritesChosenFileOrReportsCancel() throws Exception {
		final File saved = new File("saved.log").getAbsoluteFile();
		send("SELECT salvo");
		waitFor(() -> text().contains("SELECT salvo"));
		// invokeLater, because the click opens a modal file chooser that holds the event thread
		// until it closes. Menu 0, item 0 is Save log.
		SwingUtilities.invokeLater(Main.form.getJMenuBar().getMenu(0).getItem(0)::doClick);
		final JFileChooser chooser = showing(JFileChooser.class);
		SwingUtilities.invokeAndWait(() -> {
			chooser.setSelectedFile(saved);
			chooser.approveSelection();
		});
		assertEquals("Arquivo salvo", closeMessage());
		assertEquals(text(), Files.readString(saved.toPath()));

		SwingUtilities.invokeLater(button("Save log")::doClick);
		final JFileChooser failing = showing(JFileChooser.class);
		SwingUtilities.invokeAndWait(() -> {
			// A path under a regular file cannot be created, so the write throws IOException and
			// the error dialog appears.
			failing.setSelectedFile(new File(saved, "dentro.log"));
			failing.approveSelection();
		});
		assertTrue(closeMessage().startsWith("Erro ao salvar arquivo"));

		SwingUtilities.invokeLater(button("Save log")::doClick);
		SwingUtilities.invokeAndWait(showing(JFileChooser.class)::cancelSelection);
		assertTrue(closeMessage().endsWith("cancelada"));
	}

	@Test
	void aboutOpensItsWindow() throws Exception {
		SwingUtilities.invokeLater(Main.form.getJMenuBar().getMenu(1).getItem(0)::doClick);
		final FrmAbout about = showing(FrmAbout.class);
		// Closing the About frame disposes only that frame; the viewer must stay showing.
		SwingUtilities.invokeAndWait(() -> about.dispatchEvent(new WindowEvent(about, WindowEvent.WINDOW_CLOSING)));
		assertFalse(about.isShowing());
		assertTrue(Main.form.isShowing());
	}

	@Test
	@Order(Integer.MAX_VALUE)
	void exitSendsSairAndClosesTheWindow() throws Exception {
		assertEquals(JFrame.EXIT_ON_CLOSE, Main.form.getDefaultCloseOperation());
		// Dispose instead of System.exit, so that the test JVM lives on; the path is the same.
		Main.form.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		// Exit dispatches WINDOW_CLOSING, whose handler sends the header and SAIR before the frame
		// is disposed; SAIR has 4 characters, hence "serverbffrsize=4=".
		SwingUtilities.invokeAndWait(Main.form.getJMenuBar().getMenu(0).getItem(1)::doClick);
		assertEquals("serverbffrsize=4=", receive());
		assertEquals("SAIR\n", receive());
		assertFalse(Main.form.isDisplayable());
	}

	private static void send(final String sql) {
		try (DatagramSocket socket = new DatagramSocket()) {
			// Same format as the monitor: a header with the byte count of sql, then sql and a
			// newline, sent from a new socket each time.
			final byte[] header = ("serverbffrsize=" + sql.getBytes().length + "=").getBytes();
			final byte[] message = (sql + "\n").getBytes();
			socket.send(new DatagramPacket(header, header.length, InetAddress.getLoopbackAddress(), 9998));
			socket.send(new DatagramPacket(message, message.length, InetAddress.getLoopbackAddress(), 9998));
		} catch (final IOException e) {
			// Unchecked, so send can run inside a BooleanSupplier.
			throw new RuntimeException(e);
		}
	}

	private static String receive() throws IOException {
		// 100 bytes hold either packet of the SAIR command.
		final DatagramPacket packet = new DatagramPacket(new byte[100], 100);
		monitor.receive(packet);
		return new String(packet.getData(), 0, packet.getLength());
	}

	private static String text() {
		// Read from the test thread through the package-private field.
		return Main.form.textArea.getText();
	}

	private static String log() {
		try {
			return Files.readString(Path.of("sqlmon.log"));
		} catch (final IOException e) {
			throw new RuntimeException(e);
		}
	}

	private static void waitFor(final BooleanSupplier condition) throws InterruptedException {
		// About ten seconds in all: up to 100 tries, 100 ms apart. The final assert evaluates the
		// condition once more, which repeats any side effect such as a send.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean());
	}

	private static JButton button(final String text) {
		return find(Main.form, JButton.class, text);
	}

	/** Waits for a showing window that is, or holds, a component of the given type. */
	private static <T extends Component> T showing(final Class<T> type) throws InterruptedException {
		// A one-element array, because the lambda cannot assign a local. Once it is set, later
		// windows are not searched.
		final Object[] found = new Object[1];
		waitFor(() -> {
			for (final Window window : Window.getWindows()) {
				if (window.isShowing() && found[0] == null) {
					found[0] = find(window, type, null);
				}
			}
			return found[0] != null;
		});
		return type.cast(found[0]);
	}

	/** Reads the message of the showing JOptionPane and closes it. */
	private static String closeMessage() throws Exception {
		final JOptionPane pane = showing(JOptionPane.class);
		// Setting the value closes the dialog that showMessageDialog built, which frees the event
		// thread blocked in that call.
		SwingUtilities.invokeAndWait(() -> pane.setValue(JOptionPane.OK_OPTION));
		return String.valueOf(pane.getMessage());
	}

	private static <T extends Component> T find(final Component component, final Class<T> type, final String text) {
		// A non-null text requires a button type, since the component is then cast to
		// AbstractButton.
		if (type.isInstance(component) && (text == null || text.equals(((AbstractButton) component).getText()))) {
			return type.cast(component);
		}
		// Searches depth-first, so the first match in component order wins.
		if (component instanceof Container) {
			for (final Component child : ((Container) component).getComponents()) {
				final T found = find(child, type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}

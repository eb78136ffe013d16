/*
 * Opens a window that shows text received as UDP datagrams on port 9998 and appends each message
 * to sqlmon.log in the working directory. The constructor builds the Swing frame, loads
 * config.properties, then starts run on a background thread, which creates both sockets and loops
 * on receive. A sender may put a "serverbffrsize=N=" header before a message so that the receive
 * buffer is sized for the next datagram. Closing the window sends a "SAIR" command, itself
 * preceded by such a header, to the host and port from config.properties before the application
 * exits.
 */
package br.com.quabelix;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;

import org.apache.commons.io.FileUtils;

public class Main extends JFrame implements Runnable {

	private static final long serialVersionUID = 1L;

	/** Largest payload a single UDP datagram can carry. */
	private static final int MAX_DATAGRAM_SIZE = 65535;

	private static final int DEFAULT_BUFFER_SIZE = 1024;

	private Thread listener;
	JTextArea textArea;
	private DatagramSocket client;
	private DatagramSocket server;
	/**
	 * Only the listener thread replaces serverbffr, on each header and after each shown message;
	 * clientbffr is used only inside sendCommand.
	 */
	private byte[] serverbffr;
	private byte[] clientbffr;
	static Main form = null;
	File file = new File("sqlmon.log");
	/**
	 * FileWriter opens sqlmon.log without append, so every launch empties it; the constructor
	 * closes it at once. Later writes from run append to it.
	 */
	FileWriter fw = new FileWriter(file.getAbsoluteFile());
	/**
	 * Volatile because the Pause button flips it on the Swing event thread while run reads it on
	 * the listener thread.
	 */
	private volatile boolean paused = false;
	private Properties props;

	/**
	 * Launch the application.
	 */

	public static void main(final String[] args) {
		try {
			form = new Main();
		} catch (final IOException e) {
			e.printStackTrace();
			return;
		}
		form.setVisible(true);
	}

	/**
	 * Create the frame.
	 * 
	 * @throws IOException
	 */

	public Main() throws IOException {
		setTitle("JDBC Monitor Viewer");
		fw.close();
		initialize();
		readproperties();
		listener = new Thread(this);
		// Started last; run creates the client socket, so sendCommand has no socket until the
		// thread reaches that point.
		listener.start();
	}

	private void readproperties() {
		props = new Properties();
		try {
			// An empty file is created when missing, so load succeeds and getServer and getPort
			// fall back to localhost and 9998.
			final File f = FileUtils.getFile("config.properties");
			if (!f.exists()) {
				f.createNewFile();
			}
			try (final FileInputStream is = new FileInputStream(f)) {
				props.load(is);
			}
		} catch (final IOException ex) {
			ex.printStackTrace();
		}
	}

	private String getServer() {
		String host = props.getProperty("host");
		if (host == null || host.isEmpty()) {
			host = "localhost";
		}
		return host;
	}

	private int getPort() {
		int port;
		final String sPort = props.getProperty("port");
		if (sPort != null && !sPort.isEmpty()) {
			// A non-numeric port throws NumberFormatException here, which reaches sendCommand's
			// catch and drops the command.
			port = Integer.parseInt(sPort);
		} else {
			port = 9998;
		}
		return port;
	}

	/**
	 * Initialize the contents of the frame.
	 */

	private void initialize() {
		setBounds(100, 100, 800, 600);
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		final JMenuBar menuBar = new JMenuBar();
		setJMenuBar(menuBar);

		final JMenu mnFile = new JMenu("File");
		menuBar.add(mnFile);

		final JMenuItem mnSaveLog = new JMenuItem("Save log");
		mnSaveLog.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				saveLog();
			}
		});
		mnFile.add(mnSaveLog);

		final JMenuItem mnExit = new JMenuItem("Exit");
		mnExit.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				// same path as the close button: windowClosing sends SAIR, then EXIT_ON_CLOSE
				dispatchEvent(new WindowEvent(Main.this, WindowEvent.WINDOW_CLOSING));
			}
		});
		mnFile.add(mnExit);

		final JMenu mnHelp = new JMenu("Help");
		menuBar.add(mnHelp);

		final JMenuItem mnAbout = new JMenuItem("About");
		mnAbout.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				final FrmAbout frmAbout = new FrmAbout();
				frmAbout.setVisible(true);
			}
		});
		mnHelp.add(mnAbout);
		getContentPane().setLayout(new BorderLayout(0, 0));

		final JToolBar toolBar = new JToolBar();
		toolBar.setBackground(Color.GRAY);
		getContentPane().add(toolBar, BorderLayout.NORTH);

		final JButton btnSave = new JButton("Save log");
		btnSave.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				saveLog();
			}
		});
		toolBar.add(btnSave);

		final JButton btnClear = new JButton("Clear");
		btnClear.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				// Clear only empties the view; sqlmon.log keeps every message.
				textArea.setText("");
			}
		});
		toolBar.add(btnClear);

		final JButton btnPause = new JButton("Pause");
		btnPause.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				// Datagrams still arrive while paused; run receives and discards them, headers
				// included, so nothing is shown or logged.
				paused = !paused;
				if (paused) {
					btnPause.setText("Continue");
				} else {
					btnPause.setText("Pause");
				}
			}
		});
		toolBar.add(btnPause);

		final JScrollPane scrollPane = new JScrollPane();
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		getContentPane().add(scrollPane, BorderLayout.CENTER);

		textArea = new JTextArea();
		textArea.setEditable(false);
		textArea.setLineWrap(true);
		textArea.setRows(5);
		scrollPane.setViewportView(textArea);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(final WindowEvent evt) {
				formWindowClosing(evt);
			}

			private void formWindowClosing(final WindowEvent evt) {
				desconectar();
			}
		});

	}

	private void desconectar() {
		sendCommand("SAIR");
	}

	private void sendCommand(final String cmd) {
		// Any exception, including a null client when run has not yet created it, is ignored, so
		// the window still closes.
		try {
			DatagramPacket sendpack;
			// size header first, then the command itself
			String tam = new StringBuilder().append("serverbffrsize=").append(cmd.length()).append("=").toString();
			clientbffr = tam.getBytes();
			sendpack = new DatagramPacket(clientbffr, clientbffr.length, InetAddress.getByName(getServer()), getPort());
			client.send(sendpack);
			final String message = new StringBuilder(cmd).append("\n").toString();
			clientbffr = message.getBytes();
			sendpack = new DatagramPacket(clientbffr, clientbffr.length, InetAddress.getByName(getServer()), getPort());
			client.send(sendpack);
		} catch (final Exception e) {

		}
	}

	private void saveLog() {
		final JFileChooser savefile = new JFileChooser();
		final int sf = savefile.showSaveDialog(null);
		// Only approval and cancel show a message; an error result from the dialog does nothing.
		if (sf == JFileChooser.APPROVE_OPTION) {
			try {
				// Saves the text area contents, which may have been cleared and so differ from
				// sqlmon.log.
				FileUtils.writeStringToFile(FileUtils.getFile(savefile.getSelectedFile()), textArea.getText());
			} catch (final IOException e1) {
				e1.printStackTrace();
				JOptionPane.showMessageDialog(null, "Erro ao salvar arquivo: " + e1.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
				return;
			}
			JOptionPane.showMessageDialog(null, "Arquivo salvo", "File Saved", JOptionPane.INFORMATION_MESSAGE);
		} else if (sf == JFileChooser.CANCEL_OPTION) {
			JOptionPane.showMessageDialog(null, "Opera\u00e7\u00e3o cancelada");
		}
	}

	@Override
	public void run() {
		serverbffr = new byte[DEFAULT_BUFFER_SIZE];
		try {
			client = new DatagramSocket();
			// The listening port is fixed at 9998 whatever the port property says; that property
			// only sets where commands are sent.
			server = new DatagramSocket(9998);
			while (true) {
				// A new packet wraps the current serverbffr on each pass, so a size set by the
				// previous header applies to this receive, and a longer datagram is cut to the
				// buffer length.
				final DatagramPacket datapack = new DatagramPacket(serverbffr, serverbffr.length);
				server.receive(datapack);
				if (!paused) {
					String msg = new String(datapack.getData(), 0, datapack.getLength());
					if (msg.startsWith("serverbffrsize=")) {
						// size header: resize the buffer for the next packet
						final int tam = parseBufferSize(msg);
						serverbffr = new byte[tam];
					} else {
						msg = new StringBuilder("\n").append(msg).toString();
						// The view gets two leading newlines per message and the log file one.
						textArea.append(new StringBuilder("\n").append(msg).toString());
						serverbffr = new byte[DEFAULT_BUFFER_SIZE];
						// Append mode keeps earlier messages; the file was emptied at startup when
						// fw was opened.
						FileUtils.writeStringToFile(FileUtils.getFile("sqlmon.log"), msg, true);
					}
				}
			}
		} catch (final Exception e) {
			// Any exception, such as port 9998 already being bound, ends the loop and the thread,
			// so no more messages arrive until a restart.
			JOptionPane.showMessageDialog(null, "Erro ao receber mensagens: " + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			return;
		}
	}

	private int parseBufferSize(final String header) {
		// Split drops trailing empty strings, so "serverbffrsize=" leaves one part and returns
		// 1024; "serverbffrsize=70000=" exceeds the limit and also gives 1024, as does a
		// non-number, while 0 is accepted.
		final String[] parts = header.split("=");
		if (parts.length > 1) {
			try {
				final int size = Integer.parseInt(parts[1].trim());
				if (size >= 0 && size <= MAX_DATAGRAM_SIZE) {
					return size;
				}
			} catch (final NumberFormatException e) {
				// fall back to the default buffer size
			}
		}
		return DEFAULT_BUFFER_SIZE;
	}

}

/*
 * STAND-IN for the JDBC monitor that feeds the JDBC Monitor Viewer (jdbc-monitor-viewer). It sends each
 * line of its standard input to the viewer as a size header "serverbffrsize=<length>=" followed by
 * the text and "\n", and prints each command it receives on its own UDP port, ending on SAIR.
 *
 * java stubs/jdbc-monitor/JdbcMonitor.java [viewer host, localhost] [viewer port, 9998] [own port, 9999]
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class JdbcMonitor {

	public static void main(final String[] args) throws Exception {
		final InetAddress viewer = InetAddress.getByName(args.length > 0 ? args[0] : "localhost");
		final int viewerPort = args.length > 1 ? Integer.parseInt(args[1]) : 9998;
		final DatagramSocket socket = new DatagramSocket(args.length > 2 ? Integer.parseInt(args[2]) : 9999);
		final Thread sender = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
				String line;
				while ((line = in.readLine()) != null) {
					final byte[] text = line.getBytes();
					final byte[] header = ("serverbffrsize=" + text.length + "=").getBytes();
					final byte[] message = (line + "\n").getBytes();
					socket.send(new DatagramPacket(header, header.length, viewer, viewerPort));
					socket.send(new DatagramPacket(message, message.length, viewer, viewerPort));
				}
			} catch (final Exception e) {
				e.printStackTrace();
			}
		});
		sender.setDaemon(true);
		sender.start();
		System.out.println("Enviando para " + viewer.getHostName() + ":" + viewerPort + ", ouvindo na porta " + socket.getLocalPort());
		final byte[] buffer = new byte[65535];
		while (true) {
			final DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			socket.receive(packet);
			final String command = new String(packet.getData(), 0, packet.getLength()).trim();
			if (!command.startsWith("serverbffrsize=")) {
				System.out.println("Comando recebido: " + command);
				if (command.equals("SAIR")) {
					socket.close();
					return;
				}
			}
		}
	}
}

/*
 * Tests the server end to end over loopback UDP. Each test starts a `Server` on a free port in a
 * background thread. Peers are bound to distinct 127.0.0.x addresses because the server tells
 * senders apart by address only. Tests send text packets, then read the replies with a
 * three-second timeout. They check stored rows by querying sample.db directly over JDBC.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ServerTest {

	private DatagramSocket socket;
	private Server server;
	private ArrayList<DatagramSocket> peers = new ArrayList<DatagramSocket>();
	private DatagramSocket client, module;

	@BeforeEach
	void start() throws IOException{
		// Deleting the file gives each test an empty table, since rows are keyed by ip and the
		// same addresses are reused in every test.
		new File("sample.db").delete();
		socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		server = new Server(socket);
		// `run` never returns on its own; closing the socket in `stop` makes `receive` throw, and
		// the swallowed `IOException` ends the thread.
		new Thread(() -> {
			try {
				server.run();
			} catch (IOException e){
			}
		}).start();
		// This client and "other" can share port 1338 because each is bound to a different
		// address.
		client = peer("127.0.0.3", 1338);
		module = peer("127.0.0.2", 0);
	}

	@AfterEach
	void stop(){
		socket.close();
		peers.forEach(DatagramSocket::close);
	}

	private DatagramSocket peer(String ip, int port) throws IOException{
		DatagramSocket s = new DatagramSocket(port, InetAddress.getByName(ip));
		s.setSoTimeout(3000);
		peers.add(s);
		return s;
	}

	private void send(DatagramSocket s, String data) throws IOException{
		// `data.length()` matches the byte count only because every payload sent here is ASCII.
		s.send(new DatagramPacket(data.getBytes(), data.length(), socket.getLocalSocketAddress()));
	}

	private String receive(DatagramSocket s) throws IOException{
		DatagramPacket p = new DatagramPacket(new byte[1024], 1024);
		s.receive(p);
		return new String(p.getData(), 0, p.getLength());
	}

	private String row(String ip) throws SQLException{
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:sample.db");
				PreparedStatement ps = c.prepareStatement("SELECT data FROM module WHERE ip=?")) {
			ps.setString(1, ip);
			ResultSet r = ps.executeQuery();
			return r.next() ? r.getString(1) : null;
		}
	}

	@Test
	void moduleRegisters() throws Exception{
		send(client, "0");
		send(module, "2,5,7");
		assertEquals("0,1", receive(module));
		// The client receives id, type, then values: id 1, type 2, values 5,7.
		assertEquals("1,2,5,7", receive(client));
		// A newly registered module's row holds an empty string until it reports data.
		assertEquals("", row("127.0.0.2"));
	}

	@Test
	void clientRegisters() throws Exception{
		send(module, "2,5,7");
		assertEquals("0,1", receive(module));
		send(client, "0");
		assertEquals("1,2,5,7", receive(client));
		// A module that has had no update yet is sent with no values.
		ArrayList<Module> idle = new ArrayList<Module>();
		idle.add(new Module(9, 3, InetAddress.getByName("127.0.0.2"), socket, module.getLocalPort()));
		new Client(InetAddress.getByName("127.0.0.3"), socket, 1338, idle);
		// Building the `Client` is enough to make it send the module list; a module with no data
		// is sent as id and type only.
		assertEquals("9,3", receive(client));
	}

	@Test
	void moduleReportsData() throws Exception{
		send(client, "0");
		send(module, "2,1");
		send(module, "5,7");
		assertEquals("1,2,1", receive(client));
		assertEquals("1,2,5,7", receive(client));
		assertEquals("[5.0, 7.0]", row("127.0.0.2"));
	}

	@Test
	void clientSetsData() throws Exception{
		DatagramSocket other = peer("127.0.0.4", 1338);
		send(client, "0");
		send(other, "0");
		send(module, "2,1");
		assertEquals("1,2,1", receive(client));
		send(client, "1,4,6");
		assertEquals("0,1", receive(module));
		// The module receives "4" for the "1,4,6" packet, and the sending client gets nothing
		// back.
		assertEquals("4", receive(module));
		assertEquals("1,2,1", receive(other));
		assertEquals("1,2,4,6", receive(other));
		assertEquals("[4.0, 6.0]", row("127.0.0.2"));
		// The sender's next packet is the module's next report, not an echo of its own.
		send(module, "3");
		assertEquals("1,2,3", receive(client));
	}

	@Test
	void badPacketsAreDropped() throws Exception{
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		PrintStream stderr = System.err;
		System.setErr(new PrintStream(err, true));
		try {
			send(module, "x");
			send(client, "0");
			// There is no module 9, which gives the second error line; "x" gives the first, and
			// the bare "1" below gives the third.
			send(client, "9,1");
			send(module, "2,1");
			assertEquals("0,1", receive(module));
			send(client, "1");
			send(client, "1,4");
			assertEquals("4", receive(module));
		} finally {
			System.setErr(stderr);
		}
		assertEquals(3, err.toString().lines().count(), err.toString());
	}

	@Test
	void staleModuleIsDropped() throws Exception{
		send(client, "0");
		send(module, "2,5");
		assertEquals("1,2,5", receive(client));
		// Date 0 is far beyond the 30-second limit, and the one-second receive timeout makes sure
		// `dropStale` runs even though no packets arrive.
		server.modules.get(0).lastUpdate = new Date(0);
		// Polls for up to three seconds until the row is deleted.
		for (int i = 0; i < 30 && row("127.0.0.2") != null; i++){
			Thread.sleep(100);
		}
		assertNull(row("127.0.0.2"));
		// A later client is not sent the dropped module; the module registers anew when it speaks.
		DatagramSocket later = peer("127.0.0.4", 1338);
		send(later, "0");
		send(module, "2,6");
		// The module registers anew under id 2, type 2, value 6.
		assertEquals("2,2,6", receive(later));
	}
}

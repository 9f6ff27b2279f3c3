/*
 * A UDP server that keeps lists of modules and clients, told apart only by sender address, and
 * passes each packet of comma-separated integers between them. `run` receives one packet at a time
 * and hands it to `receive`. `receive` checks the sender against the module list first, then the
 * client list, and otherwise registers it, so an address already known as a module never takes the
 * client path. Values are written to the database before they are forwarded. After every packet or
 * one-second timeout, `dropStale` removes modules that have gone silent.
 */
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class Server {

	ArrayList<Module> modules = new ArrayList<Module>();
	ArrayList<Client> clients = new ArrayList<Client>();
	private Database database = new Database();
	private DatagramSocket socket;
	/**
	 * Ids are never reused, so a module that registers again after being dropped gets a new id;
	 * the second registration in a run gets 2.
	 */
	private int nextID = 1;

	Server(DatagramSocket socket){
		this.socket = socket;
	}

	public static void main(String[] args) throws IOException{
		new Server(new DatagramSocket(1337)).run();
	}

	/**
	 * Serves until the socket is closed. The receive timeout wakes the loop at least once a
	 * second, so silent modules are dropped also when no packet arrives.
	 */
	public void run() throws IOException{
		socket.setSoTimeout(1000);
		System.out.println("Server listening on port " + socket.getLocalPort());
		while (true){
			// A fresh 1024-byte buffer for each packet; a longer datagram is cut off at 1024
			// bytes.
			DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
			try {
				socket.receive(packet);
				receive(packet);
			} catch (SocketTimeoutException e){
			} catch (IllegalArgumentException | SQLException e){
				// `NumberFormatException` is an `IllegalArgumentException`, so non-numeric text
				// such as "x" lands here, as do unknown module ids; the packet is logged and the
				// loop goes on.
				System.err.println("Packet dropped: " + e.getMessage());
			}
			dropStale();
		}
	}

	/**
	 * A packet is integers separated by commas, and its sender is known by its address. A new
	 * address sends 0 to register as a client, or type,values to register as a module.
	 */
	private void receive(DatagramPacket packet) throws IOException, SQLException{
		InetAddress ip = packet.getAddress();
		// "2,5,7" parses to [2,5,7]; an empty packet splits to one empty string and fails to
		// parse.
		int[] values = Arrays.stream(new String(packet.getData(), 0, packet.getLength()).trim()
				.split(",")).mapToInt(Integer::parseInt).toArray();
		// Everything after the first value: [5,7] for "2,5,7", and an empty array for a single
		// value.
		int[] data = Arrays.copyOfRange(values, 1, values.length);
		for (Module m: modules){
			if (m.ip.equals(ip)){
				// A registered module's later packets are pure data, so the whole array is stored,
				// with no type in front.
				database.updateModule(ip.getHostAddress(), toFloat(values));
				m.update(values, clients);
				return;
			}
		}
		for (Client c: clients){
			if (c.getIP().equals(ip)){
				// A client sends a module's id, then the values to set.
				for (Module m: modules){
					// The length check rejects a bare id such as "1", which then falls through to
					// the exception below.
					if (m.getID() == values[0] && data.length > 0){
						database.updateModule(m.ip.getHostAddress(), toFloat(data));
						m.update(data, clients, c);
						return;
					}
				}
				throw new IllegalArgumentException("no module " + values[0] + " or no value");
			}
		}
		// The value 0 always means a client, so no module can register with type 0.
		if (values[0] == 0){
			clients.add(new Client(ip, socket, packet.getPort(), modules));
			return;
		}
		// The id comes from the counter; `values[0]` is the module's type. For "2,5,7" this gives
		// id 1, type 2, data [5,7].
		Module module = new Module(nextID++, values[0], ip, socket, packet.getPort());
		modules.add(module);
		database.addModule(values[0], ip.getHostAddress());
		module.update(data, clients);
	}

	/**
	 * A module that has sent nothing for 30 seconds is removed with its rows; if it speaks
	 * again, it registers anew.
	 */
	private void dropStale(){
		// Iterates over a copy because modules are removed from the list inside the loop.
		for (Module m: new ArrayList<Module>(modules)){
			if (new Date().getTime() - m.lastUpdate.getTime() > 30000){
				modules.remove(m);
				System.out.println("Module dropped, id: " + m.getID());
				try {
					database.delModule(m.ip.getHostAddress());
				} catch (SQLException e){
					System.err.println(e.getMessage());
				}
			}
		}
	}

	private static float[] toFloat(int[] values){
		float[] f = new float[values.length];
		for (int i = 0; i < values.length; i++){
			f[i] = values[i];
		}
		return f;
	}
}

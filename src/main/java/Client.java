/*
 * Wraps a remote UDP peer's address and port together with a given socket, and pushes each given
 * module's current state to it when created.
 */
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;

public class Client {

	private InetAddress ip;
	private DatagramSocket socket;
	private int port;
	
	Client(InetAddress ip, DatagramSocket socket, int port, ArrayList<Module> modules) throws IOException{
		this.ip = ip;
		this.socket = socket;
		this.port = port;
		System.out.println("Client added, ip: " + ip.toString());
		for (Module m:modules){
			m.send(this);
		}
		
	}
	public void send (String data) throws IOException{
		// Encodes with the platform default charset and sends the whole string as one datagram.
		DatagramPacket sendPacket= new DatagramPacket(data.getBytes(), data.getBytes().length, ip, port);
		socket.send(sendPacket);
	}
	public InetAddress getIP(){
		return ip;
	}
}

/*
 * Holds one remote module's latest integer readings and relays them over UDP: a new module is sent
 * "0,1", and each update stores the readings and forwards them to clients; the variant taking a
 * client skips that client and sends the first reading to the module.
 */
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class Module {

	private int id, type;
	/**
	 * Starts empty, so dataToString yields nothing before the first update.
	 */
	private int[] data = new int[0];
	private int group;
	private DatagramSocket socket;
	private int port;
	Date lastUpdate;
	InetAddress ip;
	
	Module(int id, int type, InetAddress ip, DatagramSocket socket, int port) throws IOException{
		this.id = id;
		this.type = type;
		this.ip = ip;
		this.socket = socket;
		this.port = port;
		lastUpdate = new Date();
		send("0,1");
		System.out.println("Module id: " + id);
	}
	
	public void send (String data) throws IOException{
		DatagramPacket sendPacket= new DatagramPacket(data.getBytes(), data.getBytes().length, ip, port);
		socket.send(sendPacket);
	}
	public void send (Client client) throws IOException{
		String data = id +","+type+dataToString();
		// Sends to port 1338 on the client's address, not to the client's own port.
		DatagramPacket sendPacket= new DatagramPacket(data.getBytes(), data.getBytes().length, client.getIP(), 1338);
		socket.send(sendPacket);
	}
	public void update(int[] data, ArrayList<Client> clients) throws IOException{
		this.data = data;
		lastUpdate = new Date();
		System.out.println(id +", " + Arrays.toString(data));
		for (Client client: clients){
			client.send(id +","+type+dataToString());
		}
	}
	public void update(int[] data, ArrayList<Client> clients, Client c) throws IOException{
		this.data = data;
		lastUpdate = new Date();
		System.out.println(id +", " + Arrays.toString(data));
		for (Client client: clients){
			// Compared by reference, so only that exact Client object is skipped.
			if (client != c)
				client.send(id +","+type+dataToString());
		}
		// Needs at least one reading; an empty array throws ArrayIndexOutOfBoundsException after
		// the clients have already been sent.
		this.send(Integer.toString(this.data[0]));
	}
	
	public int getID(){
		return id;
	}
	
	private String dataToString(){
		// Puts a comma before each value, so id 3, type 2 and data [5, 7] give "3,2,5,7".
		String r = "";
		for (int d:data){
			r = r +","+d;
		}
		return r;
	}
}

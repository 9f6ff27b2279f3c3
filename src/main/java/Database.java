/*
 * Keeps module rows in a local SQLite file, keyed by IP string: the constructor opens the
 * connection and creates the table, and the other methods insert, delete or overwrite rows through
 * that connection.
 */
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;

public class Database {

	private Connection connection = null;
	private Statement statement = null;
	
	Database(){
		try
	    {
	      // create a database connection
	      connection = DriverManager.getConnection("jdbc:sqlite:sample.db");
	      statement = connection.createStatement();
	      // In JDBC, zero means no query time limit.
	      statement.setQueryTimeout(0);
	      statement.executeUpdate("create table if not exists module (id integer not null, "
	      		+ "type id, ip string, data string, PRIMARY KEY (id))");
	      statement.executeQuery("select * from module");
	      statement.close();
	    }
	    catch(SQLException e)
	    {
	      // On failure the message is printed and construction still completes.
	      System.err.println(e.getMessage());
	    }
	    
	}
	public void addModule(int type, String ip) throws SQLException{
		System.out.println("Record added");
		// id is omitted, so SQLite assigns it as the integer primary key, and data starts empty.
		try (PreparedStatement ps = connection.prepareStatement("INSERT INTO module (type, ip, data) "
				+ "VALUES (?, ?, '')")) {
			ps.setInt(1, type);
			ps.setString(2, ip);
			ps.executeUpdate();
		}
	}
	public void delModule(String ip) throws SQLException{
		System.out.println("Record deleted");
		// Removes every row whose ip matches.
		try (PreparedStatement ps = connection.prepareStatement("DELETE FROM module "
				+ "WHERE ip=?")) {
			ps.setString(1, ip);
			ps.executeUpdate();
		}
	}
	public void updateModule(String ip, float[] data) throws SQLException{
		System.out.println("Record updated");
		try (PreparedStatement ps = connection.prepareStatement(" UPDATE module SET data=? WHERE ip=?")) {
			// Stored as text, so {1.5f, 2f} becomes "[1.5, 2.0]".
			ps.setString(1, Arrays.toString(data));
			ps.setString(2, ip);
			ps.executeUpdate();
		}
	}
}

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;

/**
 * Ο server που χρησιμοποιείται για ανάκληση των δημοσίων και ιδιωτικών
 * κλειδιών
 * 
 */
public class KeyServer {

    private static int port = 4444; // το port που ακούει ο server
    private static int maxConnections = 0; // πόσες συνδέσεις δέχεται (0 = χωρίς όριο)
    protected static String server_host, // το host που τρέχει ο KeyServer
            server_port, // το port που ακούει ο KeyServer
            mysql_server, // το hostname του MySql (usually localhost, αλλιώς
                          // διευθύνση αν είναι σε άλλο server)
            database_name, // το όνομα της DB που χρησιμοποιείται
            root_user, // το username που έχει πρόσβαση στην DB (πιο σωστά είναι
                       // να δίνεις τα στοιχεία της default SqlUser)
            root_pass; // το password του παραπάνω username που προσπελάει την
                       // DB

    /*
     * μέσα στην main διαβάζεται το αρχείο ρυθμίσεων και εκκινείται ο
     * server στην καθορισμένη θύρα
     */
    public static void main(String[] args) {
        int i = 0;
        Properties conf = new Properties();
        try {
            String tmp_f = System.getProperty("user.home")
                    + System.getProperty("file.separator") + "keyserver.conf";
            System.out.println(tmp_f);
            File fn = new File(tmp_f);
            if (!fn.exists()) {
                System.out.println("Configuration file \"keyserver.conf\" must be in the " + System.getProperty("user.home") + " folder."); //$NON-NLS-1$
                System.exit(1);
            }
            try (FileReader reader = new FileReader(tmp_f)) {
                conf.load(reader);
            }
            server_port = conf.getProperty("keyserver_port"); //$NON-NLS-1$
            server_host = conf.getProperty("keyserver_hostname"); //$NON-NLS-1$
            mysql_server = conf.getProperty("mysql_host"); //$NON-NLS-1$
            database_name = conf.getProperty("database_name"); //$NON-NLS-1$
            root_user = conf.getProperty("admin_username"); //$NON-NLS-1$
            root_pass = conf.getProperty("admin_password"); //$NON-NLS-1$
            port = Integer.parseInt(server_port);
        } catch (IOException e) {
            System.out.println("Error in loading property file"); //$NON-NLS-1$
            System.exit(1);
        }
        try {
            // Listen on a TCP Port for new connections
            ServerSocket listener = new ServerSocket(port);
            while ((i++ < maxConnections) || (maxConnections == 0)) {
                Socket server = listener.accept();
                doComms conn_c = new doComms(server);
                Thread t = new Thread(conn_c);
                t.start();
            }
        } catch (IOException ioe) {
            System.out.println("IOException on socket listen: " + ioe); //$NON-NLS-1$
            ioe.printStackTrace();
        }
    }// end main
}// τέλος KeyServer

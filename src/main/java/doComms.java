import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * χειρίζεται μία σύνδεση client σε ξεχωριστό thread
 */
class doComms implements Runnable {

    private Socket server;
    private String line,
            input; // opoio line egrapse edo tha to apothikevse sthn string line
    InputStreamReader in;// reader apo to Socket
    OutputStreamWriter out; // OutputStreamWriter gia na grapsoume sthn socket

    doComms(Socket server) {
        this.server = server;
    }

    @SuppressWarnings("null")
    public void run() {
        input = "";

        try {
            in = new InputStreamReader(server.getInputStream());
            out = new OutputStreamWriter(server.getOutputStream());
            KeyServerProtocol pp = new KeyServerProtocol(KeyServer.server_host,
                    KeyServer.server_port, KeyServer.mysql_server, KeyServer.database_name,
                    KeyServer.root_user, KeyServer.root_pass);
            char incomming[] = new char[3000]; 
            char outcomming[] = new char[3000]; 
            
            String answer = "";
            int chars_read=in.read(incomming);
            while (chars_read > 0) {
                line = new String(incomming);
                line=line.trim();
                if (line.matches("9:")) { //αν έρθει 9: κλείσε όλες τις συνδέσεις έτσι δεν κολλάς πουθενά άμα πέσει η επικοινωνία σε τέα κατάσταση
                    break;
                }
                answer = pp.answer(line);
                outcomming = answer.toCharArray();
                out.write(outcomming);
                out.flush();
                if (answer.matches("9:")) { //αν έρθει 9: κλείσε όλες τις συνδέσεις έτσι δεν κολλάς πουθενά άμα πέσει η επικοινωνία σε τέα κατάσταση
                    break;
                }
                incomming = new char[3000]; // καθάρισε τους buffers
                outcomming = new char[3000];
                chars_read=in.read(incomming);
            }
        } catch (IOException ioe) {
            System.out.println("IOException on socket listen: " + ioe); //$NON-NLS-1$
            ioe.printStackTrace();
        } finally {
            try {
                server.close(); // κλείνει και όταν η σύνδεση κοπεί ή πέσει λάθος
            } catch (IOException ex) {
                Logger.getLogger(doComms.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }// end run
}// end doComms

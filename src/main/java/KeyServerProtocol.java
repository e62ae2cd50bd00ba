import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * αυτή η κλάση, που μέσα της δηλώνονται κατα τύπους και κωδικούς τα μηνύματα
 * που ανταλλάσσονται μεταξύ server και client
 * επιστρέφει διάφορα πράγματα στο client ανάλογα με το τι του ζήτησε 
 */
public class KeyServerProtocol {

    private java.sql.Connection DBCon; //η σύνδεση με τη DB
    int DBState; //αποθηκεόυνται τα διαφορετικά ενδεχόμενα που προκύπτουν στην προσπάθεια σύνδεσης
                // 0:ok
                // 1:το java jdbc-mySql driver δεν είναι εγκατεστημένο
                // 2:η DB δεν έχει δημιουργηθεί
                // 3:το ζεύγος username-password της DB είναι λάθος
                // 4:άλλο λάθος στη σύνδεση με τη DB (π.χ. ο server της δεν απαντά)
    String Cli_username; //το όνομα που αποστέλλει ο client
    String Cli_password; //το password που αποστέλλει ο client
    private Statement stmt; //εδώ φτιάχνεται το statement που εκτελείται στη DB μας
    private boolean userok = false; //αποθηκεύεται πληροφορία (true/false) σχετικά με το αν υπάρχει ο χρήστης που μόλις έστειλε το username του
    private Symmetric aes; // συμμετρικό σύστημα κρυπτογραφίας AES
    private boolean is_pass_ok=false; //true - false ανάλογα αν ο client έδωσε ή όχι σωστό password
    private boolean exoume_antlisei_tis_plirofories=false; //true αν έχουν ανακτηθεί από τη DB τα στοιχεία του χρήστη
    private String users_privatekey=""; //το private key του χρήστη
    private String users_publickey=""; //το public key του χρήστη
    private String users_basekey=""; //το basepassword του χρήστη
    private String server_host,      //το hostname του GPS Server - δεν χρησιμοποιείται εδώ αυτή η μεταβλητή
            server_port,             //η πόρτα που ακούει ο KeyServer
            mysql_server,            //το hostname του MySql (usually localhost ή αλλού αν είναι σε άλλο server)
            database_name,           //το όνομα της DB που χρησιμοποιείται
            root_user,               //το username που έχει πρόσβαση στην DB (πιο σωστά είναι να δίνεις τα στοιχεία της default SqlUser)
            root_pass;               //το password του παραπάνω username που προσπελάει την DB
    private String veh;              //Current vehicle number
    private RSA rsa; //το λεγόμενο Ασύμμετρο RSA σύστημα κρυπτογραφίας
    
    public KeyServerProtocol(String server_host, String server_port, String mysql_server,
            String database_name, String root_user, String root_pass) {
        this.server_host = server_host;
        this.server_port = server_port;
        this.mysql_server = mysql_server;
        this.database_name = database_name;
        this.root_user = root_user;
        this.root_pass = root_pass;
        DBState = openConnectionWithDB();
        // κατασκευαστής του ασύμμετρου κρυπτογραφικού συστήματος
        try {
            rsa = new RSA();
        } catch (NoSuchAlgorithmException ex) {
            Logger.getLogger(KeyServerProtocol.class.getName()).log(Level.SEVERE,
                    null, ex);
        }
    }

    /**
     * όλη η επικοινωνία και ανταλλαγή δεδομένων περιλαμβάνεται μέσα σε αυτή τη μέθοδο
     */
    public String answer(String query) {
        String data = "";
        String get_protocol = "";
        if (query.length() < 2) {
            return "9:"; //ERROR
        }
        get_protocol = query.substring(0, 2);
        data = query.substring(2);
        // αν το μηνυμα είναι του τύπου 0: τότε σημαίνει οτι 
        // αποστέλλεται τα στοιχεία κρυπτογραφημένα με το συμμετρικό AES κλειδί
        //======================================================================
        // 1: απαντά με το ίδιο μήνυμα
        //======================================================================
        if (get_protocol.equals("1:")) {
            return "1:";
        }
        //======================================================================
        // Server's public key
        //======================================================================
        if (get_protocol.equals("2:")) {
            try {
                rsa.setForeignPublicKey(data);
                return ("2:" + rsa.getPublicKey());
            } catch (NoSuchAlgorithmException ex) {
                Logger.getLogger(KeyServerProtocol.class.getName()).log(Level.SEVERE,
                        null, ex);
               return "9:";
            } catch (IOException ex) {
                Logger.getLogger(KeyServerProtocol.class.getName()).log(Level.SEVERE,
                        null, ex);
                return "9:";
            } catch (Exception ex) {
                Logger.getLogger(KeyServerProtocol.class.getName()).log(Level.SEVERE,
                        null, ex);
                return "9:";
            }
        }
        //======================================================================
        // Username - Password
        //======================================================================
        if (get_protocol.equals("3:")) {
            String decrypted = "";
            if(data.isEmpty()){
                return "9:"; //ERROR
            }
            try {
                decrypted = rsa.decrypt(data);
            } catch (Exception ex) {
                Logger.getLogger(KeyServerProtocol.class.getName()).log(Level.SEVERE,
                        null, ex);
                return "9:"; //ERROR
            }
            // πρέπει να τηρηθεί σειριακή διαδικασία
            // πρώτα στέλνεται το username
            // μετα στέλνεται το password
            // και τέλος κατεβαίνουν τα στοιχεία του χρήστη
            decrypted = decrypted.trim();
            if (decrypted.length() < 2) {
                return "9:"; //ERROR
            }
            get_protocol = decrypted.substring(0, 2);
            data = decrypted.substring(2);
            if (DBState == 0) { //η DB ορίστηκε κανονικά στο κλειδί DBState
                try {
                    stmt = DBCon.createStatement();
                    stmt.close();
                } catch (java.sql.SQLException e) {
                    Logger.getLogger(KeyServerProtocol.class.getName()).log(Level.SEVERE,
                            null, e);
                    try {
                        DBCon.close(); //κλείσε τη σύνδεση
                    } catch (SQLException ex) {
                        Logger.getLogger(KeyServerProtocol.class.getName()).log(Level.SEVERE,
                                null, ex);
                    }
                    return "9:"; //ERROR
                }
                // ====================================================================================================
                // ====================================== Username
                // ====================================== 4:
                // ====================================================================================================
                if (get_protocol.matches("4:")) {
                    Cli_username = data;    // αποθηκεύεται το username που έστειλε ο client
                    String userSearch = "select users.username from gps.users where users.username=?"; //εντολή μέσα στην οποία γίνεται ο έλεγχος για το αν το username που έστειλε ο client, υπάρχει
                    String str_tmp = ""; //αποθήκευση του αποτελέσματος του παραπάνω έλεγχου για ύπαρξη
                    try {
                        PreparedStatement userPs = DBCon.prepareStatement(userSearch);
                        userPs.setString(1, Cli_username);
                        ResultSet srs1 = userPs.executeQuery();
                        while (srs1.next()) {
                            str_tmp = srs1.getString("username");
                        }
                        userPs.close();
                    } catch (SQLException ex) {
                        Logger.getLogger(KeyServerProtocol.class.getName()).log(Level.SEVERE,
                                null, ex);
                        try {
                            DBCon.close(); //κλείσε τη σύνδεση
                        } catch (SQLException e) {
                            Logger.getLogger(KeyServerProtocol.class.getName()).log(Level.SEVERE,
                                    null, e);
                        }
                        return "9:"; //ERROR
                    }
                    if ((str_tmp != null) && str_tmp.equals(Cli_username)) {
                        try {
                            userok = true;
                            return "3:" + rsa.encrypt("6:user ok");
                        } catch (Exception ex) {
                            Logger.getLogger(KeyServerProtocol.class.getName()).log(Level.SEVERE,
                                    null, ex);
                            try {
                                DBCon.close(); //κλείσε τη σύνδεση
                            } catch (SQLException e) {
                                Logger.getLogger(KeyServerProtocol.class.getName()).log(Level.SEVERE,
                                        null, e);
                            }
                            return "9:"; //ERROR
                        }
                    } else {
                        try {
                            userok = false;
                            return "3:" + rsa.encrypt("7:no user");
                        } catch (Exception ex) {
                            Logger.getLogger(KeyServerProtocol.class.getName()).log(Level.SEVERE,
                                    null, ex);
                            try {
                                DBCon.close(); //κλείσε τη σύνδεση
                            } catch (SQLException e) {
                                Logger.getLogger(KeyServerProtocol.class.getName()).log(Level.SEVERE,
                                        null, e);
                            }
                            return "9:"; //ERROR
                        }
                    }
                } // ====================================================================================================
                // ====================================== Password
                // ====================================== 5:
                // ====================================================================================================
                else if (get_protocol.equals("5:")) {
                    Cli_password = data; // αποθηκεύεται το password που έστειλε ο client

                    // αν το username που μόλις δόθηκε, ήταν σωστό ισχύει ότι το userok=true
                    if (userok) {
                        // για να μάθεις αν ο χρήστης που μόλις εισήγαγε το username του,
                        //gives the correct password
                        String PassSearch = "select AES_DECRYPT(pwd,?) as recover from gps.users where username=?"; //εντολή που αποκωδικοποιεί το password
                        String recoverPass = ""; //εδώ θα υπάρχει το σωστό password
                        try {
                            PreparedStatement passPs = DBCon.prepareStatement(PassSearch);
                            passPs.setString(1, data);
                            passPs.setString(2, Cli_username);
                            ResultSet srs1 = passPs.executeQuery();
                            while (srs1.next()) {
                                recoverPass = srs1.getString("recover");
                            }
                            passPs.close();
                            // ρωτάει άν το password ΠΟΥ ΔΟΘΗΚΕ ειναι ίδιο με αυτό που αποκωδικοποιήθηκε από την DB
                            if ((recoverPass != null) && recoverPass.equals(Cli_password)) {
                                String get_users_keys="SELECT AES_DECRYPT(privatekey,?) as privatekey,publickey,basepassword,veh FROM users where username=?";
                                
                                PreparedStatement keysPs = DBCon.prepareStatement(get_users_keys);
                                keysPs.setString(1, Cli_password);
                                keysPs.setString(2, Cli_username);
                                srs1=keysPs.executeQuery();
                                while (srs1.next()) {
                                    users_publickey = srs1.getString("publickey");
                                    users_privatekey = srs1.getString("privatekey");
                                    users_basekey=srs1.getString("basepassword");
                                    veh = String.valueOf(srs1.getInt("veh"));
                                    exoume_antlisei_tis_plirofories = true;
                                }
                                keysPs.close();
                                
                                // κατασκευή συμμετρικού συστήματος κρυπτογραφίας
                                aes = new Symmetric();
                                
                                is_pass_ok = true;
                                
                                // στείλε πίσω το συμμετρικό κλειδί κρυπτογραφημένο με το
                                // ασύμμετρο κρυπτοσύστημα
                                return "3:"+rsa.encrypt("8:"+aes.getKeyStringInBase64());
                            }// --> recoverpass
                            else {
                                 String get_users_public_basekey="SELECT publickey,basepassword,veh FROM users where username=?";
                                 
                                 PreparedStatement publicPs = DBCon.prepareStatement(get_users_public_basekey);
                                 publicPs.setString(1, Cli_username);
                                 srs1=publicPs.executeQuery();
                                 while (srs1.next()) {
                                    users_publickey = srs1.getString("publickey");
                                    users_basekey=srs1.getString("basepassword");
                                    veh = String.valueOf(srs1.getInt("veh"));
                                    exoume_antlisei_tis_plirofories = true;
                                 }
                                 publicPs.close();
                                 
                                 aes = new Symmetric();
                                 
                                 // λάθος password: δεν θα σταλεί το private key
                                 is_pass_ok = false;
                                 
                                return "3:"+rsa.encrypt("8:"+aes.getKeyStringInBase64());
                            }
                        }catch (java.sql.SQLException e) {
                            Logger.getLogger(KeyServerProtocol.class.getName()).log(Level.SEVERE,
                                    null, e);
                            try {
                                DBCon.close(); //κλείσε τη σύνδεση
                            } catch (SQLException ex) {
                                Logger.getLogger(KeyServerProtocol.class.getName()).log(Level.SEVERE,
                                        null, ex);
                            }
                            return "9:"; //ERROR
                        } catch (Exception ex) {
                            Logger.getLogger(KeyServerProtocol.class.getName()).log(Level.SEVERE,
                                    null, ex);
                            try {
                                DBCon.close(); //κλείσε τη σύνδεση
                            } catch (SQLException e) {
                                Logger.getLogger(KeyServerProtocol.class.getName()).log(Level.SEVERE,
                                        null, e);
                            }
                            return "9:"; //ERROR
                        }
                    }// Cli_password) ends here
                    else {
                        try {
                            DBCon.close(); //κλείσε τη σύνδεση
                        } catch (SQLException ex) {
                            Logger.getLogger(KeyServerProtocol.class.getName()).log(Level.SEVERE,
                                    null, ex);
                        }
                        return "9:"; //ERROR
                    }
                }// end Cli_password
            }// end if(DBState==0)
            else if (DBState == 2) { //η DB δεν υπάρχει με αυτό το όνομα
                   System.err.print("NoSuchDB:There is no DB with this name."); //$NON-NLS-1$
                   return "9:"; //ERROR
            }
            else if (DBState == 3) {
                System.err.print("WrongUserPass:Wrong username or password"); //$NON-NLS-1$
                return "9:"; //ERROR
            } else if (DBState == 1) {
                //java-jdbc-mySql Driver Δεν Έχει Εγκατασταθεί
                System.err.print("ClassNotFound:Install JDBC-MySQL connector"); //$NON-NLS-1$
                return "9:"; //ERROR
            }
             //end DBState != 0
            
        }//end data 
        //======================================================================
        // Get keys method, after a successful login
        //======================================================================
        else if (get_protocol.matches("0:")) {            
            if(exoume_antlisei_tis_plirofories) { //αν έχουν ανακτηθεί τα στοιχεία του χρήστη
                if(is_pass_ok){
                   return "0:"+aes.encrypt("P:" + users_publickey + "P:" + users_privatekey + "P:"
                        + users_basekey + "P:" + mysql_server + "P:" + veh);
                }
                else {
                    return "0:"+aes.encrypt("P:" + users_publickey + "P:NONE" + "P:"
                        + users_basekey + "P:" + mysql_server + "P:" + veh);
                }
            }
            else {
                return "9:"; //ERROR
            }
        }
        try {
            DBCon.close();
        } catch (Exception ex) {
        }
        return "9:"; //ERROR
    }// end answer

    /**
     * η μέθοδος για να δηλώσεις που ακριβώς συνδέεσαι, επιστρέφει κώδικα λάθους αν συμβεί κάποιο...
     */
    private int openConnectionWithDB() {
        try {
            Class.forName("com.mysql.jdbc.Driver");

            String url = "jdbc:mysql://" + mysql_server + "/" + database_name;
            DBCon = DriverManager.getConnection(url, root_user, root_pass);
        } catch (SQLException ex) {
            if (ex.getErrorCode()==1049)
                return 2; // η DB δεν υπάρχει με αυτό το όνομα
            if (ex.getErrorCode()==1045)
                return 3; // μη σωστό username password
            return 4; // άλλο λάθος, δεν υπάρχει σύνδεση
        } catch (java.lang.ClassNotFoundException ex) {
            return 1; // άρα το εκάστοτε Java-Jdbc-MySql driver δεν έχει εγκατασταθεί
        }
        return 0; // 0: επιτυχής σύνδεση
    }// end openconnectionwithdb
}// Τέλος KeyServerProtocol

/*
 * Drives the key server's message protocol against a live MariaDB database: setUp inserts a known
 * user row, makes a client RSA pair and a fresh protocol object, and tearDown deletes the row
 * again. Each test feeds coded messages to answer and checks the coded replies. The helpers share
 * pp and serverKey, so exchange must run before encrypt or login. A full session runs 2: (swap
 * public keys), then 3: carrying RSA-encrypted 4:username, then 5:password, whose 8: reply holds
 * the AES key that decrypts the user fields returned by 0:.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.X509EncodedKeySpec;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Base64;
import java.util.Properties;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * ο KeyServer με τη MariaDB που ετοιμάζει το .ci/run
 * και τις ρυθμίσεις του keyserver.conf του project
 */
public class KeyServerTest {

    /**
     * PASS serves as the login password and also as the AES_ENCRYPT key for the pwd and privatekey
     * columns.
     */
    private static final String USER = "keyserver-test", PASS = "secret";
    private Properties conf = new Properties();
    private Connection db; // φτιάχνει και σβήνει τη γραμμή του test στο gps.users
    private KeyPair client; // το ζεύγος RSA του client
    private String serverKey; // το δημόσιο κλειδί του server από το 2:
    private KeyServerProtocol pp;

    @Before
    public void setUp() throws Exception {
        conf.load(new FileReader("keyserver.conf"));
        db = DriverManager.getConnection("jdbc:mysql://" + conf.getProperty("mysql_host") + "/gps",
                conf.getProperty("admin_username"), conf.getProperty("admin_password"));
        removeRow(); // αν έμεινε από run που διακόπηκε
        PreparedStatement ps = db.prepareStatement("INSERT INTO users (username,pwd,privatekey,publickey,basepassword,veh)"
                + " VALUES (?,AES_ENCRYPT(?,?),AES_ENCRYPT(?,?),?,?,?)");
        // Values bind in placeholder order, so pwd = AES_ENCRYPT(PASS, PASS) and privatekey =
        // AES_ENCRYPT("PRIVATE", PASS); PUBLIC, BASE and 7 are what passwordFetchesKeys expects
        // back in its P: fields.
        Object[] row = {USER, PASS, PASS, "PRIVATE", PASS, "PUBLIC", "BASE", 7};
        for (int i = 0; i < row.length; i++) {
            // JDBC placeholders are numbered from 1, hence i + 1.
            ps.setObject(i + 1, row[i]);
        }
        ps.executeUpdate();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        client = generator.generateKeyPair();
        // The protocol gets database_name from the config, while the setup connection above always
        // opens the gps schema.
        pp = protocol(conf.getProperty("database_name"), conf.getProperty("admin_password"));
    }

    @After
    public void tearDown() throws Exception {
        removeRow();
        db.close();
    }

    private void removeRow() throws Exception {
        PreparedStatement ps = db.prepareStatement("DELETE FROM users WHERE username=?");
        ps.setString(1, USER);
        ps.executeUpdate();
    }

    // ο server από τη main του: 1: απαντά 1: και το 9: κλείνει τη σύνδεση,
    // όπως κι ένας client που κόβεται απότομα
    @Test
    public void serverEchoesAndHangsUp() throws Exception {
        File home = Files.createTempDirectory("home").toFile();
        // Binding port 0 lets the OS pick a free port; the socket closes right away and the number
        // goes into conf, so the server and the client below use the same port.
        try (ServerSocket free = new ServerSocket(0)) {
            conf.setProperty("keyserver_port", String.valueOf(free.getLocalPort()));
        }
        try (FileWriter out = new FileWriter(new File(home, "keyserver.conf"))) {
            conf.store(out, null);
        }
        String userHome = System.getProperty("user.home");
        // user.home points at the temporary directory while the server thread starts, and is
        // restored only once a connection has succeeded.
        System.setProperty("user.home", home.getPath());
        Thread server = new Thread(() -> KeyServer.main(new String[0]));
        // A daemon thread does not keep the JVM alive after the tests end.
        server.setDaemon(true);
        server.start();
        Socket socket = null;
        // Tries every 100 ms while the server binds: i = 0 to 50 sleep after a failure, and the
        // failure at i = 51 is rethrown, so at most 52 attempts, about five seconds.
        for (int i = 0; socket == null; i++) {
            try {
                socket = new Socket("localhost", Integer.parseInt(conf.getProperty("keyserver_port")));
            } catch (IOException ex) {
                if (i > 50) throw ex;
                Thread.sleep(100);
            }
        }
        System.setProperty("user.home", userHome);
        // A reply that never comes fails the read after ten seconds instead of hanging the test.
        socket.setSoTimeout(10000);
        InputStream in = socket.getInputStream();
        socket.getOutputStream().write("1:".getBytes());
        byte[] answer = new byte[10];
        assertEquals("1:", new String(answer, 0, in.read(answer)));
        socket.getOutputStream().write("9:".getBytes());
        // End of stream shows the server closed the connection after 9:.
        assertEquals(-1, in.read());
        try (ServerSocket listener = new ServerSocket(0); Socket dropped = new Socket("localhost", listener.getLocalPort())) {
            Socket accepted = listener.accept();
            // Linger of zero makes close reset the connection, so doComms, run here on the
            // accepting side in this thread, meets a client that vanished abruptly.
            dropped.setSoLinger(true, 0);
            dropped.close();
            new doComms(accepted).run();
            assertTrue(accepted.isClosed());
        }
    }

    @Test
    public void echo() {
        assertEquals("1:", pp.answer("1:"));
    }

    // 2: η απάντηση είναι ένα δημόσιο κλειδί RSA
    @Test
    public void keyExchange() throws Exception {
        exchange();
        KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(serverKey)));
    }

    // 4: γνωστός και άγνωστος χρήστης
    @Test
    public void username() throws Exception {
        exchange();
        assertEquals("7:no user", login("4:nobody-here"));
        assertEquals("6:user ok", login("4:" + USER));
    }

    // 5: και 0: το σωστό password δίνει το κλειδί AES και με αυτό τα στοιχεία του χρήστη
    @Test
    public void passwordFetchesKeys() throws Exception {
        exchange();
        login("4:" + USER);
        assertEquals("P:PUBLICP:PRIVATEP:BASEP:" + conf.getProperty("mysql_host") + "P:7", keys(login("5:" + PASS)));
    }

    // 5: και 0: λάθος password, το private key δεν στέλνεται
    @Test
    public void wrongPasswordHidesPrivateKey() throws Exception {
        exchange();
        login("4:" + USER);
        assertEquals("P:PUBLICP:NONEP:BASEP:" + conf.getProperty("mysql_host") + "P:7", keys(login("5:wrong")));
    }

    // 3: με DB που δεν υπάρχει (DBState 2), λάθος password της DB (DBState 3) και DB που δεν απαντά
    @Test
    public void databaseTroubleAnswers9() throws Exception {
        PrintStream err = System.err;
        // Standard error is captured so the logged reasons can be checked, and the finally block
        // restores it even when an assertion fails.
        ByteArrayOutputStream reasons = new ByteArrayOutputStream();
        System.setErr(new PrintStream(reasons, true));
        try {
            pp = protocol("no_such_db", conf.getProperty("admin_password"));
            exchange();
            assertEquals("9:", pp.answer("3:" + encrypt("4:" + USER)));
            pp = protocol(conf.getProperty("database_name"), "wrong-password");
            exchange();
            assertEquals("9:", pp.answer("3:" + encrypt("4:" + USER)));
            // Nothing listens on port 1, so this case stands for a database that does not answer;
            // only the first two reasons are checked in the captured text.
            conf.setProperty("mysql_host", "localhost:1");
            pp = protocol(conf.getProperty("database_name"), conf.getProperty("admin_password"));
            exchange();
            assertEquals("9:", pp.answer("3:" + encrypt("4:" + USER)));
        } finally {
            System.setErr(err);
        }
        assertTrue(reasons.toString().contains("NoSuchDB"));
        assertTrue(reasons.toString().contains("WrongUserPass"));
    }

    // τα λάθη που ελέγχει ο κώδικας απαντούν 9:
    @Test
    public void mistakesAnswer9() throws Exception {
        // Sent before any exchange, with a payload that is not a Base64 X.509 key.
        assertEquals("9:", pp.answer("2:not-a-key"));
        exchange();
        // An empty encrypted payload.
        assertEquals("9:", pp.answer("3:"));
        assertEquals("9:", pp.answer("0:")); // πριν από login
        assertEquals("9:", pp.answer("3:" + encrypt("5:" + PASS))); // πριν από γνωστό username
        assertEquals("9:", pp.answer("7:")); // άγνωστος κωδικός
    }

    private KeyServerProtocol protocol(String database_name, String root_pass) {
        // Everything except database name and password comes from keyserver.conf, so each call
        // gives a new protocol object with fresh session state.
        return new KeyServerProtocol(conf.getProperty("keyserver_hostname"), conf.getProperty("keyserver_port"),
                conf.getProperty("mysql_host"), database_name, conf.getProperty("admin_username"), root_pass);
    }

    private void exchange() {
        // Sends the client's public key as Base64 X.509 and keeps the server key from the reply
        // for encrypt.
        String answer = pp.answer("2:" + Base64.getEncoder().encodeToString(client.getPublic().getEncoded()));
        assertTrue(answer.startsWith("2:"));
        serverKey = answer.substring(2);
    }

    private String encrypt(String text) throws Exception {
        // PKCS#1 v1.5 with a 2048-bit key fits at most 245 bytes in one block, so messages sent
        // this way must stay short.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(
                new X509EncodedKeySpec(Base64.getDecoder().decode(serverKey))));
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    // στέλνει 3: + RSA(text) και αποκρυπτογραφεί την απάντηση με το κλειδί του client
    private String login(String text) throws Exception {
        String answer = pp.answer("3:" + encrypt(text));
        // The 3: reply is RSA-encrypted with the client's public key, so only the client's private
        // key can read it.
        assertTrue(answer.startsWith("3:"));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, client.getPrivate());
        return new String(cipher.doFinal(Base64.getDecoder().decode(answer.substring(2))), StandardCharsets.UTF_8);
    }

    // στέλνει 0: και αποκρυπτογραφεί τα στοιχεία με το κλειδί AES από το 8:
    private String keys(String answer8) throws Exception {
        // The 8: payload is the Base64 AES key, and "AES" here is the same transformation string
        // Symmetric uses to encrypt the 0: payload.
        assertTrue(answer8.startsWith("8:"));
        String answer = pp.answer("0:");
        assertTrue(answer.startsWith("0:"));
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(answer8.substring(2)), "AES"));
        return new String(cipher.doFinal(Base64.getDecoder().decode(answer.substring(2))), StandardCharsets.UTF_8);
    }
}

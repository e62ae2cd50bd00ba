import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import javax.crypto.Cipher;

/**
 * το ασύμμετρο RSA σύστημα κρυπτογραφίας μιας σύνδεσης: το δικό μας ζεύγος
 * κλειδιών και το δημόσιο κλειδί του client
 * κλειδιά και κρυπτογραφήματα ταξιδεύουν ως μία γραμμή Base64
 */
public class RSA {

    private KeyPair own; // το δικό μας ζεύγος κλειδιών (2048 bits)
    private PublicKey foreign; // το δημόσιο κλειδί του client

    public RSA() throws NoSuchAlgorithmException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        own = generator.generateKeyPair();
    }

    /**
     * το δικό μας δημόσιο κλειδί (X.509) σε Base64
     */
    public String getPublicKey() {
        return Base64.getEncoder().encodeToString(own.getPublic().getEncoded());
    }

    /**
     * το δημόσιο κλειδί του client (X.509 σε Base64), πετάει exception αν δεν είναι έγκυρο
     */
    public void setForeignPublicKey(String key) throws Exception {
        foreign = KeyFactory.getInstance("RSA").generatePublic(
                new X509EncodedKeySpec(Base64.getDecoder().decode(key)));
    }

    /**
     * κρυπτογραφεί με το δημόσιο κλειδί του client
     */
    public String encrypt(String text) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, foreign);
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * αποκρυπτογραφεί με το δικό μας ιδιωτικό κλειδί ό,τι έστειλε ο client
     */
    public String decrypt(String text) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, own.getPrivate());
        return new String(cipher.doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
    }
}// τέλος RSA

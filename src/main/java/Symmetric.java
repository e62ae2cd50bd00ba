import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * το συμμετρικό σύστημα κρυπτογραφίας AES μιας σύνδεσης, με νέο κλειδί (128 bits)
 * το κλειδί στέλνεται στο client με το 8: και κρυπτογραφεί τα στοιχεία του 0:
 */
public class Symmetric {

    private SecretKey key; // το κλειδί AES της σύνδεσης

    public Symmetric() throws NoSuchAlgorithmException {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(128);
        key = generator.generateKey();
    }

    /**
     * το κλειδί σε Base64
     */
    public String getKeyStringInBase64() {
        return Base64.getEncoder().encodeToString(key.getEncoded());
    }

    /**
     * κρυπτογραφεί με AES (ECB, PKCS5 padding) και επιστρέφει Base64
     */
    public String encrypt(String text) {
        try {
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException ex) {
            Logger.getLogger(Symmetric.class.getName()).log(Level.SEVERE, null, ex);
            return "";
        }
    }
}// τέλος Symmetric

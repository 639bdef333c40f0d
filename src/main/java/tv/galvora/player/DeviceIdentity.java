/*
 * Gives the installation a random UUID and a 64-character hex secret that persist across launches.
 * The secret is stored only in encrypted form, under an RSA key pair kept in the Android Keystore.
 * The first construction creates the key and both values; later constructions read the
 * installation id back and decrypt the secret.
 */
package tv.galvora.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.KeyPairGeneratorSpec;
import android.util.Base64;

import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.security.auth.x500.X500Principal;

final class DeviceIdentity {
  final String installation;
  final String secret;

  DeviceIdentity(Context context) throws Exception {
    SharedPreferences prefs = context.getSharedPreferences("identity", 0);
    KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
    keyStore.load(null);
    // The key pair is generated once per install and reused on every later construction, with a
    // 40-year certificate validity.
    if (!keyStore.containsAlias("galvora_installation")) {
      Calendar end = Calendar.getInstance(); end.add(Calendar.YEAR, 40);
      KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
      generator.initialize(new KeyPairGeneratorSpec.Builder(context).setAlias("galvora_installation").setSubject(new X500Principal("CN=Galvora TV")).setSerialNumber(BigInteger.ONE).setStartDate(new Date()).setEndDate(end.getTime()).build());
      generator.generateKeyPair();
    }
    String encryptedSecret = prefs.getString("secret", null);
    Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
    String savedInstallation = prefs.getString("installation", null);
    // If either stored value is missing, both are generated again, so the installation id and the
    // secret always belong together.
    if (encryptedSecret == null || savedInstallation == null) {
      byte[] bytes = new byte[32];
      new SecureRandom().nextBytes(bytes);
      StringBuilder hex = new StringBuilder();
      // Masking with 255 avoids sign extension: byte -1 becomes 255 and prints as "ff", so 32
      // bytes always give 64 hex characters.
      for (byte value : bytes) hex.append(String.format(Locale.ROOT, "%02x", value & 255));
      secret = hex.toString();
      installation = UUID.randomUUID().toString();
      cipher.init(Cipher.ENCRYPT_MODE, keyStore.getCertificate("galvora_installation").getPublicKey());
      // commit writes synchronously, so the constructor fails rather than return a secret that was
      // not saved.
      if (!prefs.edit().putString("installation", installation).putString("secret", Base64.encodeToString(cipher.doFinal(secret.getBytes("UTF-8")), Base64.NO_WRAP)).commit()) throw new Exception("Could not save device identity");
    } else {
      installation = savedInstallation;
      // Decrypts with the Keystore private key that matches the public key used on first creation.
      cipher.init(Cipher.DECRYPT_MODE, keyStore.getKey("galvora_installation", null));
      secret = new String(cipher.doFinal(Base64.decode(encryptedSecret, Base64.NO_WRAP)), "UTF-8");
    }
  }
}

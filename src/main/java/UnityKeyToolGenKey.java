/*
 * Generates a 2048-bit RSA key pair, wraps its public key in a self-signed X.509 certificate and
 * stores both under an alias in an existing keystore file. Arguments are the store path and
 * password followed by four required flag/value pairs; once parsed, the key, certificate and store
 * entry are built in that order and the store is saved back to the same file with the store
 * password.
 */
import java.io.File;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStoreException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Calendar;

import org.bouncycastle.jce.X509Principal;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V3CertificateGenerator;

@SuppressWarnings("deprecation")
public class UnityKeyToolGenKey
	extends UnityKeyStoreCommand
{
	static final int RSA_KEY_SIZE = 2048;
	static final SecureRandom SECURE_RANDOM = new SecureRandom();

	static {
		Security.addProvider(new BouncyCastleProvider());
	}
	
	public static void main(String[] args)
	{
		new UnityKeyToolGenKey(args);
	}
	
	@Override
	protected String usage()
	{
		return ("UnityKeyToolGenKey <key store file> "+
			"<key store password> -keyalias <key alias> -keypass <key "+
			"password> -validity <validity in days> -dname <dname>");
	}
	
	private UnityKeyToolGenKey(String[] args) 
	{
		if (args.length < 2) {
			exit("missing key store file or password argument");
		}
		
		// file requires an existing readable file, so this tool only adds to a keystore and never
		// creates one.
		File keyStoreFile = file(args[0]).getAbsoluteFile();
		String keyStorePass = args[1];
		String keyAlias = null;
		String keyPass = null;
		String distinguishedName = null;
		Integer daysValid = null;
		
		
		// Each flag consumes itself and its value: index advances once for the flag and once
		// inside the getArgsValue call, so flags may come in any order and a repeated flag keeps
		// its last value.
		for (int index = 2; index < args.length; ) {
			String arg = args[index++];
			
			if ("-keyalias".equals(arg)) {
				keyAlias = getArgsValue(index++, args);
				
			} else if ("-keypass".equals(arg)) {
				keyPass = getArgsValue(index++, args);
				
			} else if ("-dname".equals(arg)) {
				distinguishedName = getArgsValue(index++, args);
				
			} else if ("-validity".equals(arg)) {
				daysValid = Integer.parseInt(getArgsValue(index++, args));
				
			} else {
				
				exit( "Unknown parameter '%s'", arg);
			}
		}

		if (keyAlias == null) {
			exit("missing key alias parameter");
		}
		
		if (keyPass == null) {
			exit("missing key password parameter");
		}

		if (distinguishedName == null) {
			exit("missing dname parameter");
		}

		if (daysValid == null) {
			exit("missing validity parameter");
		}
		
		KeyPairGenerator rsaKeyPairGenerator;
		
		try {
			rsaKeyPairGenerator = KeyPairGenerator.getInstance("RSA");
		} catch (Exception e) {
			error(e, "Unable to generate RSA key-pair");
			// error exits, so this only keeps rsaKeyPairGenerator definitely assigned for the
			// compiler.
			return;
		} 
		
		rsaKeyPairGenerator.initialize(RSA_KEY_SIZE, SECURE_RANDOM);
		
		KeyStoreReader keyStore = keyStore(keyStoreFile, keyStorePass);
		X509Principal principal = new X509Principal(distinguishedName);
		KeyPair keyPair = rsaKeyPairGenerator.generateKeyPair();
		Calendar validStart = Calendar.getInstance();
		Calendar validUntil = Calendar.getInstance();
		
		// Validity ends daysValid days from now; -validity 365 gives a certificate valid for one
		// year from creation.
		validUntil.add(Calendar.DATE, daysValid);
		
		X509V3CertificateGenerator x509CertGenerator = 
			new X509V3CertificateGenerator();
		
		// nextInt(Integer.MAX_VALUE) yields 0 to 2147483646, so the serial number is never
		// negative.
		x509CertGenerator.setSerialNumber(BigInteger.valueOf(
			SECURE_RANDOM.nextInt(Integer.MAX_VALUE)));
		// Issuer and subject are the same principal and the certificate is signed with the pair's
		// own private key, making it self-signed.
		x509CertGenerator.setIssuerDN(principal);
		x509CertGenerator.setNotBefore(validStart.getTime());
		x509CertGenerator.setNotAfter(validUntil.getTime());
		x509CertGenerator.setSubjectDN(principal);
		x509CertGenerator.setPublicKey(keyPair.getPublic());
		x509CertGenerator.setSignatureAlgorithm("SHA1WithRSAEncryption");
		
		X509Certificate x509Cert;
		
		try {
			x509Cert = x509CertGenerator.generateX509Certificate(keyPair.getPrivate());
		} catch (Exception e) {
			error(e, "Unable to generate X.509 certificate");
			return;
		}
		
		try {
			keyStore.addKeyEntry(keyAlias, keyPass, keyPair.getPrivate(), x509Cert);
			keyStore.save(keyStoreFile, keyStorePass);
		} catch (KeyStoreException e) {
			error(e, "Error accessing keystore '%s'", keyStoreFile);
		} catch (Exception e) {
			error(e, "Unable to save key store file '%s'", keyStoreFile);
		} 
	}
}

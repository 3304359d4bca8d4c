/*
 * Wraps a java.security.KeyStore tied to one file, offering alias listing, private-key lookup,
 * entry insertion and saving. The constructor loads the store from the file if it exists, or
 * starts an empty one, and all later calls act on that in-memory store until save writes it out.
 * Lookups return an Entry pair or throw a KeyException subclass whose message names the store path
 * and the alias.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Collections;

public class KeyStoreReader
{
	private final File m_KeyStoreFile;
	/**
	 * In-memory store; changes reach disk only through save.
	 */
	private final KeyStore m_KeyStore;
	
	public static class Entry
	{
		public PrivateKey privateKey;
		public X509Certificate x509Certificate;

		public Entry(PrivateKey privateKey,
			X509Certificate x509Certificate)
		{
			this.privateKey = privateKey;
			this.x509Certificate = x509Certificate;
		}
	}
	
	public KeyStoreReader(File keyStoreFile, String keyStorePassword)
		throws NoSuchProviderException,
			NoSuchAlgorithmException,
			CertificateException,
			FileNotFoundException, 
			IOException
	{
		// Uses the type that KeyStore.getDefaultType reports.
		this(keyStoreFile, KeyStore.getDefaultType(), keyStorePassword);
	}
	
	public KeyStoreReader(File keyStoreFile, String type, String keyStorePassword)
		throws NoSuchProviderException,
			NoSuchAlgorithmException,
			CertificateException,
			FileNotFoundException, 
			IOException
	{
		m_KeyStoreFile = keyStoreFile.getAbsoluteFile();
		
		try {
			m_KeyStore = KeyStore.getInstance(type);
			// A missing file is not an error: load with a null stream gives an empty store, which
			// the create-keystore command relies on.
			if (m_KeyStoreFile.exists()) {
				try (FileInputStream in = new FileInputStream(keyStoreFile)) {
					m_KeyStore.load(
						in, 
						keyStorePassword.toCharArray());
				}
			} else {
				m_KeyStore.load(
					null, 
					keyStorePassword.toCharArray());
			}
		} catch (KeyStoreException kse) {
			// getInstance reports an unknown type as KeyStoreException; it is rethrown as
			// NoSuchProviderException with the original as cause, to fit the declared exceptions.
			NoSuchProviderException e = new NoSuchProviderException(
				"no provider/spi found for keystore type '"+
				type+"'");
			
			e.initCause(kse);
			
			throw e;
		}
	}
	
	public Collection<String> aliases()
		throws KeyStoreException
	{
		return (Collections.list(m_KeyStore.aliases()));
	}
	
	/**
	 * True only for a private-key entry whose certificate is X.509; an unknown alias gives false.
	 */
	public boolean isAndroidCompatible(String alias)
		throws KeyStoreException
	{
		return (
			m_KeyStore.entryInstanceOf(alias, KeyStore.PrivateKeyEntry.class) &&
			(m_KeyStore.getCertificate(alias) instanceof X509Certificate));
	}
	
	public Entry getKeyEntry(
		String alias, 
		String password)
		throws NotPrivateKeyException, 
			NotX509Certificate, 
			NoSuchKeyException, 
			UnrecoverableEntryException, 
			UnrecoverableKeyException, 
			NoSuchAlgorithmException, 
			KeyStoreException
	{
		// Checked first because getEntry returns null for an unknown alias.
		if (!m_KeyStore.containsAlias(alias)) {
			throw new NoSuchKeyException(alias);
		}
		
		// A wrong key password surfaces here as UnrecoverableEntryException or
		// UnrecoverableKeyException.
		KeyStore.Entry entry = m_KeyStore.getEntry(
			alias, 
			new KeyStore.PasswordProtection(password.toCharArray()));
		
		if (!(entry instanceof KeyStore.PrivateKeyEntry)) {
			throw new NotPrivateKeyException(alias);
		}

		KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) entry;
		PrivateKey privateKey = privateKeyEntry.getPrivateKey();
		Certificate certificate = privateKeyEntry.getCertificate();
		
		if (!(certificate instanceof X509Certificate)) {
			throw new NotX509Certificate(alias);
		}

		return (new Entry(
			privateKey, 
			(X509Certificate) certificate));
	}
	
	public void addKeyEntry(
		String alias, 
		String password, 
		PrivateKey privateKey, 
		Certificate certificate)
		throws KeyStoreException
	{
		// Stores a chain of just the one certificate given.
		KeyStore.PrivateKeyEntry keyEntry =
			new KeyStore.PrivateKeyEntry(
				privateKey, 
				new Certificate[] { certificate });
		
		// Replaces any entry already under this alias; the change stays in memory until save.
		m_KeyStore.setEntry(alias, keyEntry, new KeyStore.PasswordProtection(password.toCharArray()));
	}
	
	public void save(File keyStore, String password)
		throws IOException,
			CertificateException,
			NoSuchAlgorithmException,
			KeyStoreException
	{
		
		// Creates or truncates the target file; the password here may differ from the one used to
		// load.
		try (FileOutputStream out = new FileOutputStream(keyStore)) {
			m_KeyStore.store(
				out, 
				password.toCharArray());
		}
	}
	
	/**
	 * Inner, not static, so the message can use the enclosing reader's m_KeyStoreFile.
	 */
	public class NoSuchKeyException extends KeyException
	{
		NoSuchKeyException(String keyName)
		{
			super("No such key", m_KeyStoreFile, keyName);
		}
	}

	public class NotPrivateKeyException extends KeyException
	{
		NotPrivateKeyException(String keyName)
		{
			super("Not a private key", m_KeyStoreFile, keyName);
		}
	}

	public class NotX509Certificate extends KeyException
	{
		NotX509Certificate(String keyName)
		{
			super(
				"Certificate is not a X.509 certificate", 
				m_KeyStoreFile, keyName);
		}
	}

	public static class KeyException extends Exception
	{
	
		/**
		 * For message "No such key", store /tmp/a.ks and key main, the text becomes "No such
		 * key(/tmp/a.ks:main)".
		 */
		KeyException(String message, File keyStore, String keyName)
		{
			super(message+"("+keyStore+":"+keyName+")");
		}
	}
}

/*
 * Opens a KeyStoreReader for the tool subclasses, turning each checked exception into a logged
 * error and process exit.
 */
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;

abstract class UnityKeyStoreCommand
	extends UnityCommand
{
	public KeyStoreReader keyStore(
		File keyStoreFile,
		String keyStorePass)
	{
		try {
		
			return (new KeyStoreReader(keyStoreFile, keyStorePass));
			
		} catch (FileNotFoundException e) {
			error("No such file or directory '%s'", keyStoreFile);
		} catch (IOException e) {
			error(e, "Unable to read '%s'", keyStoreFile);
		} catch (NoSuchProviderException | NoSuchAlgorithmException e) {
			error(e, "Incompatible keystore format");
		} catch (CertificateException e) {
			error(e, "Unable to load certificates");
		}
		
		// Reached only if error returned, which it does not since it exits; the return satisfies
		// the compiler.
		return (null);
	}
}

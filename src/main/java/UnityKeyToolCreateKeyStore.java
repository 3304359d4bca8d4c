/*
 * Writes a new, empty keystore to a path that must not yet exist, protected by the given password.
 */
import java.io.File;
import java.security.KeyStoreException;

public class UnityKeyToolCreateKeyStore
	extends UnityKeyStoreCommand
{
	public static void main(String[] args)
	{
		new UnityKeyToolCreateKeyStore(args);
	}

	@Override
	protected String usage()
	{
		return ("UnityKeyToolCreateKeyStore <key store file> <key store password>");
	}

	private UnityKeyToolCreateKeyStore(String[] args) 
	{
		if (args.length < 2) {
			exit("missing key store file or password argument");
		}
		
		File keyStoreFile = new File(args[0]).getAbsoluteFile();
		String keyStorePass = args[1];

		// Refusing an existing file means the reader starts from an empty store, which save then
		// writes out as the new file.
		if (keyStoreFile.exists()) {
			error("File already exists: %s", keyStoreFile);
		}
		
		KeyStoreReader keyStore = keyStore(keyStoreFile, keyStorePass);
		
		try {
			keyStore.save(keyStoreFile, keyStorePass);
		} catch (KeyStoreException e) {
			error(e, "Error accessing keystore '%s'", keyStoreFile);
		} catch (Exception e) {
			error(e, "Unable to save key store file '%s'", keyStoreFile);
		} 
	}
}

/*
 * Prints each alias of an existing keystore as "[compatible] alias" or "[incompatible] alias",
 * where compatible means a private-key entry with an X.509 certificate.
 */
import java.io.File;
import java.security.KeyStoreException;

public class UnityKeyToolListKeys
	extends UnityKeyStoreCommand
{
	public static void main(String[] args)
	{
		new UnityKeyToolListKeys(args);
	}

	@Override
	protected String usage()
	{
		return ("UnityKeyToolListKeys <key store file> <key store password>");
	}
	
	private UnityKeyToolListKeys(String[] args) 
	{
		if (args.length < 2) {
			exit("missing key store file or password argument");
		}
		
		File keyStoreFile = file(args[0]).getAbsoluteFile();
		String keyStorePassword = args[1];
		KeyStoreReader reader = keyStore(keyStoreFile, keyStorePassword);
		
		try {
			// Only the store password is needed; no entry is decrypted, so per-key passwords are
			// not asked for.
			for (String alias : reader.aliases())
			{
				System.out.println(
					String.format(
						"[%s] %s", 
						(reader.isAndroidCompatible(alias) ? 
							"compatible" : 
							"incompatible"),
						alias));
			}
		} catch (KeyStoreException e) {
			error(e, "Error accessing keystore '%s'", keyStoreFile);
		}
	}
}

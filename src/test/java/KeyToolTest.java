/*
 * Tests the key store command-line tools by starting each one as a separate java process in a
 * per-test temporary directory, then checking its exit code, stdout and stderr. Where a tool
 * writes a store, the test reads it back with the platform KeyStore API. The storeWithKey helper
 * runs the create and generate tools in order, and later tests build on the store it leaves.
 * KeyStoreReader is also exercised in-process, including whether it leaves the file open.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.KeyGenerator;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs each tool in its own java process, as a user does, since the tools end with System.exit.
 */
class KeyToolTest
{
	/**
	 * JUnit supplies a fresh directory for each test, and every tool runs with it as working
	 * directory, so relative names like my.keystore resolve inside it.
	 */
	@TempDir
	Path m_Dir;

	record Result(int code, String out, String err)
	{
	}

	private Result run(String tool, String... args)
		throws Exception
	{
		// Uses the running JVM's own java binary and class path, so the child finds the tool
		// classes without separate packaging; tool is a main class name.
		List<String> command = new ArrayList<>(List.of(
			Path.of(System.getProperty("java.home"), "bin", "java").toString(),
			"-cp", System.getProperty("java.class.path"), tool));
		command.addAll(List.of(args));
		Process process = new ProcessBuilder(command).directory(m_Dir.toFile()).start();
		String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		String err = new String(process.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
		// waitFor is called only after both streams are read to their end, and its value is the
		// tool's exit code.
		return (new Result(process.waitFor(), out, err));
	}

	private File storeWithKey()
		throws Exception
	{
		// Store password storepass and key password keypass are the values load and the tests
		// below rely on.
		assertEquals(0, run("UnityKeyToolCreateKeyStore", "my.keystore", "storepass").code());
		Result result = run("UnityKeyToolGenKey", "my.keystore", "storepass", "-keyalias", "a",
			"-keypass", "keypass", "-validity", "30", "-dname", "CN=Ann Example, O=Example Org");
		assertEquals(0, result.code(), result.err());
		return (m_Dir.resolve("my.keystore").toFile());
	}

	private KeyStore load(File file)
		throws Exception
	{
		// The store is read as the platform default type, so this only succeeds if the tools write
		// that format.
		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		try (FileInputStream in = new FileInputStream(file)) {
			keyStore.load(in, "storepass".toCharArray());
		}
		return (keyStore);
	}

	private int openHandles(File file)
		throws Exception
	{
		int count = 0;
		// On Linux each entry is a link to a file the test JVM itself holds open, and
		// canonicalising resolves the link to its target for comparison.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			if (fd.getCanonicalFile().equals(file.getCanonicalFile())) {
				count++;
			}
		}
		return (count);
	}

	@Test
	void createWritesEmptyStoreAndRefusesExistingFile()
		throws Exception
	{
		assertEquals(0, run("UnityKeyToolCreateKeyStore", "my.keystore", "storepass").code());
		File file = m_Dir.resolve("my.keystore").toFile();
		assertEquals(0, load(file).size());
		byte[] before = Files.readAllBytes(file.toPath());

		Result again = run("UnityKeyToolCreateKeyStore", "my.keystore", "other");
		// An existing file is refused with 255, and the byte comparison below proves it was not
		// rewritten, even with a different password.
		assertEquals(255, again.code());
		assertTrue(again.err().contains("File already exists"), again.err());
		assertArrayEquals(before, Files.readAllBytes(file.toPath()));
	}

	@Test
	void genKeyAddsSelfSignedRsaKey()
		throws Exception
	{
		KeyStore keyStore = load(storeWithKey());
		RSAPrivateKey key = (RSAPrivateKey) keyStore.getKey("a", "keypass".toCharArray());
		X509Certificate cert = (X509Certificate) keyStore.getCertificate("a");

		assertEquals(2048, key.getModulus().bitLength());
		assertEquals(key.getModulus(), ((RSAPublicKey) cert.getPublicKey()).getModulus());
		assertEquals(cert.getIssuerX500Principal(), cert.getSubjectX500Principal());
		cert.verify(cert.getPublicKey());
		String subject = cert.getSubjectX500Principal().getName();
		assertTrue(subject.contains("CN=Ann Example") && subject.contains("O=Example Org"), subject);
		// Thirty days is 30 × 86,400,000 = 2,592,000,000 ms from now, and the two-hour tolerance
		// allows for run time and date rounding.
		long expected = System.currentTimeMillis() + 30 * 86400000L;
		assertTrue(Math.abs(cert.getNotAfter().getTime() - expected) < 7200000L, cert.getNotAfter().toString());
	}

	@Test
	void listKeysMarksPrivateKeysCompatibleOnly()
		throws Exception
	{
		File file = storeWithKey();
		KeyStore keyStore = load(file);
		// Adds a trusted-certificate entry t beside private key entry a, so the listing must tell
		// the two kinds apart.
		keyStore.setCertificateEntry("t", keyStore.getCertificate("a"));
		try (FileOutputStream out = new FileOutputStream(file)) {
			keyStore.store(out, "storepass".toCharArray());
		}

		Result result = run("UnityKeyToolListKeys", "my.keystore", "storepass");
		assertEquals(0, result.code(), result.err());
		List<String> lines = result.out().lines().toList();
		assertEquals(2, lines.size(), result.out());
		assertTrue(lines.contains("[compatible] a"), result.out());
		assertTrue(lines.contains("[incompatible] t"), result.out());
	}

	@Test
	void getKeyEntryReadsGeneratedKey()
		throws Exception
	{
		File file = storeWithKey();
		KeyStoreReader reader = new KeyStoreReader(file, "storepass");
		// Saving over the same file and then counting handles checks that neither the constructor
		// nor save leaves the file open in this process.
		reader.save(file, "storepass");
		assertEquals(0, openHandles(file));
		KeyStoreReader.Entry entry = reader.getKeyEntry("a", "keypass");

		assertEquals(
			((RSAPrivateKey) entry.privateKey).getModulus(),
			((RSAPublicKey) entry.x509Certificate.getPublicKey()).getModulus());
	}

	@Test
	void usageErrorsExit64WithUsageLine()
		throws Exception
	{
		Files.createFile(m_Dir.resolve("empty"));
		// Each row holds the tool, the expected first stderr line, and then the arguments passed
		// to the tool.
		String[][] cases = {
			{ "UnityKeyToolCreateKeyStore", "missing key store file or password argument", "x" },
			{ "UnityKeyToolGenKey", "missing key store file or password argument", "empty" },
			{ "UnityKeyToolListKeys", "missing key store file or password argument", "empty" },
			{ "UnityKeyToolGenKey", "Unknown parameter '-foo'", "empty", "p", "-foo" },
			{ "UnityKeyToolGenKey", "Missing value for -keypass", "empty", "p", "-keyalias", "a", "-keypass" },
			{ "UnityKeyToolGenKey", "missing key alias parameter", "empty", "p", "-keypass", "k" },
			{ "UnityKeyToolGenKey", "missing key password parameter", "empty", "p", "-keyalias", "a" },
			{ "UnityKeyToolGenKey", "missing dname parameter", "empty", "p", "-keyalias", "a", "-keypass", "k" },
			{ "UnityKeyToolGenKey", "missing validity parameter", "empty", "p", "-keyalias", "a", "-keypass", "k", "-dname", "CN=x" },
		};
		for (String[] c : cases) {
			// Drops the tool and message columns, leaving only the arguments.
			String[] args = Arrays.copyOfRange(c, 2, c.length);
			Result result = run(c[0], args);
			assertEquals(64, result.code(), c[1]);
			// The error must be the first line, followed later by a usage line naming the same
			// tool.
			assertTrue(result.err().startsWith(c[1]+"\n"), result.err());
			assertTrue(result.err().contains("usage: "+c[0]+" <key store file> <key store password>"), result.err());
		}
	}

	@Test
	void failuresExit255()
		throws Exception
	{
		// The absent file name contains a percent sign, which checks that the name is echoed
		// verbatim in the message.
		Result genKey = run("UnityKeyToolGenKey", "50%.keystore", "p", "-keyalias", "a", "-keypass", "k",
			"-validity", "1", "-dname", "CN=x");
		Result listKeys = run("UnityKeyToolListKeys", "50%.keystore", "p");
		for (Result result : List.of(genKey, listKeys)) {
			assertEquals(255, result.code());
			assertTrue(result.err().contains("No such file or directory '50%.keystore'"), result.err());
		}

		storeWithKey();
		Result wrongPassword = run("UnityKeyToolListKeys", "my.keystore", "wrong");
		assertEquals(255, wrongPassword.code());
		assertTrue(wrongPassword.err().contains("Unable to read"), wrongPassword.err());
		// A wrong store password must fail before anything is listed.
		assertEquals("", wrongPassword.out());
	}

	@Test
	void getKeyEntryErrors()
		throws Exception
	{
		File file = storeWithKey();
		KeyStore keyStore = load(file);
		// An AES secret key entry gives the reader an alias that exists but holds no private key.
		keyStore.setEntry("s",
			new KeyStore.SecretKeyEntry(KeyGenerator.getInstance("AES").generateKey()),
			new KeyStore.PasswordProtection("keypass".toCharArray()));
		try (FileOutputStream out = new FileOutputStream(file)) {
			keyStore.store(out, "storepass".toCharArray());
		}
		KeyStoreReader reader = new KeyStoreReader(file, "storepass");

		KeyStoreReader.NoSuchKeyException missing = assertThrows(
			KeyStoreReader.NoSuchKeyException.class, () -> reader.getKeyEntry("b", "keypass"));
		// The message carries the absolute path and alias joined by a colon.
		assertEquals("No such key("+file.getAbsolutePath()+":b)", missing.getMessage());
		Exception wrong = assertThrows(Exception.class, () -> reader.getKeyEntry("a", "wrong"));
		// Either exception is accepted, so the test holds whether the reader recovers the key
		// through getKey or through getEntry.
		assertTrue(wrong instanceof UnrecoverableKeyException
			|| wrong instanceof UnrecoverableEntryException, wrong.toString());
		assertThrows(KeyStoreReader.NotPrivateKeyException.class, () -> reader.getKeyEntry("s", "keypass"));
	}
}

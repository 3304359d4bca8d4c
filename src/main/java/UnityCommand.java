/*
 * Base for the command-line tools: builds a verbose standard logger and offers argument and path
 * checks that end the process on failure, so callers can use their results without further checks.
 * error logs and exits with status 255 for runtime failures, while exit prints a message plus
 * usage and exits with 64 for bad arguments.
 */
import com.android.utils.ILogger;
import com.android.utils.StdLogger;

import java.io.File;

abstract class UnityCommand
{
	protected ILogger m_SdkLog;
	
	UnityCommand()
	{
		m_SdkLog = new StdLogger(
			StdLogger.Level.VERBOSE);
	}
	
	protected abstract String usage();
	
	protected File dir(String path)
	{
		return (dir(fileOrDir(path)));
	}
	
	protected File dir(File path)
	{
		if (!path.isDirectory()) {
			error("Not a directory '%s'", path.getAbsolutePath());
		}
		
		return (path);
	}
	
	protected File file(String path)
	{
		return (file(fileOrDir(path)));
	}

	protected File file(File path)
	{
		if (!path.isFile()) {
			error("Not a file '%s'", path.getAbsolutePath());
		}
		
		if (!path.canRead()) {
			error("Unable to read '%s'", path.getAbsolutePath());
		}
		
		return (path);
	}

	protected File fileOrDir(String path)
	{
		File file = new File(path);
		
		if (!file.exists()) {
			error("No such file or directory '%s'", path);
		}

		return (file);
	}
	
	/**
	 * When a flag is the last argument, args[index-1] is that flag: for {"ks","pw","-keyalias"}
	 * and index 3 the message is "Missing value for -keyalias".
	 */
	protected String getArgsValue(int index, String[] args)
	{
		if (index >= args.length) {
			exit("Missing value for "+args[index-1]);
		}
		
		return (args[index]);
	}
	
	protected void error(Exception e)
	{
		error(e, null);
	}

	protected void error(String message, Object... args)
	{
		error(null, message, args);
	}

	protected void error(
		Exception e, 
		String message, 
		Object... args)
	{
		m_SdkLog.error(e, message, args);
		System.exit(255);
	}
	
	protected void warn(String message, Object... args)
	{
		m_SdkLog.warning(message, args);
	}
	
	protected void exit(String message, Object... args)
	{
		System.err.println(String.format(message, args));
		System.err.println();
		System.err.println("usage: "+usage());
		System.exit(64);
	}
}

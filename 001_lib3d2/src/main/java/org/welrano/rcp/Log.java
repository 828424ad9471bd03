package org.welrano.rcp;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Bundle;

/**
 * Logger of one plug-in. In OSGi it writes to the platform log under the plug-in's id; outside
 * OSGi, where the plug-in has no bundle, it writes to standard error.
 */
public class Log {
	private static final Map<String, PrintStream> streams = new HashMap<String, PrintStream>();

	private final ILog log;
	private final String id;

	private Log(Plugin plugin) {
		Bundle bundle = plugin.getBundle();
		log = bundle == null ? null : ILog.of(bundle);
		id = bundle == null ? IDUtilities.id(plugin.getClass()) : bundle.getSymbolicName();
	}

	public static Log get(Plugin plugin) {
		return new Log(plugin);
	}

	/**
	 * @return the file behind the named output: "name.log" next to the platform log, or in the
	 *         temporary folder when no platform is running
	 */
	public static File getFile(String name) {
		File dir = Platform.isRunning() ? Platform.getLogFileLocation().toFile().getParentFile()
				: new File(System.getProperty("java.io.tmpdir"));
		return new File(dir, name + ".log");
	}

	/**
	 * One auto-flushing stream per name and session, writing to getFile(name). Falls back to
	 * standard error if the file cannot be opened.
	 */
	public static synchronized PrintStream getOutStream(String name) {
		PrintStream result = streams.get(name);
		if (result == null) {
			try {
				result = new PrintStream(new FileOutputStream(getFile(name)), true);
			} catch (FileNotFoundException e) {
				result = System.err;
			}
			streams.put(name, result);
		}
		return result;
	}

	/**
	 * Logs an error and shows the message in an error dialog.
	 */
	public void severe(String message) {
		severe(message, null);
	}

	public void severe(String message, Throwable t) {
		log(IStatus.ERROR, message, t);
		ErrorDialog.showErrorDialog(message);
	}

	/**
	 * Logs an error without telling the user.
	 */
	public void severeNoDialog(String message, Throwable t) {
		log(IStatus.ERROR, message, t);
	}

	public void severeNoDialog(Throwable t) {
		log(IStatus.ERROR, String.valueOf(t), t);
	}

	public void warning(String message) {
		log(IStatus.WARNING, message, null);
	}

	public void warning(String message, Throwable t) {
		log(IStatus.WARNING, message, t);
	}

	public void warning(Throwable t) {
		log(IStatus.WARNING, String.valueOf(t), t);
	}

	private void log(int severity, String message, Throwable t) {
		if (log != null) {
			log.log(new Status(severity, id, message, t));
			return;
		}
		System.err.println((severity == IStatus.ERROR ? "SEVERE " : "WARNING ") + id + ": " + message);
		if (t != null)
			t.printStackTrace();
	}
}

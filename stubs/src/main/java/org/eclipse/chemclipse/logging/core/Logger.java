package org.eclipse.chemclipse.logging.core;

/**
 * Stand-in for the ChemClipse host's logger: prints to standard error.
 */
public class Logger {

	private final String name;

	private Logger(String name) {

		this.name = name;
	}

	public static Logger getLogger(Class<?> clazz) {

		return new Logger(clazz.getName());
	}

	public void warn(Object message) {

		log("WARN", message);
	}

	public void error(Object message) {

		log("ERROR", message);
	}

	private void log(String level, Object message) {

		System.err.println(level + " " + name + ": " + message);
		if(message instanceof Throwable) {
			((Throwable)message).printStackTrace();
		}
	}
}

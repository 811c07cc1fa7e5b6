package com.evrivel.unreal;

/**
 * Logger with the short level names that most callers use; each one forwards to the Logger level
 * of the same meaning.
 */
public class TaggedLogger extends Logger {

	public TaggedLogger(String tag, String sub) {
		super(tag, sub);
	}

	public void debug(String message) {
		logDebug(message);
	}

	public void info(String message) {
		logInfo(message);
	}

	public void warn(String message) {
		logWarning(message);
	}

	public void error(String message) {
		logError(message);
	}

	public void error(String message, Throwable t) {
		logException(message, t);
	}

	public void exception(String message, Throwable t) {
		logException(message, t);
	}
}

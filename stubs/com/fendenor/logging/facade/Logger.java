/*
 * Stand-in for the maker's logging facade, which can't be had: it hands each call on to SLF4J,
 * which formats the '{}' arguments and logs a trailing Throwable.
 */
package com.fendenor.logging.facade;

public class Logger {

	private final org.slf4j.Logger logger;

	Logger(org.slf4j.Logger logger) {
		this.logger = logger;
	}

	public void debug(String message, Object... arguments) {
		logger.debug(message, arguments);
	}

	public void info(String message, Object... arguments) {
		logger.info(message, arguments);
	}

	public void warn(String message, Object... arguments) {
		logger.warn(message, arguments);
	}

	public void error(String message, Object... arguments) {
		logger.error(message, arguments);
	}
}

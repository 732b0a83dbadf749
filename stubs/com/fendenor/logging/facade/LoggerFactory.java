/*
 * Stand-in for the maker's logging facade, which can't be had: it hands each call on to SLF4J.
 */
package com.fendenor.logging.facade;

public class LoggerFactory {

	public static Logger getLogger(String name) {
		return new Logger(org.slf4j.LoggerFactory.getLogger(name));
	}
}

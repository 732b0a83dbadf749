package com.fendenor.configuration.api;

import java.time.LocalDateTime;
import java.util.Properties;

/**
 * Provides methods for abstracting configuration properties sources.Used by a
 * <code>Configuration</code> instance
 */
public interface PropertySource {

	/**
	 * Properties read from this source.
	 */
	public Properties getProperties();

	public boolean hasChanged();

	/**
	 * Each source name becomes part of the configuration id, comma-joined when there are several
	 * sources.
	 */
	public String getName();

	public LocalDateTime getLastUpdated();

	public LocalDateTime getCurrentVersion();
}

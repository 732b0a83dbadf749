package com.fendenor.configuration.common;

import com.fendenor.configuration.api.PropertySource;
import com.fendenor.logging.facade.Logger;
import com.fendenor.logging.facade.LoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Objects;
import java.util.Properties;

/**
 * File based property source, read-only: reads a java.util.Properties file
 *
 */
public class FilePropertySource implements PropertySource {
	private Logger logger = LoggerFactory.getLogger("CONFIGURATION");
	private final File file;
	private final String name;
	private LocalDateTime currentVersion;

	public FilePropertySource(FileParameter parameter) {
		Objects.requireNonNull(parameter, "FileParameter cannot be null");
		// The configuration ID is the absolute file path. It is also the name, so in a
		// multi-source configuration the keys are prefixed with the whole path.
		this.file = new File(parameter.getConfigurationId());
		this.name = parameter.getConfigurationId();
	}

	/**
	 * A file that can't be read is logged and gives no properties.
	 */
	@Override
	public Properties getProperties() {
		Properties properties = new Properties();
		try (InputStream input = new FileInputStream(file)) {
			// This is set only after the file has opened. A missing file therefore leaves the
			// previous version, which is null on the first read.
			currentVersion = getLastUpdated();
			properties.load(input);
		} catch (IOException e) {
			// An empty Properties is returned, so callers cannot tell a missing file from an empty
			// one.
			logger.error("Configuration file access error", e);
		}
		return properties;
	}

	@Override
	public boolean hasChanged() {
		// A file that never existed gives null on both sides and so no change. A file created
		// later counts as changed.
		return !Objects.equals(currentVersion, getLastUpdated());
	}

	@Override
	public String getName() {
		return name;
	}

	/**
	 * The file's last-modified time now, null when there is no file.
	 */
	@Override
	public LocalDateTime getLastUpdated() {
		if (!file.exists())
			return null;
		return LocalDateTime.ofInstant(Instant.ofEpochMilli(file.lastModified()), ZoneId.systemDefault());
	}

	/**
	 * The file's last-modified time when it was read.
	 */
	@Override
	public LocalDateTime getCurrentVersion() {
		return currentVersion;
	}
}

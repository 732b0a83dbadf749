/*
 * Keeps a configuration as a Properties snapshot plus the list of sources it came from, both
 * filled by subclass loaders for JDBC or file parameters. Reads go straight to the snapshot, and
 * the typed getters parse the text and fall back to the caller's default. Updates and deletes go
 * to each mutable source, and an update reaches the snapshot only when that source accepts it.
 * Both need mutable, which only loadMutableConfiguration sets. Cloning loads two fresh subclass
 * instances and copies every entry of one into the other through a change.
 */
package com.fendenor.configuration.common;

import com.fendenor.configuration.api.Configuration;
import com.fendenor.configuration.api.MutablePropertySource;
import com.fendenor.configuration.api.PropertySource;
import com.fendenor.configuration.api.PropertySourceParameter;
import com.fendenor.logging.facade.Logger;
import com.fendenor.logging.facade.LoggerFactory;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Properties;
import java.util.stream.Collectors;

/**
 * Default implementation of a Configuration
 */
public abstract class AbstractConfiguration implements Configuration {

	private Logger logger = LoggerFactory.getLogger("CONFIGURATION");

	/**
	 * Snapshot that every getter reads; it is not assigned here, so a subclass must create it
	 * before loadMutableConfiguration or any lookup.
	 */
	protected Properties properties;
	/**
	 * Set only by loadMutableConfiguration; update and delete refuse to act while it is false.
	 */
	protected boolean mutable = false;
	protected boolean isJdbcConfiguration;
	/**
	 * Its size decides isMultiSource, and its names, in order, form the configuration id.
	 */
	protected List<PropertySource> sources = new ArrayList<>();

	public Properties getProperties() {
		return properties;
	}

	@Override
	public void loadConfiguration(PropertySourceParameter parameter) {
		Objects.requireNonNull(parameter, "Configuration parameter cannot be null");
		// Only a clone source starts from an empty snapshot; other loads keep the existing entries
		// before the subclass loader runs.
		if (parameter.isCloneSource())
			properties.clear();
		// Any other parameter type loads nothing and raises no error.
		if (parameter instanceof DataSourceParameter || parameter instanceof JdbcConnectionParameter)
			loadJdbcConfiguration(parameter);
		else if (parameter instanceof FileParameter)
			loadFileConfiguration((FileParameter) parameter);
	}

	@Override
	public void loadMutableConfiguration(PropertySourceParameter parameter) {
		Objects.requireNonNull(parameter, "Configuration parameter cannot be null");
		// Clearing comes before the type check, so even a rejected parameter empties the snapshot.
		properties.clear();
		if (parameter instanceof DataSourceParameter || parameter instanceof JdbcConnectionParameter) {
			// Only JDBC-backed parameters can be mutable, and the flag is set before the load
			// runs.
			mutable = true;
			loadJdbcConfiguration(parameter);
		} else
			throw new IllegalArgumentException("Immutable property source");

	}

	@Override
	public boolean updateConfiguration(ConfigurationChange change) {
		Objects.requireNonNull(change, "Configuration change cannot be null");
		boolean result = true;
		if (mutable) {
			for (PropertySource source : sources) {
				if (source instanceof MutablePropertySource) {
					// With several sources, the change is tagged with each source's name in turn,
					// so sources A and B get two passes, one tagged A and one tagged B.
					if (isMultiSource())
						change.setCurrentPropertySourceId(source.getName());
					if (change.hasPendingChange()) {
						// The snapshot follows only a change that the source accepted. A rejected
						// change leaves it as is and makes the result false, but the remaining
						// sources are still tried.
						if (((MutablePropertySource) source).applyConfigurationChange(change)) {
							change.getAddedProperties().entrySet().stream()
									.forEach(entry -> properties.setProperty(entry.getKey(), entry.getValue()));
							change.getRemovedProperties().stream().forEach(removedKey -> properties.remove(removedKey));
						} else {
							logger.error("Configuration change not applied see logs for details");
							result = false;
						}

					}
				}
			}
		} else {
			logger.error("Cannot update immutable configuration");
			result = false;
		}
		// Runs on every path, whether the change succeeded, failed or met an immutable
		// configuration, before the result is returned.
		change.clear();
		return result;
	}

	@Override
	public Configuration cloneConfiguration(PropertySourceParameter source, PropertySourceParameter destination,
			ConfigurationChange change) {
		Objects.requireNonNull(source, "Configuration source parameter cannot be null");
		Objects.requireNonNull(destination, "Configuration destination parameter cannot be null");
		// Flags the caller's parameter objects in place, so the source load clears its snapshot
		// first.
		source.setCloneSource(true);
		destination.setCloneDestination(true);

		// Both sides are fresh instances from the subclass, so this configuration's own state is
		// not touched.
		Configuration sourceConfiguration = getNewConfiguration();
		sourceConfiguration.loadConfiguration(source);

		Configuration destinationConfiguration = getNewConfiguration();
		destinationConfiguration.loadMutableConfiguration(destination);
		if (!sourceConfiguration.getProperties().isEmpty()) {
			// Every source entry is cast to String and put into the caller's change, which must
			// not be null, then applied to the destination.
			change.putAll(sourceConfiguration.getProperties().entrySet().stream()
					.collect(Collectors.toMap(entry -> (String) entry.getKey(), entry -> (String) entry.getValue())));
			destinationConfiguration.updateConfiguration(change);
			return destinationConfiguration;
		}
		// An empty source is an error rather than an empty clone, and by this point the
		// destination has already been loaded.
		throw new RuntimeException("No properties found in clone property source");

	}

	@Override
	public LocalDateTime getLastUpdatedDate() {
		try {
		// Picks the newest non-null timestamp across sources. With no sources, or only null
		// timestamps, the empty max makes get throw, which is turned into null.
		return sources.stream().map((PropertySource source) -> source.getLastUpdated()).filter(Objects::nonNull)
				.max(LocalDateTime::compareTo).get();
		} catch (NoSuchElementException e) {
			return null;
		}
	}

	@Override
	public LocalDateTime getCurrentConfigurationDate() {
		try {
		// Same rule as getLastUpdatedDate, applied to each source's current version.
		return sources.stream().map((PropertySource source) -> source.getCurrentVersion()).filter(Objects::nonNull)
				.max(LocalDateTime::compareTo).get();
		} catch (NoSuchElementException e) {
			return null;
		}
	}

	@Override
	public String getProperty(String key, String defaultValue) {
		String property = getProperty(key);
		if (property == null) {
			property = defaultValue;
			logger.debug("Key '{}' doesn't exist in configuration, default value '{}' is used.", key, defaultValue);
		}

		return property;
	}

	@Override
	public String getProperty(String key) {
		return properties.getProperty(key);
	}

	@Override
	public double getProperty(String key, double defaultValue) {
		String property = getProperty(key);
		double result = defaultValue;

		if (property == null) {
			result = defaultValue;
			logger.debug("Key '{}' doesn't exist in configuration, default value '{}' is used.", key, defaultValue);
		} else {
			try {
				// Text that does not parse, such as "1,5", leaves result at the default instead of
				// throwing.
				result = Double.parseDouble(property);
			} catch (Exception e) {
				logger.debug("The key '{}' is not a Double value, default value '{}' is used.", key, defaultValue);
			}

		}
		return result;
	}

	@Override
	public long getProperty(String key, long defaultValue) {
		String property = getProperty(key);
		long result = defaultValue;

		if (property == null) {
			result = defaultValue;
			logger.debug("Key '{}' doesn't exist in configuration, default value '{}' is used.", key, defaultValue);
		} else {
			try {
				// Text with spaces, such as " 7", or beyond the long range fails to parse and
				// returns the default.
				result = Long.parseLong(property);
			} catch (Exception e) {
				logger.debug("The key '{}' is not a Long value, default value '{}' is used.", key, defaultValue);
			}

		}
		return result;
	}

	@Override
	public boolean getProperty(String key, boolean defaultValue) {
		String property = getProperty(key);
		// Only a case-insensitive "true" gives true. Any other value that is present, even "yes"
		// or "1", gives false rather than the default.
		if (property == null) {
			logger.debug("The key '{}' doesn't exist in the System.Properties, the default value '{}' is used.", key,
					defaultValue);
			return defaultValue;
		} else if (property.equalsIgnoreCase("true"))
			return true;

		return false;
	}

	@Override
	public int getProperty(String key, int defaultValue) {
		int result = defaultValue;
		try {
			// A missing key reaches parseInt as null and throws, so it also falls back to the
			// default, logged as a non-integer value.
			result = Integer.parseInt(getProperty(key));
		} catch (Exception e) {
			logger.debug("The key '{}' is not an Integer value, default value '{}' is used.", key, defaultValue);
		}

		return result;
	}

	@Override
	public void setProperty(String key, String value) {
		// Null values are skipped because Properties throws on a null value.
		if (value != null) {
			properties.setProperty(key, value);
			logger.info("The key=value '{}'='{}' is set in the configuration", key, value);
		} else {
			logger.debug("Null value for key '{}' cannot be set in the configuration", key);
		}
	}

	@Override
	public boolean hasChanged() {
		return sources.stream().anyMatch(source -> source.hasChanged());
	}

	@Override
	public String getConfigurationId() {
		String id = null;
		// Joins source names in list order with commas, so sources a and b give "a,b". It returns
		// null when there are no sources.
		for (PropertySource source : sources) {
			if (id == null)
				id = source.getName();
			else
				id = id + "," + source.getName();
		}
		return id;
	}

	@Override
	public boolean isMultiSource() {
		return sources.size() > 1;
	}

	@Override
	public boolean isJdbcConfiguration() {
		return isJdbcConfiguration;
	}

	@Override
	public boolean isMutable() {
		return mutable;
	}

	@Override
	public boolean deleteConfiguration() {
		boolean result = true;
		if (mutable) {
			for (PropertySource source : sources) {
				// Sources that are not mutable are skipped. A failing source makes the result
				// false, but the loop goes on, and the snapshot itself is left as it is.
				if (source instanceof MutablePropertySource) {
					if (!((MutablePropertySource) source).deleteConfiguration()) {
						logger.error("Configuration delete error for source {} see logs for details", source.getName());
						result = false;
					}
				}
			}
		} else {
			logger.error("Cannot delete immutable configuration");
			result = false;
		}
		return result;
	}

	/**
	 * Getters, id and dates see only what these loaders put into properties and sources.
	 * getNewConfiguration supplies the two separate instances that cloneConfiguration loads.
	 */
	public abstract void loadJdbcConfiguration(PropertySourceParameter parameter);

	public abstract void loadFileConfiguration(FileParameter parameter);

	public abstract Configuration getNewConfiguration();

}

/*
 * Declares a key-value configuration that is loaded from a parameter naming its source. It is read
 * through typed lookups that fall back to a given default. When loaded as mutable, it can be
 * changed, cloned into another source or deleted.
 */
package com.fendenor.configuration.api;

import com.fendenor.configuration.common.ConfigurationChange;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Provides methods for key-value based configurations.
 */
public interface Configuration {

	public Properties getProperties();

	public void loadConfiguration(PropertySourceParameter parameter);

	public void loadMutableConfiguration(PropertySourceParameter parameter);

	public boolean updateConfiguration(ConfigurationChange change);

	/**
	 * The source is read and the destination is written, so the destination must be a source that
	 * can be loaded as mutable.
	 */
	public Configuration cloneConfiguration(PropertySourceParameter source, PropertySourceParameter destination,
			ConfigurationChange change);

	public String getProperty(String key, String defaultValue);

	public String getProperty(String key);

	public long getProperty(String key, long defaultValue);

	public double getProperty(String key, double defaultValue);

	public int getProperty(String key, int defaultValue);

	public boolean getProperty(String key, boolean defaultValue);

	public void setProperty(String key, String value);

	public boolean hasChanged();

	public String getConfigurationId();

	public boolean isMutable();

	public LocalDateTime getLastUpdatedDate();

	public LocalDateTime getCurrentConfigurationDate();

	public boolean isMultiSource();

	public boolean isJdbcConfiguration();

	/**
	 * Unless overridden, reports true and supplies a new empty map on each call, so default
	 * properties are asked for but none are defined.
	 */
	default boolean createDefaultProperties() {
		return true;
	}

	default Map<String, String> getDefaultProperties() {
		return new HashMap<String, String>();
	}

	public boolean deleteConfiguration();

}

/*
 * Adds writes to a property source: creating a default configuration, applying a batch of changes
 * and deleting stored data.
 */
package com.fendenor.configuration.api;

import com.fendenor.configuration.common.ConfigurationChange;

/**
 * Provides methods for MutablePropertySource
 */
public interface MutablePropertySource extends PropertySource {

	public void createDefaultConfiguration(boolean hasDefaultProperties);

	public boolean applyConfigurationChange(ConfigurationChange change);

	public boolean deleteConfiguration();
}

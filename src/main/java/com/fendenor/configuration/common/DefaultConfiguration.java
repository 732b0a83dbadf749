package com.fendenor.configuration.common;

import com.fendenor.configuration.api.Configuration;
import com.fendenor.configuration.api.PropertySource;
import com.fendenor.configuration.api.PropertySourceParameter;

import java.util.Properties;

/**
 * Configuration loaded from properties files and JDBC tables
 */
public class DefaultConfiguration extends AbstractConfiguration {

	public DefaultConfiguration() {
		properties = new Properties();
	}

	@Override
	public void loadJdbcConfiguration(PropertySourceParameter parameter) {
		isJdbcConfiguration = true;
		addSource(new JdbcPropertySource(this, parameter));
	}

	@Override
	public void loadFileConfiguration(FileParameter parameter) {
		addSource(new FilePropertySource(parameter));
	}

	@Override
	public Configuration getNewConfiguration() {
		return new DefaultConfiguration();
	}

	/**
	 * With several sources, every source's keys are held as "<source name>-<key>", the first
	 * source's too; with one source, keys stay bare.
	 */
	private void addSource(PropertySource source) {
		Properties sourceProperties = source.getProperties();
		// When a second source arrives, the bare keys of the first are re-keyed with its prefix.
		// For example, x from source a becomes a-x. A copy is iterated because properties is
		// cleared and refilled.
		if (sources.size() == 1) {
			String firstPrefix = sources.get(0).getName() + "-";
			Properties firstProperties = (Properties) properties.clone();
			properties.clear();
			firstProperties.forEach((key, value) -> properties.put(firstPrefix + key, value));
		}
		sources.add(source);
		// isMultiSource is true from the second source on, so key y from source b is stored as
		// b-y.
		String prefix = isMultiSource() ? source.getName() + "-" : "";
		sourceProperties.forEach((key, value) -> properties.put(prefix + key, value));
	}
}

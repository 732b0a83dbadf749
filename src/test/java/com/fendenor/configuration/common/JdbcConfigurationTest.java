/*
 * Tests the JDBC-backed configuration against an in-memory H2 database. They cover the runtime
 * configuration being created with defaults and then reread, updates from a mutable instance being
 * seen by other instances, cloning a file into a table, deletion, routing one change over several
 * sources, and refusal of unknown IDs and of writes through a read-only load.
 */
package com.fendenor.configuration.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fendenor.configuration.api.Configuration;
import com.fendenor.configuration.api.PropertySourceParameter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JdbcConfigurationTest {

	@TempDir
	File folder;

	/**
	 * The random UUID gives each test instance its own database. DB_CLOSE_DELAY=-1 keeps it alive
	 * between connections, so the several configurations in one test share the same rows.
	 */
	private final String url = "jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1";

	/**
	 * With no ID the three-argument constructor is used, and JdbcPropertySource turns that into
	 * RUNTIME.
	 */
	private JdbcConnectionParameter parameter(String configurationId) {
		if (configurationId == null)
			return new JdbcConnectionParameter(url, "sa", "");
		return new JdbcConnectionParameter(url, "sa", "", configurationId);
	}

	private DefaultConfiguration load(PropertySourceParameter parameter) {
		DefaultConfiguration configuration = new DefaultConfiguration();
		configuration.loadConfiguration(parameter);
		return configuration;
	}

	/**
	 * Every call rewrites the same source.properties and clones it under the given ID.
	 */
	private Configuration cloneFile(String configurationId, String content) throws IOException {
		Files.writeString(new File(folder, "source.properties").toPath(), content);
		return new DefaultConfiguration().cloneConfiguration(new FileParameter(folder, "source.properties"),
				parameter(configurationId), new ConfigurationChange("tester"));
	}

	@Test
	void runtimeConfigurationIsCreatedWithDefaultsThenRead() {
		// The defaults come back in a HashMap because the JDBC source adds the version key to that
		// map when it inserts them.
		DefaultConfiguration first = new DefaultConfiguration() {
			@Override
			public Map<String, String> getDefaultProperties() {
				return new HashMap<>(Map.of("timeout", "30"));
			}
		};
		first.loadConfiguration(parameter(null));
		assertEquals("RUNTIME", first.getConfigurationId());
		assertTrue(first.isJdbcConfiguration());
		assertEquals("30", first.getProperty("timeout"));
		// The version key is stored together with the defaults on first creation.
		String version = first.getProperty("CONFIGURATION_VERSION");
		assertNotNull(version);

		// A second load reads the existing row rather than inserting again, so the version is
		// unchanged. A DataSourceParameter on the same database sees the same values.
		assertEquals(version, load(parameter(null)).getProperty("CONFIGURATION_VERSION"));
		JdbcDataSource dataSource = new JdbcDataSource();
		dataSource.setURL(url);
		dataSource.setUser("sa");
		DefaultConfiguration fromDataSource = load(new DataSourceParameter(dataSource));
		assertEquals("30", fromDataSource.getProperty("timeout"));
		assertEquals(version, fromDataSource.getProperty("CONFIGURATION_VERSION"));
	}

	@Test
	void updateIsWrittenAndNoticedElsewhere() {
		DefaultConfiguration writer = new DefaultConfiguration();
		// Only the writer is loaded as mutable. Instances from load can only read.
		writer.loadMutableConfiguration(parameter(null));
		ConfigurationChange change = new ConfigurationChange("tester");
		change.put("timeout", "30");
		change.put("name", "a");
		assertTrue(writer.updateConfiguration(change));

		DefaultConfiguration reader = load(parameter(null));
		assertFalse(reader.hasChanged());
		// The same change object is reused: name is overwritten, and timeout moves from the
		// additions to the removals.
		change.put("name", "b");
		change.remove("timeout");
		assertTrue(writer.updateConfiguration(change));

		// The reader loaded before the second write, so it now reports a change.
		assertTrue(reader.hasChanged());
		DefaultConfiguration fresh = load(parameter(null));
		assertEquals("b", fresh.getProperty("name"));
		assertNull(fresh.getProperty("timeout"));
		assertEquals(writer.getCurrentConfigurationDate(), fresh.getLastUpdatedDate());
	}

	@Test
	void cloneCopiesFileIntoJdbcDestination() throws IOException {
		Configuration clone = cloneFile("COPY", "a=1\nb=2\n");
		assertTrue(clone.isMutable());
		DefaultConfiguration copy = load(parameter("COPY"));
		assertEquals("1", copy.getProperty("a"));
		assertEquals("2", copy.getProperty("b"));

		// The missing file is logged and gives no properties, so the clone stops with this
		// message.
		RuntimeException empty = assertThrows(RuntimeException.class, () -> new DefaultConfiguration().cloneConfiguration(
				new FileParameter(folder, "missing.properties"), parameter("EMPTY"), new ConfigurationChange("tester")));
		assertEquals("No properties found in clone property source", empty.getMessage());
	}

	@Test
	void deleteRemovesMutableConfiguration() throws IOException {
		// A cloned configuration can be deleted, after which loading its ID throws.
		assertTrue(cloneFile("GONE", "a=1\n").deleteConfiguration());
		assertThrows(RuntimeException.class, () -> load(parameter("GONE")));
	}

	@Test
	void changeOfSeveralSourcesGoesToEachSource() throws IOException {
		cloneFile("a", "x=0\n");
		cloneFile("b", "y=0\n");
		DefaultConfiguration configuration = new DefaultConfiguration();
		// With two sources the ID is the comma-joined list and every key is prefixed, so the
		// file's x becomes a-x.
		configuration.loadMutableConfiguration(parameter("a"));
		configuration.loadConfiguration(parameter("b"));
		assertEquals("a,b", configuration.getConfigurationId());
		assertEquals("0", configuration.getProperty("a-x"));

		ConfigurationChange change = new ConfigurationChange("tester");
		// Each prefixed key is routed to its own source and stored there without the prefix, as
		// the reloads below check.
		change.put("a-x", "1");
		change.put("b-y", "2");
		assertTrue(configuration.updateConfiguration(change));
		DefaultConfiguration a = load(parameter("a"));
		DefaultConfiguration b = load(parameter("b"));
		assertEquals("1", a.getProperty("x"));
		assertNull(a.getProperty("y"));
		assertEquals("2", b.getProperty("y"));
		assertNull(b.getProperty("x"));
	}

	@Test
	void missingAndReadOnlyConfigurationsAreRefused() {
		// Only RUNTIME is created when missing, so any other unknown ID throws.
		RuntimeException missing = assertThrows(RuntimeException.class, () -> load(parameter("NONE")));
		assertTrue(missing.getMessage().startsWith("No configuration found"));

		DefaultConfiguration readOnly = load(parameter(null));
		ConfigurationChange change = new ConfigurationChange("tester");
		change.put("a", "1");
		// A configuration from plain loadConfiguration refuses both update and delete, and nothing
		// reaches the table.
		assertFalse(readOnly.updateConfiguration(change));
		assertFalse(readOnly.deleteConfiguration());
		assertNull(load(parameter(null)).getProperty("a"));
	}
}

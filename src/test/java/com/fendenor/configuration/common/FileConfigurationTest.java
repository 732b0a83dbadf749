/*
 * Tests DefaultConfiguration over one properties file in a temporary folder. They cover the typed
 * getters and their fallbacks, change detection through the file's last-modified time, refusal to
 * treat a file as mutable or as a clone target, and loading with a null file name.
 */
package com.fendenor.configuration.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.LocalDateTime;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileConfigurationTest {

	@TempDir
	File folder;

	/**
	 * Each call overwrites app.properties in the same folder and loads it into a new instance.
	 */
	private DefaultConfiguration load(String content) throws IOException {
		Files.writeString(new File(folder, "app.properties").toPath(), content);
		DefaultConfiguration configuration = new DefaultConfiguration();
		configuration.loadConfiguration(new FileParameter(folder, "app.properties"));
		return configuration;
	}

	@Test
	void loadsFileThroughTypedGetters() throws IOException {
		DefaultConfiguration configuration = load("name=app\nport=8080\nsize=9000000000\nratio=0.5\nenabled=TRUE\n");
		// The ID is the absolute path of the folder joined with the file name.
		assertEquals(new File(folder, "app.properties").getAbsolutePath(), configuration.getConfigurationId());
		assertEquals("app", configuration.getProperty("name", "other"));
		assertEquals(8080, configuration.getProperty("port", 1));
		// 9000000000 is beyond int range, so only the long getter can read it.
		assertEquals(9000000000L, configuration.getProperty("size", 1L));
		assertEquals(0.5, configuration.getProperty("ratio", 1.0));
		// Upper-case TRUE still reads as true.
		assertTrue(configuration.getProperty("enabled", false));
		configuration.setProperty("name", "other");
		assertEquals("other", configuration.getProperty("name"));
	}

	@Test
	void gettersFallBackToDefaults() throws IOException {
		DefaultConfiguration configuration = load("flag=yes\nnumber=abc\n");
		assertEquals("default", configuration.getProperty("missing", "default"));
		assertEquals(7, configuration.getProperty("missing", 7));
		// "yes" is present but is not true, so the result is false, not the default true.
		assertFalse(configuration.getProperty("flag", true));
		// An unparsable value falls back to the default in the int, long and double getters alike.
		assertEquals(7, configuration.getProperty("number", 7));
		assertEquals(7L, configuration.getProperty("number", 7L));
		assertEquals(7.0, configuration.getProperty("number", 7.0));
		// Setting null leaves the stored value as it was.
		configuration.setProperty("flag", null);
		assertEquals("yes", configuration.getProperty("flag"));
	}

	@Test
	void noticesRewrittenFile() throws IOException {
		DefaultConfiguration configuration = load("a=1\n");
		LocalDateTime loaded = configuration.getCurrentConfigurationDate();
		assertFalse(configuration.hasChanged());
		File file = new File(folder, "app.properties");
		// Moving the modification time ahead by ten seconds makes it differ from the time recorded
		// at read, which hasChanged compares against.
		assertTrue(file.setLastModified(file.lastModified() + 10000));
		assertTrue(configuration.hasChanged());
		assertTrue(configuration.getLastUpdatedDate().isAfter(loaded));
	}

	@Test
	void fileIsNeitherMutableNorCloneDestination() {
		FileParameter parameter = new FileParameter(folder, "app.properties");
		// A file is refused as a mutable source with IllegalArgumentException, and as a clone
		// destination with UnsupportedOperationException.
		assertThrows(IllegalArgumentException.class, () -> new DefaultConfiguration().loadMutableConfiguration(parameter));
		assertThrows(UnsupportedOperationException.class,
				() -> new DefaultConfiguration().cloneConfiguration(parameter, parameter, new ConfigurationChange("tester")));
	}

	@Test
	void fileNameMayBeNull() {
		DefaultConfiguration configuration = new DefaultConfiguration();
		// With no name the ID is the folder itself. Opening a directory as a stream fails, and
		// that error is logged and yields empty properties.
		configuration.loadConfiguration(new FileParameter(folder, null));
		assertEquals(folder.getAbsolutePath(), configuration.getConfigurationId());
		assertTrue(configuration.getProperties().isEmpty());
	}
}

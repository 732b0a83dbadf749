/*
 * Tests of ConfigurationChange that pin three rules. A key sits either among the additions or
 * among the removals, and the latest call decides which. Once a current property source ID is set,
 * the getters and hasPendingChange see only keys that begin with that ID and a dash. A version
 * stamp becomes an addition under that same prefix.
 */
package com.fendenor.configuration.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ConfigurationChangeTest {

	@Test
	void keyStandsInOneCollectionOnly() {
		ConfigurationChange change = new ConfigurationChange("user");
		change.put("a", "1");
		change.remove("a");
		assertEquals(Map.of(), change.getAddedProperties());
		assertEquals(Set.of("a"), change.getRemovedProperties());

		// putAll takes a key back out of the removals, just as put does.
		change.putAll(Map.of("a", "2"));
		assertEquals(Map.of("a", "2"), change.getAddedProperties());
		assertEquals(Set.of(), change.getRemovedProperties());

		change.removeAll(List.of("a"));
		assertEquals(Map.of(), change.getAddedProperties());
		assertEquals(Set.of("a"), change.getRemovedProperties());
	}

	@Test
	void sourceIdSelectsItsOwnKeys() {
		ConfigurationChange change = new ConfigurationChange("user");
		change.put("db-timeout", "5");
		change.put("other-timeout", "6");
		change.remove("db-old");
		change.remove("other-old");
		// "db" matches only keys that start with "db-", so the "other-" entries drop out of both
		// views.
		change.setCurrentPropertySourceId("db");
		assertEquals(Map.of("db-timeout", "5"), change.getAddedProperties());
		assertEquals(Set.of("db-old"), change.getRemovedProperties());

		// No key starts with "none-", so four entered keys still count as no pending change.
		change.setCurrentPropertySourceId("none");
		assertFalse(change.hasPendingChange());
	}

	@Test
	void versionIsStoredUnderSourcePrefix() {
		ConfigurationChange change = new ConfigurationChange("user");
		LocalDateTime now = LocalDateTime.now();
		change.setCurrentPropertySourceId("db");
		// The stored value is the date's toString form.
		change.updateConfigurationVersion(now, "version");
		assertEquals(Map.of("db-version", now.toString()), change.getAddedProperties());
		assertTrue(change.hasPendingChange());
	}
}

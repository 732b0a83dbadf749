/*
 * Reads the file twice: once to print it as it stands, and once more as the source of the clone.
 * The last step loads the destination ID into a new instance, so the printed result comes from the
 * table and not from the clone held in memory.
 */
package com.fendenor.configuration.example;

import com.fendenor.configuration.api.Configuration;
import com.fendenor.configuration.common.ConfigurationChange;
import com.fendenor.configuration.common.DefaultConfiguration;
import com.fendenor.configuration.common.FileParameter;
import com.fendenor.configuration.common.JdbcConnectionParameter;

import java.io.File;

/**
 * Loads a properties file, clones it into a JDBC table, applies changes and reads it back.
 * Arguments: file, JDBC URL, user, credential, configuration ID, then changes: key=value puts,
 * -key removes.
 */
public class ConfigurationExample {

	public static void main(String[] args) {
		// The path is made absolute so that a bare name such as app.properties still has a parent
		// folder for FileParameter.
		File file = new File(args[0]).getAbsoluteFile();
		FileParameter fileParameter = new FileParameter(file.getParentFile(), file.getName());
		Configuration fileConfiguration = new DefaultConfiguration();
		fileConfiguration.loadConfiguration(fileParameter);
		System.out.println("File properties: " + fileConfiguration.getProperties());

		Configuration configuration = new DefaultConfiguration().cloneConfiguration(fileParameter,
				new JdbcConnectionParameter(args[1], args[2], args[3], args[4]), new ConfigurationChange("example"));

		// Arguments from the sixth on build the change, so five arguments give an empty one.
		ConfigurationChange change = new ConfigurationChange("example");
		for (int i = 5; i < args.length; i++) {
			// With "-timeout" the key timeout is removed. Splitting with limit 2 keeps later '='
			// in the value, so "a=b=c" puts b=c under a. An argument with neither '-' nor '=' has
			// no index 1 and throws.
			if (args[i].startsWith("-"))
				change.remove(args[i].substring(1));
			else
				change.put(args[i].split("=", 2)[0], args[i].split("=", 2)[1]);
		}
		System.out.println("Update applied: " + configuration.updateConfiguration(change));

		Configuration stored = new DefaultConfiguration();
		// A fresh instance on the same URL, credentials and ID rereads the stored rows.
		stored.loadConfiguration(new JdbcConnectionParameter(args[1], args[2], args[3], args[4]));
		System.out.println("Stored properties: " + stored.getProperties());
		System.out.println("Last updated: " + stored.getLastUpdatedDate());
	}
}

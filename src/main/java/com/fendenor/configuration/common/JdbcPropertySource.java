package com.fendenor.configuration.common;

import com.fendenor.configuration.api.Configuration;
import com.fendenor.configuration.api.PropertySourceParameter;

import java.util.HashMap;
import java.util.Map;

/**
 * JDBC property source on the CONFIGURATION table; a parameter without a configuration ID gives
 * the runtime configuration, which is filled with defaults when missing.
 */
public class JdbcPropertySource extends AbstractJdbcPropertySource {
    public static final String RUNTIME = "RUNTIME";

    public JdbcPropertySource(Configuration parent, PropertySourceParameter parameter) {
        super(parent, parameter, parameter.getConfigurationId() == null ? RUNTIME : parameter.getConfigurationId());
    }

    /**
     * Called during field initialisation, so it returns a literal.
     */
    @Override
    protected String getTableName() {
        return "CONFIGURATION";
    }

    @Override
    protected String getConfigurationVersionKey() {
        // The version is stored in the same table as the properties, so it reads back as an
        // ordinary property.
        return "CONFIGURATION_VERSION";
    }

    /**
     * The map can be written to: the version key is added to it when the defaults are inserted.
     */
    @Override
    protected Map<String, String> getDefaultProperties() {
        // Defaults come from the parent only when it allows creating them; otherwise an empty map
        // is returned.
        if (parent.createDefaultProperties())
            return parent.getDefaultProperties();
        return new HashMap<>();
    }
}

/*
 * Holds the URL, user and credential for reaching a database over JDBC, plus an optional
 * configuration id, as a property-source parameter. The connection fields are fixed and
 * null-checked at construction. The two clone flags are the only mutable state; their setters keep
 * them mutually exclusive and return this so calls can be chained.
 */
package com.fendenor.configuration.common;

import com.fendenor.configuration.api.PropertySourceParameter;

import java.util.Objects;

public class JdbcConnectionParameter implements PropertySourceParameter {
    private final String databaseUrl;
    private final String databaseUser;
    private final String databaseUserCredential;
    /**
     * Null when the three-argument constructor is used, so getConfigurationId then returns null.
     */
    private final String configurationId;

    /**
     * Both flags start false, and at most one is ever true, because each setter clears the other
     * flag when it sets its own flag to true.
     */
    private boolean cloneSource;
    private boolean cloneDestination;

    public JdbcConnectionParameter(String databaseUrl, String databaseUser, String databaseUserCredential) {
        Objects.requireNonNull(databaseUrl, "JdbcConnectionParameter url cannot be null");
        Objects.requireNonNull(databaseUser, "JdbcConnectionParameter user cannot be null");
        Objects.requireNonNull(databaseUserCredential, "JdbcConnectionParameter credential cannot be null");

        this.databaseUrl = databaseUrl;
        this.databaseUser = databaseUser;
        this.databaseUserCredential = databaseUserCredential;
        this.configurationId = null;
    }

    public JdbcConnectionParameter(String databaseUrl, String databaseUser, String databaseUserCredential, String configurationId) {
        Objects.requireNonNull(databaseUrl, "JdbcConnectionParameter url cannot be null");
        Objects.requireNonNull(databaseUser, "JdbcConnectionParameter user cannot be null");
        Objects.requireNonNull(databaseUserCredential, "JdbcConnectionParameter credential cannot be null");
        // Unlike the three-argument form, this constructor rejects a null id, so only the shorter
        // constructor leaves the id unset.
        Objects.requireNonNull(configurationId, "JdbcConnectionParameter configurationId cannot be null");

        this.databaseUrl = databaseUrl;
        this.databaseUser = databaseUser;
        this.databaseUserCredential = databaseUserCredential;
        this.configurationId = configurationId;
    }

    public String getDatabaseUrl() {
        return databaseUrl;
    }

    public String getDatabaseUser() {
        return databaseUser;
    }

    public String getDatabaseUserCredential() {
        return databaseUserCredential;
    }

    @Override
    public String getConfigurationId() {
        return configurationId;
    }

    @Override
    public JdbcConnectionParameter setCloneSource(boolean cloneSource) {
        this.cloneSource = cloneSource;
        // Passing false leaves cloneDestination untouched, so calling setCloneSource(false) after
        // setCloneDestination(true) keeps the destination flag true.
        if (cloneSource) {
            this.cloneDestination = false;
        }
        return this;
    }

    @Override
    public JdbcConnectionParameter setCloneDestination(boolean cloneDestination) {
        this.cloneDestination = cloneDestination;
        if (cloneDestination) {
            this.cloneSource = false;
        }
        return this;
    }

    @Override
    public boolean isCloneSource() {
        return cloneSource;
    }

    @Override
    public boolean isCloneDestination() {
        return cloneDestination;
    }

}

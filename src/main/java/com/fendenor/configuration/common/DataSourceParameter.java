/*
 * Carries a DataSource, an optional configuration ID and the clone flags for a JDBC property
 * source. AbstractJdbcPropertySource takes the DataSource from it and treats a non-null ID or
 * either clone flag as a sign that defaults must not be inserted.
 */
package com.fendenor.configuration.common;

import com.fendenor.configuration.api.PropertySourceParameter;

import java.util.Objects;

import javax.sql.DataSource;

/**
 * JDBC property source parameter to connect to a SQL database through a
 * DataSource connection.
 *
 */
public class DataSourceParameter implements PropertySourceParameter{
	
	private final DataSource dataSource;
	private final String configurationId;
	private boolean cloneSource;
	private boolean cloneDestination;

	public DataSourceParameter(DataSource dataSource) {
		Objects.requireNonNull(dataSource, "JdbcPropertySourceParameter dataSource cannot be null");	
		this.dataSource = dataSource;
		// Without an ID, the JDBC source stays a runtime configuration that may be filled with
		// defaults.
		this.configurationId = null;		
	}
	
	/**
	 * JDBC property source parameter to connect to a SQL database
	 *
	 * @param dataSource
	 *            - DataSource connection
	 * @param configurationId
	 *            - configuration id
	 */
	public DataSourceParameter(DataSource dataSource, String configurationId) {
		Objects.requireNonNull(dataSource, "JdbcPropertySourceParameter dataSource cannot be null");	
		Objects.requireNonNull(configurationId, "JdbcPropertySourceParameter configurationId cannot be null");	
		this.dataSource = dataSource;
		this.configurationId = configurationId;
	}
	
	public DataSource getDataSource() {
	     return dataSource;
	}
	
    @Override
	public String getConfigurationId() {
	   return configurationId;
	}

	/**
	 * The clone flags exclude each other: setting one to true clears the other, while setting one
	 * to false leaves the other as it was. Returns this for chaining.
	 */
	@Override
	public DataSourceParameter setCloneSource(boolean cloneSource) {
	   this.cloneSource = cloneSource;
	   if (cloneSource)
	   {
	       cloneDestination = false;
	   }
	   return this;
	}

	@Override
	public DataSourceParameter setCloneDestination(boolean cloneDestination) {
	    this.cloneDestination = cloneDestination;
	    if (cloneDestination)
	    {
	        cloneSource = false;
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

/*
 * Stores one named configuration as key/value rows in a JDBC table and implements the mutable
 * property source contract on top of it. Subclasses supply the table name, the key that holds the
 * version timestamp and the default properties, and the SQL text is built from the table name when
 * an instance is created. Each public operation opens a connection through doConnection and closes
 * it in a finally block, while the private insert, update and delete helpers use the connection
 * their caller has opened. The version row's timestamp is cached in currentConfigurationDate when
 * properties are read or a change is applied, and hasChanged compares it with the stored one.
 */
package com.fendenor.configuration.common;

import com.fendenor.configuration.api.Configuration;
import com.fendenor.configuration.api.MutablePropertySource;
import com.fendenor.configuration.api.PropertySourceParameter;
import com.fendenor.logging.facade.Logger;
import com.fendenor.logging.facade.LoggerFactory;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Properties;

import javax.sql.DataSource;

public abstract class AbstractJdbcPropertySource implements MutablePropertySource {
    private Logger logger = LoggerFactory.getLogger("CONFIGURATION");
    private Connection connection;
    private DataSource dataSource;
    private String databaseUrl;
    private String databaseUser;
    private String databaseUserCredential;
    /**
     * Value of the CONFIGURATION_ID column; every statement filters or writes by it, so several
     * configurations can share one table.
     */
    private final String configurationId;
    /**
     * Version timestamp last seen by this instance; it stays null until getProperties reads the
     * version row or applyConfigurationChange succeeds, and hasChanged reports false while it is
     * null.
     */
    private LocalDateTime currentConfigurationDate;
    protected Configuration parent;
    private boolean cloneSource = false;
    private boolean cloneDestination = false;
    /**
     * True unless the parameter names a configuration ID or is a clone source or destination; only
     * when it is true does createDefaultConfiguration fill a missing configuration with default
     * properties.
     */
    private boolean runtimeConfiguration = true;


    /**
     * getTableName is called here while the base constructor runs, before a subclass's own fields
     * are assigned, so its result must not depend on them. The primary key on (CONFIGURATION_ID,
     * PROPERTY_KEY) makes a second insert of the same key fail.
     */
    private String createTableStmt = "CREATE TABLE " + getTableName() + " (CONFIGURATION_ID VARCHAR(255) NOT NULL, PROPERTY_KEY VARCHAR(255) NOT NULL, PROPERTY_VALUE VARCHAR(255), DATE_MODIFIED VARCHAR(255), "
            + "USER_NAME VARCHAR(255) NOT NULL, CONSTRAINT " + getTableName() + "_PK PRIMARY KEY (CONFIGURATION_ID, PROPERTY_KEY))";
    private String selectPropertyStmt = "SELECT PROPERTY_KEY, PROPERTY_VALUE, DATE_MODIFIED FROM " + getTableName() + " WHERE CONFIGURATION_ID = ?";
    private String insertPropertyStmt = "INSERT INTO " + getTableName() + " (CONFIGURATION_ID,PROPERTY_KEY,PROPERTY_VALUE,DATE_MODIFIED,USER_NAME) VALUES (?,?,?,?,?) ";
    private String updatePropertyStmt = "UPDATE " + getTableName() + " SET PROPERTY_VALUE = ?, DATE_MODIFIED = ?, USER_NAME = ? WHERE CONFIGURATION_ID = ? AND PROPERTY_KEY = ?";
    private String deleteAllPropertyStmt = "DELETE FROM " + getTableName() + " WHERE CONFIGURATION_ID = ?";
    private String deletePropertyStmt = "DELETE FROM " + getTableName() + " WHERE CONFIGURATION_ID = ? AND PROPERTY_KEY = ?";
    /**
     * Reads the version row, that is the PROPERTY_VALUE stored under getConfigurationVersionKey().
     */
    private String lastUpdatedStmt = "SELECT PROPERTY_VALUE FROM " + getTableName() + " WHERE CONFIGURATION_ID = ? AND PROPERTY_KEY = ?";
    private String countStatement = "SELECT COUNT(*) FROM " + getTableName() + " WHERE CONFIGURATION_ID = ?";

    protected abstract String getTableName();

    protected abstract String getConfigurationVersionKey();

    /**
     * insertProperties adds the version key to the returned map, so the map has to accept put.
     */
    protected abstract Map<String, String> getDefaultProperties();

    public AbstractJdbcPropertySource(Configuration parent, PropertySourceParameter parameter, String configurationId) {
        Objects.requireNonNull(parent, "Configuration parent cannot be null");
        Objects.requireNonNull(parameter, "PropertySourceParameter cannot be null");
        Objects.requireNonNull(configurationId, "Configuration ID cannot be null");
        this.parent = parent;
        this.configurationId = configurationId;
        
        if (parameter instanceof DataSourceParameter)
        {
            this.dataSource = ((DataSourceParameter)parameter).getDataSource();
        }
        else if (parameter instanceof JdbcConnectionParameter)
        {
            this.databaseUrl = ((JdbcConnectionParameter)parameter).getDatabaseUrl();
            this.databaseUser = ((JdbcConnectionParameter)parameter).getDatabaseUser();
            this.databaseUserCredential = ((JdbcConnectionParameter)parameter).getDatabaseUserCredential();
        }

        this.cloneSource = parameter.isCloneSource();
        this.cloneDestination = parameter.isCloneDestination();
        
        // Only the configurationId argument is used as the row key; the parameter's own ID serves
        // just as a flag here. Example: a DataSourceParameter built without an ID and with no
        // clone flags leaves runtimeConfiguration true.
        if (parameter.getConfigurationId() != null || this.cloneSource ||  
                this.cloneDestination)
        {
            runtimeConfiguration = false;
        }	
    }
    
    @Override
    public Properties getProperties() {
        Properties properties = new Properties();
        // Runs first, on its own connection, to create the table or default rows if needed; it
        // closes that connection, so doConnection below opens a new one.
        createDefaultConfiguration(false);
        if (doConnection()) {
            try (PreparedStatement statement = connection.prepareStatement(selectPropertyStmt)) {
                statement.setString(1, configurationId);
                ResultSet resultSet = statement.executeQuery();
                while (resultSet.next()) {
                    String key = resultSet.getString(1);
                    String value = resultSet.getString(2);
                    // Properties rejects null values, so a NULL column is stored as an empty
                    // string.
                    if(null == value)
                    {
                    	value = "";
                    }
                    // Reading the version row also refreshes the cached version; an empty or
                    // malformed value is only logged and leaves the previous one.
                    if (getConfigurationVersionKey().equals(key)) {
						setCurrentVersion(value);
                    }
                    properties.setProperty(key, value);
                }
            } catch (SQLException e) {
                // On a SQL error the rows read so far are still returned.
                logger.error("Configuration table access error", e);
            } finally {
                closeConnection();
            }
        }
        return properties;
    }
    
    /**
     * Ensures the table exists and this configuration has rows. A failing count query is taken to
     * mean the table is missing, so the table is created and treated as empty. With clearTable
     * true, an existing table loses this configuration's rows. An empty configuration is then
     * filled with defaults when runtimeConfiguration is true; otherwise it throws unless this is a
     * clone destination, which may start empty. Example: a clone source whose count returns 0
     * throws.
     */
    @Override
    public void createDefaultConfiguration(boolean clearTable) {
        if (doConnection()) {
            try {
                boolean tableFound = false;
                boolean configMissing = false;
                // check if configuration table exists, creates it and insert default data
                try (PreparedStatement statement = connection.prepareStatement(countStatement)) {
                    statement.setString(1, configurationId);
                    // execute returns true when the result is a result set; a count below 1 marks
                    // the configuration as missing.
                    if (statement.execute()) {
                        tableFound = true;
                        if (statement.getResultSet().next()) {
                            configMissing = statement.getResultSet().getInt(1) < 1;
                        }
                    }
                } catch (SQLException e) {
                    logger.info("Fail to access " + getTableName() + " table, starting default configuration process", e);
                    try (PreparedStatement statement = connection.prepareStatement(createTableStmt)) {
                        statement.execute();
                        logger.debug(getTableName() + " table created");
                        tableFound = true;
                        configMissing = true;
                        // A newly created table holds no rows, so there is nothing to clear.
                        clearTable = false;
                    } catch (SQLException e1) {
                        logger.error("Fail to create " + getTableName() + " table", e1);
                        // A table that can neither be read nor created stops the caller with an
                        // unchecked exception.
                        throw new RuntimeException("Fail to create " + getTableName() + " table", e1);
                    }
                }
                if (tableFound && clearTable) {
                    try (PreparedStatement statement = connection.prepareStatement(deleteAllPropertyStmt)) {
                        statement.setString(1, configurationId);
                        statement.executeUpdate();
                        logger.debug(getTableName() + " table cleared");
                        configMissing = true;
                    } catch (SQLException e) {
                        logger.error("Configuration table delete error", e);
                        throw new RuntimeException("Fail to clear " + getTableName() + " table", e);
                    }
                }
                if (tableFound && configMissing) {
                    if (runtimeConfiguration) {
                        // insertProperties throws on failure, so reaching the next line means the
                        // defaults were written.
                        insertProperties(getDefaultProperties(), "system");
                        configMissing = false;
                    }

                    if (!cloneDestination && configMissing) {
                        throw new RuntimeException("No configuration found in table " + getTableName() + " for configuration ID:" + configurationId);
                    }
                }
            } finally {
                closeConnection();
            }
        }
    }

    @Override
    public String getName() {
        return configurationId;
    }     

    @Override
    public boolean hasChanged() {
        // Example: a cached version that differs from the stored one gives true; a stored version
        // that is missing or unparseable gives false.
        boolean changed = false;
        if (currentConfigurationDate != null) {
            LocalDateTime lastUpdated = getLastUpdated();
            changed = lastUpdated != null && !lastUpdated.equals(currentConfigurationDate);
        }
        return changed;
    }

    @Override
    public boolean applyConfigurationChange(ConfigurationChange change) {
        boolean success = doConnection();
        if (success) {
            try {
            	// Sets the change date to now and adds the version key, under the change's current
            	// source prefix, to its added properties, so the version row is written together
            	// with the changes.
            	change.updateConfigurationVersion(LocalDateTime.now(), getConfigurationVersionKey());
                // Update/insert/delete the changed properties
                success &= updateProperties(change);
                
                // Deletion is skipped when this source has no removed keys, but it runs even if
                // the update step failed, since &= evaluates both sides.
                if(!change.getRemovedProperties().isEmpty())
                {
                	success &= deleteProperties(change);  
                }               
                // Caching the new date only on full success means hasChanged afterwards compares
                // against it and does not report this instance's own change.
                if (success) {
                    currentConfigurationDate = change.getConfigurationChangeDate();  
                }
            } finally {
                closeConnection();
            }
        }
        return success;
    }

    /**
     * Removes every row of this configuration but keeps the table; returns false on a SQL error
     * during the delete, while a failure to connect throws from doConnection.
     */
    @Override
    public boolean deleteConfiguration() {
        boolean success = doConnection();
        if (success) {
            try (PreparedStatement statement = connection.prepareStatement(deleteAllPropertyStmt)) {
                statement.setString(1, configurationId);
                statement.executeUpdate();
                logger.debug("{} configuration {} deleted", getTableName(), configurationId);
            } catch (SQLException e) {
                logger.error("Configuration table delete error", e);
                success = false;
            } finally {
                closeConnection();
            }
        }
        return success;
    }

	/**
	 * Returns the timestamp stored in the version row, or null when the row is missing, its value
	 * cannot be parsed, or a SQL error occurs.
	 */
	@Override
	public LocalDateTime getLastUpdated() {
		LocalDateTime time = null;
		if (doConnection()) {
            try(PreparedStatement statement = connection.prepareStatement(lastUpdatedStmt)) {
                statement.setString(1, configurationId);
                statement.setString(2, getConfigurationVersionKey());
                ResultSet resultSet = statement.executeQuery();
                if (resultSet.next()) {
                    time = parseDate(resultSet.getString(1));
                }
            } catch (SQLException e) {
                logger.error("Configuration table access error", e);
            } finally {
                closeConnection();
            }
        }
        return time;
	}	
    
	/**
	 * Dates are stored as the ISO text written by LocalDateTime.toString, which
	 * LocalDateTime.parse reads back; a null value gives null without a warning.
	 */
	private LocalDateTime parseDate(String value) {
		try {
			if(null != value) {
				return LocalDateTime.parse(value);
			}
		} catch (DateTimeParseException e) {
            logger.warn("Invalid date format found in configuration", e);
		}
		return null;
	}
	   
    @Override
    public LocalDateTime getCurrentVersion() {
    	return currentConfigurationDate;
    }

    /**
     * Runs one insert per entry on the caller's open connection, each stamped with the same time,
     * after adding the version key with that time so the new configuration carries a version. Any
     * SQL failure is rethrown as an unchecked exception.
     */
    private void insertProperties(Map<String, String> properties, String userName) {
        LocalDateTime time = LocalDateTime.now();
        properties.put(getConfigurationVersionKey(), time.toString());
        try (PreparedStatement statement = connection.prepareStatement(insertPropertyStmt)) {
            for (Entry<String, String> entry : properties.entrySet()) {
                statement.setString(1, configurationId);
                statement.setString(2, entry.getKey());
                statement.setString(3, entry.getValue());
                statement.setString(4, time.toString());
                statement.setString(5, userName);
                statement.executeUpdate();
                logger.debug("Insert into configuration '{}' property '{}' value '{}' user '{}'", configurationId, entry.getKey(), entry.getValue(), userName);
            }
        } catch (SQLException e) {
            logger.error("Configuration table insert error", e);
            throw new RuntimeException("Fail to insert default configuration in " + getTableName() + " table", e);
        }
    }

    /**
     * Writes the added properties on the caller's connection: a key absent from the parent
     * configuration is inserted, a key whose parent value differs is updated, and an equal value
     * is left alone. The stored key drops the change's source prefix. Example: with source ID db,
     * the key db-timeout is written as timeout while the parent lookup uses db-timeout.
     */
    private boolean updateProperties(ConfigurationChange change) {
        boolean success = true;
        try (PreparedStatement updateStatement = connection.prepareStatement(updatePropertyStmt); PreparedStatement insertStatement = connection.prepareStatement(insertPropertyStmt)) {
   
            for (Entry<String, String> entry : change.getAddedProperties().entrySet()) {
                
            	String key = entry.getKey();
                // The prefix is empty only before setCurrentPropertySourceId is called; then no
                // key is stripped.
                if (!change.getCurrentPropertySourcePrefix().isEmpty() && key.startsWith(change.getCurrentPropertySourcePrefix()))
                {
                	key = key.substring(change.getCurrentPropertySourcePrefix().length());
                }
                
	        	if (!parent.getProperties().containsKey(entry.getKey())) { // Insert
	        		insertStatement.setString(1, configurationId);
	        		insertStatement.setString(2, key);
	        		insertStatement.setString(3, entry.getValue());
	        		insertStatement.setString(4, change.getConfigurationChangeDate().toString());
	        		insertStatement.setString(5, change.getUserName());
	        		insertStatement.executeUpdate();
	        		logger.debug("Insert into configuration '{}' property '{}' value '{}' user '{}'", configurationId, entry.getKey(), entry.getValue(), change.getUserName());	        		
				} else if (!parent.getProperty(entry.getKey()).equals(entry.getValue())) { // Update different
	        		updateStatement.setString(1, entry.getValue());
	        		updateStatement.setString(2, change.getConfigurationChangeDate().toString());
	        		updateStatement.setString(3, change.getUserName());
	        		updateStatement.setString(4, configurationId);
	        		updateStatement.setString(5, key);
	                updateStatement.executeUpdate();
                    logger.debug("Update configuration '{}' property '{}' set value '{}' user '{}'", configurationId, entry.getKey(), entry.getValue(), change.getUserName());    	        			
				}
        		
            }
        } catch (SQLException e) {
            // A SQL error ends the loop, so later keys are not written; the statements executed
            // before it are not undone here.
            logger.error("Configuration table update error - no change applied", e);
            success = false;
        }
        return success;
    }

    /**
     * Deletes each removed key of this configuration. A key starting with the configuration ID and
     * a hyphen loses that part, so with ID app the key app-timeout deletes row timeout, and a key
     * without it is deleted as given. Deleting a key that has no row affects nothing and is not an
     * error.
     */
    private boolean deleteProperties(ConfigurationChange change) {
        boolean success = true;
        try (PreparedStatement statement = connection.prepareStatement(deletePropertyStmt)) {
            
            for (String key : change.getRemovedProperties()) {       
            	if(key.startsWith(configurationId+"-")){
            		key = key.substring((configurationId+"-"). length());            		
            	}
                statement.setString(1, configurationId);
                statement.setString(2, key);
                statement.executeUpdate();
                logger.debug("Delete from configuration '{}' property '{}' user '{}'", configurationId, key, change.getUserName());
            }
        } catch (SQLException e) {
            logger.error("Configuration table delete error", e);
            success = false;
        }
        return success;
    }

    /**
     * Reuses the open connection and otherwise opens one, from the DataSource when one was given
     * and from DriverManager with the URL and credentials otherwise. A failure to connect throws
     * an unchecked exception.
     */
    protected boolean doConnection() {
    	boolean connected = true;
        try {
            if (connection == null || connection.isClosed()) {
    		    if (dataSource != null)
    		    {
    		        connection = dataSource.getConnection();
    		    }
    		    else
    		    {
    		        connection = DriverManager.getConnection(databaseUrl, databaseUser, databaseUserCredential);
    		    }
            }            
        } catch (SQLException e) {
        	connected = false;
            logger.error("Error creating JDBC connection", e);
            throw new RuntimeException("Error creating JDBC connection", e);
        }
		return connected;
    }

    /**
     * Errors while closing are only logged, so the finally blocks that call this do not replace
     * the method's own result or exception.
     */
    protected void closeConnection() {
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (SQLException e) {
            logger.error("Error closing connection", e);
        }
    }

	/**
	 * A value that does not parse is logged and leaves the cached version unchanged.
	 */
	protected void setCurrentVersion(String version) {
        try {
            currentConfigurationDate = LocalDateTime.parse(version);
        } catch (DateTimeParseException e) {
            logger.error("Invalid date format found in configuration", e);
        }
	}

    /**
     * Read-only access to the SQL text built for this table.
     */
    public String getCountStatement() {
        return countStatement;
    }

    public String getCreateTableStmt() {
        return createTableStmt;
    }

    public String getInsertPropertyStmt() {
        return insertPropertyStmt;
    }

    public String getDeleteAllPropertyStmt() {
        return deleteAllPropertyStmt;
    }

    public String getDeletePropertyStmt() {
        return deletePropertyStmt;
    }

    public String getLastUpdatedStmt() {
        return lastUpdatedStmt;
    }

    public String getSelectPropertyStmt() {
        return selectPropertyStmt;
    }

    public String getUpdatePropertyStmt() {
        return updatePropertyStmt;
    }    
        
}

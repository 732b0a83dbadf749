/*
 * Collects pending property additions and removals made by one user, to be written by a property
 * source such as AbstractJdbcPropertySource.applyConfigurationChange. A key is never in both
 * collections: the last put or remove for it wins. Setting a current property source ID narrows
 * what the getters return to keys prefixed with that ID and a hyphen, so one change can carry keys
 * of several sources.
 */
package com.fendenor.configuration.common;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Object used to track changes in configuration properties
 *
 */
public class ConfigurationChange implements Serializable{
	private static final long serialVersionUID = 4994664650438135755L;
    private final Map<String, String> addedProperties = new HashMap<>();
    private final Set<String> removedProperties = new HashSet<>();
    private final String userName;
    private String currentPropertySourceId = "";
    /**
     * Stays empty until setCurrentPropertySourceId is called; after that it is the ID plus a
     * hyphen, so an empty ID gives a prefix of just a hyphen while the getters stay unfiltered.
     */
    private String currentPropertySourceIdPrefix = "";
    private LocalDateTime configurationChangeDate;
    
    public ConfigurationChange(String userName) {
        Objects.requireNonNull(userName, "User name cannot be null");
        this.userName = userName;
    }

    public void put(String key, String value) {
        addedProperties.put(key, value);
        removedProperties.remove(key);
    }

    public void putAll(Map<String, String> properties) {
        addedProperties.putAll(properties);
        removedProperties.removeAll(properties.keySet());
    }

    public void remove(String key) {
        removedProperties.add(key);
        addedProperties.remove(key);
    }

    public void removeAll(Collection<String> keys) {
        removedProperties.addAll(keys);
        for (String key : keys) {
        	addedProperties.remove(key);
        }
    }

    public String getUserName() {
        return userName;
    }

    /**
     * With no source ID the live map is returned, so a caller's edits change this object;
     * otherwise a new map holds only the prefixed keys, which keep their prefix.
     */
    public Map<String, String> getAddedProperties() {
    	if (currentPropertySourceId.isEmpty())
    	{
    		return addedProperties;
    	}
    	else
    	{
    		return addedProperties.entrySet().stream()
    				.filter(entry -> entry.getKey().startsWith(currentPropertySourceIdPrefix))
    				.collect(Collectors.toMap(entry -> entry.getKey(), entry -> entry.getValue()));
    	}
    }

    public Set<String> getRemovedProperties() {
    	if (currentPropertySourceId.isEmpty())
    	{
    		return removedProperties;
    	}
    	else
    	{
    		return removedProperties.stream()
    				.filter(key -> key.startsWith(currentPropertySourceIdPrefix))
    				.collect(Collectors.toSet());
    	}
    }

    /**
     * Considers only the current source's keys when a source ID is set.
     */
    public boolean hasPendingChange() {
        return !getAddedProperties().isEmpty() || !getRemovedProperties().isEmpty();
    }

    /**
     * Leaves the user, source ID and change date as they were.
     */
    public void clear() {
        addedProperties.clear();
        removedProperties.clear();
    }

    public void setCurrentPropertySourceId(String currentPropertySourceId) 
    {
    	this.currentPropertySourceId = currentPropertySourceId;
    	this.currentPropertySourceIdPrefix = this.currentPropertySourceId + "-";
    }

	public String getCurrentPropertySourceId() {
		return currentPropertySourceId;
	}

	public String getCurrentPropertySourcePrefix() {
		return currentPropertySourceIdPrefix;
	}
	
	public void setConfigurationChangeDate(LocalDateTime configurationChangeDate)
	{
		this.configurationChangeDate = configurationChangeDate;
	}

	public LocalDateTime getConfigurationChangeDate() 
	{
		return this.configurationChangeDate;
	}	
	
	/**
	 * Example: with source ID db and version key version, put stores db-version with the date's
	 * ISO text; put also removes that key from the removed set.
	 */
	public void updateConfigurationVersion(LocalDateTime configurationChangeDate, String configurationVersionKey) {
	  setConfigurationChangeDate(configurationChangeDate);
	  this.put(currentPropertySourceIdPrefix + configurationVersionKey, this.configurationChangeDate.toString());
	}	
}

package com.fendenor.configuration.api;

/**
 * Represents the parameter used to access a property resource
 * 
 */
public interface PropertySourceParameter {

	public String getConfigurationId();

	/**
	 * Returns the parameter itself so calls can be chained.
	 */
	public PropertySourceParameter setCloneSource(boolean cloneSource);

	public PropertySourceParameter setCloneDestination(boolean cloneDestination);
	
	/**
	 * A clone source has its loaded properties cleared before loading.
	 */
	public boolean isCloneSource();
	
	public boolean isCloneDestination();
}

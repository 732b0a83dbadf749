package com.fendenor.configuration.common;

import com.fendenor.configuration.api.PropertySourceParameter;

import java.io.File;
import java.util.Objects;

/**
 * Property source parameter for file based property source
 *
 */
public class FileParameter implements PropertySourceParameter{
	private final File fileHome;
	private final String fileName;
	private boolean cloneSource;
		
	public FileParameter (File fileHome, String fileName)
	{
		Objects.requireNonNull(fileHome, "FileParameter fileHome cannot be null");
		this.fileHome = fileHome;
		this.fileName = fileName;
	}
	
	public File getFileHome() {
		return fileHome;
	}

	public String getFileName() {
		return fileName;
	}

	@Override
	public String getConfigurationId() {
		// The absolute path of fileHome/fileName serves as the ID, or of fileHome alone when
		// fileName is null, so it is never null.
		return (fileName == null ? fileHome : new File(fileHome, fileName)).getAbsolutePath();
	}

	@Override
	public FileParameter setCloneSource(boolean cloneSource) {
		this.cloneSource = cloneSource;
		return this;
	}

	@Override
	public FileParameter setCloneDestination(boolean cloneDestination) {
		// Always throws; isCloneDestination() is fixed at false to match.
		throw new UnsupportedOperationException("File property source is immutable, it cannot be a clone destination");
	}		

	@Override
	public boolean isCloneSource() {
		return cloneSource;
	}
	
	@Override
	public boolean isCloneDestination() {
	    return false;
	}	
	
}

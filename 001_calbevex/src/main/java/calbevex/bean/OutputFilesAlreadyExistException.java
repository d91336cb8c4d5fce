package calbevex.bean;

import java.io.File;
import java.util.Map;

/**
 * Conversion failure that carries a map of files whose output location is already occupied.
 */
class OutputFilesAlreadyExistException extends ConversionException{
	private Map<File, File> outputFiles;

	public OutputFilesAlreadyExistException(CALBEVEXBean source, Map<File, File> alreadyExistingFiles) {
		super("Some files already exist in the location where the output files are to be writtern.", source);
		
		// Keeps the map reference passed in, so later changes the caller makes to that map are
		// visible through getOutputFiles.
		this.outputFiles = alreadyExistingFiles;
	}

	/**
	 * @return the outputFiles
	 */
	public Map<File, File> getOutputFiles() {
		return outputFiles;
	}

	/**
	 * @param outputFiles the outputFiles to set
	 */
	public void setOutputFiles(Map<File, File> outputFiles) {
		this.outputFiles = outputFiles;
	}
}

package calbevex.bean;

import java.io.File;
import java.util.List;

/**
 * An exception that is thrown when a conversion fails due to unsupported input files.
 */
class UnsupportedInputFilesException extends ConversionException  {
	/**
	 * Holds the list exactly as passed. runConversion fills it with inputs whose extension is
	 * outside its supported list.
	 */
	private List<File> unsupportedFiles;
	public UnsupportedInputFilesException(CALBEVEXBean bean, List<File> invalidFiles){
		super("Some of the selected files are unsupported.", bean);
		this.unsupportedFiles = invalidFiles;
	}

	public List<File> getUnsupportedFiles() {
		return unsupportedFiles;
	}

	public void setUnsupportedFiles(List<File> unsupportedFiles) {
		this.unsupportedFiles = unsupportedFiles;
	}
	
	
	
}

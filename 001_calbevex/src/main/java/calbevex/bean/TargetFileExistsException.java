package calbevex.bean;

import java.io.File;
import java.io.IOException;

/**
 * An exception that gets thrown when the destination/target file for some operation already exists
 * and overwriting is not turned on.
 */
public class TargetFileExistsException extends IOException {
	/**
	 * Being an IOException, it is caught by any IOException handler. getFile names the target that
	 * blocked the operation.
	 */
	private File targetFile;
	public TargetFileExistsException(File targetFile, String msg){
		super(msg);
		this.targetFile = targetFile;
	}
	
	public File getFile(){
		return targetFile;
	}
}

package calbevex.bean;

import ca.weblite.beans.Bean;
import ca.weblite.beans.EventException;
import ca.weblite.ocr.OCRImage;
import ca.weblite.ocr.SearchablePDF;
import ca.weblite.ocr.TesseractWrapper;
import ca.weblite.pdf.ScoobyView;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.EventListener;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import org.apache.pdfbox.pdmodel.PDDocument;

/**
 * The PDF OCR X bean is the core class that contains the business logic for
 * OCRing an input file.
 * 
 * The Bean, in itself, contains no GUI.  It is designed to interface with a GUI via
 * properties and event handlers.
 * 
 * <p>Example Usage:</p>
 * <pre>
 * <code>
 * CALBEVEXBean bean = new CALBEVEXBean();
 * bean.setOutputFormat(CALBEVEXBean.OUTPUT_FORMAT_TEXT);
 * 
 * try {
 *     bean.addInputFile(new File("/Users/jdoe/myFile.pdf"));
 * } catch (InputFileException ex){
 *     ex.printStackTrace(System.err);
 *     // Probably popup a warning dialog here..
 * }
 * try {
 *     ConversionEvent evt = bean.runConversion(null);
 * } catch (ConversionException ex){
 *     ex.printStackTrace(System.err);
 *     // Probably show some sort of error to the user here.
 * }
 * 
 * </code>
 * </pre>
 * 
 * @see ConversionCallback
 */
public class CALBEVEXBean extends Bean {
	/**
	 * Flag to use TEXT as the program's output format.
	 * @see #setOutputFormat(int) 
	 */
	public static final int OUTPUT_FORMAT_TEXT=1;
	
	/**
	 * Flag to use PDF as the program's output format.
	 * @see #setOutputFormat(int)
	 */
	public static final int OUTPUT_FORMAT_PDF=2;
	
	/**
	 * Flag to use SOFT line wrapping with text conversion.
	 * @see #setWrap(int) 
	 */
	public static final int WRAP_SOFT=1;
	/**
	 * Flag to use HARD line wrapping with text conversion.
	 * @see #setWrap(int) 
	 */
	public static final int WRAP_HARD=2;
	
	
	/**
	 * Files are processed in the order they were added. Duplicates are not rejected, so a file
	 * added twice is converted twice.
	 */
	private List<File> inputFiles = new ArrayList<File>();
	/**
	 * Constructor for the bean.
	 */
	public CALBEVEXBean(){
		set("endPage", 0);
		set("languageCode", "eng");
		set("outputFormat", OUTPUT_FORMAT_TEXT);
		set("startPage", 0);
		set("wrap", WRAP_HARD);
		set("doAllPages", true);
		set("outputFilesInSameFolderAsInputs", true);
		
		
		set("multiColumn", false);
	}

	/**
	 * Convenience method to add a BeanListener to the events that are dispatched
	 * by this bean.
	 * @param l The listener to be added.
	 */
	public void addBeanListener(BeanListener l){
		addEventListener(BeanListener.class, l);
	}
	
	/**
	 * Convenience method to remove a BeanListener from the events that are dispatched
	 * by this bean.
	 * @param l The listener to be removed.
	 */
	public void removeBeanListener(BeanListener l){
		removeEventListener(BeanListener.class, l);
	}
	
	/**
	 * Adds a ProgressListener to receive event notifications on OCR progress updates.
	 * @param l The listener to be added.
	 */
	public void addProgressListener(ProgressListener l){
		addEventListener(ProgressListener.class, l);
	}
	
	/**
	 * Removes a ProgressListener from receiving event notifications on OCR progress updates.
	 * @param l The listener to be removed.
	 */
	public void removeProgressListener(ProgressListener l){
		removeEventListener(ProgressListener.class, l);
	}
	
	/**
	 * Cached for the whole class once getLanguageLabels() first runs. The map handed to callers is
	 * this instance itself, so a caller's changes are seen by every later call.
	 */
	private static Map<String,String> languageLabels;
	
	/**
	 * Returns a mapping of language codes to language labels.  Note, this mapping 
	 * represents all of the supported languags.  To get only the installed languages,
	 * use the getInstalledLanguages() method.
	 * @return A map of language codes (String) to language labels (String).
	 */
	public static Map<String,String> getLanguageLabels(){
		if ( languageLabels == null ){
			// The bundle name is the class's canonical name plus "Languages", i.e.
			// calbevex.bean.CALBEVEXBeanLanguages. Its keys are language codes and its values are
			// display labels.
			ResourceBundle languages = ResourceBundle.getBundle( CALBEVEXBean.class.getCanonicalName()+"Languages");
			Enumeration<String> keys = languages.getKeys();
			languageLabels = new HashMap<String,String>();
			while (keys.hasMoreElements()){
				
				String key = keys.nextElement();
				languageLabels.put(key, languages.getString(key));
			}


		}
		return languageLabels;
	}
	
	
	/**
	 * Sets the first page for OCR processing.  Page ranges are only processed if doAllPages property is false.
	 * Otherwise, all pages are processed through regardless of this value.
	 * @param start The page number at which to start processing the files.
	 * @throws PropertyVetoException 
	 */
	public synchronized void setStartPage(int start) throws PropertyVetoException {
		// Pages are 1-based here, and runConversion shifts them to 0-based. The constructor's
		// default of 0 goes around this check, but it is only read when doAllPages is false.
		if ( start < 1 ){
			throw new IllegalArgumentException("Page range values must be positive.  The first page of a document is page #1");
		}
		// This is a constrained property, so a vetoable listener can reject the change with
		// PropertyVetoException.
		setConstrained("startPage", start);
	}
	
	/**
	 * Sets the last page for OCR processing.  Page ranges are only processed if doAllPages property is false.
	 * Otherwise, all pages are processed through regardless of this value.
	 * @param end The last page of the document to process.
	 * @throws PropertyVetoException 
	 */
	public synchronized void setEndPage(int end) throws PropertyVetoException {
		// Start and end are checked separately, so end may be set below start. An end beyond the
		// document's last page is clamped in runConversion.
		if ( end < 1 ){
			throw new IllegalArgumentException("Page range values must be positive.  The first page of a document is page #1");
		}
		setConstrained("endPage", end);
	}
	/**
	 * Sets the path to the SIPS utility for converting images to PDF.
	 * @param sips
	 * @throws PropertyVetoException 
	 */
	public synchronized void setSIPSPath(File sips) throws PropertyVetoException {
		setConstrained("SIPSPath", sips);
	}
	
	public File getSIPSPath(){
		return (File)get("SIPSPath");
	}
	
	/**
	 * Sets the output file format.
	 * @param format Valid values:
	 * <ul>
	 * <li>OUTPUT_FORMAT_TEXT</li>
	 * <li>OUTPUT_FORMAT_PDF</li>
	 * </ul>
	 * @throws PropertyVetoException 
	 */
	public synchronized void setOutputFormat(int format) throws PropertyVetoException {
		if ( format != OUTPUT_FORMAT_PDF && format != OUTPUT_FORMAT_TEXT ){
			throw new IllegalArgumentException("Invalid output format.  Must be one of PDF or TEXT.");
		}
		setConstrained("outputFormat", format);
	}
	
	/**
	 * Sets a flag in order to indicate whether documents should be split into columns
	 * during OCR processing.
	 * 
	 * @param m True if documents should be OCR'd as multi-column.
	 */
	public synchronized void setMultiColumn(boolean m) throws PropertyVetoException {
		setConstrained("multiColumn", m);
	}
	
	
	/**
	 * Sets the language for OCR processing.
	 * @param code The language code for the language.
	 * @throws PropertyVetoException 
	 */
	public synchronized void setLanguageCode(String code) throws PropertyVetoException {
		try {
			// The language must already be installed in tessDataPath. Set tessDataPath before
			// languageCode, or this lookup fails.
			if ( !getInstalledLanguages().containsKey(code)){
				String languageLabel = getLanguageLabels().get(code);
				if ( languageLabel == null ){
					// The raw code is used in the message when the code has no known label.
					languageLabel = code;
				}
				throw new PropertyVetoException(String.format("Failed to change language to %s because that language is not installed", languageLabel), new PropertyChangeEvent(this, "languageCode", get("languageCode"), code));
			}
		} catch (IOException ioe){
			ioe.printStackTrace(System.err);
			// The setter may only throw PropertyVetoException, so an IOException is rethrown
			// unchecked, keeping only its message.
			throw new RuntimeException(ioe.getMessage());
		}
		setConstrained("languageCode", code);
	}
	
	/**
	 * Gets the wrapping mode for text conversion.  This will have no effect on PDF conversion.
	 * @return One of the wrapping modes: WRAP_HARD or WRAP_SOFT
	 */
	public int getWrap(){
		return getInt("wrap");
	}
	
	/**
	 * Sets the text-wrapping mode when using a text output format
	 * @param wrap One of WRAP_HARD or WRAP_SOFT
	 * @throws PropertyVetoException 
	 */
	public synchronized void setWrap(int wrap) throws PropertyVetoException {
		if ( wrap != WRAP_HARD && wrap != WRAP_SOFT ){
			throw new IllegalArgumentException("Attempt to set wrap to an invalid value.  Must be one of HARD and SOFT");
		}
		setConstrained("wrap", wrap);
	}
	
	/**
	 * Returns the first page for OCR processing. Note that page ranges are only used when "doAllPages" property is 
	 * false.  Otherwise, all pages are processed.  This value defaults to 0.
	 * @return 
	 */
	public int getStartPage(){
		return getInt("startPage");
	}
	
	/**
	 * Returns the last page for OCR processing.  Note that page ranges are only used when the "doAllPages" property
	 * is false.  Otherwise, all pages are processed.  This value defaults to 0.
	 * @return 
	 */
	public int getEndPage(){
		return getInt("endPage");
	}
	
	/**
	 * Returns the output format for OCR conversion.
	 * @return One of the OUTPUT_FORMAT constants defined in this class.
	 * @see #OUTPUT_FORMAT_PDF
	 * @see #OUTPUT_FORMAT_TEXT
	 */
	public int getOutputFormat(){
		return getInt("outputFormat");
	}
	
	/**
	 * Returns a flag indicating whether documents should be OCR'd in multi-column layout.
	 * @return 
	 */
	public boolean isMultiColumn(){
		return getBoolean("multiColumn");
	}
	
	/**
	 * Returns the language code of the language used for OCR processing.
	 * @return The language code for the language.
	 */
	public String getLanguageCode(){
		return (String)get("languageCode");
	}
	
	/**
	 * Sets the path to the tesseract executable.
	 * @param cmd The path to the tesseract executable.
	 */
	static public void setTesseractCMD(String cmd){
		TesseractWrapper.setTesseractCMD(cmd);
	}
	
	/**
	 * Gets the path to the tesseract executable.
	 * @return The path to the tesseract executable.
	 */
	static public String getTesseractCMD(){
		return TesseractWrapper.getTesseractCMD();
	}
	
	
	
	/**
	 * Sets the environment to use for running tesseract.
	 * @param env The environment.
	 */
	static public void setTesseractENV(String[] env){
		TesseractWrapper.setTesseractENV(env);
	}
	
	/**
	 * Gets the environment that will be used to run tesseract.
	 * @return The environment.
	 */
	static public String[] getTesseractENV(){
		return TesseractWrapper.getTesseractENV();
	}
	
	/**
	 * Sets the path to the ScoobyView executable.
	 * @param path The absolute path to the ScoobyView executable.
	 */
	static public void setScoobyViewPath(String path){
		ScoobyView.setPath(path);
	}
	
	/**
	 * Returns the absolute path to the ScoobyView executable.
	 * @return The path to the ScoobyView executable.
	 */
	static public String getScoobyViewPath(){
		return ScoobyView.getPath();
	}
	
	/**
	 * Returns the tessdata path.  This is the folder where language files (.traineddata suffix) are stored.
	 * @return
	 */
	public String getTessDataPath(){
		return (String)get("tessDataPath");
	}
	
	/**
	 * Sets the tess data path.  This is the folder where language files (.traineddata suffix) are stored.
	 * @param path
	 * @throws PropertyVetoException 
	 */
	public synchronized void setTessDataPath(String path) throws PropertyVetoException {
		setConstrained("tessDataPath", path);
	}
	
	/**
	 * Returns an immutable list of the files that will be processed next conversion ({@link #runConversion(java.util.List) }.
	 * @return 
	 */
	public List<File> getInputFiles(){
		// This is a read-only view over the live list, so it reflects later adds and removes.
		return Collections.unmodifiableList(this.inputFiles);
	}
	
	/**
	 * Adds a file to the internal list of input files that will be processed for OCR.
	 * @param f The inpute file to be added.
	 * @throws InputFileException If file could not be added or if file does not exist.
	 */
	public synchronized void addInputFile(File f) throws InputFileException {
		// Existence is checked before any listener is consulted.
		if ( !f.exists() ){
			throw new InputFileException(f, new FileNotFoundException(String.format("The file %s does not exist", f)));
		}
		try {
			// A listener vetoes by throwing. Its failure arrives wrapped in EventException and the
			// file is not added.
			fireEvent(BeanListener.class, "beforeFileAdded", new InputFileEvent(this,f,InputFileEvent.EVENT_TYPE_FILE_ADDED));
		} catch (EventException ex){
			
			throw new InputFileException(f, ex);
		}
		inputFiles.add(f);
		fireEvent(BeanListener.class, "afterFileAdded", new InputFileEvent(this, f, InputFileEvent.EVENT_TYPE_FILE_ADDED));
		
	}
	
	/**
	 * Removes a file that has been previously added using {@link addInputFile(java.io.File) }
	 * @param f The version of a file to be removed.  This does NOT need to be the exact same instance previously passed
	 * to addInputFile(); however, it must have the same absolute path.
	 * @throws InputFileException If the file could not be removed.
	 */
	public synchronized void removeInputFile(File f) throws InputFileException {
		try {
			fireEvent(BeanListener.class, "beforeFileRemoved", new InputFileEvent(this,f,InputFileEvent.EVENT_TYPE_FILE_REMOVED));
		} catch (EventException ex){
			throw new InputFileException(f, ex.getCause());
		}
		// Matching uses File.equals on the pathname. If nothing matches, the list is unchanged but
		// afterFileRemoved still fires.
		inputFiles.remove(f);
		fireEvent(BeanListener.class, "afterFileRemoved", new InputFileEvent(this,f,InputFileEvent.EVENT_TYPE_FILE_REMOVED));
	}
	
	/**
	 * Interface for listening to CALBEVEXBean events.
	 */
	static public interface BeanListener extends EventListener {
	
		/**
		 * Event is fired immediately prior to adding a file.  If listener throws an InputFileException
		 * the file will not be added.  The file can be obtained by calling event.getFile().
		 * @param evt
		 * @throws InputFileException
		 */
		public void beforeFileAdded(InputFileEvent evt) throws InputFileException;
		
		/**
		 * Event is fired immediately following the adding of a file.
		 * @param evt
		 */
		public void afterFileAdded(InputFileEvent evt);
		
		/**
		 * Event is fired immediately prior to removing a file.  If listener throws an InputFileException,
		 * the file will not be removed.
		 * @param evt
		 * @throws InputFileException
		 */
		public void beforeFileRemoved(InputFileEvent evt) throws InputFileException;
		
		/**
		 * Event is fired immediately following the removal of a file.
		 * @param evt
		 */
		public void afterFileRemoved(InputFileEvent evt);
		
		/**
		 * Event is fired immediately prior to installing a language.
		 * @param e
		 * @throws LanguageInstallationException
		 */
		public void beforeInstallLanguagePack(LanguageInstallationEvent e) throws LanguageInstallationException;
		
		/**
		 * Event is fired immediately following a successful language installation.  This event will not be
		 * fired if an error occurs during language installation.
		 * @param e
		 */
		public void afterInstallLanguagePack(LanguageInstallationEvent e);
		
		/**
		 * Event is fired immediately prior to running language conversion process.  This process can be cancelled
		 * by throwing a ConversionException.
		 * @param evt
		 * @throws ConversionException
		 */
		public void beforeRunConversion(BeanEvent evt) throws ConversionException;
		
		/**
		 * Event is fired after OCR conversion process has finished.  This event is NOT fired if conversion failed.
		 * @param evt
		 */
		public void afterRunConversion(BeanEvent evt);
	}
	
	/**
	 * Adapter class for BeanListener interface.
	 */
	static public class BeanAdapter implements BeanListener {

		@Override
		public void beforeFileAdded(InputFileEvent evt) throws InputFileException {
			
		}

		@Override
		public void afterFileAdded(InputFileEvent evt) {
		
		}

		@Override
		public void beforeFileRemoved(InputFileEvent evt) throws InputFileException {
		
		}

		@Override
		public void afterFileRemoved(InputFileEvent evt) {
			
		}

		
		@Override
		public void beforeInstallLanguagePack(LanguageInstallationEvent e) throws LanguageInstallationException {
			
		}

		@Override
		public void afterInstallLanguagePack(LanguageInstallationEvent e) {
		
		}

		@Override
		public void beforeRunConversion(BeanEvent evt) throws ConversionException {
		
		}

		@Override
		public void afterRunConversion(BeanEvent evt) {
		
		}
		
	}
	
	/**
	 * Carries only the bean that fired it.
	 */
	static public class BeanEvent extends EventObject {
		public BeanEvent(CALBEVEXBean source){
			super(source);
		}
		
		public CALBEVEXBean getBean(){
			return (CALBEVEXBean)getSource();
		}
	}
	
	/**
	 * Returns the number of pages in a given file.  
	 * @param f
	 * @return The number of pages in this file.  This will return 1 if the file cannot be read.
	 */
	static public int countPages(File f){
		try {
			PDDocument doc = PDDocument.load(f);
			// Any failure to load or read the file, including any non-PDF such as an image, yields
			// 1 page below.
			try {
				return doc.getDocumentCatalog().getAllPages().size();
			} finally {
				doc.close();
			}
		} catch (Exception ex){
			return 1;
		}
	}
	
	/**
	 * The page count comes from countPages, so an unreadable or image file reports 1 page.
	 */
	public static FileMetaData getFileMetaDataForFile(File f){
		return new FileMetaData(f, countPages(f));
	}
	
	/**
	 * Returns a list of languages that are installed in the tessdata path.
	 * @return A map of language code (String) to language label (String).
	 * @throws java.io.IOException If the tessdata path has not been specified or  is invalid.
	 */
	public Map<String,String> getInstalledLanguages() throws IOException {
		if ( getTessDataPath() == null ){
			// Both this method and setLanguageCode fail while tessDataPath is unset.
			throw new ConfigurationException("tessDataPath", "Tesseract Data Path", "The Tesseract data path option is not set.  Please set this option and try again");
		}
		
		File tessData = new File(getTessDataPath());
		if ( !tessData.isDirectory() ){
			throw new IOException(String.format("The specified language data path %s is not a directory.", getTessDataPath()));
		}
		
		Map<String,String> out = new HashMap<String,String>();
		for ( File f : tessData.listFiles() ){
			if ( f.getName().endsWith(".traineddata") ){
				// The code is the name up to its first dot. "eng.traineddata" gives "eng" and
				// "chi_sim.traineddata" gives "chi_sim".
				String code = f.getName().substring(0, f.getName().indexOf("."));
				// Files whose code has no label in the bundle are left out of the result.
				if ( getLanguageLabels().containsKey(code) ){
					out.put(code, getLanguageLabels().get(code));
				}
			}
		}
		
		return out;
	}
	
	/**
	 * Installs a new language pack by copying it into the tessdata path.
	 * @param f Language pack file (***.traineddata)
	 * @throws java.io.IOException
	 * @throws LanguageInstallationException
	 */
	public synchronized void installLanguagePack(File f) throws IOException, LanguageInstallationException {
		
		if ( getTessDataPath() == null ){
			throw new ConfigurationException("tessDataPath", "Tesseract Data Path", "The Tesseract data path option is not set.  Please set this option and try again");
		}
		
		File tessData = new File(getTessDataPath());
		if ( !tessData.isDirectory() ){
			throw new IOException(String.format("The specified language data path %s is not a directory.", getTessDataPath()));
		}
		
		
		// All naming and code checks run before listeners are told, so a rejected file never fires
		// an event.
		if ( !f.getName().endsWith(".traineddata") ){
			throw new LanguageInstallationException("Failed to install language pack because the file was not named properly.  Language packs must end with '.traineddata'", f);
		}
		
		String code = f.getName().substring(0, f.getName().indexOf("."));
		
		String label = getLanguageLabels().get(code);
		if ( label == null ) {
			throw new LanguageInstallationException(String.format("Failed to install language pack because the code %s is not in the current list of valid language codes.", code), f);
		}
		
		
		
		File dest = new File(tessData, f.getName());
		LanguageInstallationEvent evt = new LanguageInstallationEvent(this, code, f, dest);
		try {
			fireEvent(BeanListener.class, "beforeInstallLanguagePack", evt);
		} catch (EventException ex){
			// Only a LanguageInstallationException from a listener stops the install. Other
			// listener failures are dropped and the copy goes ahead.
			if ( LanguageInstallationException.class.isAssignableFrom(ex.getCause().getClass()) ){
				throw (LanguageInstallationException)ex.getCause();
			}
		}
		
		// The copy replaces any existing file of the same name in tessData.
		this.copy(f, dest);
		
		fireEvent(BeanListener.class, "afterInstallLanguagePack", evt);
		
	}
	
	/**
	 * Copies one byte per read and write call. It always returns true, so failures show only as
	 * exceptions.
	 */
	private boolean copy(File src, File dest) throws FileNotFoundException, IOException {
		try (FileInputStream in = new FileInputStream(src); FileOutputStream out = new FileOutputStream(dest)) {
			int c;

			while ((c = in.read()) != -1)
			   out.write(c);
		}

		return true;
	}
	
	/**
	 * Calculates the output file that will be produced for the given input file.
	 * @param input
	 * @return The output File
	 */
	public synchronized File calculateOutputFile(File input){
		// The page suffix is added only when a partial range is chosen. Start 2 and end 5 on a
		// 10-page "scan.pdf" gives "scan.pdf.pp2-5.searchable.pdf". Start 1 with end at or past
		// the page count gives no suffix.
		String pageRange = "";
		// countPages loads the document on every call, and runConversion calls this method several
		// times per file.
		if ( !isDoAllPages() && ( countPages(input) > getEndPage() || getStartPage() > 1 ) ){
			pageRange = ".pp"+getStartPage()+"-"+getEndPage();
		}
		if ( isOutputFilesInSameFolderAsInputs() ){
			if ( getOutputFormat() == OUTPUT_FORMAT_PDF ){
				// The input's own extension is kept: "scan.pdf" becomes "scan.pdf.searchable.pdf"
				// or "scan.pdf.txt".
				return new File(input.getParentFile(), input.getName()+pageRange+".searchable.pdf");
			} else {
				return new File(input.getParentFile(), input.getName()+pageRange+".txt");
			}
		} else {
			// Thrown unchecked. Because runConversion calls this for every input before OCR
			// starts, a missing output directory fails the run up front.
			if ( getOutputDir() == null ){
				throw new ConfigurationException("outputDir", "Output Directory", "PDF OCR X is currently set to write converted files to a specified output directory, but none has been specified.  Either change settings to write to the same directory as the input file, or specify an output directory.");
			}
			
			if ( getOutputFormat() == OUTPUT_FORMAT_PDF ){
				return new File(getOutputDir(), input.getName()+pageRange+".searchable.pdf");
			} else {
				return new File(getOutputDir(), input.getName()+pageRange+".txt");
			}
		}
	}
	
	/**
	 * Returns true if the filetype is detected to be some sort of image,
	 * based on the file extension.
	 * @param f
	 * @return 
	 */
	public static boolean isImage(File f){
		// The file must also exist. The extension match ignores case.
		return f.exists() && f.getName().toLowerCase().matches(".*\\.(tif|tiff|gif|jpg|jpeg|png|bmp|jp2|pict|qtif|psd|sgi|tga)$");
		
	}
	
	public static boolean isPDF(File f){
		// Matches ".pdf" anywhere in the name, so "a.pdf.txt" also counts.
		return f.exists() && f.getName().toLowerCase().contains(".pdf");
	}
	
	/**
	 * Converts image to PDF.
	 * @param im
	 * @param pdf
	 * @throws IOException
	 */
	public void imageToPDF(File im, File pdf) throws IOException {
		imageToPDF(im, pdf, false);
	}
	
	/**
	 * Converts image to PDF.
	 * @param im The image file to be converted.
	 * @param pdf The target PDF.
	 * @param overwrite Set to true to overwrite existing PDF if it exists.
	 * @throws IOException 
	 */
	public void imageToPDF(File im, File pdf, boolean overwrite) throws IOException {
		
		if ( !isImage(im) ){
			throw new IllegalArgumentException("imageToPDF expects an image as the first argument");
		}
		
		// TargetFileExistsException is an IOException, so it passes through this method's throws
		// clause.
		if ( !overwrite && pdf.exists() ){
			throw new TargetFileExistsException(pdf, "Target PDF already exists, and overwrite not specified");
		}
		File sips = getSIPSPath();
		if ( sips == null ){
			throw new ConfigurationException("SIPSPath", "SIPS Path", "Please specify the path to SIPS in order to run conversion from image to PDF");
		}
		// Arguments are passed as an array, so paths with spaces need no quoting.
		Process p = Runtime.getRuntime().exec(new String[]{sips.getPath(), "-s", "format", "pdf", im.getPath(), "--out", pdf.getPath()});
		InputStream is1 = p.getErrorStream();
		InputStream is2 = p.getInputStream();
		int c;
		// The tool's output is echoed to standard output. The error stream is read to its end
		// first, then the normal output.
		while ( (c = is1.read()) >= 0 ){
			System.out.print((char)c);
		}
		while ( ( c = is2.read()) >= 0 ){
			System.out.print((char)c);
		}
		try {
			p.waitFor();
		} catch (InterruptedException ex){
			// Interruption while waiting is reported as an IOException.
			throw new IOException("Failed to run sips: "+ex.getMessage());
		}
	}
	
	/**
	 * Checks run in this order before any output is written: existing outputs not listed as
	 * overwritable, unsupported extensions, then listener veto. After that, a failing file does
	 * not stop the others. Status is 200 when all succeed, 201 when some fail and 500 when none
	 * succeed, which includes an empty input list.
	 */
	public synchronized ConversionEvent runConversion(List<File> overwritableFiles) throws ConversionException, IOException {
		
		ConversionEvent evt = new ConversionEvent(this, 200, "Conversion successful");
		
		
		if ( overwritableFiles == null ){
			overwritableFiles = new ArrayList<File>();
		}
		Map<File,File> alreadyExistingFiles = new HashMap<File,File>();
		for ( File f : getInputFiles()){
			File outputFile = calculateOutputFile(f);
			// contains() uses File.equals, so overwritable entries must have the same pathname
			// form that calculateOutputFile produces.
			if ( outputFile.exists() && !overwritableFiles.contains(outputFile) ){
				alreadyExistingFiles.put(f, outputFile);
			}
		}
		// All conflicts are gathered first, so the caller sees every existing output at once.
		if ( !alreadyExistingFiles.isEmpty() ) throw new OutputFilesAlreadyExistException(this,alreadyExistingFiles);
		
		List<File> invalidFiles = new ArrayList<File>();
		for ( File f : getInputFiles()){
			// Same extension list as isImage plus pdf, ignoring case. Existence is not rechecked
			// here.
			if ( !f.getName().toLowerCase().matches(".*\\.(pdf|tif|tiff|gif|jpg|jpeg|png|bmp|jp2|pict|qtif|psd|sgi|tga)$") ){
				invalidFiles.add(f);
			}
		}
		if ( !invalidFiles.isEmpty() ) throw new UnsupportedInputFilesException(this, invalidFiles);
		
		try {
			fireEvent(BeanListener.class, "beforeRunConversion", new BeanEvent(this));
		} catch (EventException ex){
			// If it is a conversion exception then we will rethrow it
			if ( ConversionException.class.isAssignableFrom(ex.getCause().getClass()) ){
				throw (ConversionException)ex.getCause();
			}
			
			// Any other listener failure is rethrown as is.
			throw ex;
		}
		
		int currFileIndex = 0;
		int fails=0;
		int successes=0;
		
		// Loop through all of the input files.
		for ( File f : this.getInputFiles() ){
			// Temporary images that each page is exported to before
			// Tesseract runs OCR on it one page at a time.
			File tempTif = File.createTempFile("calbevex-temp-tif",".tif",getTempDir());
			File tempPNG = File.createTempFile("calbevex-temp-png",".png", getTempDir());
			try {
				// The file index is 1-based for progress events.
				currFileIndex++;
				
				
				
				// If we're not processing all pages, then we need to check the file meta data to crop out
				// the desired page ranges.
				FileMetaData currFile = getFileMetaDataForFile(f);
				
				// Page indices are 0-based and inclusive.
				int pStart = 0;
				int pEnd = currFile.getNumPages()-1;
				
				// Now if we're not doing all pages, then alter pStart and pEnd accordingly
				if ( !isDoAllPages() ){
					// Start 3 and end 7 on a 5-page file give pStart 2 and pEnd 4. Only pEnd is
					// clamped, so a start past the last page leaves text mode with no pages to
					// process.
					pStart = getStartPage()-1;
					pEnd = Math.min(pEnd, getEndPage()-1);
				}
				
				if ( this.getOutputFormat() == OUTPUT_FORMAT_PDF ){
					
					// We're running PDF mode.  In pdf mode the wrap mode doesn't mean anything
					// so we'll just ignore it.
					
					
					final SearchablePDF pdf = new SearchablePDF(f,getLanguageCode());
					// The anonymous listener below can only capture final locals.
					final int finalCurrFileIndex = currFileIndex;
					final int finalPStart = pStart;
					final int finalPEnd = pEnd;
					pdf.addPropertyChangeListener(new PropertyChangeListener(){
						public void propertyChange(PropertyChangeEvent evt) {
							// Progress pages here are reported 1-based.
							fireEvent(ProgressListener.class, "updateProgress", new ProgressEvent(CALBEVEXBean.this, finalCurrFileIndex, getInputFiles().size(), pdf.getProgressCurrentPage()+1, pdf.getProgressEndPage()+1));
						}
					});
					pdf.runOCR(pStart, pEnd);
					pdf.save(this.calculateOutputFile(f));
				} else {
					// The output file is created, replacing any earlier one, before the first page
					// is OCR'd.
					BufferedWriter out = new BufferedWriter(
							new OutputStreamWriter(
								new FileOutputStream(calculateOutputFile(f)), "UTF-8"
							)
					);
					
					ScoobyView sv = new ScoobyView();
					
					// The writer is closed, and what was written flushed, even if a page fails.
					try {
						for ( int i=pStart; i<=pEnd; i++){
							List<File> inputImages = new ArrayList<File>();
							if ( isMultiColumn() ){
								// We're running a multicolumn scan.  This means
								// that we need to divide the scan up into sections.
								sv.exportPageToPNG(f,tempPNG, i, 300);
								// Each section comes back as a separate image path and is deleted once
								// OCR'd.
								String[] parts = OCRImage.convertImageToSections(tempPNG.getPath());
								for ( int j=0; j<parts.length; j++){
									inputImages.add(new File(parts[j]));
								}
							
							
							} else {
						
						
								// This is a one-column scan.  We just need to
								// run OCR on the entire page.
								sv.exportPageToTiff(f,tempTif,i,300);
								inputImages.add(tempTif);
							}
						
							// Parse and write out the text from each of the input images.
							for ( File im : inputImages ){
								TesseractWrapper tw = new TesseractWrapper(im.getPath(), this.getLanguageCode());
								String append = tw.getText();
								if ( getWrap() == CALBEVEXBean.WRAP_SOFT ){
									// A newline after a letter, digit or comma becomes a space. "end
									// of\nline" becomes "end of line", while "end.\nNext" is kept.
									// "a\n\nb" becomes "a \nb", so paragraph breaks survive as single
									// newlines.
									append = append.replaceAll("([a-zA-Z0-9,])\\n", "$1 ");

								}
								out.write(append,0,append.length());
								// Each image's text is followed by a line break, so the sections of
								// one page end up on separate lines.
								out.newLine();
								// The shared temporary images are reused for every page and removed in
								// finally. Only section images are deleted here.
								if ( !im.equals(tempTif) && !im.equals(tempPNG) ){
									im.delete();
								}
							}
							
							// Here the page values are the 0-based indices, while PDF mode reports
							// them plus one.
							this.fireEvent(ProgressListener.class, "updateProgress", new ProgressEvent(this, currFileIndex, getInputFiles().size(), i, pEnd));
							
						}
					
					} finally {
						out.close();
					}
					
				}
				
				
				
				
				ConversionEvent.FileConversionResult fileResult = evt.newFileConversionResult(f,this.calculateOutputFile(f));
				
				// Result pages are converted back to 1-based.
				fileResult.setStartPage(pStart + 1);
				fileResult.setEndPage(pEnd + 1);
				
				evt.addResult(fileResult);
				successes++;
			} catch (Exception ex){
				fails++;
				
				// The failure is recorded against this file and the loop moves on to the next
				// input.
				ConversionEvent.FileConversionResult fileResult = evt.newFileConversionResult(f,this.calculateOutputFile(f));
				fileResult.setError(ex);
				evt.addResult(fileResult);
				// 201 marks a partial failure. It is replaced by 500 below if no file succeeded.
				evt.setStatus(201);
			} finally {
				// Runs whether the file succeeded or failed, so the temporary images never outlive
				// their input file.
				if ( tempTif.exists() ){
					tempTif.delete();
				}
				if ( tempPNG.exists() ){
					tempPNG.delete();
				}
			}
			
		}
		
		// This is also reached with an empty input list.
		if ( successes == 0 ){
			evt.setStatus(500);
		} else {
			fireEvent(BeanListener.class, "afterRunConversion", new BeanEvent(this));
		}
		
		return evt;
		
	}
	
	public static interface ConversionCallback {
		public void conversionComplete(ConversionEvent evt);
		public void handleException(Exception ex);
		
		
	}
	
	public static class ConversionCallbackAdapter implements ConversionCallback {

		public void conversionComplete(ConversionEvent evt) {
		
		}

		public void handleException(Exception ex) {
			// Callers of runConversionAsync must override this, or a conversion failure is thrown
			// again on the worker thread.
			throw new UnsupportedOperationException("Not supported yet.");
		}
		
	}
	
	/**
	 * Starts a new thread per call. runConversion is synchronized, so concurrent runs and
	 * synchronized setters wait for each other. Callbacks run on that worker thread.
	 */
	public void runConversionAsync(final List<File> overwritableFiles, final ConversionCallback callback) {
		Thread t = new Thread(new Runnable(){
			public void run() {
				try {
					ConversionEvent result = runConversion(overwritableFiles);
					// If conversionComplete itself throws, handleException receives that exception
					// too.
					callback.conversionComplete(result);
				} catch (Exception ex){
					callback.handleException(ex);
				}
			}
		});
		
		
		t.start();
	}
	
	
	static public interface ProgressListener extends EventListener {
		public void updateProgress(ProgressEvent evt);
	}
	
	static public class ProgressAdapter implements ProgressListener {

		public void updateProgress(ProgressEvent evt) {
			
		}
		
	}
	
	
	/**
	 * Gets the "doAllPages" flag.  This is true by default.  In which case the 
	 * pages start from the beginning to the end of the document.  Otherwise
	 * only the pages specified via setStartPage() and setEndPage() are
	 * processed.
	 * @return <p>true if all pages in the document should be OCR'd.</p>
	 * @see #setDoAllPages(boolean) 
	 * @see #setStartPage(int) 
	 * @see #setEndPage(int) 
	 * 
	 */
	public boolean isDoAllPages(){
		return getBoolean("doAllPages");
	}
	
	
	/**
	 * Sets the "doAllPages" flag.  The default is true
	 * @param doAllPages Set to true to OCR all pages (default).
	 */
	public synchronized void setDoAllPages(boolean doAllPages) throws PropertyVetoException {
		setConstrained("doAllPages", doAllPages);
	}
	
	/**
	 * Gets the directory where temporary files will be created during OCR.  e.g. temporary
	 * PNG files.
	 * @return The directory for temporary files.
	 */
	public File getTempDir(){
		return (File)get("tempDir");
	}
	
	/**
	 * @see getTempDir()
	 * @param tempDir
	 * @throws PropertyVetoException 
	 */
	public synchronized void setTempDir(File tempDir) throws PropertyVetoException {
		// A missing directory is vetoed directly, before any listener is asked.
		if ( !tempDir.exists() || !tempDir.isDirectory() ){
			PropertyChangeEvent evt = new PropertyChangeEvent(this, "tempDir", get("tempDir"), tempDir);
			throw new PropertyVetoException(String.format("Directory %s does not exist.", tempDir), evt);
		}
		setConstrained("tempDir", tempDir);
	}
	
	public File getOutputDir(){
		return (File)get("outputDir");
	}

	public void setOutputDir(File outputDir) throws PropertyVetoException {
		// Same rule as tempDir: the directory must already exist.
		if ( !outputDir.exists() || !outputDir.isDirectory() ){
			PropertyChangeEvent evt = new PropertyChangeEvent(this, "outputDir", get("outputDir"), outputDir);
			throw new PropertyVetoException(String.format("Directory %s does not exist.", outputDir), evt);
		}
		setConstrained("outputDir", outputDir);
	}
	
	/**
	 * Returns a flag indicating whether output files should be placed in the same directory
	 * as the input files.
	 * 
	 * If false, then an output directory should be set as well using {@link setOutputDir(java.io.File) }.
	 * @return 
	 */
	public boolean isOutputFilesInSameFolderAsInputs() {
		return getBoolean("outputFilesInSameFolderAsInputs");
	}

	/**
	 * @see #isOutputFilesInSameFolderAsInputs() 
	 * @param outputFilesInSameFolderAsInputs
	 * @throws PropertyVetoException 
	 */
	public void setOutputFilesInSameFolderAsInputs(boolean outputFilesInSameFolderAsInputs) throws PropertyVetoException {
		setConstrained("outputFilesInSameFolderAsInputs", outputFilesInSameFolderAsInputs);
	}
	
	
	
}

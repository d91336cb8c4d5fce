/*
 * Runs the Tesseract command-line program on one image and returns its plain-text or hOCR output.
 * Static state holds the executable path, the process environment and default config options
 * shared by all instances. The path and environment are worked out on first use and then cached.
 * An instance copies the defaults at construction. getText then writes an in-memory image to a
 * temporary TIFF when no path is given, writes the options to a temporary config file when hOCR is
 * on, runs the process, waits while draining its streams, and reads the file Tesseract produced.
 * getHOCRDocument calls getText with hOCR forced on and parses the result.
 */
package ca.weblite.ocr;

import ca.weblite.util.IOUtils;
import ca.weblite.util.StreamGobbler;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.imageio.spi.IIORegistry;

import uk.co.mmscomputing.imageio.tiff.TIFFImageReaderSpi;
import uk.co.mmscomputing.imageio.tiff.TIFFImageWriterSpi;

public class TesseractWrapper {
    private static Map<String,String> defaultConfigOptions;
    static String tesseractCMD=null;
    static String[] tesseractENV=null;
    /**
     * Diagnostic switch, also read by SearchablePDF. When set, it adds console output and makes
     * getTesseractENV replace the computed environment with a fixed one.
     */
    static boolean test = false;
    static {
        // Registers TIFF reader and writer providers with ImageIO, which getText relies on to
        // write "tiff".
        IIORegistry registry = IIORegistry.getDefaultInstance();
        registry.registerServiceProvider(new TIFFImageReaderSpi());
        registry.registerServiceProvider(new TIFFImageWriterSpi());
    }
    
    /**
     * Created on first use. Instances copy this map when they are constructed, so later changes
     * reach only wrappers built afterward.
     */
    public static Map<String,String> getDefaultConfigOptions(){
        if ( defaultConfigOptions == null ){
            defaultConfigOptions = new HashMap<String,String>();
        }
        return defaultConfigOptions;
    }
    
    public static void setDefaultConfigOption(String key, String value){
        getDefaultConfigOptions().put(key, value);
    }
    
    public static void removeDefaultConfigOption(String key){
        getDefaultConfigOptions().remove(key);
    }
    
    public static void setTesseractCMD(String cmd){
        tesseractCMD = cmd;
    }
    
    /**
     * Lookup order: the cached value, then TESSERACT_PATH from the config bundle, then a built-in
     * path. Any bundle error is swallowed so the fallback applies, and a path that does not exist
     * raises a RuntimeException.
     */
    public static String getTesseractCMD(){
        if ( tesseractCMD == null ){
            try {
                ResourceBundle rb = ResourceBundle.getBundle("config");
                tesseractCMD = rb.getString("TESSERACT_PATH");
                if ( tesseractCMD != null ){
                    tesseractCMD = IOUtils.canonizePath(tesseractCMD);
                }
            } catch (Exception ex){}
            
            if ( tesseractCMD == null ){
                String basePath = "/Users/jdoe/NetBeansProjects/CALBEVEXApp/Resources";
                String tessPath = basePath + "/tesseract-ocr";
                String tess = tessPath+ "/bin/tesseract";
                tesseractCMD = tess;
            }
            File f = new File(tesseractCMD);
            if ( !f.exists() ){
                throw new RuntimeException("Tesseract cannot be found.  Path specified was "+tesseractCMD);
            }
        }
        return tesseractCMD;
    }
    
    public static void setTesseractENV(String[] env){
        tesseractENV = env;
    }
    
    /**
     * Reads TESSERACT_ENV_1 to TESSERACT_ENV_9 from the config bundle, each a NAME=value string,
     * and skips any that are missing. A tessdata.prefix system property replaces any
     * TESSDATA_PREFIX entry, or is appended when none was listed. For example, entries 1 and 3
     * plus the property give three variables.
     */
    public static String[] getTesseractENV(){
        System.out.println("Getting Tesseract Environment");
        if ( tesseractENV == null ){
            List<String> env = new ArrayList<String>();
            String tessDataPrefix = System.getProperty("tessdata.prefix");
            boolean tessDataPrefixSet = false;
            try {
                
                System.out.println("Getting the config from the resource bundle.");
                ResourceBundle rb = ResourceBundle.getBundle("config");
                for ( int i=1; i<10; i++){
                    String key = "TESSERACT_ENV_"+i;
                    System.out.println("Checking for key "+key);
                    
                    try {
                        String val = IOUtils.canonizeEnvironmentVariable(rb.getString(key));
                        System.out.println("Found val: "+val);
                        if ( tessDataPrefix != null ){
                            if ( val.startsWith("TESSDATA_PREFIX") ){
                                val = "TESSDATA_PREFIX="+tessDataPrefix;
                                tessDataPrefixSet = true;
                            }
                        }
                        System.out.println("ENV: "+val);
                        env.add(val);
                    } catch (MissingResourceException ex){
                        System.out.println("No config properties found");
                    }
                }
            } catch (Exception ex){
                System.out.println("An exception occurred in checking the tesseract environment: "+ex.getMessage());
                ex.printStackTrace(System.err);
            }
            
            // With no bundle entries the property is dropped, which leaves an empty array so
            // getText starts Tesseract with the parent's environment.
            if ( tessDataPrefix != null && !tessDataPrefixSet ){
                if ( !env.isEmpty() ){
                    env.add("TESSDATA_PREFIX="+tessDataPrefix);
                }
            }
            tesseractENV = new String[env.size()];
            for ( int i=0; i<env.size(); i++){
                tesseractENV[i] = env.get(i);
            }
            
            // In test mode the computed array is thrown away in favour of fixed library and
            // tessdata settings, and that array is what gets cached.
            if ( test ){
                String basePath = "/Users/jdoe/NetBeansProjects/CALBEVEXApp/Resources";
                String tessPath = basePath + "/tesseract-ocr";
                if ( tessDataPrefix == null ){
                    tessDataPrefix = tessPath+"/share/";
                }
                tesseractENV = new String[]{
                    "DYLD_LIBRARY_PATH="+tessPath+"/lib:"+basePath+"/lib",
                    "TESSDATA_PREFIX="+tessDataPrefix,
                    "LD_LIBRARY_PATH="+tessPath+"/lib:"+basePath+"/lib:$LD_LIBRARY_PATH"
                };
            }
        }
        return tesseractENV;
    }
    
    /**
     * The image source is either inputImage or inputImagePath, and each setter clears the other.
     * outputFilePath is set by getText on each run.
     */
    String lang, inputImagePath, outputFilePath;
    Image inputImage;
    Map<String,String> configOptions;
    /**
     * Temporary file holding configOptions. It is written on first use and deleted when an option
     * changes.
     */
    File configFile;
    public TesseractWrapper(Image inputImage, String lang){
        this.lang = lang;
        this.inputImage = inputImage;
        this.configOptions = new HashMap<String,String>();
        this.configOptions.putAll(TesseractWrapper.getDefaultConfigOptions());
        
    }
    
    private File getConfigFile(){
        if ( this.configFile == null ){
            try {
                this.configFile = createConfigFile(this.configOptions);
                
            } catch (IOException ioe){
                ioe.printStackTrace(System.err);
                throw new RuntimeException(ioe.getMessage());
            }
        }
        return this.configFile;
    }
    
    private void setConfigFile(File f){
        this.configFile = f;
    }
    
    public TesseractWrapper(String inputImagePath, String lang){
        this.lang = lang;
        this.inputImagePath = inputImagePath;
        this.configOptions = new HashMap<String,String>();
        this.configOptions.putAll(TesseractWrapper.getDefaultConfigOptions());
    }
    
    /**
     * A null-aware comparison means only a real change updates the map and drops the cached config
     * file, so the next getCommand writes a fresh one.
     */
    public void setConfigOption(String key, String value){
        String curr = this.configOptions.get(key);
        if ( curr != null ? !curr.equals(value) : value != null ){
            this.configOptions.put(key, value);
            if ( this.configFile != null ){
                this.configFile.delete();
            }
            this.configFile = null;
        }
    }
    
    public String getConfigOption(String key){
        return this.configOptions.get(key);
    }
    
    /**
     * This one option both asks Tesseract for hOCR and decides whether getCommand passes the
     * config file at all.
     */
    public void setOutputHOCR(boolean b){
        if ( b ){
            this.setConfigOption("tessedit_create_hocr", "TRUE");
        } else {
            this.setConfigOption("tessedit_create_hocr", "FALSE");
        }
    }
    
    public boolean isOutputHOCR(){
        String hocr = this.configOptions.get("tessedit_create_hocr");
        return "TRUE".equals(hocr);
    }
    
    public void setLang(String lang){
        this.lang = lang;
    }
    
    public String getLang(){
        return this.lang;
    }
    
    /**
     * Setting a new image clears any path, so getText will write the image to a temporary TIFF.
     */
    public void setInputImage(Image im){
        if ( im != this.inputImage ){
            if ( this.inputImagePath != null ){
                this.inputImagePath = null;
            }
            this.inputImage = im;
            
        }
    }
    
    
    public Image getInputImage(){
        return this.inputImage;
    }
    
    public String getInputImagePath(){
        return this.inputImagePath;
    }
    
    public void setInputImagePath(String path){
        if ( path == null ? this.inputImagePath != null : !path.equals(this.inputImagePath) ){
            if ( this.inputImage != null ){
                this.inputImage = null;
            }
            this.inputImagePath = path;
        }
    }
    
    private String quote_shell(String cmd){
        return "'"+cmd.replace("'", "'\\''")+"'";
    }
    
    /**
     * The config file is passed only in hOCR mode, so plain-text runs ignore every config option.
     * Each argument is a separate array element for exec, so paths with spaces need no quoting.
     */
    protected String[] getCommand(){
        String[] out;
        if ( this.isOutputHOCR() ){
            out = new String[]{
              getTesseractCMD(), this.inputImagePath, this.outputFilePath, "-l", this.lang, this.getConfigFile().getPath()  
            };
        } else {
            out = new String[]{
              getTesseractCMD(), this.inputImagePath, this.outputFilePath, "-l", this.lang   
            };
        }
        return out;
    }
    
    private static File createConfigFile(Map<String,String> options) throws IOException {
        File f = File.createTempFile("tesseract-config", ".conf");
        writeConfigFile(f, options);
        return f;
        
    }
    
    /**
     * Each option becomes one "key value" line, ending with the platform line separator.
     */
    private static void writeConfigFile(File f, Map<String,String> options) throws IOException {
        String sep = System.getProperty("line.separator");
        StringBuilder sb = new StringBuilder();
        for ( Map.Entry e : options.entrySet() ){
            sb.append(e.getKey()).append(" ").append(e.getValue()).append(sep);
        }
        BufferedWriter out = new BufferedWriter(new FileWriter(f));
        out.write(sb.toString());
        out.close();
    }
    
    
    
    /**
     * The hOCR flag is forced on for this call and restored afterwards. When it was off, each call
     * therefore writes a new config file and then drops it.
     */
    public HOCRDocument getHOCRDocument() throws IOException {
        boolean isHOCR = this.isOutputHOCR();
        this.setOutputHOCR(true);
        String text = getText();
        
        // Escape angle brackets inside word spans so the hOCR output parses as XML
        StringBuffer resultString = new StringBuffer();
        try {
            // The lazy .*? stops at the first closing span, so only one word's inner text is
            // captured. For example, a word a<b becomes a&lt;b while its tags stay intact.
            Pattern regex = Pattern.compile("(<span [^>]*class='ocrx_word'[^>]*>)(.*?)(</span>)");
            Matcher regexMatcher = regex.matcher(text);
            while (regexMatcher.find()) {
                // quoteReplacement stops any $ or backslash in a recognized word from being read
                // as a group reference.
                regexMatcher.appendReplacement(resultString, Matcher.quoteReplacement(regexMatcher.group(1)+regexMatcher.group(2).replace("<", "&lt;").replace(">", "&gt;") + regexMatcher.group(3)));
            }
            regexMatcher.appendTail(resultString);
        } catch (Exception ex){
            // If the escaping fails for any reason, the raw text is parsed instead.
            resultString = new StringBuffer(text);
        }
        
        
        HOCRDocument d = new HOCRDocument(resultString.toString());
        this.setOutputHOCR(isHOCR);
        return d;
        
    }
    
    /**
     * Tesseract receives the temporary file's path as its output base, and the actual result is
     * read from that base path plus ".hocr" (".html" before Tesseract 3.03) or ".txt".
     */
    public String getText() throws IOException {
        // createTempFile supplies a unique base name. The file itself is only a placeholder and is
        // deleted once Tesseract's own output has been found.
        File outFile = File.createTempFile("tesseract-out", ".txt");
        this.outputFilePath = outFile.getPath();
        File inFile = null;
        if ( this.inputImagePath == null ){
            // An in-memory image is written to a TIFF first. inputImagePath points at this file
            // for the run only, and is cleared when the file is deleted, so a later run writes
            // the image again.
            inFile = File.createTempFile("tesseract-in", ".tif");
            inFile.deleteOnExit();
            
            // The image is filled with white before drawing, so transparent pixels in the source
            // come out white in the TIFF.
            BufferedImage im = new BufferedImage(inputImage.getWidth(null), inputImage.getHeight(null), BufferedImage.TYPE_INT_ARGB);
            Graphics g = im.getGraphics();
            try {
                g.setColor(Color.white);
                g.fillRect(0, 0, inputImage.getWidth(null), inputImage.getHeight(null));
                g.drawImage(inputImage, 0, 0, null);
            } finally {
                g.dispose();
            }
            
            ImageIO.write(im, "tiff", inFile);
            this.inputImagePath = inFile.getPath();
        }
        String[] env = getTesseractENV();
        if ( test ){
            System.out.println("Starting tesseract");
        }
        Process p;
        // An empty array passed to exec would start Tesseract with no variables at all, so in that
        // case the parent's environment is inherited instead.
        if ( env.length > 0 ){
            p = Runtime.getRuntime().exec(this.getCommand(), env);
        } else {
            p = Runtime.getRuntime().exec(this.getCommand());
        }
        
        
        // Both streams are drained on their own threads so Tesseract cannot block on a full pipe
        // before waitFor returns.
        InputStream is1 = p.getErrorStream();
        InputStream is2 = p.getInputStream();
        StreamGobbler g1 = new StreamGobbler(is1, "error");
        StreamGobbler g2 = new StreamGobbler(is2, "output");
        g1.start();
        g2.start();
        try {
            p.waitFor();
        } catch (InterruptedException ex) {
            // An interruption while waiting is reported as an IOException.
            throw new IOException("Failed to run tesseract: "+ex.getMessage());
        }
        if ( test ){
            System.out.println("Ending tesseract");
        }
        // Tesseract appends its own extension to the output base path
        File outFile2;
        if ( this.isOutputHOCR() ){
            outFile2 = new File(outFile.getPath()+".hocr");
            if ( !outFile2.exists() ){
                outFile2 = new File(outFile.getPath()+".html");
            }
        } else {
            outFile2 = new File(outFile.getPath()+".txt");
        }
        outFile.delete();
        outFile = outFile2;
        Scanner scanner = new Scanner(outFile, "UTF-8");
        StringBuilder text = new StringBuilder();
        String sep = System.getProperty("line.separator");
        // Lines are joined with the platform separator and no trailing separator, and the result
        // is then trimmed.
        while(scanner.hasNextLine()) {
            text.append(scanner.nextLine());
            if( scanner.hasNextLine()) {
                text.append(sep);
            }
        }
        scanner.close();
        String out = text.toString().trim();
        outFile.delete();
        if ( inFile != null ){
            inFile.delete();
            this.inputImagePath = null;
        }
        return out;
    }
    
    /**
     * Manual check: sets a fixed executable and environment, draws "Hello World" into a 600 x 300
     * image, and runs plain-text OCR on it. The returned text is not used.
     */
    public static void main(String[] args){
        String basePath = "/Volumes/PDF OCR XBuild/PDF OCR X.app/Contents/Resources";
        String tessPath = basePath + "/tesseract-ocr";
        String tess = tessPath+ "/bin/tesseract";
        
        
        String[] env = new String[]{
            "DYLD_LIBRARY_PATH="+tessPath+"/lib:"+basePath+"/lib",
            "TESSDATA_PREFIX="+tessPath+"/share/",
            "LD_LIBRARY_PATH="+tessPath+"/lib:"+basePath+"/lib:$LD_LIBRARY_PATH"
        };
        
        setTesseractCMD(tess);
        setTesseractENV(env);
        
        
        BufferedImage im = new BufferedImage(600, 300, BufferedImage.TYPE_INT_ARGB);
        Graphics g = im.getGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, im.getWidth(), im.getHeight());
        g.setColor(Color.black);
        
        Font font = new Font("Arial", Font.PLAIN, 50);
        g.setFont(font);
        g.drawString("Hello World", 10, 150);
        
        TesseractWrapper w = new TesseractWrapper(im, "eng");
        
        
        try {
            w.getText();
          
        } catch (IOException ioe){
            ioe.printStackTrace(System.err);
        }
        
    }
    
}

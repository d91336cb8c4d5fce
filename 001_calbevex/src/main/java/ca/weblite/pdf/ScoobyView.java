/*
 * Renders PDF pages by running an external converter whose executable path is resolved once and
 * cached in a static field. exportPageToTiff calls that converter directly. exportPageToPNG has it
 * write a TIFF and then has sips turn that TIFF into PNG. getPageAsImage builds on exportPageToPNG
 * and a temporary file to return a page as an in-memory image. getScale is independent and caps a
 * resolution ratio so that scaled output stays within MAX_WIDTH by MAX_HEIGHT.
 */
package ca.weblite.pdf;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ResourceBundle;

import javax.imageio.ImageIO;

public class ScoobyView {
    /**
     * Shared by every instance; stays null until setPath or the first getPath call fills it.
     */
    static String PATH = null;
    public static int MAX_WIDTH = 4500, MAX_HEIGHT=4500;
    
    /**
     * Calling this before getPath skips the bundle lookup and the existence check, because getPath
     * returns any non-null value as is.
     */
    public static void setPath(String path){
        PATH = path;
    }
    
    public static String getPath(){
        // Resolution runs only while PATH is null, so the first successful call fixes the path for
        // the rest of the process.
        if ( PATH == null ){
            try {
            // A missing bundle or key throws here and is swallowed, leaving PATH null so the
            // fallback below applies.
            ResourceBundle rb = ResourceBundle.getBundle("config");
            PATH = rb.getString("SCOOBYVIEW_PATH");
            } catch ( Exception ex){
                
            }
            if ( PATH == null ){
                PATH = "/Users/exampleuser/NetBeansProjects/CALBEVEXApp/Resources/ScoobyView";
            }
            
            File f = new File(PATH);
            try {
                // If canonicalization fails, PATH keeps the uncanonicalized value and the
                // existence check still runs on it.
                f = f.getCanonicalFile();
                PATH = f.getCanonicalPath();
            } catch (IOException ex) {
                ;
            }
            if ( !f.exists() ){
                throw new RuntimeException("ScoobyView cannot be found.  Path specified: "+PATH);
            }
        }
        return PATH;
    }
	
	public void exportPageToTiff(File pdf, File tiffFile, int page, int resolution) throws IOException {
		// Arguments are passed as an array, so paths containing spaces reach the converter as
		// single arguments; an interrupted wait is rethrown as IOException.
		Process p = Runtime.getRuntime().exec(new String[]{getPath(), "convert", pdf.getPath(), tiffFile.getPath(), ""+page, ""+resolution});
		try {
			p.waitFor();
		} catch (InterruptedException ex) {
			throw new IOException(ex.getMessage());
		}
	}
    
    public void exportPageToPNG(File pdf, File png, int page, int resolution) throws IOException {
        // The intermediate TIFF sits beside the target PNG, named after it with ".tiff" appended.
        File tiffFile = new File(png.getPath()+".tiff");
        Process p = Runtime.getRuntime().exec(new String[]{getPath(), "convert", pdf.getPath(), tiffFile.getPath(), ""+page, ""+resolution});
        try {
            p.waitFor();
        } catch (InterruptedException ex) {
            throw new IOException(ex.getMessage());
        }
        // This second step runs only after the converter has finished writing the TIFF.
        p = Runtime.getRuntime().exec(new String[]{"/usr/bin/sips", "-s", "format", "png", tiffFile.getPath(), "--out", png.getPath()});
        try {
            p.waitFor();
        } catch (InterruptedException ex) {
            throw new IOException(ex.getMessage());
        } finally {
            // The TIFF is removed once sips has run.
            tiffFile.delete();
        }
        
    }
    
    public BufferedImage getPageAsImage(File pdf, int page, int resolution) throws IOException {
        // ImageIO.read returns null when no reader can decode the file, which the check below
        // turns into an IOException.
        final File png = File.createTempFile("tempPNG", ".png");
        BufferedImage out;
        try {
            exportPageToPNG(pdf, png, page, resolution);
            out = ImageIO.read(png);
        } finally {
            png.delete();
        }
        if ( out == null ){
            throw new IOException("Failed to export page "+page+" of "+pdf);
        }
        
        // Drawing the decoded page onto a white-filled ARGB canvas makes any transparent pixels
        // white.
        BufferedImage n = new BufferedImage( out.getWidth(), out.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics g = n.getGraphics();
        try {
			g.setColor(Color.white);
			g.fillRect(0, 0, out.getWidth(), out.getHeight());        
            g.drawImage(out, 0, 0, null);
        } finally {
            g.dispose();
        }
        return n;
    }
    
    public static double getScale(Dimension sourceDimension, double sourceResolution, double targetResolution) {
        double maxScale = Math.min(
                (double)MAX_WIDTH/sourceDimension.width, 
                (double)MAX_HEIGHT/sourceDimension.height
        );
        // Example: a 1000x2000 source gives maxScale min(4.5, 2.25) = 2.25, and 72 to 300 dpi
        // would need 4.17, so 2.25 is returned.
        return Math.min(targetResolution/sourceResolution, maxScale);
    }
}

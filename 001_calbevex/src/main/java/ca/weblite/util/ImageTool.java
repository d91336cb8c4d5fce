/*
 * Reads an image file's width and height through every ImageIO reader that accepts its stream. The
 * stream is closed in a finally block whether or not a size is found.
 */
package ca.weblite.util;

import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public class ImageTool {
	
	
    public static Dimension getImageSize(File img) throws IOException {
        // Fails early with an IOException for missing paths and directories instead of leaving
        // that to ImageIO.
        if ( !img.isFile() ){
            throw new IOException("Image "+img+" does not exist");
        }
        
        ImageReader reader = null;
        ImageInputStream in = ImageIO.createImageInputStream(img);
        
        try {
            Dimension d = null;
            // Every matching reader is tried from the start of the file, and the last one's size
            // wins. getMinIndex selects the first image in the file.
            for ( Iterator< ImageReader > it = ImageIO.getImageReaders(in); it.hasNext();){
                reader = it.next();
                // Rewinds the stream so that each reader starts from the beginning, even after an
                // earlier reader has consumed bytes.
                in.seek(0);
                reader.setInput(in);
                d = new Dimension(reader.getWidth(reader.getMinIndex()), reader.getHeight(reader.getMinIndex()));
            }
            
            // d stays null only when ImageIO offers no reader for the stream.
            if ( d == null ){
                throw new IOException("Could not find size for image "+img);
            }
            
            return d;
        } finally {
            in.close();
        }
    }
    
    
    
    
    /**
     * Prints the size of one fixed file to the console.
     */
    public static void main(String[] argv) throws IOException {
        System.out.println(ImageTool.getImageSize(new File("/Users/exampleuser/Downloads/fw4-jscooby.tif")));
    }
	
    
}

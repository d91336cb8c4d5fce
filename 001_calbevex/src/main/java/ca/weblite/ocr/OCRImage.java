package ca.weblite.ocr;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Splits a page image into its text columns.
 */
public class OCRImage {

    /**
     * Splits the image at its blank vertical gutters (blank strips at least 1/40 of the page
     * wide), writes each column to a temporary PNG and returns their paths left to right. The
     * caller deletes them. A page without a gutter gives one section.
     */
    public static String[] convertImageToSections(String imagePath) throws IOException {
        BufferedImage im = ImageIO.read(new File(imagePath));
        if ( im == null ){
            throw new IOException("Cannot read image "+imagePath);
        }
        int w = im.getWidth(), h = im.getHeight();
        boolean[] ink = new boolean[w];
        for ( int x=0; x<w; x++){
            for ( int y=0; y<h && !ink[x]; y++){
                int rgb = im.getRGB(x, y);
                // Ink means alpha above 127 and an R+G+B sum below 384, i.e. darker than mid-grey
                // on average. The loop stops at the first ink pixel of the column.
                ink[x] = (rgb>>>24) > 127 && ((rgb>>16&255)+(rgb>>8&255)+(rgb&255)) < 384;
            }
        }
        // Cuts go in the middle of each gutter that has ink on both sides.
        List<Integer> cuts = new ArrayList<Integer>();
        // Blank margins at the left and right edges stay with the outer sections. A page with no
        // ink gives one section.
        cuts.add(0);
        int lastInk = -1;
        for ( int x=0; x<w; x++){
            if ( ink[x] ){
                // Integer division sets the threshold: for a 1600 px page it is 40, so ink at
                // x=300 and then at x=400 gives a cut at 350.
                if ( lastInk >= 0 && x-lastInk > w/40 ){
                    cuts.add((lastInk+x)/2);
                }
                lastInk = x;
            }
        }
        cuts.add(w);
        String[] out = new String[cuts.size()-1];
        for ( int i=0; i<out.length; i++){
            File f = File.createTempFile("ocrimage-section-", ".png");
            // Each section keeps the full page height.
            ImageIO.write(im.getSubimage(cuts.get(i), 0, cuts.get(i+1)-cuts.get(i), h), "png", f);
            out[i] = f.getPath();
        }
        return out;
    }
}

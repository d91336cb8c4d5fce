/*
 * Makes a loaded PDF searchable by turning each page in a range into a TIFF image, running OCR on
 * that image through TesseractWrapper, and laying the recognized words over the matching page as
 * invisible text. runOCR drives the loop: for each page, ScoobyView exports the image, Tesseract
 * returns an hOCR document, and addText builds a one-page temporary PDF whose content stream
 * places each word at its scaled bounding box. Overlay then merges that page onto the real one.
 * The PDDocument held in pdf is shared by every step and is changed in place until save writes it
 * out. The progress setters fire bound property changes so listeners can follow the page being
 * processed.
 */
package ca.weblite.ocr;

import ca.weblite.pdf.ScoobyView;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.pdfbox.exceptions.COSVisitorException;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.PDExtendedGraphicsState;
import org.xml.sax.SAXException;

public class SearchablePDF {
    /**
     * Source file on disk. runOCR renders pages from this file rather than from the in-memory pdf,
     * so the page images show the file as it was loaded, without any text added since.
     */
    File file;
    /**
     * Document that receives the text overlays. It is opened in the constructor, changed by
     * addText, and closed only in finalize, because neither save nor runOCR closes it.
     */
    PDDocument pdf;
    /**
     * -1 means no OCR run has started yet. runOCR sets all three values before its first page.
     */
    int progressStartPage = -1, progressEndPage = -1, progressCurrentPage=-1;
    String lang = "eng";
    PropertyChangeSupport pcs = new PropertyChangeSupport(this);
    /**
     * Loads the whole PDF at once. An encrypted document is closed before the IOException is
     * thrown, so its handle is released. lang is passed to Tesseract as its -l language code.
     */
    public SearchablePDF(File src, String lang) throws IOException {
        file = src;
        pdf  = PDDocument.load(src.getPath());
        if ( pdf.isEncrypted()){
            pdf.close();
            throw new IOException("Cannot modify this PDF because it is encrypted.");
        }
        this.lang = lang;
    }
    
    @Override
    protected void finalize() throws Throwable {
        if ( pdf != null ){
            pdf.close();
        }
        super.finalize(); 
    }
    
    public void addPropertyChangeListener(PropertyChangeListener l){
        pcs.addPropertyChangeListener(l);
    }
    
    public void removePropertyChangeListener(PropertyChangeListener l){
        pcs.removePropertyChangeListener(l);
    }
    
    public int getProgressStartPage(){
        return progressStartPage;
    }
    
    public int getProgressEndPage(){
        return progressEndPage;
    }
    
    public int getProgressCurrentPage(){
        return progressCurrentPage;
    }
    
    /**
     * Like the other two setters, this fires an event only on a real change, under the same
     * property name as its getter.
     */
    public void setProgressStartPage(int value){
        if ( value != progressStartPage ){
            int old = progressStartPage;
            progressStartPage = value;
            pcs.firePropertyChange("progressStartPage", old, progressStartPage);
        }
    }
    
    public void setProgressEndPage(int value){
        if ( value != progressEndPage ){
            int old = progressEndPage;
            progressEndPage = value;
            pcs.firePropertyChange("progressEndPage", old, progressEndPage);
        }
    }
    
    public void setProgressCurrentPage(int value){
        if ( value != progressCurrentPage ){
            int old = progressCurrentPage;
            progressCurrentPage = value;
            pcs.firePropertyChange("progressCurrentPage", old, progressCurrentPage);
        }
    }
    
    /**
     * A PDFBox COSVisitorException is logged and rethrown unchecked, while an IOException
     * propagates unchanged. The document stays open after saving.
     */
    public void save(File path)  throws IOException { 
        try {
            pdf.save(path.getPath());
        } catch (COSVisitorException ex) {
            Logger.getLogger(SearchablePDF.class.getName()).log(Level.SEVERE, null, ex);
            throw new RuntimeException(ex.getMessage());
        }
        
    }
    
    /**
     * Pages startPage through endPage are handled inclusively and are zero-based, because addText
     * indexes getAllPages() directly. For example, runOCR(0, 5) handles six pages: the first loop
     * pass fires no event for page 0, since that value was already set, and then pages 1 to 5 each
     * fire one.
     */
    public void runOCR(int startPage, int endPage) throws IOException {
        this.setProgressStartPage(startPage);
        this.setProgressCurrentPage(startPage);
        this.setProgressEndPage(endPage);
        // One exporter is reused for every page in the range.
        ScoobyView sv = new ScoobyView();
        for ( int i=startPage; i<=endPage; i++){
            this.setProgressCurrentPage(i);
            // The temporary TIFF is deleted even if export, OCR or the overlay throws.
            File tiff = File.createTempFile("searchablepdf-", ".tif");
            try {
                // addText derives its scale from the crop box width over the hOCR page width, so
                // this resolution argument does not need to be repeated there.
                sv.exportPageToTiff(file, tiff, i, 300);
                // A new wrapper is made for each page because each wrapper is bound to one image
                // path.
                TesseractWrapper tess = new TesseractWrapper(tiff.getPath(), lang);
                HOCRDocument doc = tess.getHOCRDocument();
                addText(doc, i);
            } finally {
                tiff.delete();
            }
        }
    }
    
    
    /**
     * Draws every word of doc as invisible text onto the zero-based page of pdf. A blank page that
     * copies the original's boxes and rotation is built in a throwaway document, and the words are
     * written into it. Overlay then merges it onto the real page. tempDoc and the stream are
     * closed in finally whether or not an error occurs.
     */
    public void addText(HOCRDocument doc, int page){
        System.out.println("Adding text for document on page "+page);
        PDPageContentStream contentStream = null;
        PDDocument tempDoc = null;
        PDPage p = null;
        try {
            tempDoc = new PDDocument();
            // The anonymous object overrides equals to accept only OCRPage instances, and it is
            // handed to findElements as the match probe.
            List<HOCRDocument.OCRElement> hpages = doc.findElements(new Object(){
                @Override
                public boolean equals(Object o){
                    if ( o instanceof HOCRDocument.OCRPage ){
                        return true;
                    }
                    return false;
                }
            });
            
            // Without a page bounding box no scale can be computed, so an hOCR result with no page
            // fails the whole call.
            if ( hpages.isEmpty() ){
                throw new RuntimeException("The HOCRDocument didn't contain a page");
            }
            // Only the first OCR page is used, since each image holds one PDF page.
            HOCRDocument.OCRElement pelement = hpages.get(0);
            Rectangle2D pageBounds = pelement.getBBox().getBounds2D();
            if ( TesseractWrapper.test ){
                System.out.println("Page bounds: "+pageBounds);
            }
            
            // An index past the last page throws from the list's get.
            PDPage originalPage = (PDPage)pdf.getDocumentCatalog().getAllPages().get(page);
            // The overlay page shares the original's media box so that both coordinate systems
            // line up when they are merged.
            p = new PDPage(originalPage.getMediaBox());
            tempDoc.addPage(p);
            p.setResources(new PDResources());
            
            p.setArtBox(originalPage.getArtBox());
            p.setBleedBox(originalPage.getBleedBox());
            p.setCropBox(originalPage.getCropBox());
            p.setTrimBox(originalPage.getTrimBox());
            if ( originalPage.getRotation() != null ){
                p.setRotation( originalPage.getRotation());
            }
            PDRectangle pageSize = p.findCropBox();
            
            // This is the same rectangle as pageSize, since both come from findCropBox.
            PDRectangle cropBox = p.findCropBox();
            
            int rotation = p.findRotation();
            
            if ( TesseractWrapper.test ){
                System.out.println("Rotation: "+rotation);
                System.out.println("Media box: "+p.findMediaBox().createDimension());
                System.out.println("Crop box: "+p.findCropBox().createDimension());
                System.out.println("Crom Box dims: "+cropBox.getLowerLeftX()+","+cropBox.getLowerLeftY()+", "+cropBox.getUpperRightX()+","+cropBox.getUpperRightY());
                System.out.println("Bounds: ("+p.findMediaBox().getLowerLeftX()+", "+p.findMediaBox().getLowerLeftY()+"),("+p.findMediaBox().getUpperRightX()+","+p.findMediaBox().getUpperRightY()+")");
            }
            
            
            // Converts hOCR pixels to PDF units from the width ratio alone. For example, a crop
            // box 612 units wide and an image 2550 pixels wide give a scale of 0.24.
            double scale = cropBox.getWidth()/pageBounds.getWidth();
            if ( TesseractWrapper.test ){
                System.out.println("Scale X is "+ scale );
                System.out.println("Scale Y is "+(cropBox.getHeight()/pageBounds.getHeight()));
            }
              boolean rotated =  false;
            // Orientation of the OCR image differs from the PDF page
            if ( (pageSize.getWidth()-pageSize.getHeight())*(pageBounds.getWidth()-pageBounds.getHeight()) < 0  ){
              scale = pageSize.getWidth()/pageBounds.getHeight();
              if ( TesseractWrapper.test ){
                System.out.println("Scale is: "+scale+" and it is rotated");
              }
              rotated = true;
             
            
            } 
            
            if ( TesseractWrapper.test ){
                System.out.println("Media box: "+p.findMediaBox());
                System.out.println("Crop box: "+p.findCropBox());
                System.out.println("Bleed: "+p.getBleedBox());
                System.out.println("Art box: "+p.getArtBox());
            }
            
            // Fully transparent graphics state so the text layer is searchable but invisible
            PDExtendedGraphicsState gs = new PDExtendedGraphicsState();
            gs.setNonStrokingAlphaConstant(0f);
            gs.setStrokingAlphaConstant(0f);
            // The page was just given fresh resources, so this map may be null and a new one is
            // created.
            Map<String,PDExtendedGraphicsState> states = p.getResources().getGraphicsStates();
            if ( states == null ){
                states = new HashMap<String,PDExtendedGraphicsState>();
            }
            String gsName = "Gs1";
            
            
            // Takes the first unused name among Gs1, Gs2 and so on, so an existing graphics state
            // is never overwritten.
            int gsIndex=1;
            while ( states.containsKey(gsName) ){
                gsIndex++;
                gsName = "Gs"+gsIndex;
            }
            states.put(gsName, gs);
            
            p.getResources().setGraphicsStates(states);
            
            
            // The two true flags append to the page's content and compress the stream.
            contentStream = new PDPageContentStream(pdf, p, true, true);
            
            // When the image is rotated, the CTM is given a quarter turn so that word coordinates
            // laid out for the image orientation land on the page. Rotation 270 uses its own
            // offsets.
            if ( rotated ){
                if ( rotation == 270 ){
                contentStream.concatenate2CTM(0, -1, 1, 0, 
                        5.9*pageSize.getHeight(),
                        5.55*pageSize.getHeight()
                );
                } else {
                    // The matrix maps (x, y) to (W - y, x), where W is the page width. This is a
                    // quarter turn counter-clockwise, shifted back into the visible area.
                    contentStream.concatenate2CTM(0, 1, -1, 0, pageSize.getWidth(), 0);
                }
            }
            
            PDType1Font font = PDType1Font.HELVETICA;
            // The gs operator selects the zero-alpha state for everything drawn after it, so the
            // glyphs can be found by search but are never painted.
            contentStream.appendRawCommands("/"+gsName+" gs\n");
            
            // q and Q save and restore the graphics state around the whole word loop.
            contentStream.appendRawCommands("q\n");
            List<HOCRDocument.OCRWord> words = doc.findWordsInShape(pageBounds);
            for ( HOCRDocument.OCRWord word : words ){
                // Empty words are skipped because their string width is zero, and the horizontal
                // scale divides by that width.
                if ( word.toString().length() == 0 ){
                    continue;
                }
                double height = 0;
                Rectangle bbox = word.getBBox();
                
                    height = bbox.height*scale;
                

                contentStream.beginText();
                // Font size 1 lets the text matrix set by setTextScaling alone decide the glyph
                // size in page units.
                contentStream.setFont(font, 1);
                contentStream.setStrokingColor(new Color(10,10,10,255));
                contentStream.setNonStrokingColor(new Color(10,10,10,255));
                contentStream.setStrokingColor(Color.red);
                contentStream.setNonStrokingColor(Color.black);
                
                // The width is in thousandths of a text-space unit, hence the factor of 1000
                // below.
                float width = font.getStringWidth(word.toString());
                    if ( !rotated ){
                        // Stretches the string to exactly the word box's width. For example, a
                        // 100-pixel box at scale 0.24 with a string width of 2000 gives sw = 12,
                        // and 2000 / 1000 * 12 = 24 units, which matches the box's 100 * 0.24.
                        double sw = (double)bbox.width/width*scale*1000.0;
                        double sh = height;
                        float sx = (float)(bbox.x*scale)+cropBox.getLowerLeftX();
                        // hOCR y grows downward from the top while PDF y grows upward, so the
                        // baseline goes at the crop height minus the box's scaled bottom edge,
                        // shifted by the crop box origin.
                        float sy = cropBox.getHeight()-(float)(bbox.y*scale+height)+cropBox.getLowerLeftY();
                        contentStream.setTextScaling(
                            sw, 
                            sh,
                            sx, 
                            sy
                    );
                    } else {
                        float factor = 2/(float)scale;
                        if ( rotation==270 ) factor/=1.5f;
                        factor = 1f;
                        // In the rotated case the vertical position is measured from the crop box
                        // width, because after the quarter turn the page's width runs along the
                        // image's vertical axis.
                        contentStream.setTextScaling(
                        (double)factor*bbox.width/width*scale*1000.0, height*factor, 
                        (float)(bbox.x*scale*factor)+cropBox.getLowerLeftX(), 
                        cropBox.getWidth() - (float)(bbox.y*scale*factor + height*factor)+cropBox.getLowerLeftY()
                    );
                    }
                    // Replace typographic quotes and dashes with ASCII equivalents
                    String s = word.toString();
                    // Each mark is replaced both as its Unicode character and as the C1 code that
                    // the same mark has in Windows-1252.
                    s = s.replace('\u0091', '\'');
                    s = s.replace('‘', '\'');
                    s = s.replace('\u0092', '\'');
                    s = s.replace('’', '\'');
                    s = s.replace('\u0093', '\"');
                    s = s.replace('\u0094', '\"');
                    s = s.replace('“', '\"');
                    s = s.replace('”', '\"');
                    s = s.replace('–', '-');
                    s = s.replace('\u0096', '-');
                    contentStream.drawString(s);
                    if ( TesseractWrapper.test ){
                        System.out.println("Writing string "+s);
                    }
                
                contentStream.endText();
                
            }
            // Closing the stream writes the content into p before Overlay reads tempDoc.
            contentStream.appendRawCommands("Q\n");
            contentStream.close();
            Overlay overlay = new Overlay();
            
            // Merges page 0 of tempDoc onto the same-numbered page of pdf, a one-page range on
            // each side.
            overlay.setOverlayStartPage(0).setOverlayEndPage(0).setStartPage(page).setEndPage(page).overlay(tempDoc, this.pdf);
            
            
            
        } catch (SAXException ex) {
            // Parse and I/O failures here reach runOCR's callers as a RuntimeException carrying
            // only the message.
            ex.printStackTrace();
            throw new RuntimeException(ex.getMessage());
            
        } catch (IOException ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex.getMessage());
        }
        
        finally {
            // On success the stream is already closed, so this close matters only when an error
            // cut the drawing short. Any error from it is ignored.
            try {
                if ( contentStream != null){
                    contentStream.close();
                }
            } catch (Exception ex){}
            try {
                if ( tempDoc != null ){
                    tempDoc.close();
                }
            } catch (Exception ex){}
        }
        
        
    }

    
    /**
     * Test driver: turns on diagnostic output, runs OCR on the first six pages of a fixed file,
     * and saves the result beside it with a .searchable.pdf suffix.
     */
    public static void main(String[] args) throws IOException, COSVisitorException {
        TesseractWrapper.test = true;
        String file = "/Users/jdoe/NetbeansProjects/CALBEVEXApp/test/problem_pdfs/Test for OCR X.pdf";
        SearchablePDF sp = new SearchablePDF(new File(file), "eng");
        sp.runOCR(0, 5);
        sp.save(new File(file+".searchable.pdf"));
        
    }
}

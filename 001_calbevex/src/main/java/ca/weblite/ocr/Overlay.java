package ca.weblite.ocr;

import java.awt.geom.AffineTransform;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.COSStreamArray;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.graphics.xobject.PDXObjectForm;
import org.apache.pdfbox.util.LayerUtility;

/**
 * Lays pages of one PDF over pages of another, on top of their content. Pages are 0-based and the
 * ranges inclusive: destination page startPage+i gets overlay page overlayStartPage+i, and the
 * last overlay page is reused once the overlay range runs out.
 */
public class Overlay {
    /**
     * All four default to 0, so without the setters only page 0 is overlaid, with overlay page 0.
     */
    private int overlayStartPage, overlayEndPage, startPage, endPage;

    public Overlay setOverlayStartPage(int page){
        overlayStartPage = page;
        return this;
    }

    public Overlay setOverlayEndPage(int page){
        overlayEndPage = page;
        return this;
    }

    public Overlay setStartPage(int page){
        startPage = page;
        return this;
    }

    public Overlay setEndPage(int page){
        endPage = page;
        return this;
    }

    public void overlay(PDDocument overlay, PDDocument destination) throws IOException {
        LayerUtility lu = new LayerUtility(destination);
        List pages = destination.getDocumentCatalog().getAllPages();
        // An endPage at or past the page count makes pages.get throw IndexOutOfBoundsException.
        for ( int i=startPage; i<=endPage; i++){
            PDPage page = (PDPage)pages.get(i);
            // Example: start 1, end 2, overlay 1 to 1. Page 1 gets overlay page 1, and page 2 gets
            // min(2, 1) = 1.
            PDXObjectForm form = lu.importPageAsForm(overlay, Math.min(overlayStartPage+i-startPage, overlayEndPage));
            // importPageAsForm maps the page for rotation and crop box; both pages share one user
            // space here, so the form is drawn as is.
            form.setMatrix(new AffineTransform());
            PDResources res = page.findResources();
            if ( res == null ){
                // The new resources are attached to the page before the form is added to them.
                page.setResources(res = new PDResources());
            }
            // Returns the name it chose, built from the "Form" prefix; the Do operator below must
            // use exactly that name.
            String name = res.addXObject(form, "Form");
            // The page's own content is wrapped in q/Q so its graphics state cannot leak into
            // the overlay, which is drawn after it, on top.
            COSArray streams = new COSArray();
            streams.add(stream(destination, "q\n"));
            COSBase contents = page.getCOSDictionary().getDictionaryObject(COSName.CONTENTS);
            if ( contents instanceof COSStreamArray ){
                // A page edited in memory holds its streams in a COSStreamArray.
                for ( int j=0; j<((COSStreamArray)contents).getStreamCount(); j++){
                    streams.add(((COSStreamArray)contents).get(j));
                }
            } else if ( contents instanceof COSArray ){
                // An existing array is flattened, keeping the order of its streams.
                streams.addAll((COSArray)contents);
            } else if ( contents != null ){
                streams.add(contents);
            }
            // The Do comes after Q, so the form is drawn in the page's initial graphics state.
            streams.add(stream(destination, "Q\n/"+name+" Do\n"));
            // PDF reads an array of content streams as one concatenated stream.
            page.getCOSDictionary().setItem(COSName.CONTENTS, streams);
        }
    }

    private static COSStream stream(PDDocument doc, String content) throws IOException {
        // ISO-8859-1 maps each char to one byte, which is enough for these ASCII operators.
        return new PDStream(doc, new ByteArrayInputStream(content.getBytes("ISO-8859-1"))).getStream();
    }
}

/*
 * Parses hOCR markup into typed elements and answers two kinds of query: elements accepted by a
 * caller-supplied probe, and words whose boxes fall inside a shape. The constructor only stores
 * the string. The first query parses it with DOM, wraps each element whose class begins with "ocr"
 * as a page, a word or a plain element, and caches that list for every later query. Boxes are not
 * cached: each getBBox call reads the element's title attribute again.
 */
package ca.weblite.ocr;

import java.awt.Rectangle;
import java.awt.Shape;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * An hOCR document as Tesseract writes it. The markup is kept as given and parsed on first use;
 * its DTD is not loaded.
 */
public class HOCRDocument {
    /**
     * Matches the first "bbox" clause anywhere in a title, so trailing clauses such as confidence
     * values are ignored; negative coordinates are accepted.
     */
    private static final Pattern BBOX = Pattern.compile("bbox (-?\\d+) (-?\\d+) (-?\\d+) (-?\\d+)");
    private String hocr;
    /**
     * Stays null until the first successful parse; a parse that throws leaves it null, so the next
     * query tries again.
     */
    private List<OCRElement> elements;

    public HOCRDocument(String hocr){
        this.hocr = hocr;
    }

    /**
     * The elements whose class starts with "ocr", in document order.
     */
    private List<OCRElement> getElements() throws SAXException {
        if ( elements == null ){
            NodeList nodes;
            try {
                DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
                f.setValidating(false);
                // Without this feature the non-validating parser would still try to read the
                // external DTD that the XHTML doctype names.
                f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                // "*" returns every element in document order, so pages come before the words they
                // contain.
                nodes = f.newDocumentBuilder().parse(new InputSource(new StringReader(hocr))).getElementsByTagName("*");
            } catch (ParserConfigurationException ex){
                // Configuration and I/O failures are rethrown as SAXException, so callers handle
                // only one checked type.
                throw new SAXException(ex);
            } catch (IOException ex){
                throw new SAXException(ex);
            }
            List<OCRElement> out = new ArrayList<OCRElement>();
            for ( int i=0; i<nodes.getLength(); i++){
                Element e = (Element)nodes.item(i);
                // getAttribute gives "" for an element without a class, and "" passes none of the
                // tests below, so such elements are skipped.
                String cls = e.getAttribute("class");
                // The class is compared as a whole string: "ocr_page" with a second class appended
                // falls through to the generic startsWith branch.
                if ( cls.equals("ocr_page") ){
                    out.add(new OCRPage(e));
                } else if ( cls.equals("ocrx_word") || cls.equals("ocr_word") ){
                    out.add(new OCRWord(e));
                } else if ( cls.startsWith("ocr") ){
                    out.add(new OCRElement(e));
                }
            }
            elements = out;
        }
        return elements;
    }

    /**
     * Returns the elements that probe.equals(element) accepts.
     */
    public List<OCRElement> findElements(Object probe) throws SAXException {
        List<OCRElement> out = new ArrayList<OCRElement>();
        for ( OCRElement e : getElements() ){
            // The probe's equals decides, not the element's, so a caller can pass an object that
            // overrides equals as a filter; a null probe throws NullPointerException.
            if ( probe.equals(e) ){
                out.add(e);
            }
        }
        return out;
    }

    /**
     * Returns the words whose bounding box lies inside the shape.
     */
    public List<OCRWord> findWordsInShape(Shape s) throws SAXException {
        List<OCRWord> out = new ArrayList<OCRWord>();
        for ( OCRElement e : getElements() ){
            // Shape.contains(Rectangle2D) is true only when the whole box lies inside the shape,
            // so a word that crosses the edge is left out; words without a bbox are skipped.
            if ( e instanceof OCRWord && e.getBBox() != null && s.contains(e.getBBox()) ){
                out.add((OCRWord)e);
            }
        }
        return out;
    }

    /**
     * An hOCR element; its box comes from title="bbox x0 y0 x1 y1", in image pixels.
     */
    public static class OCRElement {
        Element element;

        OCRElement(Element element){
            this.element = element;
        }

        public Rectangle getBBox(){
            Matcher m = BBOX.matcher(element.getAttribute("title"));
            if ( !m.find() ){
                return null;
            }
            int x0 = Integer.parseInt(m.group(1)), y0 = Integer.parseInt(m.group(2));
            // Width and height are end minus start: "bbox 50 40 200 90" gives Rectangle(50, 40,
            // 150, 50). A number too large for int makes parseInt throw NumberFormatException.
            return new Rectangle(x0, y0, Integer.parseInt(m.group(3))-x0, Integer.parseInt(m.group(4))-y0);
        }
    }

    public static class OCRPage extends OCRElement {
        OCRPage(Element element){
            super(element);
        }
    }

    public static class OCRWord extends OCRElement {
        OCRWord(Element element){
            super(element);
        }

        @Override
        public String toString(){
            // Surrounding whitespace in the word's text is dropped, so a list of words prints as
            // "[ALPHA, BRAVO]".
            return element.getTextContent().trim();
        }
    }
}

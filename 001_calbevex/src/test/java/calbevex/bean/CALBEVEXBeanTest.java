/*
 * Drives CALBEVEXBean end to end with real files in a temporary folder. The tests cover adding and
 * removing inputs, checked and vetoed settings, language packs, text and searchable-PDF
 * conversion, failure statuses, asynchronous runs and image-to-PDF. A Recorder turns bean and
 * progress events into short strings, so a test can compare a whole event sequence at once. The
 * refused helper wraps each call that must fail and returns the exception for further checks.
 */
package calbevex.bean;

import static org.junit.Assert.*;

import ca.weblite.TestDocs;
import ca.weblite.pdf.PDFTool;
import ca.weblite.pdf.ScoobyView;

import java.awt.image.BufferedImage;
import java.beans.PropertyVetoException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.util.PDFTextStripper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CALBEVEXBeanTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    interface Call {
        void run() throws Exception;
    }

    /**
     * The AssertionError for a call that did not fail is thrown outside the try, and as an Error
     * it would not be caught by catch (Exception) anyway.
     */
    static Exception refused(Class<? extends Exception> type, Call c){
        try {
            c.run();
        } catch (Exception ex){
            assertTrue(ex.toString(), type.isInstance(ex));
            return ex;
        }
        throw new AssertionError("not refused");
    }

    /**
     * Writes straight into the temporary folder rather than through newFile, so the output file
     * that sits beside it does not exist yet.
     */
    File png(String name, String[]... columns) throws IOException {
        File f = new File(tmp.getRoot(), name);
        ImageIO.write(TestDocs.image(columns), "png", f);
        return f;
    }

    static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    /** Records the bean's events as short strings. */
    static class Recorder extends CALBEVEXBean.BeanAdapter implements CALBEVEXBean.ProgressListener {
        List<String> events = new ArrayList<String>();
        public void afterFileAdded(InputFileEvent e){ events.add("added "+e.getFile().getName()+" "+e.getEventType()); }
        public void afterFileRemoved(InputFileEvent e){ events.add("removed "+e.getFile().getName()+" "+e.getEventType()); }
        public void afterInstallLanguagePack(LanguageInstallationEvent e){ events.add("installed "+e.getInstalledFile().getName()); }
        public void afterRunConversion(CALBEVEXBean.BeanEvent e){ events.add("done"); }
        public void updateProgress(ProgressEvent e){ events.add("file "+e.getFileIndex()+"/"+e.getFileCount()+" page "+e.getPage()+"/"+e.getEndPage()); }
    }

    /**
     * Listeners are registered before the inputs are added, so the Recorder sees each add.
     */
    CALBEVEXBean bean(Recorder r, File... inputs) throws Exception {
        CALBEVEXBean bean = new CALBEVEXBean();
        if ( r != null ){
            bean.addBeanListener(r);
            bean.addProgressListener(r);
        }
        for ( File f : inputs ) bean.addInputFile(f);
        return bean;
    }

    @Test
    public void inputFiles() throws Exception {
        final Recorder r = new Recorder();
        CALBEVEXBean bean = bean(r);
        File a = tmp.newFile("a.pdf"), b = tmp.newFile("b.png");
        Exception ex = refused(InputFileException.class, () -> bean.addInputFile(new File(tmp.getRoot(), "missing.pdf")));
        // A file that does not exist is refused with FileNotFoundException as the cause.
        assertTrue(ex.getCause() instanceof FileNotFoundException);
        bean.addBeanListener(new CALBEVEXBean.BeanAdapter(){
            public void beforeFileAdded(InputFileEvent e) throws InputFileException {
                if ( e.getFile().getName().endsWith(".png") ) throw new InputFileException(e.getFile(), new IOException("no images"));
            }
        });
        bean.addInputFile(a);
        ex = refused(InputFileException.class, () -> bean.addInputFile(b));
        // The listener's IOException is expected three causes below the thrown exception, with the
        // listener's own InputFileException wrapped on the way.
        assertEquals("no images", ex.getCause().getCause().getCause().getMessage());
        assertEquals(Arrays.asList(a), bean.getInputFiles());
        // A different File object with the same path is removed, so inputs are matched by
        // equality, not identity.
        bean.removeInputFile(new File(a.getPath()));
        assertEquals(Collections.emptyList(), bean.getInputFiles());
        // Refused adds produce no events, so only a.pdf's add and remove appear.
        assertEquals(Arrays.asList("added a.pdf 1", "removed a.pdf 2"), r.events);
    }

    @Test
    public void settingsChecksAndVetoes() throws Exception {
        CALBEVEXBean bean = bean(null);
        // Page numbers start at 1, and format and wrap codes outside their constants are rejected
        // with IllegalArgumentException.
        refused(IllegalArgumentException.class, () -> bean.setStartPage(0));
        refused(IllegalArgumentException.class, () -> bean.setEndPage(0));
        refused(IllegalArgumentException.class, () -> bean.setOutputFormat(3));
        refused(IllegalArgumentException.class, () -> bean.setWrap(3));
        File nope = new File(tmp.getRoot(), "nope"), out = tmp.newFolder("out");
        // Directories that do not exist are refused as vetoes rather than argument errors.
        refused(PropertyVetoException.class, () -> bean.setTempDir(nope));
        refused(PropertyVetoException.class, () -> bean.setOutputDir(nope));
        bean.addVetoableChangeListener(e -> {
            if ( e.getPropertyName().equals("multiColumn") ) throw new PropertyVetoException("no", e);
        });
        // An outside veto of multiColumn must leave the flag false.
        refused(PropertyVetoException.class, () -> bean.setMultiColumn(true));
        assertFalse(bean.isMultiColumn());

        File in = tmp.newFile("in.png");
        // By default the output sits beside the input, with ".txt" appended to the full file name.
        assertEquals(new File(tmp.getRoot(), "in.png.txt"), bean.calculateOutputFile(in));
        bean.setOutputFilesInSameFolderAsInputs(false);
        // With outputs moved away from the inputs but no output directory set, computing the
        // output is a configuration error.
        refused(ConfigurationException.class, () -> bean.calculateOutputFile(in));
        bean.setOutputDir(out);
        bean.setOutputFormat(CALBEVEXBean.OUTPUT_FORMAT_PDF);
        // PDF output appends ".searchable.pdf".
        assertEquals(new File(out, "in.png.searchable.pdf"), bean.calculateOutputFile(in));
    }

    @Test
    public void languages() throws Exception {
        assertEquals("English", CALBEVEXBean.getLanguageLabels().get("eng"));
        Recorder r = new Recorder();
        CALBEVEXBean bean = bean(r);
        // Before any tessdata path is set, choosing a language is a configuration error.
        refused(ConfigurationException.class, () -> bean.setLanguageCode("eng"));
        File td = tmp.newFolder("tessdata");
        new File(td, "eng.traineddata").createNewFile();
        new File(td, "osd.traineddata").createNewFile();
        bean.setTessDataPath(td.getPath());
        // osd.traineddata is present but not expected among the installed languages; only eng is.
        assertEquals(Collections.singletonMap("eng", "English"), bean.getInstalledLanguages());
        Exception ex = refused(PropertyVetoException.class, () -> bean.setLanguageCode("deu"));
        // A language that is not installed is vetoed, and the message uses its label, German.
        assertTrue(ex.getMessage(), ex.getMessage().contains("German"));

        // A .zip pack and a traineddata file with an unknown code are both refused.
        refused(LanguageInstallationException.class, () -> bean.installLanguagePack(tmp.newFile("deu.zip")));
        refused(LanguageInstallationException.class, () -> bean.installLanguagePack(tmp.newFile("xyz.traineddata")));
        bean.addBeanListener(new CALBEVEXBean.BeanAdapter(){
            public void beforeInstallLanguagePack(LanguageInstallationEvent e) throws LanguageInstallationException {
                if ( e.getCode().equals("fra") ) throw new LanguageInstallationException("no French", e.getSourceFile());
            }
        });
        refused(LanguageInstallationException.class, () -> bean.installLanguagePack(tmp.newFile("fra.traineddata")));
        File pack = tmp.newFile("deu.traineddata");
        Files.write(pack.toPath(), "pack".getBytes());
        // A successful install copies the file into the tessdata folder under its own name, and
        // only this install reaches the Recorder.
        bean.installLanguagePack(pack);
        assertEquals("pack", read(new File(td, "deu.traineddata")));
        assertEquals(Arrays.asList("installed deu.traineddata"), r.events);
        // The key set goes through a TreeSet so the comparison does not depend on map order.
        assertEquals("[deu, eng]", new java.util.TreeSet<String>(bean.getInstalledLanguages().keySet()).toString());
        bean.setLanguageCode("deu");
        assertEquals("deu", bean.getLanguageCode());
    }

    /** Several files, progress, status and results; then a page range. */
    @Test
    public void convertToText() throws Exception {
        File pdf = TestDocs.pdf(new File(tmp.getRoot(), "a.pdf"), new String[]{"HELLO WORLD"}, new String[]{"SECOND PAGE"});
        File img = png("b.png", new String[]{"IMAGE TEXT"});
        Recorder r = new Recorder();
        CALBEVEXBean bean = bean(r, pdf, img);
        // A null list lets the run overwrite nothing; no outputs exist yet, so both files convert
        // and status is 200.
        ConversionEvent evt = bean.runConversion(null);
        assertEquals(200, evt.getStatus());
        assertEquals(2, evt.getResults().size());
        assertNull(evt.getResults().get(0).getError());
        assertEquals(2, evt.getResults().get(0).getEndPage());
        assertEquals("HELLO WORLD\nSECOND PAGE\n", read(new File(tmp.getRoot(), "a.pdf.txt")));
        assertEquals("IMAGE TEXT\n", read(new File(tmp.getRoot(), "b.png.txt")));
        // Progress gives a 1-based file index and 0-based page with the last page index: the
        // two-page PDF reports pages 0/1 and 1/1, the image 0/0.
        assertEquals(Arrays.asList("added a.pdf 1", "added b.png 1", "file 1/2 page 0/1", "file 1/2 page 1/1", "file 2/2 page 0/0", "done"), r.events);

        bean.removeInputFile(img);
        bean.setDoAllPages(false);
        bean.setStartPage(2);
        bean.setEndPage(2);
        evt = bean.runConversion(null);
        assertEquals(2, evt.getResults().get(0).getStartPage());
        // With a page range the output name gains ".pp2-2", so the full-document output is not
        // overwritten.
        assertEquals("SECOND PAGE\n", read(new File(tmp.getRoot(), "a.pdf.pp2-2.txt")));
    }

    /** Soft and hard wrap, multi-column. */
    @Test
    public void wrapAndColumns() throws Exception {
        File img = png("w.png", new String[]{"QUICK BROWN", "LAZY DOGS"});
        File txt = new File(tmp.getRoot(), "w.png.txt");
        CALBEVEXBean bean = bean(null, img);
        bean.runConversion(null);
        assertEquals("QUICK BROWN\nLAZY DOGS\n", read(txt));
        bean.setWrap(CALBEVEXBean.WRAP_SOFT);
        // The list names existing outputs the run may overwrite; the soft wrap then joins the
        // lines with a space.
        bean.runConversion(Arrays.asList(txt));
        assertEquals("QUICK BROWN LAZY DOGS\n", read(txt));

        File cols = png("c.png", new String[]{"ALPHA", "BRAVO"}, new String[]{"CHARLIE", "DELTA"});
        bean = bean(null, cols);
        bean.setMultiColumn(true);
        bean.runConversion(null);
        // Multi-column output gives the whole left column, then the right.
        assertEquals("ALPHA\nBRAVO\nCHARLIE\nDELTA\n", read(new File(tmp.getRoot(), "c.png.txt")));
    }

    /** Existing outputs, unsupported inputs and a listener's veto stop the run before any OCR. */
    @Test
    public void refusedBeforeRunning() throws Exception {
        File a = png("a.png", new String[]{"WORDS"}), b = png("b.png", new String[]{"WORDS"});
        File aTxt = tmp.newFile("a.png.txt"), bTxt = new File(tmp.getRoot(), "b.png.txt");
        CALBEVEXBean bean = bean(null, a, b);
        OutputFilesAlreadyExistException ex = (OutputFilesAlreadyExistException)refused(OutputFilesAlreadyExistException.class, () -> bean.runConversion(null));
        // Only a's output exists, so the exception maps a to it and leaves b out.
        assertEquals(Collections.singletonMap(a, aTxt), ex.getOutputFiles());

        File doc = tmp.newFile("notes.doc");
        bean.addInputFile(doc);
        // With a's output allowed, the .doc input is refused as unsupported before anything runs.
        UnsupportedInputFilesException ux = (UnsupportedInputFilesException)refused(UnsupportedInputFilesException.class, () -> bean.runConversion(Arrays.asList(aTxt)));
        assertEquals(Arrays.asList(doc), ux.getUnsupportedFiles());
        bean.removeInputFile(doc);

        final ConversionException stop = new ConversionException("stop", bean);
        bean.addBeanListener(new CALBEVEXBean.BeanAdapter(){
            public void beforeRunConversion(CALBEVEXBean.BeanEvent e) throws ConversionException {
                throw stop;
            }
        });
        assertSame(stop, refused(ConversionException.class, () -> bean.runConversion(Arrays.asList(aTxt))));
        // The veto is rethrown as the same instance, and no output is written or changed: b's file
        // is absent and a's stays empty.
        assertFalse(bTxt.exists());
        assertEquals(0, aTxt.length());
    }

    /** A failing file does not stop the others (201); when all fail, 500 and no afterRunConversion. */
    @Test
    public void failingFile() throws Exception {
        File bad = tmp.newFile("bad.pdf");
        Files.write(bad.toPath(), "not a pdf".getBytes());
        File good = TestDocs.pdf(new File(tmp.getRoot(), "good.pdf"), new String[]{"GOOD"});
        CALBEVEXBean bean = bean(null, bad, good);
        bean.setOutputFormat(CALBEVEXBean.OUTPUT_FORMAT_PDF);
        ConversionEvent evt = bean.runConversion(null);
        // The unreadable PDF fails while the good one converts, giving 201 with an error only on
        // the first result.
        assertEquals(201, evt.getStatus());
        assertNotNull(evt.getResults().get(0).getError());
        assertNull(evt.getResults().get(1).getError());
        assertTrue(new File(tmp.getRoot(), "good.pdf.searchable.pdf").exists());

        Recorder r = new Recorder();
        bean.removeInputFile(good);
        // Added after the inputs, so it can record only conversion events.
        bean.addBeanListener(r);
        // With only the bad file left, nothing converts: status 500, and no afterRunConversion
        // reaches the Recorder.
        assertEquals(500, bean.runConversion(null).getStatus());
        assertEquals(Collections.emptyList(), r.events);
    }

    @Test
    public void convertToSearchablePDF() throws Exception {
        // The input PDF holds only an image, so any extracted text must come from the added OCR
        // layer.
        File scan = TestDocs.scanPDF(new File(tmp.getRoot(), "scan.pdf"), TestDocs.image(new String[]{"SEARCHABLE WORDS", "SECOND LINE"}));
        CALBEVEXBean bean = bean(null, scan);
        bean.setOutputFormat(CALBEVEXBean.OUTPUT_FORMAT_PDF);
        assertEquals(200, bean.runConversion(null).getStatus());
        File out = new File(tmp.getRoot(), "scan.pdf.searchable.pdf");
        PDDocument doc = PDDocument.load(out);
        try {
            assertEquals(1, doc.getNumberOfPages());
            assertEquals("SEARCHABLE WORDS SECOND LINE", new PDFTextStripper().getText(doc).trim().replaceAll("\\s+", " "));
        } finally {
            doc.close();
        }
        // The text layer is invisible: the page renders as before.
        BufferedImage a = new ScoobyView().getPageAsImage(scan, 0, 50), b = new ScoobyView().getPageAsImage(out, 0, 50);
        // Both pages render at 50 dpi to 425 by 550 pixels, and every pixel must match.
        assertArrayEquals(a.getRGB(0, 0, 425, 550, null, 0, 425), b.getRGB(0, 0, 425, 550, null, 0, 425));
    }

    @Test
    public void runConversionAsync() throws Exception {
        // Each callback pushes its result or exception; poll waits up to 60 seconds for the
        // background run.
        final BlockingQueue<Object> q = new ArrayBlockingQueue<Object>(2);
        CALBEVEXBean.ConversionCallback cb = new CALBEVEXBean.ConversionCallback(){
            public void conversionComplete(ConversionEvent evt){ q.add(evt); }
            public void handleException(Exception ex){ q.add(ex); }
        };
        CALBEVEXBean bean = bean(null, png("a.png", new String[]{"ASYNC"}));
        bean.runConversionAsync(null, cb);
        assertEquals(200, ((ConversionEvent)q.poll(60, TimeUnit.SECONDS)).getStatus());
        bean.runConversionAsync(null, cb);
        // The second run finds a.png.txt already there, and the refusal comes through
        // handleException instead of being thrown.
        assertTrue(q.poll(60, TimeUnit.SECONDS) instanceof OutputFilesAlreadyExistException);
    }

    @Test
    public void imageToPDF() throws Exception {
        File img = png("i.png", new String[]{"PICTURE"}), pdf = new File(tmp.getRoot(), "i.pdf");
        CALBEVEXBean bean = bean(null);
        // Converting is a configuration error until a SIPS path is set.
        refused(ConfigurationException.class, () -> bean.imageToPDF(img, pdf));
        bean.setSIPSPath(new File("/usr/bin/sips"));
        bean.imageToPDF(img, pdf);
        assertEquals(1, PDFTool.getNumberOfPages(pdf.getPath()));
        // An existing target is refused unless the three-argument form is told to overwrite.
        refused(TargetFileExistsException.class, () -> bean.imageToPDF(img, pdf));
        bean.imageToPDF(img, pdf, true);
        // A PDF is not accepted as the image input.
        refused(IllegalArgumentException.class, () -> bean.imageToPDF(pdf, tmp.newFile("x.pdf")));
    }
}

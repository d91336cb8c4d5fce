package ca.weblite.imageviewer;

import ca.weblite.pdf.PDFTool;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * Swing panel that shows one page of a PDF file, rendered by its page renderer. Its methods may
 * be called from any thread; rendering runs on the calling thread.
 */
public class PDFViewer extends JPanel {

    /**
     * Renders a page of the viewer's file.
     */
    public interface PageRenderer {
        BufferedImage renderPage(PDFViewer viewer, int page);
    }

    private final Object lock = new Object();
    private final JProgressBar progressBar = new JProgressBar();
    private PageRenderer renderer;
    private volatile File file;
    private volatile int page;
    private volatile int numberOfPages;
    private volatile boolean dirty;
    private volatile BufferedImage image;

    /**
     * The file and page of the current image (guarded by lock).
     */
    private File renderedFile;
    private int renderedPage;

    public PDFViewer() {
        progressBar.setIndeterminate(true);
        progressBar.setVisible(false);
        add(progressBar);
    }

    public void setPageRenderer(PageRenderer renderer) {
        this.renderer = renderer;
    }

    public File getFile() {
        return file;
    }

    /**
     * Shows page 0 of the given PDF and fires "page".
     * @param file The PDF file.
     */
    public void setFile(File file) {
        try {
            // The page count is read first, so when it fails the file and page stay as they were.
            numberOfPages = PDFTool.getNumberOfPages(file.getPath());
        } catch (IOException ex) {
            throw new RuntimeException(ex.getMessage(), ex);
        }
        this.file = file;
        page = 0;
        // A null old value makes the event fire even when the page was already 0.
        firePropertyChange("page", null, 0);
    }

    public int getPage() {
        return page;
    }

    /**
     * Fires "page" when the page changes.
     * @param page The 0-based page number.
     */
    public void setPage(int page) {
        int old = this.page;
        this.page = page;
        firePropertyChange("page", old, page);
    }

    public int getNumberOfPages() {
        return numberOfPages;
    }

    /**
     * @param dirty True to render the page again on the next refreshPage.
     */
    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    /**
     * Renders the current page when the file, page or dirty flag changed, then repaints.
     */
    public void refreshPage() {
        synchronized (lock) {
            // Each volatile field is read once, so the test and the recorded values refer to the
            // same file and page.
            File f = file;
            int p = page;
            // The first render comes once a file is set, since renderedFile starts null and never
            // equals it.
            if (renderer != null && f != null && (dirty || p != renderedPage || !f.equals(renderedFile))) {
                dirty = false;
                // Cleared first, so if renderPage throws, the next refresh renders again.
                renderedFile = null;
                image = renderer.renderPage(this, p);
                renderedFile = f;
                renderedPage = p;
            }
        }
        revalidate();
        repaint();
    }

    public void showProgressBar() {
        setProgressBarVisible(true);
    }

    public void hideProgressBar() {
        setProgressBarVisible(false);
    }

    private void setProgressBarVisible(boolean visible) {
        // Swing state is changed on the event thread, so these may be called from any thread.
        SwingUtilities.invokeLater(() -> {
            progressBar.setVisible(visible);
            revalidate();
            repaint();
        });
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        // Read once so the null check and the draw use the same image.
        BufferedImage img = image;
        if (img != null) {
            g.drawImage(img, 0, 0, null);
        }
    }
}

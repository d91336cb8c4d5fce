package ca.weblite.desktop;

import java.net.URI;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Opens pages in the desktop's browser.
 */
public class Desktop {

    /**
     * Opens the URL with java.awt.Desktop where it can browse, else with xdg-open. A failure is
     * logged, not thrown.
     * @param url The URL to open.
     */
    public static void browse(String url) {
        try {
            if (java.awt.Desktop.isDesktopSupported()
                    && java.awt.Desktop.getDesktop().isSupported(java.awt.Desktop.Action.BROWSE)) {
                // new URI throws on a malformed URL; that ends in the warning below, like a failed
                // browse.
                java.awt.Desktop.getDesktop().browse(new URI(url));
            } else {
                // Started and not waited for: the exit status is never read, and its output goes
                // to this process's streams.
                new ProcessBuilder("xdg-open", url).inheritIO().start();
            }
        } catch (Exception ex) {
            Logger.getLogger(Desktop.class.getName()).log(Level.WARNING, "Could not open " + url, ex);
        }
    }
}

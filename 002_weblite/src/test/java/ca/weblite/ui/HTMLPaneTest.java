package ca.weblite.ui;

import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import javax.swing.JTextField;

import org.junit.Test;

public class HTMLPaneTest {

    /** The page HTMLPane's main loads renders its field "foo" as a Swing text field. */
    @Test
    public void findsFieldFooOnceReady() throws Exception {
        // The field is looked up inside the ready callback, and the 20-second wait makes a page
        // that never gets ready fail the test rather than hang.
        HTMLPane pane = new HTMLPane(HTMLPane.class.getResource("WelcomePage.html"));
        CompletableFuture<Component> foo = new CompletableFuture<>();
        pane.onReady(() -> foo.complete(pane.getComponentById("foo")));
        assertTrue(foo.get(20, TimeUnit.SECONDS) instanceof JTextField);
    }
}

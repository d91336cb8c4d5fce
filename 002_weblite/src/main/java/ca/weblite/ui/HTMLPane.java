package ca.weblite.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Element;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.FormView;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

/**
 * A JPanel whose content is loaded from an HTML document, but can contain
 * standard Swing elements.
 */
public class HTMLPane extends JPanel {

    /**
     * Text pane that renders the HTML document.
     */
    private JTextPane jtp;

    /**
     * HTML editor kit.
     */
    private HTMLEditorKit kit;
    
    private ArrayList<Runnable> readyListeners = new ArrayList<Runnable>();
    private boolean ready;
    
    private Map<Element,FormView> components = new HashMap<Element,FormView>();
    
    private Factory factory = new Factory();
    
    
    /**
     * View factory that remembers the form views it creates, keyed by element.
     */
    private class Factory extends HTMLEditorKit.HTMLFactory {

        @Override
        public View create(Element elem) {
            View out = super.create(elem);
            if ( out instanceof FormView ){
                FormView fv = (FormView)out;
                // Only form views are recorded, so getComponentById finds only elements that
                // render as Swing components; the map holds every form view created, keyed by
                // element.
                components.put(elem, fv);
            }
            return out;
        }
        
    }

    public HTMLPane(URL pageContent) throws IOException {
        setLayout(new BorderLayout());
        jtp = new JTextPane();
        kit = new HTMLEditorKit() {
            @Override
            public ViewFactory getViewFactory() {
                // The superclass constructor can call getViewFactory before this class's field
                // initializers run, so factory may still be null here; creating it lazily avoids
                // returning null.
                if ( factory == null ){
                    factory = new Factory();
                }
                return factory;
            }

            @Override
            public boolean isAutoFormSubmission() {
                // Returning false stops the kit from submitting forms itself, so pressing Enter in
                // a field only fires the component's own listeners.
                return false;
            }
            
        };
        jtp.setEditorKit(kit);
        
        // Listen to the page being ready.
        jtp.addPropertyChangeListener("page", (pce) -> {
            // The flag must be set before onReady runs, or the queued listeners would be added to
            // the queue again instead of run.
            ready = true;
            // Passing null flushes the queued listeners without adding a new one.
            onReady(null);
        });
        jtp.setPage(pageContent);
        add(jtp, BorderLayout.CENTER);
        
    }
    
    /**
     * Adds a listener that will run when the
     * document is ready to interact with. 
     * @param ready A runnable to run when the 
     * HTML page is loaded and ready.
     */
    public void onReady(Runnable ready){
        // Once ready, each call drains the queue, so a listener runs once and is then dropped.
        if ( this.ready ){
            // the doc is already loaded so just run it now
            ArrayList<Runnable> toRun = new ArrayList<Runnable>();
            // The copy is taken under the lock and run outside it, so a listener that calls
            // onReady does not change the list while it is being walked.
            synchronized(this.readyListeners){
                toRun.addAll(this.readyListeners);
                this.readyListeners.clear();
                if ( ready != null ){
                    toRun.add(ready);
                }
            }
            for ( Runnable r : toRun ){
                r.run();
            }
        } else if ( ready != null ){
            // This add is not under the lock that guards the drain above.
            this.readyListeners.add(ready);
        }
    }
    
    /**
     * The cast holds because the pane's editor kit is an HTMLEditorKit, whose documents are
     * HTMLDocuments.
     */
    private HTMLDocument doc(){
        return (HTMLDocument)jtp.getDocument();
    }
    
    /**
     * Gets rendered Swing Component for an element with the given 
     * ID attribute.  Note that this only works for elements
     * that create Swing components, such as text fields, 
     * buttons etc..
     * @param id The ID attribute of the element.
     * @return The component, or null if there is none.
     */
    public Component getComponentById(String id){
        // getElement matches the id attribute; it returns null if the page has no such element or
        // is not loaded yet.
        Element el = doc().getElement(id);
        System.out.println("Element is "+el);
        if ( el == null ) return null;
        FormView fv = components.get(el);
        if ( fv == null ) return null;
        // The component exists only once its form view has been created, which happens while the
        // page is laid out.
        return fv.getComponent();

    }
    
    private void printTree(Component cmp, int depth){
        String indent = "";
        for ( int i=0; i<depth; i++ ){
            indent += " ";
        }
        System.out.println(indent+cmp);
        // Each level adds one space of indent; depth 2 prints two spaces before the component.
        if ( cmp instanceof Container){
            for ( Component child : ((Container)cmp).getComponents() ){
                printTree(child, depth+1);
            }
        }
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        EventQueue.invokeLater(() -> {
            JFrame f = new JFrame("Test HTML");
            f.getContentPane().setLayout(new BorderLayout());
            
            try {
                URL url = HTMLPane.class.getResource("WelcomePage.html");
                System.out.println("url is "+url);
                HTMLPane html = new HTMLPane(url);
                
                html.onReady(()->{
                    // The cast assumes the element "foo" renders as a text field; if there is
                    // none, tf is null and the next line throws.
                    final JTextField tf = (JTextField)html.getComponentById("foo");
                    tf.addActionListener(e -> System.out.println(tf.getText()));
                    
                    tf.getDocument().addDocumentListener(new DocumentListener() {

                        @Override
                        public void changedUpdate(DocumentEvent e) {
                           
                        }

                        @Override
                        public void insertUpdate(DocumentEvent e) {
                             System.out.println("text "+tf.getText());
                        }

                        @Override
                        public void removeUpdate(DocumentEvent e) {
                           
                        }
                    });
                    
                });
                
                f.getContentPane().add(html, BorderLayout.CENTER);
                f.pack();
                f.setVisible(true);
            } catch (IOException ex) {
                Logger.getLogger(HTMLPane.class.getName()).log(Level.SEVERE, null, ex);
            }
        });
    }
    
}

/*
 * Connects a conversion dialog to a file model's converter. It binds the OCR, grid-line and
 * page-range controls to converter settings, runs the conversion on a background thread, and
 * copies converter state back into the dialog. Model and converter listeners are attached only
 * while the dialog is shown, and each listener pushes its update onto the Swing event thread
 * through updateFields or updateProgress. Cancelling works through a shared flag that the
 * converter listener checks on each progress event. The constructor calls initFields before
 * updateFields, so the default all-pages selection is in place when the fields are first synced.
 */
package ca.weblite.spreadsheetocrx;

import ca.weblite.util.TextFieldValidator;

import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.net.URI;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.text.Document;

/**
 * Owns the dialog's listeners and the single worker thread that drives the model's converter.
 */
public class ConversionDialogController {
    
    /**
     * Decides whether the OCR checkbox can be edited and which OCR help text is shown; the
     * constructor overwrites the default.
     */
    boolean isProEdition = true;
    ConversionDialog view;
    ApplicationModel.FileModel model;
    PropertyChangeListener viewListener;
    PropertyChangeListener modelListener;
    PropertyChangeListener converterListener;
    
    /**
     * Checked by Start to refuse a second run, and by Cancel and the converter listener to tell
     * whether a conversion is still live.
     */
    Thread conversionThread;
    
    /**
     * Documents of the start and end page fields, captured at the end of field setup so the shared
     * validator can tell by identity which field it is checking.
     */
    Document startDoc = null;
    Document endDoc = null;
    
    /**
     * Set by Cancel; cleared when the listener finds no live worker, or when the worker catches
     * the cancellation.
     */
    boolean killConversion = false;
    
    /**
     * Stores the view and model, sets up the controls, syncs them once, then builds listeners that
     * are only registered when the dialog is shown.
     */
    public ConversionDialogController(ConversionDialog dialog, ApplicationModel.FileModel model, boolean isProEdition){
        this.isProEdition = isProEdition;
        this.model = model;
        this.view = dialog;
        
        initFields();
        updateFields();
        // Kept in a field so that the same instance can be removed when the dialog is hidden.
        modelListener = new PropertyChangeListener(){
            public void propertyChange(PropertyChangeEvent pce){
                updateFields();
            }
        };
        
        converterListener = new PropertyChangeListener(){
            public void propertyChange(PropertyChangeEvent pce){
                if ( "progress".equals(pce.getPropertyName())){
                    // A pending cancel with a live worker throws to abort the conversion; if the
                    // worker is already gone, the stale flag is cleared so it cannot abort a later
                    // run.
                    if ( killConversion ){
                        if ( conversionThread != null && conversionThread.isAlive()){
                            throw new PDFToSpreadsheetConverter.ConversionCancelledException();
                        } else {
                            killConversion = false;
                        }
                    }
                    // Converter events may come from the worker thread, so Swing updates are
                    // deferred to the event thread.
                    SwingUtilities.invokeLater(new Runnable(){
                        public void run(){

                            updateProgress();
                        }
                    });
                    
                    
                } else {
                    SwingUtilities.invokeLater(new Runnable(){
                        public void run(){
                            updateFields();
                        }
                    });
                }
            }
        };
        
        // Registering on show and removing on hide means a hidden dialog receives no model or
        // converter updates.
        view.addComponentListener(new ComponentListener(){
            public void componentResized(ComponentEvent ce){}
            public void componentMoved(ComponentEvent ce){}
            public void componentShown(ComponentEvent ce){
                
                model.addPropertyChangeListener(modelListener);
                model.getConverter().addPropertyChangeListener(converterListener);
                updateFields();
                
            }
            public void componentHidden(ComponentEvent ce){
                
                model.removePropertyChangeListener(modelListener);
                model.getConverter().removePropertyChangeListener(converterListener);
                updateFields();
                
            }
        });
        
    }
    
    /**
     * Loads the controls from the converter's settings and attaches every button, field and help
     * listener.
     */
    private void initFields(){
        
        view.getUseOCRCheckbox().setVisible(true);
        if ( this.isProEdition ) {
            view.getUseOCRCheckbox().setSelected(model.getConverter().getUseOCR());
            // Only the full edition lets the user toggle OCR; otherwise the checkbox stays visible
            // but disabled.
            view.getUseOCRCheckbox().addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent ae){
                    model.getConverter().setUseOCR(view.getUseOCRCheckbox().isSelected());
                    // Grid-line removal only matters with OCR, so its enabled state tracks the OCR
                    // checkbox.
                    view.getRemoveGridLinesCheckbox().setEnabled(view.getUseOCRCheckbox().isSelected());

                }
            });
        } else {
            view.getUseOCRCheckbox().setEnabled(false);
        }
        view.getRemoveGridLinesCheckbox().setEnabled(view.getUseOCRCheckbox().isSelected());
        view.getRemoveGridLinesCheckbox().setSelected(this.model.getConverter().getRemoveGridLines());
        view.getRemoveGridLinesCheckbox().addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent ae){
                model.getConverter().setRemoveGridLines(view.getRemoveGridLinesCheckbox().isSelected());
            }
        });
        
        view.getAllPagesRadioBtn().setSelected(true);
        view.getProgressBar().setIndeterminate(true);
        
        // Shared by both radio buttons. Switching back to all pages resets the zero-based range to
        // the whole document, e.g. 10 pages gives 0..9, and updateFields then blanks the fields.
        ActionListener radioListener = new ActionListener(){
            public void actionPerformed(ActionEvent ae){
                boolean sel = view.getPageRangeRadioBtn().isSelected();
                view.getStartPageField().setEnabled(sel);
                view.getEndPageField().setEnabled(sel);
                if ( !sel ){
                    model.getConverter().setPageRange(0,model.getConverter().getNumberOfPages()-1);
                    updateFields();
                }
            }
        };
        
        view.getPageRangeRadioBtn().addActionListener(radioListener);
        view.getAllPagesRadioBtn().addActionListener(radioListener);
        
        // The fields show 1-based pages while the converter stores zero-based indexes. Empty text
        // is accepted and leaves the range unchanged. Out-of-range input is clamped and still
        // saved, but the method returns false.
        TextFieldValidator rangeValidator = new TextFieldValidator(){
            @Override
            public boolean validate(Document doc, String text) throws Throwable {
                if ( "".equals(text)){
                    return true;
                }
                int[] range = model.getConverter().getRange();
                if ( doc == startDoc ){
                    // With 10 pages, a start of "0" becomes -1 and is clamped to 0, and an end of
                    // "15" becomes 14 and is clamped to 9.
                    range[0] = Integer.parseInt(text)-1;
                } else if ( doc == endDoc ){
                    range[1] = Integer.parseInt(text)-1;
                }
                boolean success = true;
                if ( range[0] < 0 ){
                    success = false;
                    range[0] = 0;
                }
                if ( range[1] >= model.getConverter().getNumberOfPages() ){
                    success = false;
                    range[1] = model.getConverter().getNumberOfPages()-1;
                }
                // Start 5 with end 3 gives indexes 4 and 2, so the end is raised to 4.
                if ( range[1] < range[0] ){
                    success = false;
                    range[1] = range[0];
                }
                // Saves the clamped range even on failure, so the converter never holds an invalid
                // range. Non-numeric text throws from parseInt before this line and changes
                // nothing.
                model.getConverter().setPageRange(range[0],range[1]);
                return success;
            }
        };
        
        // A false result is turned into an exception, so that it and a parse error share one path:
        // beep, and put focus back on the field.
        view.getStartPageField().addFocusListener(new FocusListener(){
           public void focusGained(FocusEvent fe){}
           public void focusLost(FocusEvent fe){
               try {
                boolean success = rangeValidator.validate(view.getStartPageField().getDocument(), view.getStartPageField().getText());
                if ( !success ){
                    throw new RuntimeException("Validation failed");
                }
               } catch (Throwable t){
                   Toolkit.getDefaultToolkit().beep();
                   view.getStartPageField().requestFocus();
                   
               }
           }
        });
        
        view.getEndPageField().addFocusListener(new FocusListener(){
           public void focusGained(FocusEvent fe){}
           public void focusLost(FocusEvent fe){
               
               try {
                boolean success = rangeValidator.validate(view.getEndPageField().getDocument(), view.getEndPageField().getText());
                if ( !success ){
                    throw new RuntimeException("Validation failed");
                }
               } catch (Throwable t){
                   Toolkit.getDefaultToolkit().beep();
                   view.getEndPageField().requestFocus();
               }
           }
        });
        
        // Captured after the focus listeners are added; the validator compares against these
        // references.
        startDoc = view.getStartPageField().getDocument();
        endDoc = view.getEndPageField().getDocument();
        
        
        
        view.getStartButton().addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent ae){
                final PDFToSpreadsheetConverter c = model.getConverter();
                // Ignores Start while a conversion runs or its worker is starting, so two worker
                // threads never drive the same converter.
                if ( c.isConverting() || ( conversionThread != null && conversionThread.isAlive() ) ){
                    return;
                }
                
                // Runs the conversion off the event thread so the dialog can still repaint
                // progress and handle Cancel.
                conversionThread = new Thread(new Runnable(){
                    public void run() {
                        try {
                            // The dialog is disposed after the conversion ends in any way:
                            // success, cancel, or I/O failure. I/O errors are shown first.
                            model.convert();
                        } catch (PDFToSpreadsheetConverter.ConversionCancelledException ex) {
                            killConversion = false;
                        } catch (IOException ioe){
                            ioe.printStackTrace(System.err);
                            SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(view, "The conversion failed: "+ioe.getMessage(), "Oops...", JOptionPane.ERROR_MESSAGE));
                        }
                        
                        // Runs on every exit path, including after the failure message has been
                        // queued.
                        SwingUtilities.invokeLater(new Runnable(){
                            public void run(){
                                view.dispose();
                            }
                        });
                    }
                });
                conversionThread.start();
                
            }
        });
        
        // Always closes the dialog; the flag is only set when a worker is running.
        view.getCancelButton().addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent ae){

                if ( conversionThread != null && conversionThread.isAlive()){
                    // The converter listener aborts the running conversion on its next progress event
                    killConversion = true;
                    
                } 
                SwingUtilities.invokeLater(new Runnable(){
                    public void run(){
                        
                        view.dispose();
                    }
                });
            }
        });
        
        // Scale against which updateProgress sets the converter's progress value.
        view.getProgressBar().setMinimum(0);
        view.getProgressBar().setMaximum(100);
        
        // The limited edition's text adds an upgrade note and a learn-more option that opens a web
        // page.
        view.getOCRHelpBtn().addMouseListener(new MouseAdapter(){
           @Override
           public void mouseClicked(final MouseEvent e){
               if( isProEdition ){
                    EventQueue.invokeLater(()->{
                        helpMessage("Enabling OCR (Optical Character Recognition) allows you to extract text that is contained in an image or scanned PDF.  \n\nIf your PDF was produced via a print-to-PDF function in MS Word or Excel, then it is probably best to leave this option unchecked.  \nIf, however, your document is scanned from a physical document or is an image, you will need to check this option in order for the conversion to work properly.");
                    });
               } else {
                   EventQueue.invokeLater(()->{
                        helpMessage("Enabling OCR (Optical Character Recognition) allows you to extract text that is contained in an image or scanned PDF.  "
                                + "\n\nIf your PDF was produced via a print-to-PDF function in MS Word or Excel, then it is probably best to leave this option unchecked.  "
                                + "\nIf, however, your document is scanned from a physical document or is an image, you will need to check this option in order for the conversion to work properly."+
                                "\n\n This feature requires PDF to Spreadsheet Pro.", 
                        "https://upgrade.example/pdf-to-spreadsheet/upgrade.php");
                    });
                   
               }
           }
        });
        
        view.getRemoveGridLinesHelpBtn().addMouseListener(new MouseAdapter(){
            public void mouseClicked(MouseEvent me){
                EventQueue.invokeLater(new Runnable(){
                    public void run(){
                        helpMessage("The OCR engine yields best results when there is only text on the page (i.e. no borders or grid lines). \n\nIf your document contains visible grid lines, checking this option will attempt to remove the lines before passing the document to the OCR processor.  This can yield better accuracy, but it can sometimes cause text to mistakenly be removed.  \n\nYou may want to try conversion both ways and see which works better with your document.");
                    }
                });
            }
        });
    
    }
    
    /**
     * Without a link, the help is shown as a plain information message.
     */
    private void helpMessage(String msg){
        helpMessage(msg, null);
    }
    
    /**
     * Shows the text in a wrapped, transparent 30-column text area so long help reads as a
     * paragraph. When a link is given, a two-button dialog is shown. The first option, "Learn
     * more", returns index 0, which equals YES_OPTION. Close returns 1 and dismissing returns -1,
     * so neither opens the browser.
     */
    private void helpMessage(String msg, String learnMoreURL){
        JTextArea jta = new JTextArea();
        jta.setLineWrap(true);
        jta.setWrapStyleWord(true);
        jta.setColumns(30);
        jta.setText(msg);
        jta.setOpaque(false);
        
        jta.setPreferredSize(new Dimension(jta.getWidth(), 400));
        if ( learnMoreURL == null ){
            JOptionPane.showMessageDialog(view, jta, "Help", JOptionPane.INFORMATION_MESSAGE);
        } else {
            int result = JOptionPane.showOptionDialog(view, jta, "Help", JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE, null, new Object[]{"Learn more", "Close"}, "Learn more");
            if ( result == JOptionPane.YES_OPTION ){
                try {
                    // If browsing fails, the link is shown as text so the user can still reach it.
                    Desktop.getDesktop().browse(new URI(learnMoreURL));
                } catch (Throwable t){
                    t.printStackTrace();
                    JOptionPane.showMessageDialog(view, "Please visit "+learnMoreURL+" for more information");
                }
            }
        }
    }
    
    /**
     * The converter's page number is zero-based, so page index 0 is shown as "Processing page 1".
     */
    public void updateProgress(){
        view.getProgressBar().setValue(model.getConverter().getProgress());
        view.getStatusMessage().setText("Processing page "+(model.getConverter().getCurrentPageNumber()+1));
    }
    
    
    /**
     * Rebuilds the dialog state from the converter. Range fields are blank under all pages and
     * 1-based otherwise, and every input is locked while a conversion runs.
     */
    public void updateFields(){
        boolean converting = model.getConverter().isConverting();
        
        
        view.getStatusMessage().setText(model.getConverter().getStatusMessage());
        int[] range = model.getConverter().getRange();
        if ( view.getAllPagesRadioBtn().isSelected()){
            view.getStartPageField().setEnabled(false);
            view.getEndPageField().setEnabled(false);
            view.getEndPageField().setText("");
            view.getStartPageField().setText("");
        } else {
            view.getStartPageField().setEnabled(true);
            view.getEndPageField().setEnabled(true);
            view.getStartPageField().setText(""+(range[0]+1));
            view.getEndPageField().setText(""+(range[1]+1));
        }
        
        
        // The progress widgets appear only during a conversion.
        view.getProgressBar().setVisible(converting);
        view.getStatusMessage().setVisible(converting);
        view.getProgressLabel().setVisible(converting);
        view.getAllPagesRadioBtn().setEnabled(!converting);
        view.getPageRangeRadioBtn().setEnabled(!converting);
        
        
        view.getStartButton().setEnabled(!converting);
        // Only disables the fields; when idle, their enabled state comes from the radio branch
        // above.
        if ( converting ){
            view.getStartPageField().setEnabled(!converting);
        } 
        if ( converting ){
            
            view.getEndPageField().setEnabled(!converting);
        }
        
        // In the limited edition the OCR checkbox stays disabled from setup, whatever the
        // converting state.
        if ( this.isProEdition ){
            view.getUseOCRCheckbox().setEnabled(!converting);
        } 
        
        
        // The taller size makes room for the progress bar and status text while converting.
        if ( converting ){
            view.setSize(view.getSize().width, 300);
        } else {
            view.setSize(view.getSize().width, 200);
        }
        
        
    }
    
}

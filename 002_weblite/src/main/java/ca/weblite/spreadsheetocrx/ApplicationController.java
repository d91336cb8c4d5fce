/*
 * Connects the PDF-to-spreadsheet window, its model and a licence client. The constructor prepares
 * licence data, builds the window, registers listeners on the model, the page viewer and the
 * ruler, installs menu and button actions, and then shows the window. User input goes from actions
 * and mouse listeners into the model or the active converter. Property-change events come back to
 * refresh the left list, the page guides and the enabled state of each action. Most handlers work
 * on a new thread, and save, copy and cut are first checked against the licence client's
 * registration state.
 */
package ca.weblite.spreadsheetocrx;

import ca.weblite.imageviewer.PDFViewer;
import ca.weblite.io.CopyTool;
import ca.weblite.license.ActionNotPermittedException;
import ca.weblite.license.DataFileNotFoundException;
import ca.weblite.license.LicenseClient;
import ca.weblite.ui.DialogTool;
import ca.weblite.util.HTTPForm;

import com.explodingpixels.macwidgets.HudWidgetFactory;
import com.explodingpixels.macwidgets.HudWindow;
import com.explodingpixels.macwidgets.SourceListCategory;
import com.explodingpixels.macwidgets.SourceListClickListener;
import com.explodingpixels.macwidgets.SourceListItem;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.desktop.OpenFilesEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.JTextComponent;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * This class will act as the controller in an MVC pattern.
 */
public class ApplicationController {

    /**
     * Endpoint that askToCallHome posts the platform details form to, on first run and only when
     * the user agrees.
     */
    public static final String REGISTRATION_URL = "https://apps.acme.example/pdf-to-spreadsheet/notify_install.php";
    /**
     * Opened in the browser by the full-version prompt, the Upgrade to Pro menu item and the
     * registration dialog's Learn More button.
     */
    public static final String PRO_URL = "https://apps.acme.example/pdf-to-spreadsheet/pro.php";
    /**
     * Opened in the browser by the Read Users Manual help item.
     */
    public static final String SUPPORT_URL = "https://apps.acme.example/pdf-to-spreadsheet/support.php";
    /**
     * Opened in the browser by the Improve Row & Column Detection help item.
     */
    public static final String IMPROVE_CELL_DETECTION_URL = "https://apps.acme.example/pdf-to-spreadsheet/improve-cell-detection.php";
    /**
     * Endpoint that loadRegistrationKey posts the licence code and serial to; the reply carries
     * the key file body.
     */
    public static final String REGISTER_URL = "https://apps.acme.example/pdf-to-spreadsheet/register.php";
    
    /**
     * Set once by the constructor. Adds the Upgrade to Pro menu item, is passed negated to
     * ConversionDialogController, and picks the edition name sent by askToCallHome.
     */
    boolean isLiteEdition;
    
    /**
     * The model instance.
     */
    ApplicationModel model;
    
    /**
     * The view instance
     */
    ApplicationWindow view;
    
    /**
     * Action for opening a new file.
     */
    Action openAction;
    
    /**
     * Action for closing the current file.
     */
    Action closeAction;
    
    /**
     * Action for saving the current file.
     */
    Action saveAction;
    
    /**
     * Enabled only while a file is selected, and toggled again by the model listener when the
     * selection changes.
     */
    Action convertAction;
    /**
     * Bound to the Straighten Page check box item, so that item's enabled state follows this
     * action.
     */
    Action straightenImageAction;
    /**
     * Enabled only while the PDF view is showing and the viewer is not on its last page.
     */
    Action nextPageAction;
    Action prevPageAction;
    
    /**
     * Added to the File menu only if the licence client reports unregistered at start-up;
     * LicenseManager.register disables it afterwards.
     */
    Action registerAction;
    /**
     * Enabled only when registered; LicenseManager.register enables it after a registration.
     */
    Action registrationDetailsAction;
    Action readManualAction;
    /**
     * Help menu item that opens the cell detection help page.
     */
    Action improveRowColDetectionAction;
    /**
     * Edit menu copy; for unregistered users it shows the full-version prompt instead of copying.
     */
    Action copyAction;
    
    /**
     * Page preferences whose guides and transform are on screen. Replace it only through
     * setActivePagePreferences, so pagePreferencesListener moves with it.
     */
    PDFToSpreadsheetConverter.PagePreferences activePagePreferences;
    /**
     * Converter of the selected file, or null. It is read by the ruler, scan box and check box
     * handlers, and is replaced only through setActiveConverter so currentConverterListener moves
     * with it.
     */
    PDFToSpreadsheetConverter activeConverter;
            
    /**
     * Moved onto the current page preferences by setActivePagePreferences; its handler does
     * nothing.
     */
    PagePreferencesListener pagePreferencesListener;
    
    /**
     * Handles drag-to-select scan boxes on the page and forwards clicks, enter, exit and move
     * events to the ruler listener.
     */
    PDFViewerMouseListener pdfViewerMouseListener;
    /**
     * Toggles column guides on click and keeps the hover marker and the add or delete cursor up to
     * date.
     */
    PDFViewerRulerMouseListener pdfViewerRulerMouseListener;
    /**
     * Attached to a file model only while the conversion dialog is open. On a "conversions" event
     * it lists and shows the new conversion, then detaches itself.
     */
    PropertyChangeListener converterListener;
    /**
     * Attached to each conversion that converterListener receives; a "dirty" change refreshes the
     * save state.
     */
    PropertyChangeListener conversionModelListener;
    /**
     * Detached from the previously selected file when the selection changes; its handler does
     * nothing.
     */
    PropertyChangeListener fileModelListener;
    
    /**
     * Keeps the active page redrawn and the Static Column Guides check box in step with the active
     * converter.
     */
    CurrentConverterListener currentConverterListener;
    
    /**
     * Settings menu check box that mirrors the active converter's useGlobalColumnGuides flag in
     * both directions.
     */
    JCheckBoxMenuItem globalColumnGuides;
    
    /**
     * Straighten Page check box. It is set from the converter or page preferences when the page or
     * selection changes, and read by StraightenImageAction.
     */
    JCheckBoxMenuItem straightenImageMenuItem;
    
    /**
     * An object that signals the ability to copy the converted data.
     */
    Object canCopy = new Object();
    
    /**
     * An object that signals the ability to save the converted.
     */
    Object canSave = new Object();
    
    /**
     * An object that signals the ability to perform OCR on the PDF.
     */
    Object canOCR = new Object();
    
    /**
     * LicenseManager built in the constructor. It is consulted by save, copy, cut, close-with-save
     * and the registration actions.
     */
    LicenseClient licenseManager;
    
    /**
     * Opens the given file.
     * @param f The file to open.
     */
    private void openFile(File f){
        // Opening runs on a worker thread so the model's load does not block the caller; the
        // status message is posted to the event thread first.
        Thread t = new Thread(new Runnable(){
            public void run(){
                try {
                    SwingUtilities.invokeLater(new Runnable(){
                        public void run(){
                            view.setStatusMessage("Opening file "+f, true);
                        }
                    });
                    
                    // On success the PDF view replaces whatever content was shown, for example the
                    // welcome page.
                    model.openFile(f);
                    view.setCurrContent(view.getPDFView());

                } catch (ApplicationModel.FileAlreadyOpenedException ex) {
                    // A file that is already open is only selected again, which fires the model's
                    // selectedFile event and re-renders it.
                    model.setSelectedFile(f);
                    return;
                }catch ( FileNotFoundException ex ) {
                    // A missing or unreadable file shows an error dialog; the content area is left
                    // as it was.
                    errorAlert("The file could not be opened because it does not exist or is not readable.");
                }
            }
        });
        t.start();
    }
    
    
    /**
     * Constructor.  Builds the components for the application.
     */
    public ApplicationController(boolean liteEdition) {
        // Must be set before installActions and askToCallHome run, because both read it.
        this.isLiteEdition = liteEdition;
        // Each checked exception caught below is logged and rethrown unchecked, so a failure in
        // any step aborts construction.
        try {
            licenseManager = new LicenseManager();
            // Copies a bundled resource into a temporary file and loads it as the licence client's
            // private key, because loadPrivateKey takes a File.
            File pkFile = File.createTempFile("pkasfds", "pk");

            CopyTool.copy(
                    getClass().getResource("resources/reading.gif").openStream(),
                    new FileOutputStream(pkFile)
            );
            licenseManager.loadPrivateKey(pkFile);
            try {
                // Loads the stored licence data; a missing data file drops into the fallback
                // below.
                licenseManager.loadData();
            } catch (DataFileNotFoundException ex) {

                // We handle this exception as if it was a "null" (ie. doesn't exist)
                // data file
                // NOTE: This code should probably be moved to the license manager.
                File tmpLic = File.createTempFile("licasfasfd", "lic");
                // The path is resolved relative to this class's package inside the jar.
                URL license = ApplicationController.class.getResource(
                        "resources/license"
                );
                // A missing resource throws an unchecked exception that none of the catch blocks
                // below handles, so construction fails.
                if ( license == null ){
                    throw new RuntimeException("Could not find license file in jar");
                }

                InputStream in = license.openStream();
                OutputStream out = new FileOutputStream(tmpLic);
                CopyTool.copy(in, out);
                // Checks that the copy produced a file before it is handed to storeLicenseFile.
                if ( !tmpLic.exists() ){
                    throw new RuntimeException("Failed to create tmp license: "+tmpLic+". File does not exist");
                }
                // Installs the temporary copy at the path getLicenseKeyFile returns, under the
                // user's home directory.
                licenseManager.storeLicenseFile(tmpLic, licenseManager.getLicenseKeyFile());
                // Verifies the key file exists before the reload; if it is missing, the reload
                // would not find the data.
                if ( !licenseManager.getLicenseKeyFile().exists() ){
                    throw new RuntimeException("Failed to create license key file: "+licenseManager.getLicenseKeyFile());
                }
                // Second load after installing the default; if it still throws
                // DataFileNotFoundException, the outer catch turns it into a RuntimeException.
                licenseManager.loadData();
            }


            // Created before the first setActivePagePreferences call, which registers it.
            pagePreferencesListener = new PagePreferencesListener();


            // Set before the window is built, because the macOS look and feel reads this property
            // when the menu bar is created.
            System.setProperty("apple.laf.useScreenMenuBar", "true");
            view = new ApplicationWindow();
            // Every spreadsheet view the window creates gets a SpreadsheetDelegate, so its copy
            // and cut go through the registration check.
            view.addApplicationWindowListener(new ApplicationWindow.ApplicationWindowListener(){
                public void spreadsheetCreated(SpreadsheetView view) {
                    view.setDelegate(new SpreadsheetDelegate());
                }
            });


            // The welcome page's select-PDF button gets its own OpenAction instance, with a locked
            // flag separate from the menu action's.
            WelcomePage welcome = new WelcomePage();
            welcome.addSelectPDFListener(new OpenAction());
            view.setCurrContent(welcome);

            // The model comes from the window, so the window and this controller work on the same
            // instance; only ".pdf" is added as an allowed extension here.
            model = view.getModel();
            model.addAllowedExtension(".pdf");


            // Reacts to openedFiles and selectedFile changes; each event is handled on a worker
            // thread.
            model.addPropertyChangeListener(new ModelListener());

            // Fires once per conversion dialog session at most, because it removes itself from the
            // file model on the first "conversions" event.
            converterListener = new PropertyChangeListener(){
                public void propertyChange(PropertyChangeEvent pce) {
                    ApplicationModel.FileModel m = (ApplicationModel.FileModel)pce.getSource();
                    if ( "conversions".equals(pce.getPropertyName())){

                        // A null new value skips the list and view updates; the listener still
                        // detaches.
                        ApplicationModel.ConversionModel cm = (ApplicationModel.ConversionModel)pce.getNewValue();
                        if ( cm != null ){
                            view.addConversionToLeftList(m.getFile(), cm);
                            view.showConversion(cm);

                            // Revalidates the root pane so the new left-list entry and conversion
                            // view are laid out.
                            view.getRootPane().revalidate();
                        }

                        // Removing itself inside the handler is allowed here; the convert action
                        // also removes it when the dialog closes.
                        m.removePropertyChangeListener(this);
                        
                        
                        // Refreshes the save state and window-modified marker for the item now
                        // selected.
                        updateDirtySettings();
                        // From here on, each "dirty" change of this conversion refreshes the save
                        // state.
                        cm.addPropertyChangeListener(conversionModelListener);
                    }
                }
            };

            currentConverterListener = new CurrentConverterListener();

            fileModelListener = new FileModelListener();

            // Narrow listener: only the "dirty" property triggers updateDirtySettings.
            conversionModelListener = new PropertyChangeListener(){
                public void propertyChange(PropertyChangeEvent pce) {
                    if ( "dirty".equals(pce.getPropertyName()) ){
                        updateDirtySettings();
                    }
                }
            };

            // Both mouse listeners are built before they are registered, because the page listener
            // forwards events to the ruler listener field.
            pdfViewerMouseListener = new PDFViewerMouseListener();
            pdfViewerRulerMouseListener = new PDFViewerRulerMouseListener();


            // Page changes in the viewer update the title, the navigation actions and the active
            // page preferences.
            view.getPDFView().getViewer().addPropertyChangeListener(new PDFViewerListener());
            view.getPDFView().getViewer().addMouseListener(pdfViewerMouseListener);
            view.getPDFView().getViewer().addMouseMotionListener(pdfViewerMouseListener);
            // The ruler takes clicks to toggle column guides and mouse moves to switch between add
            // and delete cursors.
            view.getPDFView().getRuler().addMouseListener(pdfViewerRulerMouseListener);
            view.getPDFView().getRuler().addMouseMotionListener(pdfViewerRulerMouseListener);

            // Clicks in the left list switch between file and conversion content.
            view.getLeftList().addSourceListClickListener(new LeftListClickListener());

            // Runs after the window and licence data exist, because it adds to the window's menus
            // and asks the licence client whether it is registered.
            installActions();


            // The window is packed and shown before updateActions, which reads the window's
            // current content.
            view.pack();
            view.setVisible(true);

            // Sets the initial enabled state; with no file selected this disables save, close,
            // convert, page navigation and straighten.
            updateActions();
            // Where the desktop supports open-file events, only the first file of each event is
            // opened.
            if ( Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.APP_OPEN_FILE) )
            Desktop.getDesktop().setOpenFileHandler((OpenFilesEvent ae) -> {
                openFile(ae.getFiles().get(0));
            });
            // Runs after the window is visible so its dialog has a parent; it prompts only on the
            // first run.
            askToCallHome();
        } catch (ClassNotFoundException ex) {
            Logger.getLogger(ApplicationController.class.getName()).log(Level.SEVERE, null, ex);
            throw new RuntimeException(ex);
        } catch (InvalidKeyException ex) {
            Logger.getLogger(ApplicationController.class.getName()).log(Level.SEVERE, null, ex);
            throw new RuntimeException(ex);
        } catch (BackingStoreException ex) {
            Logger.getLogger(ApplicationController.class.getName()).log(Level.SEVERE, null, ex);
            throw new RuntimeException(ex);
        } catch (IOException ex) {
            // The IOException, key-spec and data-file cases pass on only the message, not the
            // original exception.
            Logger.getLogger(ApplicationController.class.getName()).log(Level.SEVERE, null, ex);
            throw new RuntimeException(ex.getMessage());
        } catch (InvalidKeySpecException ex) {
            Logger.getLogger(ApplicationController.class.getName()).log(Level.SEVERE, null, ex);
            throw new RuntimeException(ex.getMessage());
        } catch (DataFileNotFoundException ex) {
            Logger.getLogger(ApplicationController.class.getName()).log(Level.SEVERE, null, ex);
            throw new RuntimeException(ex.getMessage());
        }

    }
    
    /**
     * Builds each action and attaches it to the toolbar buttons and menus. The button and the menu
     * item share one Action instance, so enabling the action updates both controls. The register
     * item depends on the registration state at this moment.
     */
    private void installActions(){
        this.openAction = new OpenAction();
        
        // The same OpenAction serves the open button and File > Open, so its locked flag guards
        // both.
        view.setOpenButtonAction(
                this.openAction
        );
        
        view.getFileMenu().add(
                this.openAction
        );
        
        // Close is enabled only while a file is selected.
        this.closeAction = new CloseAction();
        view.setCloseButtonAction(
                this.closeAction
        );
        view.getFileMenu().add(
                this.closeAction
        );

        view.getFileMenu().addSeparator();

        // Next and previous page have toolbar buttons but no menu entries.
        this.nextPageAction = new NextPageAction();
        view.setNextButtonAction(nextPageAction);

        this.prevPageAction = new PrevPageAction();
        view.setPrevButtonAction(prevPageAction);
        
        // Convert has only a toolbar button.
        this.convertAction = new ConvertToSpreadsheetAction();
        view.setConvertButtonAction(convertAction);
        
        
        // Save appears only in the File menu; updateActions and updateDirtySettings set its
        // enabled state.
        this.saveAction = new SaveAction();
        view.getFileMenu().add(saveAction);

        view.getFileMenu().addSeparator();
        
        
        // Copy appears in the Edit menu with the platform shortcut key plus C, set in CopyAction's
        // constructor.
        this.copyAction = new CopyAction();
        view.getEditMenu().add(copyAction);
            
        
        // The action is always built so LicenseManager.register can disable it, but it is listed
        // only when unregistered at start-up.
        this.registerAction = new RegisterAction();
        if ( !licenseManager.isRegistered() ){
            view.getFileMenu().add(this.registerAction);
        }
        this.registrationDetailsAction = new RegistrationDetailsAction();
        // Starts disabled for unregistered users and is enabled later by LicenseManager.register.
        this.registrationDetailsAction.setEnabled(licenseManager.isRegistered());
        view.getFileMenu().add(this.registrationDetailsAction);
        
        // Only the lite edition lists Upgrade to Pro.
        if ( isLiteEdition ){
            view.getFileMenu().add(new UpgradeToProAction());
        }
        
        // Not added to a menu directly; it becomes the action of the Straighten Page check box
        // item below.
        this.straightenImageAction = new StraightenImageAction();
        
        this.readManualAction = new ReadManualAction();

        this.view.getHelpMenu().add(this.readManualAction);
        this.improveRowColDetectionAction = new ImproveRowColumnDetectionHelpAction();
        this.view.getHelpMenu().add(this.improveRowColDetectionAction);
        
        // Selecting or clearing the item pushes the new state to the active converter on a worker
        // thread; the converter's useGlobalColumnGuides event then reaches
        // CurrentConverterListener.
        this.globalColumnGuides = new JCheckBoxMenuItem("Use Static Column Guides");
        this.globalColumnGuides.addItemListener(new ItemListener(){
            public void itemStateChanged(ItemEvent ie) {
                Thread t = new Thread(new Runnable(){
                    public void run(){
                        // Reads the field once into a local so the null check and the call use the
                        // same converter even if the selection changes meanwhile.
                        PDFToSpreadsheetConverter c = activeConverter;
                        if ( c != null ){
                            c.setUseGlobalColumnGuides(globalColumnGuides.isSelected());
                        }
                    }
                });
                t.start();
            }
        });
        this.view.getSettingsMenu().add(this.globalColumnGuides);
        
        this.straightenImageMenuItem = new JCheckBoxMenuItem("Straighten Page");
        // setAction gives the item the action's name and ties its enabled state to
        // straightenImageAction.
        this.straightenImageMenuItem.setAction(this.straightenImageAction);
        this.view.getSettingsMenu().add(this.straightenImageMenuItem);
        
    }
    
    
    /**
     * Swaps the active converter and moves currentConverterListener from the old converter to the
     * new one; passing the current converter again does nothing. A non-null converter also sets
     * the Static Column Guides check box. If that changes the check box, its item listener writes
     * the same value back to the converter.
     */
    public void setActiveConverter(PDFToSpreadsheetConverter c){
        if ( c != activeConverter ){
        
            if ( activeConverter != null ){
                activeConverter.removePropertyChangeListener(this.currentConverterListener);
            }
            activeConverter = c;
            if ( activeConverter != null ){
                activeConverter.addPropertyChangeListener(this.currentConverterListener);
                this.globalColumnGuides.setSelected(c.useGlobalColumnGuides());
            }
        }
    }
    
    
    /**
     * Swaps the active page preferences, moves pagePreferencesListener to the new object, and
     * redraws the page guides only when the object really changed. Passing null detaches without
     * registering anything, and updateActivePage then does nothing.
     */
    public void setActivePagePreferences(PDFToSpreadsheetConverter.PagePreferences p) throws IOException{
        if ( activePagePreferences != p ){
            if ( activePagePreferences != null ){
                activePagePreferences.removePropertyChangeListener(pagePreferencesListener);
                
            }
            activePagePreferences = p;
            if ( activePagePreferences != null ){
                activePagePreferences.addPropertyChangeListener(pagePreferencesListener);
            }
            
            updateActivePage();
            
            
        }
    }
    
    /**
     * Sets Save's enabled state and the root pane's macOS document properties from the selected
     * left-list item. "Window.documentModified" marks the window as edited and
     * "Window.documentFile" sets its title-bar file. Nothing happens when no item is selected.
     */
    public void updateDirtySettings(){
        SourceListItem sli = view.getLeftList().getSelectedItem();
        if ( sli != null ){
            if ( sli instanceof ApplicationWindow.FileListItem ){
                ApplicationWindow.FileListItem fli = (ApplicationWindow.FileListItem)sli;
                // A file item takes its dirty flag and file from the matching opened FileModel.
                ApplicationModel.FileModel fm = model.getOpenedFile(fli.getFile());
                saveAction.setEnabled(fm.isDirty());
                if ( fm.isDirty() ){
                    view.getRootPane().putClientProperty("Window.documentModified", Boolean.TRUE);
                } else {
                    view.getRootPane().putClientProperty("Window.documentModified", Boolean.FALSE);
                }

                // A document file is set only when it exists on disk; otherwise the property is
                // cleared.
                if ( fm.getFile() != null && fm.getFile().exists() ){
                    view.getRootPane().putClientProperty("Window.documentFile", fm.getFile());
                } else {
                    view.getRootPane().putClientProperty("Window.documentFile", null);
                }

            } else if ( sli instanceof ApplicationWindow.ConversionListItem ){
                ApplicationWindow.ConversionListItem cli = (ApplicationWindow.ConversionListItem)sli;
                ApplicationModel.FileModel fm = model.getOpenedFile(cli.getFile());

                // A conversion item uses the conversion's own dirty flag and output file, not the
                // source PDF's.
                ApplicationModel.ConversionModel cm = cli.getConversion();
                saveAction.setEnabled(cm.isDirty());
                if ( cm.isDirty() ){
                    view.getRootPane().putClientProperty("Window.documentModified", Boolean.TRUE);
                } else {
                    view.getRootPane().putClientProperty("Window.documentModified", Boolean.FALSE);
                }
                if ( cm.getFile() != null && cm.getFile().exists() ){
                    view.getRootPane().putClientProperty("Window.documentFile", cm.getFile());
                } else {
                    view.getRootPane().putClientProperty("Window.documentFile", null);
                }
            } else {
                // Any other item type, such as a category, disables save and clears both window
                // properties.
                saveAction.setEnabled(false);
                view.getRootPane().putClientProperty("Window.documentModified", Boolean.FALSE);
                view.getRootPane().putClientProperty("Window.documentFile", null);
            }
        }
    }
    
    /**
     * Redraws the column and row guides and the page transform from activePagePreferences on a
     * worker thread; it does nothing if no preferences are active. The guides are converted to the
     * viewer's resolution, so their positions match the displayed page.
     */
    public void updateActivePage() throws IOException{
        if ( this.activePagePreferences != null ){
            Thread t = new Thread(new Runnable(){
                public void run(){
                    try {
                        view.getPDFView().getViewer().showProgressBar();
                        // Guides are fetched at the PDF view's current resolution, so each value
                        // is a pixel position on the displayed page.
                        List<Integer> cguides = activePagePreferences.getColumnGuides(view.getPDFView().getResolution());
                        List<Integer> rguides = activePagePreferences.getRowGuides(view.getPDFView().getResolution());
                        // The page's transform is applied before the guides are drawn over it.
                        view.getPDFView().setTransform(activePagePreferences.getTransform());
        
                    
                        // Old guides are cleared first; otherwise guides from the previous page
                        // would stay on top of the new ones.
                        view.getPDFView().clearColumnGuides();
                        view.getPDFView().clearRowGuides();
                        for (Integer i : cguides){
                            view.getPDFView().addColumnGuide(i);
                        }
                        for (Integer i : rguides ){
                            view.getPDFView().addRowGuide(i);
                        }
                        // The progress bar is hidden and the viewer refreshed only after all
                        // guides are in place.
                        view.getPDFView().getViewer().hideProgressBar();
                        view.getPDFView().invalidate();
                        view.getPDFView().repaint();
                        view.getPDFView().getViewer().refreshPage();
                    } catch ( Exception ex ){
                        // Any failure, including a null guide list, is printed to standard error
                        // and not rethrown.
                        ex.printStackTrace(System.err);
                    }
                }
            });
            t.start();
        }
    }
    
    /**
     * Returns one of JOptionPane's YES_OPTION, NO_OPTION, CANCEL_OPTION or CLOSED_OPTION; callers
     * compare against these constants.
     */
    public int confirm(String msg){
        return JOptionPane.showConfirmDialog(view, msg);
    }
    
    /**
     * Modal error dialog over the main window with a fixed title.
     */
    public void errorAlert(String msg){
        JOptionPane.showMessageDialog(
                view, 
                msg, 
                "Oops...",
                JOptionPane.ERROR_MESSAGE
        );
    }
    
    /**
     * Modal information dialog with a generic "Alert" title.
     */
    public void alert(String msg){
        JOptionPane.showMessageDialog(
                view, 
                msg, 
                "Alert",
                JOptionPane.INFORMATION_MESSAGE
        );
    }
    
    /**
     * Same as alert(String), with a caller-supplied title.
     */
    public void alert(String label, String msg){
        JOptionPane.showMessageDialog(
                view, 
                msg, 
                label,
                JOptionPane.INFORMATION_MESSAGE
        );
    }
    
    public void save(){
        
        // Save without a follow-up callback.
        save(null);
    }
    
    /**
     * Tells the user that saving and exporting need the full version and offers two buttons. Only
     * "Learn More...", at index 1, opens the upgrade page. Cancel (0) and closing the dialog
     * (CLOSED_OPTION, -1) do nothing.
     */
    public void handleRequiresFullVersion(){
        String msg = "You are currently using the trial version of PDF to Spreadsheet Pro.\n\nSaving and exporting requires the full version.";
        String title = "Requires full version";
        String cancelOption = "Cancel";
        String learnMoreOption = "Learn More...";
        String[] options = new String[]{cancelOption, learnMoreOption};
        
        
        // A wrapping, transparent text area at 30 columns keeps the long message from being one
        // wide line in the option dialog.
        JTextArea jta = new JTextArea();
        jta.setLineWrap(true);
        jta.setWrapStyleWord(true);
        jta.setColumns(30);
        jta.setText(msg);
        jta.setOpaque(false);
        int res = JOptionPane.showOptionDialog(
                view,
                new Object[]{jta},
                title,
                JOptionPane.DEFAULT_OPTION,
                JOptionPane.INFORMATION_MESSAGE, 
                null, 
                options, 
                options[1]
        );
        // The index returned follows the options array, so 1 is "Learn More...".
        switch (res){
            case 1:
                ca.weblite.desktop.Desktop.browse(PRO_URL);
                break;
        }
        
        
    }
    
    /**
     * Saves the selected conversion and, on success, hands afterSave to the conversion model. Only
     * conversion items are saved; a selected file item or an empty selection does nothing. If the
     * conversion has no target file, the user is asked for one and the save is tried again.
     */
    public void save(final Runnable afterSave){
        SourceListItem sli = view.getLeftList().getSelectedItem();
        if ( sli instanceof ApplicationWindow.ConversionListItem ){
            ApplicationWindow.ConversionListItem cli = (ApplicationWindow.ConversionListItem)sli;
            ApplicationModel.ConversionModel cm = cli.getConversion();
            try {
                // The first attempt throws NoFileChosenException when the conversion has no file
                // yet, which starts the Save As flow below.
                cm.save(afterSave);
            } catch ( ApplicationModel.NoFileChosenException nfce ){
                FileDialog d = new FileDialog(view, "Save Converted File As...");
                d.setMode(FileDialog.SAVE);
                d.setVisible(true);
                String file = d.getFile();
                // A cancelled dialog returns null, so nothing is saved and afterSave never runs.
                if ( file == null ){
                    return;
                }
                // The check is case-sensitive: "report" becomes "report.csv", but "report.CSV"
                // becomes "report.CSV.csv".
                if ( !file.endsWith(".csv") ){
                    file+=".csv";
                }
                File f = new File(d.getDirectory(), file);
                // An existing file is replaced only on an explicit Yes; No, Cancel or closing the
                // dialog aborts.
                if ( f.exists() ){
                    if ( confirm("The file already exists.  Would you like to replace it?") != JOptionPane.YES_OPTION ){
                        return;
                    }
                }
                // The chosen file is stored on the conversion before the retry, so the retry has a
                // target.
                cm.setFile(f);
                try {
                    cm.save(afterSave);
                } catch ( IOException ioe ){
                    alert("Savce failed", "The file failed to save due to an IO error: "+ioe.getMessage());
                }
                
            } catch ( IOException ioe ){
                // An IO failure on the first attempt shows its message and skips afterSave.
                alert("Save Failed", "The file failed to save due to an IO error: "+ioe.getMessage());
            }
        }
        
    }

    /**
     * Updates action enabled settings based on model properties.
     */
    public void updateActions(){
        // Open is always available, even with no file selected.
        openAction.setEnabled(true);
        // With no selected file, every file-dependent action is disabled.
        if ( model.getSelectedFile() == null ){
            // In the no-file-selected case, we disable the actions
            
            this.saveAction.setEnabled(false);
            this.closeAction.setEnabled(false);
            this.convertAction.setEnabled(false);
            nextPageAction.setEnabled(false);
            prevPageAction.setEnabled(false);
            straightenImageAction.setEnabled(false);
            
        } else {
            
            // Save follows the selected FileModel's dirty flag; updateDirtySettings may later
            // change it for a conversion item.
            if ( model.getOpenedFile( model.getSelectedFile() ).isDirty() ){
                this.saveAction.setEnabled(true);
            } else {
                this.saveAction.setEnabled(false);
            }
            this.closeAction.setEnabled(true);
            this.convertAction.setEnabled(true);
            // Page navigation and straighten apply only while the PDF view is the current content,
            // not a conversion view.
            if ( view.currContent == view.getPDFView() ){
                PDFViewer v = view.getPDFView().getViewer();
                // The page index is zero-based. With 5 pages, index 4 disables Next because 4 < 4
                // is false, and index 0 disables Prev.
                nextPageAction.setEnabled(v.getPage() < v.getNumberOfPages()-1);
                prevPageAction.setEnabled(v.getPage() > 0);
                straightenImageAction.setEnabled(true);
                if ( activeConverter != null ){
                    // The Straighten check box is synced from the active converter;
                    // PDFViewerListener later sets it per page.
                    this.straightenImageMenuItem.setSelected(activeConverter.getStraightenImage());
                }
            } else {
                nextPageAction.setEnabled(false);
                prevPageAction.setEnabled(false);
                straightenImageAction.setEnabled(false);
            }
        }
    }
    
    /**
     * Switches the main content when a left-list item is clicked: a file item shows the PDF view
     * and a conversion item shows that conversion. Both set the model's selected file. Each click
     * is handled on its own worker thread.
     */
    public class LeftListClickListener implements SourceListClickListener {
        public void sourceListItemClicked(
                SourceListItem sli, 
                SourceListClickListener.Button button, 
                int i 
            ) {
            Thread t = new Thread(new Runnable(){
                public void run(){
                    // A file item selects its file and shows the PDF page view.
                    if ( sli instanceof ApplicationWindow.FileListItem ){
                        ApplicationWindow.FileListItem fli = (ApplicationWindow.FileListItem)sli;
                        model.setSelectedFile(fli.getFile());
                        view.setCurrContent(view.getPDFView());
                        view.validate();
                        view.repaint();
                    } else if ( sli instanceof ApplicationWindow.ConversionListItem ){
                        ApplicationWindow.ConversionListItem cli = (ApplicationWindow.ConversionListItem)sli;
                        model.setSelectedFile(cli.getFile());
                        view.showConversion(cli.getConversion());
                        view.getRootPane().validate();
                        view.getRootPane().repaint();
                    }
                    // Runs after the content switch, because updateActions reads the window's
                    // current content to decide page navigation.
                    updateDirtySettings();
                    updateActions();
                }
            });
            t.start();
        }
        
        /**
         * Category clicks are ignored.
         */
        public void sourceListCategoryClicked(
                    SourceListCategory slc, 
                    SourceListClickListener.Button button,
                    int i
                ) {
        
        }

    }
    
    /**
     * Reacts to the viewer's "page" property. It updates the window title, the navigation buttons,
     * the Straighten check box and the active page preferences for the newly shown page, on a
     * worker thread.
     */
    public class PDFViewerListener implements PropertyChangeListener {
        public void propertyChange(PropertyChangeEvent pce) {
            String pname = pce.getPropertyName();
            if ( "page".equals(pname) ){
                Thread t = new Thread(new Runnable(){
                    public void run(){
                        PDFViewer v = view.getPDFView().getViewer();
                        // The title shows a one-based page number: index 2 of 5 pages reads "(Page
                        // 3 of 5)".
                        view.setTitle(v.getFile().getName()+" (Page "+(v.getPage()+1)+" of "+v.getNumberOfPages()+")");
                        if (v.getPage() == 0 ){
                            prevPageAction.setEnabled(false);
                        } else {
                            prevPageAction.setEnabled(true);
                        }
                        // Next is disabled only on the last index, numberOfPages - 1.
                        if ( v.getPage() == v.getNumberOfPages()-1 ){
                            nextPageAction.setEnabled(false);
                        } else {
                            nextPageAction.setEnabled(true);
                        }
                        
                        
                        // Page preferences come from the selected file's model for the viewer's
                        // current page index.
                        ApplicationModel.FileModel currFile = model.getOpenedFile(model.getSelectedFile());
                        PDFToSpreadsheetConverter.PagePreferences p = currFile.getPagePreferences(v.getPage());
                        straightenImageMenuItem.setSelected(p.getStraightenImage());
                        try {
                            // Swapping the preferences redraws the guides and transform for the
                            // new page through updateActivePage.
                            setActivePagePreferences(p);
                        } catch (IOException ioe) {
                            ioe.printStackTrace(System.err);
                        }
                        // Runs last so the page checks in updateActions see the new page.
                        updateActions();
                    }
                });
                t.start();
            }
        }
    }
    
    /**
     * Handles the model's openedFiles and selectedFile events on worker threads. It adds and
     * removes left-list entries, renders the newly selected PDF, swaps the active converter and
     * shows a one-time quick tip.
     */
    public class ModelListener implements PropertyChangeListener {
        /**
         * Starts as the stored opt-out preference and is set to true after the tip shows, so the
         * tip appears at most once per listener even without the opt-out.
         */
        boolean quickTipShown = false;
        
        public ModelListener() {
            // The preference node is keyed by package, which is the same node getPreferenceNode
            // uses.
            Preferences prefs = Preferences.userNodeForPackage(getClass());
            quickTipShown = prefs.getBoolean("disable_quick_tips", false);
        }
        
        public void propertyChange(PropertyChangeEvent pce) {
            final String n = pce.getPropertyName();
            Thread t = new Thread(new Runnable(){
                public void run(){
                    // An openedFiles event with only a new value is an open and adds the file; one
                    // with only an old value is a close and removes it.
                    if ( "openedFiles".equals(n)){
                        ApplicationModel.FileModel oldVal = (ApplicationModel.FileModel)pce.getOldValue();
                        ApplicationModel.FileModel newVal = (ApplicationModel.FileModel)pce.getNewValue();
                        if ( oldVal == null && newVal != null ){
                            view.addFileToLeftList(newVal.getFile());
                        } else if ( oldVal != null && newVal == null ){
                            view.removeFileFromLeftList(oldVal.getFile());
                        }
                        view.setStatusMessage("", false);
                    } else if ( "selectedFile".equals(n)){
                        ApplicationModel.FileModel oldVal = (ApplicationModel.FileModel)pce.getOldValue();
                        // The previously selected file loses fileModelListener before the
                        // selection moves on.
                        if ( oldVal != null ){
                            oldVal.removePropertyChangeListener(fileModelListener);
                        }
                        final ApplicationModel.FileModel newVal = (ApplicationModel.FileModel)pce.getNewValue();
                        if ( newVal != null ){
                            // Rendering runs on its own thread, so the converter swap and dirty
                            // refresh below do not wait for it.
                            Thread t = new Thread(new Runnable(){
                                public void run(){
                                    view.setStatusMessage("Rendering "+newVal.getFile(), true);
                                    view.setLeftListFileSelection(newVal.getFile());
                                    // The viewer is pointed at the new file and redrawn before
                                    // convert is enabled.
                                    view.getPDFView().getViewer().setFile(newVal.getFile());
                                    view.getPDFView().getViewer().refreshPage();
                                    convertAction.setEnabled(true);
                                    view.setStatusMessage("", false);
                                    
                                    if ( !quickTipShown){
                                        quickTipShown = true;
                                        // The tip is a HUD dialog centred on screen and disposed
                                        // when closed.
                                        HudWindow hud = new HudWindow("Did you know?");
                                        hud.getJDialog().setSize(300, 200);
                                        hud.getJDialog().setLocationRelativeTo(null);
                                        
                                        hud.getJDialog().setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
                                        
                                        JTextArea jep = new JTextArea();
                                        jep.setText("You can improve row and column detection by dragging your mouse over the rows and columns you want to detect.\n\n"
                                                + "Experiment with different areas to see which gives the best results.");
                                        jep.setLineWrap(true);
                                        jep.setWrapStyleWord(true);
                                        jep.setForeground(Color.white);
                                        jep.setOpaque(false);
                                        jep.setPreferredSize(new Dimension(250, 125));
                                        hud.getContentPane().add(jep);
                                        
                                        // Each change of the check box writes the opt-out
                                        // preference immediately, so it holds for later runs.
                                        final JCheckBox checkBox = HudWidgetFactory.createHudCheckBox("Don't show this again");
                                        checkBox.addChangeListener(new ChangeListener(){
                                            public void stateChanged(ChangeEvent ce){
                                                Preferences prefs = Preferences.userNodeForPackage(getClass());
                                                boolean sel = checkBox.isSelected();
                                                prefs.putBoolean("disable_quick_tips", sel);
                                                try {
                                                    // Flushed right away so the choice is stored even if
                                                    // the application exits abruptly.
                                                    prefs.flush();
                                                } catch ( BackingStoreException ex ){
                                                    Logger.getLogger(ApplicationController.class.getName()).log(Level.SEVERE, null, ex);
                                                }
                                            }
                                        });
                                        hud.getContentPane().add(checkBox);
                                        
                                        
                                        hud.getJDialog().setVisible(true);
                                        
                                    }
                                }
                            });
                            t.start();
                        } else {
                            // Clearing the selection empties the list selection and disables
                            // convert.
                            new Thread(new Runnable(){
                                public void run(){
                                    view.setLeftListFileSelection(null);
                                    convertAction.setEnabled(false);
                                    
                                }
                            }).start();
                        }
                        // The active converter follows the selection and becomes null when no file
                        // is selected.
                        setActiveConverter(newVal != null ? newVal.getConverter() : null);
                        updateDirtySettings();
                    }
                    
                    
                    // Runs for every model property event, not only the two handled above.
                    updateActions();
                }
            });
            t.start();
            
        }
    }
    
    /**
     * Registered on the active page preferences by setActivePagePreferences; its handler does
     * nothing.
     */
    public class PagePreferencesListener implements PropertyChangeListener {
        public void propertyChange(PropertyChangeEvent pce){
            
        }
    }
    
    /**
     * Detached from the previously selected file on each selection change; its handler does
     * nothing.
     */
    public class FileModelListener implements PropertyChangeListener {
        public void propertyChange(PropertyChangeEvent pce){
                    
        }
    }
    
    /**
     * Listens to the active converter. Changes to straightening, scan box or column guide
     * properties redraw the active page. A change to useGlobalColumnGuides also updates the Static
     * Column Guides check box.
     */
    public class CurrentConverterListener implements PropertyChangeListener {
        public void propertyChange(PropertyChangeEvent pce){

            // Only these five property names trigger a redraw; other converter events are ignored.
            if ( "straightenImage".equals(pce.getPropertyName()) ||
                    "scanBox".equals(pce.getPropertyName()) ||
                    "userColumnGuides".equals(pce.getPropertyName()) ||
                    "globalColumnGuides".equals(pce.getPropertyName()) ||
                    "useGlobalColumnGuides".equals(pce.getPropertyName())
            ){
                // updateActivePage starts its own thread too; this wrapper only logs its
                // IOException.
                Thread t = new Thread(new Runnable(){
                    public void run(){
                        try {
                            updateActivePage();
                        } catch ( IOException ex ){
                            Logger.getLogger(ApplicationController.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }
                });
                t.start();
            }
            
            if ( "useGlobalColumnGuides".equals(pce.getPropertyName()) ){
                Boolean v = (Boolean)pce.getNewValue();
                // The event value is auto-unboxed, so it must be a non-null Boolean.
                globalColumnGuides.setSelected(v);
            }
            
                    
        }
    }
    
    /**
     * Toggles the column guide nearest a ruler x position given in view pixels. The position is
     * scaled to the converter's resolution; an existing guide near it is removed, otherwise a new
     * one is added. Example: converter 300, view 100, so scale 3.0 and x = 120 becomes 360. A
     * guide found near 360 (e.g. 355) is removed; if the lookup returns -1, a guide is added at
     * 360. It needs a non-null active converter.
     */
    public void toggleColumnGuide(int x){
        PDFToSpreadsheetConverter c = this.activeConverter;
        double target = c.getResolution();
        double src = view.getPDFView().getResolution();
        double scale = target/src;
        int xpos = (int)Math.round(x*scale);
        // Searches with a tolerance of 10 around the scaled position and returns -1 when none is
        // found.
        int closest = c.getUserOrGlobalColumnGuideNear(xpos, 10);
        try {
            if ( closest != -1 ){
                c.removeUserAndGlobalColumnGuide(closest);
            } else {
                c.addUserColumnGuide(xpos);
            }
        } catch ( PDFToSpreadsheetConverter.RequiresGlobalColumnsException ex ){
            String msg = "Manually adding and removing column guides requires 'Static Column Guides' to be enabled.  It is currently disabled.\n\n"+
                    "Enabling this option will cause all pages of the current document to use the same column guides.  \n\n"+
                    "Would you like to enable this option now? (It can be disabled later in the 'Settings' menu)";
            int res = DialogTool.showDialog(
                    view, 
                    "Static Column Guides Disabled", 
                    msg, 
                    new String[]{"Cancel", "Enable Static Column Guides"}, 
                    1
            );
            switch (res){
                case 1:
                    // After enabling, the same x is toggled again by recursion; if the same
                    // exception comes back, the dialog is shown again.
                    this.activeConverter.setUseGlobalColumnGuides(true);
                    this.toggleColumnGuide(x);
                    break;
            }
            
        }
    }
    

    /**
     * Mouse handling for the column ruler. A click toggles a guide; entering, leaving and moving
     * update the hover marker; moving also picks the add or delete cursor. The page listener
     * forwards its events here as well.
     */
    public class PDFViewerRulerMouseListener implements MouseListener, MouseMotionListener {

        /**
         * The toggle runs on a worker thread, then the viewer is marked dirty and refreshed so the
         * guide change is drawn.
         */
        public void mouseClicked(MouseEvent me) {
            Thread t = new Thread(new Runnable(){
                public void run(){
                    toggleColumnGuide(me.getX());
                    view.getPDFView().getViewer().setDirty(true);
                    view.getPDFView().getViewer().refreshPage();
                    
                }
            });
            t.start();
        }

        public void mousePressed(MouseEvent me) {
            
        }

        public void mouseReleased(MouseEvent me) {
            
        }

        /**
         * Stores the pointer x so the page view can draw a hover marker.
         */
        public void mouseEntered(MouseEvent me) {
            SwingUtilities.invokeLater(new Runnable(){
                public void run(){
                        view.getPDFView().setMouseX(me.getX());
                        view.getPDFView().invalidate();
                        view.getPDFView().repaint();
                }
            });
        }

        public void mouseExited(MouseEvent me) {
            SwingUtilities.invokeLater(new Runnable(){
                public void run(){
                        // An x of -1 tells the page view there is no hover position.
                        view.getPDFView().setMouseX(-1);
                        view.getPDFView().invalidate();
                        view.getPDFView().repaint();
                }
            });
        }

        public void mouseDragged(MouseEvent me) {
            
        }

        /**
         * The cursor uses the same scaling and nearness lookup as toggleColumnGuide, so it shows
         * whether a click would delete or add a guide.
         */
        public void mouseMoved(MouseEvent me) {
            SwingUtilities.invokeLater(new Runnable(){
                public void run(){
                        PDFToSpreadsheetConverter c = activeConverter;
                        // With no active converter there is nothing to scale against, so the
                        // cursor and marker are left as they are.
                        if ( c == null ) return;
                        double target = c.getResolution();
                        double src = view.getPDFView().getResolution();
                        double scale = target/src;
                        int xpos = (int)Math.round(me.getX()*scale);
                        int x = activeConverter.getUserOrGlobalColumnGuideNear(xpos, 10);
                        Cursor cursor ;
                        if ( x != -1 ){
                            cursor = view.getPDFView().getRuler().getDeleteCursor();
                        } else {
                            cursor = view.getPDFView().getRuler().getAddCursor();
                        }
                        view.getPDFView().getRuler().setCursor(cursor);

                        
                        view.getPDFView().setMouseX(me.getX());
                        view.getPDFView().invalidate();
                        view.getPDFView().repaint();
                }
            });
        }

    }
    
    /**
     * Mouse handling for the page. Dragging draws a scan box in view pixels, and releasing stores
     * it on the selected file's converter at the converter's resolution. Clicks, enter, exit and
     * moves go to the ruler listener, so clicking the page also toggles a column guide.
     */
    public class PDFViewerMouseListener implements MouseListener, MouseMotionListener {

        /**
         * Where the current drag began; set on press and cleared on release.
         */
        Point start;
        /**
         * Last dragged box in view pixels, or null when the drag was 20 pixels or less in either
         * direction.
         */
        Rectangle scanBox;
        
        public void mouseClicked(MouseEvent me) {
            // A click on the page toggles a column guide at the click's x, as on the ruler.
            pdfViewerRulerMouseListener.mouseClicked(me);
        }

        public void mousePressed(MouseEvent me) {
            start = me.getPoint();
        }

        /**
         * The worker thread reads scanBox after the release; a null box clears the converter's
         * scan box.
         */
        public void mouseReleased(MouseEvent me) {
            start=null;
            
            Thread t = new Thread(new Runnable(){
                public void run(){
                    if ( scanBox != null ){
                        ApplicationModel.FileModel fm = model.getOpenedFile( model.getSelectedFile() );
                        // Example: converter 300 and view 150 give scale 2.0, so view box (10, 20,
                        // 100, 50) is stored as (20, 40, 200, 100).
                        double target = fm.getConverter().getResolution();
                        double src = view.getPDFView().getResolution();
                        double scale = target/src;

                        Rectangle r = new Rectangle(
                                (int)Math.round(scanBox.x*scale),
                                (int)Math.round(scanBox.y*scale),
                                (int)Math.round(scanBox.width*scale),
                                (int)Math.round(scanBox.height*scale)
                        );

                        fm.getConverter().setScanBox(r);
                        // Marking the viewer dirty makes refreshPage render again rather than
                        // reuse the current image.
                        view.getPDFView().getViewer().setDirty(true);
                        view.getPDFView().getViewer().refreshPage();
                    } else {
                        ApplicationModel.FileModel fm = model.getOpenedFile( model.getSelectedFile() );
                        fm.getConverter().setScanBox(null);
                        view.getPDFView().getViewer().setDirty(true);
                        view.getPDFView().getViewer().refreshPage();
                        
                    }
                }
            });
            t.start();
        }

        public void mouseEntered(MouseEvent me) {
            pdfViewerRulerMouseListener.mouseEntered(me);
        }

        public void mouseExited(MouseEvent me) {
            pdfViewerRulerMouseListener.mouseExited(me);
        }

        public void mouseDragged(MouseEvent me) {
            // Normalises a drag in any direction: from (200, 150) to (100, 50) gives x 100, y 50,
            // width 100, height 100.
            int x = Math.min(start.x, me.getX());
            int y = Math.min(start.y, me.getY());
            int width = Math.max(start.x, me.getX()) - x;
            int height = Math.max(start.y, me.getY()) - y;
            // Both sides must exceed 20 pixels; smaller drags clear the box instead of making a
            // tiny scan area.
            if ( width > 20 && height > 20 ){
                scanBox = new Rectangle(x, y, width, height);
            } else {
                scanBox = null;
            }
            // The page view draws the box immediately, before it is scaled and stored on release.
            view.getPDFView().setScanBox(scanBox);
            view.getPDFView().invalidate();
            view.getPDFView().repaint();
        }

        public void mouseMoved(MouseEvent me) {
            pdfViewerRulerMouseListener.mouseMoved(me);
        }

    }
    
    /**
     * An action for opening a new file.
     */
    public class OpenAction extends AbstractAction {
        /**
         * Blocks a second open while the dialog is up or a file is loading. It is cleared on
         * cancel and in the finally block.
         */
        boolean locked=false;
        public OpenAction(){
            super("Open");
            putValue(Action.ACCELERATOR_KEY, 
                    KeyStroke.getKeyStroke(
                        KeyEvent.VK_O, 
                        Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()
                    )
            );
            
        }
        public void actionPerformed(ActionEvent ae){
            if ( locked ) return;
            locked=true;
            // The busy status is shown before the worker thread starts; it is cleared once the
            // dialog is about to appear.
            view.setStatusMessage("", true);
            Thread t = new Thread(new Runnable(){
                public void run(){
                    FileDialog d = new FileDialog(view, "Open Image or PDF");
                    d.setMode(FileDialog.LOAD);
                    // The file list is filtered by the model's input filter.
                    d.setFilenameFilter(model.getInputFilenameFilter());
                    d.pack();
                    SwingUtilities.invokeLater(new Runnable(){
                        public void run(){
                            view.setStatusMessage("", false);
                        }
                    });
                    // The modal dialog blocks this worker thread until the user picks a file or
                    // cancels.
                    d.setVisible(true);
                    
                    // A cancelled dialog gives a null file name; the lock is released here because
                    // this return is outside the try.
                    if ( d.getFile() == null ){
                        locked=false;
                        return;
                    }

                    try {

                        SwingUtilities.invokeLater(new Runnable(){
                            public void run(){
                                view.setStatusMessage("Opening file "+d.getFile(), true);
                            }
                        });
                        
                        // The path is rebuilt from the dialog's directory and file name.
                        model.openFile(new File(d.getDirectory(), d.getFile()));
                        view.setCurrContent(view.getPDFView());
                    } catch (ApplicationModel.FileAlreadyOpenedException ex) {
                        // A file that is already open is just selected again.
                        model.setSelectedFile(new File(d.getDirectory(), d.getFile()));
                        return;
                    }catch ( FileNotFoundException ex ) {
                        errorAlert("The file could not be opened because it does not exist or is not readable.");
                    } finally {
                        // Runs for every path inside the try, including the early return in the
                        // already-opened branch.
                        locked=false;
                    }
                    
                    
                }
            });
            t.start();
        }
    }
    
    /**
     * Opens the support page in the browser.
     */
    public class ReadManualAction extends AbstractAction {
        public ReadManualAction(){
            super("Read Users Manual...");
        }
        public void actionPerformed(ActionEvent ae) {
            ca.weblite.desktop.Desktop.browse(SUPPORT_URL);
        }
    }
    
    /**
     * Opens the cell detection help page in the browser.
     */
    public class ImproveRowColumnDetectionHelpAction extends AbstractAction {
        public ImproveRowColumnDetectionHelpAction(){
            super("Improve Row & Column Detection...");
        }
        public void actionPerformed(ActionEvent ae) {
            ca.weblite.desktop.Desktop.browse(IMPROVE_CELL_DETECTION_URL);
        }
    }
    
    /**
     * Bound to the Straighten Page check box item. When it fires, the item's new selected state is
     * copied to the selected file's converter and the page is redrawn.
     */
    public class StraightenImageAction extends AbstractAction {
        public StraightenImageAction(){
            super("Straighten Page");
        }
        public void actionPerformed(ActionEvent ae) {
            Thread t = new Thread(new Runnable(){
                public void run(){
                    ApplicationModel.FileModel fm = model.getOpenedFile( model.getSelectedFile() );
                    // The item has already toggled when the action fires, so its selected state is
                    // the requested value.
                    if ( straightenImageMenuItem.isSelected() ){
                        fm.getConverter().setStraightenImage(true);
                    } else {
                        fm.getConverter().setStraightenImage(false);
                    }
                    // Forces a fresh render; the converter's straightenImage event also triggers a
                    // guide redraw through CurrentConverterListener.
                    view.getPDFView().getViewer().setDirty(true);
                    view.getPDFView().getViewer().refreshPage();
                }
            });
            t.start();
            
        }
    }
    
    /**
     * Builds on the editor kit's copy action, which copies the selection of the focused text
     * component.
     */
    public class CopyAction extends DefaultEditorKit.CopyAction {
        public CopyAction(){
            
            // Replaces the inherited name with a menu label and adds the platform shortcut key
            // plus C.
            putValue(Action.NAME, "Copy");
            putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_C,
                Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        }
        
        public void actionPerformed(ActionEvent ae){
            
            if ( licenseManager.isRegistered() ){
                // The permanent focus owner is used because opening a menu can take temporary
                // focus away from the text field or table.
                Component permanentFocusOwner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner();
                if ( permanentFocusOwner instanceof JTextComponent ){
                    // Text components use the inherited copy behaviour.
                    super.actionPerformed(ae);
                } else if ( permanentFocusOwner instanceof JTable ){
                    JTable t = (JTable)permanentFocusOwner;
                    // Tables copy through the "copy" entry in their own action map.
                    t.getActionMap().get("copy").actionPerformed(ae);
                }
            } else {
                
                // Unregistered users get the full-version prompt on a separate thread and nothing
                // is copied.
                Thread t = new Thread(new Runnable(){
                    public void run(){
                        if ( !licenseManager.isRegistered() ){
                            handleRequiresFullVersion();
                            return;
                        }
                    }
                });
                t.start();
            }
            
        }
    }
    
    /**
     * File > Save with the platform shortcut key plus S; only registered users reach save().
     */
    public class SaveAction extends AbstractAction {
        
        public SaveAction(){
            super("Save");
            putValue(Action.ACCELERATOR_KEY, 
                    KeyStroke.getKeyStroke(
                            KeyEvent.VK_S, 
                            Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()
                    )
            );
        }
        public void actionPerformed(ActionEvent ae){
            // Deferred to the event thread so the prompt or save dialog opens after the menu event
            // finishes.
            SwingUtilities.invokeLater(new Runnable(){
                public void run(){
                    if ( !licenseManager.isRegistered() ){
                        handleRequiresFullVersion();
                        return;
                    }
                    save();
                }
            });
        }
    }
    
    /**
     * An action for closing the current file.
     */
    public class CloseAction extends AbstractAction {
        public CloseAction(){
            super("Close");
            putValue(Action.ACCELERATOR_KEY,
                    KeyStroke.getKeyStroke(
                            KeyEvent.VK_W,
                            Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()
                    )
            );
        }
        /**
         * Closes the selected file. If it has unsaved changes, the user can save first, discard
         * them or cancel. The save path re-runs this action after saving, and the discard path
         * forces the close.
         */
        public void actionPerformed(ActionEvent ae){
            try {
                // Throws FileNotSavedException when the file has unsaved changes, which leads to
                // the save prompt.
                model.closeFile( model.getSelectedFile() );
            } catch (ApplicationModel.FileNotOpenedException ex) {
                ex.printStackTrace(System.err);
                // This should never happen
            } catch ( ApplicationModel.FileNotSavedException ex ){
                // Ask if they want to save first.
                int res = confirm("This file has unsaved changes.  Would you like to save changes before closing?");
                switch (res){
                    // For a registered user, saving first passes a callback that runs this action
                    // again once the save completes.
                    case JOptionPane.YES_OPTION:
                        // They want to save first before closing.
                        if ( !licenseManager.isRegistered() ){
                            handleRequiresFullVersion();
                            // Unregistered users see the full-version prompt and the file stays
                            // open.
                            return;
                        }
                        save(new Runnable(){
                            public void run(){
                                closeAction.actionPerformed(ae);
                            }
                        });
                        return;
                        
                    case JOptionPane.NO_OPTION:
                        // They don't want to save.  Just go ahead and force close.
                        try {
                            // The extra true argument forces the close despite unsaved changes.
                            model.closeFile( model.getSelectedFile(), true );
                        } catch (ApplicationModel.FileNotOpenedException | ApplicationModel.FileNotSavedException ex1) {
                            // It should never happen
                        }
                        return;
                        
                        
                    case JOptionPane.CANCEL_OPTION:
                    // Cancel and a closed dialog both leave the file open.
                    default:
                        return;
                }
            }
        }
    }
    
    /**
     * Opens the licence registration dialog on a worker thread.
     */
    public class RegisterAction extends AbstractAction {
        public RegisterAction(){
            super("Register...");
        }
        
        public void actionPerformed(ActionEvent ae){
            Thread t = new Thread(new Runnable(){
                public void run(){
                    // Anonymous subclass that supplies the success dialog and the "Learn More"
                    // button for the licence dialog.
                    ca.weblite.license.RegistrationDialog d = new ca.weblite.license.RegistrationDialog(view, licenseManager){
                        
                        private Action obtainCodeAction;
                        
                        @Override
                        public JDialog getRegistrationDetailsDialog() {
                            // After a successful registration the details dialog appears with a
                            // success title.
                            JDialog d = new ApplicationRegistrationDetailsDialog();
                            d.setTitle("Registration Successful");
                            return d;
                        }
                        
                        @Override
                        public Action getObtainCodeAction() {
                            // Built lazily and reused, so each registration dialog creates at most
                            // one Learn More action.
                            if ( obtainCodeAction == null ){
                                obtainCodeAction = new AbstractAction(){
                                    public void actionPerformed(ActionEvent ae){
                                        Thread t = new Thread(new Runnable(){
                                            public void run(){
                                                ca.weblite.desktop.Desktop.browse(PRO_URL);
                                            }
                                        });
                                        t.start();
                                    }
                                };
                                obtainCodeAction.putValue(Action.NAME, "Learn More");
                            }
                            return obtainCodeAction;
                        }
                    };
                    d.pack();
                    d.setVisible(true);
                }
            });
            t.start();
        }
    }
    
    /**
     * Opens the upgrade page from the event thread; any error from the browser call is ignored.
     */
    public class UpgradeToProAction extends AbstractAction {
        public UpgradeToProAction(){
            super("Upgrade to Pro...");
        }
        public void actionPerformed(ActionEvent e) {
            EventQueue.invokeLater(new Runnable(){
                public void run(){
                    try {
                        ca.weblite.desktop.Desktop.browse(PRO_URL);
                    } catch ( Throwable t){
                        
                    }
                }
            });
        }
    }
    
    /**
     * Shows the licence holder's details from the licence data, on the event thread.
     */
    public class RegistrationDetailsAction extends AbstractAction {
        public RegistrationDetailsAction(){
            super("Registration Details...");
        }
        public void actionPerformed(ActionEvent e){
            EventQueue.invokeLater(new Runnable(){
                public void run(){
                    JDialog d = new ApplicationRegistrationDetailsDialog();
                    d.pack();
                    d.setVisible(true);
                }
            });
        }
    }
    
    
    /**
     * Opens the modal conversion dialog for the selected file. A conversion created while it is
     * open is added to the left list through converterListener.
     */
    public class ConvertToSpreadsheetAction extends AbstractAction {
        public ConvertToSpreadsheetAction(){
            super("Convert to Spreadsheet");
        }
        
        public void actionPerformed(ActionEvent ae){
            // The second argument makes the dialog modal, so setVisible below blocks until it
            // closes.
            ConversionDialog dlg = new ConversionDialog(view, true);
            ApplicationModel.FileModel m = model.getOpenedFile(model.getSelectedFile());
            // The listener is attached only while the dialog is open and removed right after it
            // closes.
            m.addPropertyChangeListener(converterListener);
            // The controller gets the inverse of the lite flag.
            ConversionDialogController c = new ConversionDialogController(dlg, m, !isLiteEdition);
            dlg.setLocationRelativeTo(view);
            dlg.setBounds(200, 300, dlg.getWidth(), dlg.getHeight());
            // The final position is horizontally centred on the window at y 150: a 1000-pixel
            // window and a 600-pixel dialog put it at x 200.
            dlg.setLocation(new Point((view.getWidth()-dlg.getWidth())/2, 150));
            dlg.setTitle("Convert "+model.getSelectedFile().getName()+" to Spreadsheet");
            
            
            dlg.setVisible(true);
            // Detached after the modal dialog returns, in case no conversion event removed it
            // already.
            m.removePropertyChangeListener(converterListener);
        }
    }
    
    /**
     * Moves the viewer to the next page on a worker thread; it relies on the action being disabled
     * on the last page.
     */
    public class NextPageAction extends AbstractAction {
        public NextPageAction(){
            super("Next Page");
        }
        
        public void actionPerformed(ActionEvent ae) {
            Thread t = new Thread(new Runnable(){
                public void run(){
                    view.getPDFView().getViewer().showProgressBar();
                    final PDFViewer v = view.getPDFView().getViewer();
                    int currPage = v.getPage();
        
                    // Update the rotation
                    if ( activeConverter != null ){
                        // The next page's transform is applied before switching, so that page is
                        // drawn with its own rotation.
                        PDFToSpreadsheetConverter.PagePreferences pp = activeConverter.getPagePreferences(currPage+1);
                        view.getPDFView().setTransform(pp.getTransform());
                    }
                    
                    
                    v.setPage(currPage+1);

                    // The page change fires the viewer's "page" event, which updates the title,
                    // buttons and guides.
                    view.getPDFView().getViewer().refreshPage();
                }
            });
            t.start();
        }
    }
    
    /**
     * Moves to the previous page. No transform is set here; the viewer's page event reloads
     * preferences through setActivePagePreferences.
     */
    public class PrevPageAction extends AbstractAction {
        public PrevPageAction(){
            super("Prev Page");
        }
        
        public void actionPerformed(ActionEvent ae) {
            Thread t = new Thread(new Runnable(){
                public void run(){
                    view.getPDFView().getViewer().showProgressBar();
                    final PDFViewer v = view.getPDFView().getViewer();
                    int currPage = v.getPage();
                    v.setPage(currPage-1);

                    view.getPDFView().getViewer().refreshPage();
                }
            });
            t.start();
        }
    }
    
    /**
     * Registration details dialog whose rows are filled from the licence client's data.
     */
    public class ApplicationRegistrationDetailsDialog extends ca.weblite.license.RegistrationDetailsDialog {
        public ApplicationRegistrationDetailsDialog(){
            super(view, licenseManager);
        }
        
        @Override
        public Object[][] getRegistrationDetails(){
            // Each row is a label and a value. Missing keys become the text "null" through
            // concatenation, so a missing name shows "null null".
            java.util.Properties data = licenseManager.getData();
            return new Object[][]{
                {"Name:", data.getProperty("first_name")+" "+data.getProperty("last_name")},
                {"Email:", data.getProperty("payer_email")},
                {"Address:", data.getProperty("address_street")},
                {"City:", data.getProperty("address_city")},
                {"State:", data.getProperty("address_state")},
                {"Country:", data.getProperty("address_country")},
                {"Registered:", data.getProperty("REGISTERED")}
            };
        }
    }
    
    /**
     * Licence client for this application. It fetches key files from the registration server,
     * stores the key under the user's home directory, checks registration against the machine
     * serial, and blocks copy and save for unregistered users.
     */
    public class LicenseManager extends LicenseClient {
        
        /**
         * While true, isRegistered returns true without reading the licence data, and
         * getSerialNumber returns a fixed string without running the shell command.
         */
        private boolean registeredOverride = true;
        
        
        /**
         * Loads a key type into the system from a remote server.
         * 
         * @param key The key to be loaded (this will be the 32 character code
         * that the user enters).
         * @return A temporary file containing the key returned by the server.
         */
        public File loadRegistrationKey(String key) throws IOException, ca.weblite.license.InvalidKeyException {
            // The temporary file is created before the request, so it exists even if the server
            // rejects the key.
            File out = File.createTempFile("license", ".key");
            FileOutputStream outs = new FileOutputStream(out);

            // Posts the user's licence code and this machine's serial as a UTF-8 form.
            DefaultHttpClient c = new DefaultHttpClient();
            HttpPost post = new HttpPost(REGISTER_URL);
            List <NameValuePair> formparams = new ArrayList <NameValuePair>();
            formparams.add(new BasicNameValuePair("license_code", key));
            formparams.add(new BasicNameValuePair("serial", getSerialNumber()));
            UrlEncodedFormEntity entity1 = new UrlEncodedFormEntity(formparams, "UTF-8");
            post.setEntity(entity1);
            HttpResponse response = c.execute(post);

            // The server's verdict is read from a custom response header, not the HTTP status
            // line; if the header repeats, the last one counts.
            Header keyStatus = response.getLastHeader("X-WEBLITE-REGISTRATION-STATUS");

            // A missing header is treated as a communication failure.
            if ( keyStatus == null ){
                throw new IOException("A server communication error occurred.  Missing the registration response header.  Please "
                        + "try again later");
            }
            // Any value other than "200" becomes a message. Every exception thrown in this block,
            // including a NumberFormatException for a non-numeric value, is caught below and
            // rethrown as RegistrationServerException.
            if ( !"200".equals(keyStatus.getValue()) ){
                try {

                    // CODES
                    // 301 => Key Expired and a new was generated and sent to their email.
                    // 400 => Bad request.  Parameters need to be combined.
                    // 403 => Forbidden.  License has been used too many times.
                    // 404 => Not Found.  License doesn't exist
                    // 408 => Request timeout.  License expired.
                    // 499 => IP has made too many requests.  Try again later.
                    // 500 => Server error.  Try again later.
                    // 501 => Key expired and newly generated key could not be sent to email because 
                    //			there was no data on record to send to.
                    // 502 => Key expired and newly generated key could not be sent to email because 
                    //			there was no email on record to send to.
                    // 503 => Key expired and newly generated key could not be sent to email because 
                    //			the outgoing mailer failed
                    //
                    // Default => Unspecified error.

                    String msg = "";
                    int code = Integer.parseInt(keyStatus.getValue());
                    switch ( code ){
                        case 301:
                            msg = "This license key is expired.  A new one has been generated and sent "
                                    + "to the email address that you originally used to purchase your license key.  Please "
                                    + "check your email for the new license key, and copy it into this form in order "
                                    + "to unlock your copy of PDF to Spreadsheet Pro.";
                            throw new ca.weblite.license.InvalidKeyException(msg);
                        case 400:
                            msg = "Registration failed due to a problem with the registration request.  Either "
                                    + "the serial code or the license code were absent from the request.  Please "
                                    + "try again.";
                            throw new IOException(msg);
                        case 403:
                            msg = "Registration failed because this license code has already been used the "
                                    + "maximum allowable number of times.  Please reactivate this code and try "
                                    + "again.";
                            throw new ca.weblite.license.InvalidKeyException(msg);
                        case 404:
                            msg = "Registration failed because the license code did not match any codes on "
                                    + "file.  Please check your code and try again.";
                            throw new ca.weblite.license.InvalidKeyException(msg);
                        case 408:
                            msg = "Registration failed because the license code you provided is expired.  "
                                    + "Please reactivate the code and try again.";
                            throw new ca.weblite.license.InvalidKeyException(msg);
                        case 499:
                            msg = "Registration failed because your IP has made too many requests.  "
                                    + "Please try again later.";
                            throw new IOException(msg);
                        case 500:
                            msg = "Registration failed due to a server error.  Please try again later.";
                            throw new IOException(msg);
                        case 501:
                            msg = "Registration failed because the license key that you entered is expired.  "
                                    + "An attempt was made to generate a new license key for you, but the "
                                    + "transaction associated with the original license key contained no "
                                    + "data.  Please contact Acme support for assistance in registering "
                                    + "your copy of PDF to Spreadsheet Pro at support@acme.example.";
                            throw new ca.weblite.license.InvalidKeyException(msg);
                        case 502:
                            msg = "Registration failed because the license key that you entered is expired.  "
                                    + "An attempt was made to generate a new key but we don't have an email address"
                                    + " on file to send the key to.  Please contact Acme support for assistance "
                                    + "in unlocking your copy of PDF to Spreadsheet Pro at support@acme.example";
                            throw new ca.weblite.license.InvalidKeyException(msg);
                        case 503:
                            msg = "Registration failed because the license key that you entered is expired.  "
                                    + "An attempt was made to generate a new key but a server error prevented "
                                    + "us from sending the key to your email.  Please contact Acme support "
                                    + "for assistance in unlocking your copy of PDF to Spreadsheet Pro at support@acme.example";
                            throw new ca.weblite.license.InvalidKeyException(msg);
                        default:
                            msg = "Registration failed due to an unspecified error.  Error code "+code;
                            throw new IOException(msg);
                    }
                } catch ( Exception ex ){
                    // Callers therefore see RegistrationServerException with the message, whether
                    // the case threw InvalidKeyException or IOException.
                    throw new RegistrationServerException(ex.getMessage());
                }

            }
            // Write the response body to the temporary key file
            HttpEntity entity = response.getEntity();
            // A reply without a body is reported as a server error.
            if ( entity == null ){
                throw new RegistrationServerException("The registration server returned a null response.  Likely "
                        + "it is temporarily offline.  Please try again in a few minutes");
            }

            InputStream is = entity.getContent();

            // Copies the body into the temporary file in 2048-byte chunks until read returns -1.
            byte[] tmp = new byte[2048];
            int l;
            while ( (l=is.read(tmp) ) != -1 ){
                    outs.write(tmp, 0, l);
            }
            outs.flush();
            outs.close();
            is.close();

            return out;
        }
        
        @Override
        public File getLicenseKeyFile(){
            // The key lives in a hidden folder in the user's home directory, which is created on
            // first use.
            File userhome = new File(System.getProperty("user.home"));
            File apphome = new File(userhome, ".pdf-to-spreadsheet");
            if ( !apphome.isDirectory() ) apphome.mkdir();
            File license = new File(apphome, "license");
            return license;
        }
        
        @Override
        public boolean isRegistered(){
            // The override skips every check below.
            if ( registeredOverride ) return true;
            
            try {
                // Registration needs the licence "userid" to equal the MD5 of this machine's
                // serial, compared as hex numbers, and "registered" to be "YES".
                java.util.Properties data = getData();
                String code = data.getProperty("userid", "");
                String serial = getSerialNumber();
                java.security.MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
                // The digest uses serial.length() characters of the default-charset bytes, which
                // is the full serial when it is ASCII.
                digest.update(serial.getBytes(), 0, serial.length());
                String hex = new java.math.BigInteger(1, digest.digest()).toString(16);

                // Comparing as BigInteger ignores leading zeros and letter case, so "0ab" and "AB"
                // count as equal.
                java.math.BigInteger b1 = new java.math.BigInteger(hex, 16);

                // A missing userid defaults to "", which makes this throw NumberFormatException;
                // that is caught below and returns false.
                java.math.BigInteger b2 = new java.math.BigInteger(code, 16);
                    
                
                if ( !b1.equals(b2) ) {
                    System.err.println("Serial number does not match license: License has " + hex + " and pc has " + code);
                    return false;
                }
                // The serial matched; the "registered" property must be exactly "YES".
                if ( "YES".equals(data.getProperty("registered")) ){
                    return true;
                } else {
                    System.err.println("registered property not YES in license");
                    return false;
                }
                
            } catch ( java.security.NoSuchAlgorithmException ex ){
                Logger.getLogger(ApplicationController.class.getName()).log(Level.SEVERE, null, ex);
                throw new RuntimeException(ex.getMessage());
            } catch ( java.lang.NumberFormatException nfe ){
                System.err.println(nfe.getMessage());
                return false;
            }

        }
        
        /**
         * Returns the machine's hardware serial. It runs a shell pipeline that reads the system
         * hardware profile and keeps the text after "Serial Number". The last output line is
         * returned trimmed; with no output the result is "". An IOException becomes a
         * RuntimeException.
         */
        private String getSerialNumber(){
            if ( registeredOverride ) return "XXX";
            
            BufferedReader bin = null;
            try {
                Process p = Runtime.getRuntime().exec(
                        new String[]{
                            "/bin/sh","-c",
                            "system_profiler SPHardwareDataType | awk -F ': ' '/Serial Number/ {print $2}'"
                        }
                );

                bin = new BufferedReader(new InputStreamReader(p.getInputStream()));

                String line;
                String line2 = "";

                // Only the last line read is kept.
                while((line = bin.readLine()) != null) {
                    line2 = line;
                }
                return line2.trim();
                
            } catch ( IOException ex ){
                Logger.getLogger(ApplicationController.class.getName()).log(Level.SEVERE, null, ex);
                throw new RuntimeException(ex.getMessage());
            }finally {
                // The reader is still null if exec threw; the catch-all below swallows that as
                // well as any close failure.
                try {
                    bin.close();
                } catch ( Exception e ){}
            }
        }
        
        /**
         * Throws ActionNotPermittedException, with an explanation and two upgrade links, when an
         * unregistered user requests canCopy or canSave. Tokens are compared by identity, and any
         * other action is allowed.
         */
        public void checkPermissions(Object action) throws ActionNotPermittedException{
            if ( !isRegistered() ){
                if ( canCopy == action || canSave == action ){
                    
                    try {
                        throw new ActionNotPermittedException(
                                "You are currently using the trial version of this program.  "
                                      + "In order to save or export your converted text, please upgrade "
                                      + "to the full version.",
                                new URL("https://apps.acme.example/pdf-to-spreadsheet/"),
                                new URL("https://apps.acme.example/pdf-to-spreadsheet/upgrade.php")

                       );
                    } catch ( MalformedURLException ex ){
                        Logger.getLogger(ApplicationController.class.getName()).log(Level.SEVERE, null, ex);
                        throw new RuntimeException(ex.getMessage());
                    }
                }
            }
        }
        
        @Override
        public void register(String key) throws IOException, BackingStoreException, ca.weblite.license.InvalidKeyException{
            super.register(key);
            
            if ( !isRegistered() ){
                System.err.println("Registration complete but apparently we are still not registered.");
                
                if ( getLicenseKeyFile().exists() ){
                    System.err.println("License key file : "+getLicenseKeyFile()+" exists");
                } else {
                    System.err.println("The License key file "+getLicenseKeyFile()+" does not exist");
                }
                
                for ( Object o : getData().keySet() ){
                    System.err.println("Data["+o+"] = "+getData().getProperty((String)o));
                }
                
                System.err.println("Serial number: "+getSerialNumber());
                
            }
            
            registerAction.setEnabled(false);
            registrationDetailsAction.setEnabled(true);
            
            
        }
        
    }
    
    /**
     * Spreadsheet copy and cut are vetoed for unregistered users; paste and the after-hooks do
     * nothing.
     */
    public class SpreadsheetDelegate implements SpreadsheetView.Delegate {

        @Override
        public void beforeCopy() throws SpreadsheetView.ActionNotPermittedException {
            // Copy is checked exactly like cut.
            beforeCut();
        }

        @Override
        public void afterCopy() {
            
        }

        @Override
        public void beforePaste() throws SpreadsheetView.ActionNotPermittedException {
            
        }

        @Override
        public void afterPaste() {
            
        }

        @Override
        public void beforeCut() throws SpreadsheetView.ActionNotPermittedException {
            
            // Unregistered users get the full-version prompt on a separate thread, and the thrown
            // exception vetoes the cut or copy.
            if ( !licenseManager.isRegistered() ){
                Thread t = new Thread(new Runnable(){
                    public void run(){
                        handleRequiresFullVersion();
                    }
                });
                t.start();
                
                throw new SpreadsheetView.ActionNotPermittedException();
            }
        }

        @Override
        public void afterCut() {
            
        }
        
    }
    
    /**
     * Main method.  Starts the application.
     * @param args Command-line arguments (unused).
     */
    public static void main(String[] args) {
        
        // Starts the full edition; the constructor builds and shows the window.
        new ApplicationController(false);

    }
    
    /**
     * Preference node for this package, also used by ModelListener's quick-tip setting.
     */
    private Preferences getPreferenceNode(){
        return Preferences.userNodeForPackage(ApplicationController.class);
    }
    
    /**
     * On the first run for this user, asks whether platform details may be sent; a yes posts them
     * on a background thread. The firstRun flag is cleared and flushed whatever the answer, so the
     * question appears only once.
     */
    private void askToCallHome(){
        
        Preferences prefs = getPreferenceNode();
        // A missing key counts as the first run.
        boolean firstRun = prefs.getBoolean("firstRun", true);
        if ( firstRun ){
            int res = JOptionPane.showConfirmDialog(
                    view, 
                    "<html><body><p style='width:200px;'>Thank you for installing PDF to Spreadsheet. In order to provide the best product possible, it helps us to know "
                            + "which platforms its users are using. </p><br><br><p style='width:200px'>Is it okay for PDF to Spreadsheet to share this information with the developers, purely for "
                            + "development purposes?</p></body></html>", 
                    "Help Us Improve", 
                    JOptionPane.YES_NO_OPTION, 
                    JOptionPane.QUESTION_MESSAGE
            );
            if ( res == JOptionPane.YES_OPTION ){
                // The form is sent off the event thread, and any failure is only printed.
                new Thread(() -> {
                    HTTPForm form = new HTTPForm(REGISTRATION_URL);
                    String details = System.getProperty("os.name", "Unknown");
                    // The OS name, version and architecture are joined with no separator, followed
                    // by "; App=" and the edition name.
                    details += System.getProperty("os.version", "Unknown");
                    details += System.getProperty("os.arch", "Unknown");
                    details += "; App=PDF to Spreadsheet "+(isLiteEdition?"Lite":"Pro");
                    form.addParam("details", details);
                    try {
                        form.submit();
                    } catch ( Exception ex  ){
                        ex.printStackTrace();
                    }
                }).start();
                
            } else {
                System.out.println("You chose no");
            }
        }
        // Written after either answer, so a No is not asked again.
        prefs.putBoolean("firstRun", false);
        try {
            prefs.flush();
        } catch ( Exception ex ){
            ex.printStackTrace();
        }
        
    }


}

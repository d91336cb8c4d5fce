package ca.weblite.spreadsheetocrx;

import ca.weblite.imageviewer.PDFViewer;
import ca.weblite.pdf.ScoobyView;

import com.explodingpixels.macwidgets.IAppWidgetFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;

public class PDFView extends JPanel 
{
	
	/**
	 * Shared by every instance: each constructor overwrites it with the screen resolution, and
	 * both page rendering and the ruler's notch spacing read it.
	 */
	public static double DPI = 72;
	
	PDFViewer viewer;
	Ruler topRuler;
	JLayeredPane viewerWrapper;
	
	JScrollPane scroller;
	ScoobyViewRenderer renderer;
	Set<Integer> columnGuides;
	Set<Integer> rowGuides;
	GuidePanel guidePanel;
	/**
	 * Guards columnGuides and rowGuides; the add and clear methods write under this lock and
	 * GuidePanel reads under it while painting.
	 */
	final Object guideLock = new Object();
	/**
	 * Null means no hover line is drawn; setMouseX turns -1 into null.
	 */
	Integer mouseX;
	/**
	 * Painted by GuidePanel as a translucent blue fill; null means none.
	 */
	Rectangle scanBox;
	/**
	 * Applied to each rendered page when not null.
	 */
	AffineTransform transform;
	
	Ruler ruler;
	
	public PDFView()
	{
		super();
		// Overwrites the static DPI, so a new instance changes the resolution every existing
		// instance renders at.
		DPI = Toolkit.getDefaultToolkit().getScreenResolution();
		columnGuides = new HashSet<Integer>();
		rowGuides = new HashSet<Integer>();
		
		// Starts with one column guide at x = 72.
		columnGuides.add(new Integer(72));
		viewer = new PDFViewer();
		
		renderer = new ScoobyViewRenderer();
		viewer.setPageRenderer(renderer);
		
		viewerWrapper = new JLayeredPane();
		// With a null layout the children get no automatic bounds, so the resize listener below
		// sets them by hand.
		viewerWrapper.setLayout(null);
		
		
		viewerWrapper.add(viewer);
		// The guide panel goes on layer 2, above the page on layer 1, so guides are painted over
		// the page.
		viewerWrapper.setLayer(viewer, 1);
		guidePanel = new GuidePanel();
		
		setCursor(new Cursor(Cursor.CROSSHAIR_CURSOR));
		setToolTipText("Drag over region to improve row and column detection");
		viewerWrapper.add(guidePanel);
		viewerWrapper.setLayer(guidePanel, 2);
		
		viewer.addComponentListener(new ComponentListener(){

			@Override
			public void componentResized(ComponentEvent ce) {
				// Whenever the viewer resizes, the guide panel is made to cover it exactly and the
				// wrapper takes the viewer's preferred size, so the scroll pane's extent follows
				// the page.
				viewer.setBounds(0,0,viewer.getWidth(),viewer.getHeight());
				guidePanel.setSize(viewer.getSize());
				guidePanel.setPreferredSize(viewer.getPreferredSize());
				guidePanel.setBounds(0,0,viewer.getWidth(),viewer.getHeight());
				viewerWrapper.setPreferredSize(viewer.getPreferredSize());
				viewerWrapper.setSize(viewer.getPreferredSize());
				
			}

			@Override
			public void componentMoved(ComponentEvent ce) {
				
			}

			@Override
			public void componentShown(ComponentEvent ce) {
				
			}

			@Override
			public void componentHidden(ComponentEvent ce) {
				
			}
			
		});
		
		// Same sizing as the listener, done once because no resize event has fired yet.
		guidePanel.setSize(viewer.getSize());
		guidePanel.setPreferredSize(viewer.getPreferredSize());
		guidePanel.setBounds(0,0,viewer.getWidth(),viewer.getHeight());
		
		
		viewerWrapper.setPreferredSize(viewer.getPreferredSize());
		viewerWrapper.setSize(viewer.getPreferredSize());
		
		
		scroller = IAppWidgetFactory.makeIAppScrollPane(new JScrollPane(viewerWrapper));
		
		
		JViewport jv = new JViewport();
		
		ruler = new Ruler();
		jv.setView(ruler);
		
		// The ruler is the column header, so it scrolls horizontally with the page but stays fixed
		// vertically.
		scroller.setColumnHeader(jv);
		
		
		setLayout(new BorderLayout());
		add(scroller, BorderLayout.CENTER);
	}
	
	public Ruler getRuler()
	{
		return ruler;
	}
	
	/**
	 * Marks the viewer dirty only when the value changes. For example, setMouseX(-1) while mouseX
	 * is 5 stores null and marks dirty, and a second setMouseX(-1) is then still a change, since
	 * -1 is compared against null.
	 */
	public void setMouseX(int x){
		Integer xi = new Integer(x);
		if (!xi.equals(mouseX)){
			mouseX = xi;
			if (mouseX.intValue() == -1){
				mouseX = null;
			}
			viewer.setDirty(true);
		}
	}
	
	public class ScoobyViewRenderer implements PDFViewer.PageRenderer
	{

		

		@Override
		public BufferedImage renderPage(PDFViewer viewer, int page) {
			ScoobyView v = new ScoobyView();
			try {
				BufferedImage img = v.getPageAsImage(viewer.getFile(),page,(int)DPI);
				if ( transform != null){
					AffineTransformOp op = new AffineTransformOp(transform, AffineTransformOp.TYPE_BILINEAR);
					BufferedImage nimg = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_ARGB);
					op.filter(img, nimg);
					img = nimg;
				}
				viewer.setSize(img.getWidth(), img.getHeight());
				viewer.setPreferredSize(viewer.getSize());
				return img;
			} catch (IOException ioe) {
				ioe.printStackTrace(System.err);
				// The IOException is printed to stderr and rethrown unchecked with only its
				// message.
				throw new RuntimeException(ioe.getMessage());
			}
		}
		
	}
	
	public void setTransform(AffineTransform t){
		// Compares by reference, so changing a transform already set here does not mark the viewer
		// dirty.
		if (transform != t){
			transform = t;
			viewer.setDirty(true);
		}
	}
	
	public class GuidePanel extends JPanel
	{
		public GuidePanel()
		{
			super();
			setOpaque(false);
		}
		
		/**
		 * Paints, in order: column guides, row guides, the scan box, then the hover band, so later
		 * layers draw over earlier ones.
		 */
		public void paintComponent(Graphics g)
		{
			super.paintComponent(g);
			g.setColor(Color.red);
			boolean colGuideSelected = false;
			synchronized(guideLock)
			{
				for ( Integer x : columnGuides){
					// A guide within 10 px of the mouse is drawn as a fading red band instead of a
					// thin line, and the hover band below is then skipped.
					if ( mouseX != null && Math.abs(mouseX.intValue()-x.intValue()) < 10){
						colGuideSelected = true;
						int radius = 5;
						int start = x.intValue()-radius;
						// Keeps the band from starting at a negative x when a guide sits near the
						// left edge.
						if ( start < 0){
							start = 0;
						}
						int end = x.intValue()+radius;
						if ( end < 0){
							end = 0;
						}
						for (int i=start; i<end; i++){
							int dist = Math.abs(x.intValue()-i);
							// Alpha falls off quadratically from the centre: dist 0 gives 150,
							// dist 1 gives 96, dist 4 gives 6; i runs from x-5 up to x+4.
							double alpha = 150.0 * Math.pow((1-((double)dist/(double)radius)),2);
							Color c = new Color( Color.red.getRed(), Color.red.getGreen(), Color.red.getBlue(), (int)alpha);
							g.setColor(c);
							g.drawLine(i,0,i,getHeight());
						}
						g.setColor(Color.red);
					} else {
						g.drawLine(x,0,x,getHeight());
					}
				}
				for ( Integer y : rowGuides){
					g.drawLine(0,y,getWidth(),y);
				}
				
				
				
			}
			// Drawn outside the lock because it uses only scanBox, not the guide sets.
			if ( scanBox != null ){
				Color c = new Color(Color.blue.getRed(), Color.blue.getGreen(), Color.blue.getBlue(), 50);
				g.setColor(c);
				((Graphics2D)g).fill(scanBox);
			}
			
			
			if ( mouseX != null ){
				if ( !colGuideSelected ){
					int radius = 5;
					int start = mouseX.intValue()-radius;
					if ( start < 0){
						start = 0;
					}
					int end = mouseX.intValue()+radius;
					if ( end < 0){
						end = 0;
					}
					for (int i=start; i<end; i++){
						int dist = Math.abs(mouseX.intValue()-i);
						double alpha = 150.0 * Math.pow((1-((double)dist/(double)radius)),2);
						// Same fading band as a selected guide, but blue, centred on the mouse.
						Color c = new Color( 100, 160, 220, (int)alpha);
						g.setColor(c);
						g.drawLine(i,0,i,getHeight());
					}
				}
			}
		}
	}
	
	public class Ruler extends JPanel
	{
		Cursor addCursor;
		Cursor deleteCursor;
		
		public Ruler(){
			super();
			
			setBackground(Color.white);
			setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
			
			// Resources are looked up relative to this class's package.
			Image addImg = Toolkit.getDefaultToolkit().createImage(getClass().getResource("resources/arrow_down.png"));
			Image deleteImg = Toolkit.getDefaultToolkit().createImage(getClass().getResource("resources/delete.png"));
			
			Point hotspot = new Point(8,8);
			
			addCursor = Toolkit.getDefaultToolkit().createCustomCursor(addImg, hotspot, "Add Column Guide");
			deleteCursor = Toolkit.getDefaultToolkit().createCustomCursor(deleteImg, hotspot, "Delete column guide");
			
			
			setCursor(addCursor);
		}
		
		public Cursor getAddCursor()
		{
			return addCursor;
		}
		
		public Cursor getDeleteCursor()
		{
			return deleteCursor;
		}
		
		/**
		 * The width follows the viewer and the height is fixed at 20, so the header matches the
		 * page width.
		 */
		public int getWidth(){
			return viewer.getWidth();
		}
		
		public int getHeight(){
			return 20;
		}
		
		public Dimension getSize(){
			return new Dimension((int)viewer.getSize().getWidth(),getHeight());
		}
		
		public Dimension getPreferredSize(){
			return new Dimension((int)viewer.getPreferredSize().getWidth(),getHeight());
		}
		
		public void paintComponent(Graphics g)
		{
			super.paintComponent(g);
			
			// One notch per eighth inch across the viewer's width. For example, w = 612 at DPI 72
			// is 8.5 inches, giving 68 notches 9.0 px apart. Every 8th notch is full height with
			// an inch label, every 4th is half height, every 2nd a quarter, and the rest 2 px.
			int start = viewer.getBounds().x;
			int end = viewer.getBounds().x + viewer.getBounds().width;
			int w = end - start;
			double inches = w/DPI;
			
			// one notch per eighth of an inch
			int notches = (int)Math.floor(inches*8d);
			// If the page is narrower than an eighth inch, notches is 0, so the loop below draws
			// nothing.
			double notchSize = (double)w/(double)notches;
			
			g.setColor(Color.black);
			int ctr = 0;
			g.setFont( new Font("Helvetica", Font.PLAIN, 9));
			for (int i=0; i<notches; i++){
				int height = 0;
				int x = (int)Math.floor(start+(i*notchSize));
				if ( i % 8 == 0 ){
					height = getHeight();
					g.drawString(""+ctr++, x+2, 11);
				} else if ( i % 4 == 0 ){
					height = getHeight()/2;
				} else if ( i % 2 == 0 ){
					height = getHeight()/4;
				} else {
					height = getHeight()/8;
				}
				g.drawLine(x, getHeight(), x, getHeight()-height);
			}
			g.setColor(Color.gray);
			// Gray baseline along the bottom edge.
			g.drawLine(0, getHeight()-1, getWidth(), getHeight()-1);
			
		}
	}
	
	
	public void clearColumnGuides()
	{
		synchronized(guideLock){
			columnGuides.clear();
		}
	}
	
	public void clearRowGuides()
	{
		synchronized(guideLock){
			rowGuides.clear();
		}
	}
	
	public PDFViewer getViewer() { return viewer; }
	/**
	 * Truncates DPI to an int.
	 */
	public int getResolution() { return (int)DPI; }
	/**
	 * Boxes the value and delegates; the set ignores a guide already present.
	 */
	public void addColumnGuide(int guide){ addColumnGuide(new Integer(guide)); }
	
	public void addColumnGuide(Integer guide)
	{
		synchronized(guideLock){
			columnGuides.add(guide);
		}
	}
	
	public void addRowGuide(int guide)
	{
		synchronized(guideLock){
			// The lock is reentrant, so the nested synchronized block in the Integer overload does
			// not block.
			addRowGuide(new Integer(guide));
		}
	}
	
	public void addRowGuide(Integer guide)
	{
		synchronized(guideLock){
			rowGuides.add(guide);
		}
	}
	
	public void setScanBox(Rectangle r)
	{
		// Repaints only when the box actually changes; rectangles are compared by value, and null
		// to null counts as no change.
		if ( (r == null && scanBox != null) || (r != null && !r.equals(scanBox))){
			scanBox = r;
			repaint();
		}
	}
	
	public Rectangle getScanBox()
	{
		return scanBox;
	}
	
	 

}

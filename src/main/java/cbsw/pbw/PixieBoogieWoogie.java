package cbsw.pbw;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.text.DateFormat;
import java.util.Date;

import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Chromaticity;
import javax.print.attribute.standard.JobName;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.OrientationRequested;
import javax.swing.ButtonGroup;
import javax.swing.JColorChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/* A class to display ``neon tubes'' on the screen.
 *
 *  Neon tubes are vector displays, where computed points are displayed by an
 *  electron beam exciting a phosphor on the inside of a CRT.  The phosphor
 *  glows when the beam is focused on it and continues glowing for a while after
 *  the beam has moved on to the next point.  This is the phosphorescent decay.
 *  Because of this persistence neon tube displays always appear ``brighter''
 *  in the middle of a set of orbits and dimmer at the edges, even in experiments
 *  where every orbit was started under identical conditions.  This is true for
 *  Hamiltonian systems, where caustics form in the middle of the field of orbits.
 *
 *  In this program, the neon tube display is replaced by a grid of pixels.  Each
 *  pixel is scattered a certain number of times in a 2D simulation of particle
 *  orbits in the plane.  This results in a 2D profile of the density of orbits in
 *  the plane.  This is very much like profiles computed in simulations for plasma
 *  physics, except that in plasmas the density of particles is a result of the simulation.
 *  In this program it is input.
 *
 *  The phosphorescent decay is simulated by iteratively multiplying the pixel density by a
 *  persistence fraction less than one.  Orbits can be added at any time.
 *
 *  When the density at a pixel is multiplied by the persistence fraction, a new density
 *  ``parked'' level. Future additions of orbits bump it up by one.  Exponential averaging
 *  drives the level toward the equilibrium density level set by balance between phosphorescent
 *  decay and the density of the orbits.  This equilibrium is what is displayed.  When the
 *  persistence fraction is unity, there is no decay and orbits accumulate indefinitely.
 */

public class PixieBoogieWoogie extends JPanel implements MouseMotionListener, MouseListener, ActionListener, ChangeListener, Printable
{
JPopupMenu popupMenu;
ButtonGroup rotateGroup = new ButtonGroup();
JColorChooser colorChooser = new JColorChooser();

BufferedImage bi;
Graphics2D big2d;

Color
	fgColor = Color.yellow,   // default pixel color
	bgColor = Color.blue,     // default background color
	gridColor = Color.black;  // default color for the pixel grid
BasicStroke gridStroke = new BasicStroke(2f);    // for drawing the grid
 
int
	pixelHeight,      // each pixel: height, width, and number in x, y (columns, rows)
	pixelWidth,
	nxpixels,
    nypixels;

float 
	persistence,      // 0 to 1, how long phosphorescence lasts
	saturationCount;  // scattering counts per pixel that make total saturation
	
/**
 * Quarter turns 0 to 3, shared by the screen buffer and printing.
 */
int quadrantRotation = 0;

boolean
	adaptiveDisplay,  // if true then the display is normalized to the peak intensity
	printMono = false;   // if true then print in black and white

/**
 * Indexed [column][row], that is [x][y].
 */
float [][] intensity; // array of pixel intensities that slowly decay

int
    xPixelMax = 0,     // x pixel with the maximum intensity
    yPixelMax = 0;     // y pixel with the maximum intensity
    
static final int
	defaultPersistence = 100,         // in percent
	defaultSaturation = 1;
static final boolean	defaultAdaptiveDisplay = false;

AffineTransform atg2d;

    public PixieBoogieWoogie(int nxpixels, int nypixels, int pixelWidth, int pixelHeight)
    {
	// save off width, height and number of pixels
	this.nxpixels = nxpixels;
	this.nypixels = nypixels;
	this.pixelWidth = pixelWidth;
	this.pixelHeight = pixelHeight;
		
	// Set initial persistence and saturation,
	// both to ``the simple case''
	persistence = .01f*defaultPersistence;
	saturationCount = defaultSaturation;
	
	// Allocate space for pixel intensity array
	intensity = new float[nxpixels][nypixels];
	    
    // Default is display relative to the saturation count
	adaptiveDisplay = defaultAdaptiveDisplay;
	    
	setOpaque(true);
	// Make a BufferedImage in which pictures will be drawn
	bi = new BufferedImage(nxpixels*this.pixelWidth, nypixels*this.pixelHeight,
	    BufferedImage.TYPE_INT_RGB);
	big2d = bi.createGraphics();
	big2d.clearRect(0, 0, this.nxpixels*this.pixelWidth, this.nypixels*this.pixelHeight);
	// The unrotated transform is kept so each rotation can start again from it.
	atg2d =	big2d.getTransform();

	big2d.setStroke(gridStroke);
	AlphaComposite alcom = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f);
	big2d.setComposite(alcom);
	drawBackground(big2d, bgColor);
	drawGrid(big2d, gridColor);
	    
	setPreferredSize(new Dimension(nxpixels*pixelWidth, nypixels*pixelHeight));

	// Make the popup menu
	popupMenu = new JPopupMenu();
	makePopupMenu(popupMenu, this);

	addMouseListener(this);
	addMouseMotionListener(this);
	    
	}   // end of constructor


	public void makePopupMenu(JPopupMenu m, ActionListener al)
	{
	// Menu item makers:
	    JMenuItem mi = new JMenuItem("Print...");
	    mi.addActionListener(e -> print());
	    m.add(mi);
	    m.addSeparator();
		
	    m.add("Foreground colour...").addActionListener(e -> setColor("fgcolor"));
	    m.add("Background colour...").addActionListener(e -> setColor("bgcolor"));
	    m.add("Grid colour...").addActionListener(e -> setColor("gridcolor"));
		m.addSeparator();
				
		JMenu rotateMenu = new JMenu("Rotation");
		JRadioButtonMenuItem rb0 = new JRadioButtonMenuItem("0 deg");
            rb0.addActionListener(e -> setRotation(0));
            rb0.setSelected(true);
            rotateMenu.add(rb0);
            rotateGroup.add(rb0);
		JRadioButtonMenuItem rb90 = new JRadioButtonMenuItem("90 deg");
            rb90.addActionListener(e -> setRotation(1));
            rotateMenu.add(rb90);
            rotateGroup.add(rb90);
		JRadioButtonMenuItem rb180 = new JRadioButtonMenuItem("180 deg");
            rb180.addActionListener(e -> setRotation(2));
            rotateMenu.add(rb180);
            rotateGroup.add(rb180);
		JRadioButtonMenuItem rb270 = new JRadioButtonMenuItem("270 deg");
            rb270.addActionListener(e -> setRotation(3));
            rotateMenu.add(rb270);
            rotateGroup.add(rb270);
            
        m.add(rotateMenu);
        	
	} // end of makePopupMenu()

	
	///////////////////////////////////////////////////////////////////
	public void mouseDragged(MouseEvent e) {}
	
	public void mouseMoved(MouseEvent e)
	{
	
	int x = e.getX();
	int y = e.getY();
	int ix = x/this.pixelWidth;
	int iy = y/this.pixelHeight;

	if(ix >=0 && ix < this.nxpixels && iy >= 0 && iy < this.nypixels)
		{
		}
	}   // end of mouseMoved()
	
	public void mousePressed(MouseEvent e)
	{
	// The popup is checked on both press and release because platforms raise the popup trigger on
	// different events.
	if(e.isPopupTrigger())
		{
		popupMenu.show(e.getComponent(), e.getX(), e.getY());
		}
	}

	public void mouseReleased(MouseEvent e)
	{
	if(e.isPopupTrigger())
		{
		popupMenu.show(e.getComponent(), e.getX(), e.getY());
		}
	}
	
	public void mouseClicked(MouseEvent e) {}
	public void mouseEntered(MouseEvent e) {}
	public void mouseExited(MouseEvent e) {}

	///////////////////////////////////////////////////////////////////
	
	public void actionPerformed(ActionEvent e)
	{
	String command = e.getActionCommand();
	// Only the "clear" command is acted on; other commands are ignored.
	if(command.equals("clear")) clear();
	}   // end of actionPerformed()

	private void print()
	{
	PrinterJob printJob = PrinterJob.getPrinterJob();
	PrintRequestAttributeSet pras = new HashPrintRequestAttributeSet();
	pras.add(MediaSizeName.ISO_A4);
	pras.add(OrientationRequested.PORTRAIT);
	pras.add(new JobName("PBW", null));
	
	if(printJob.printDialog(pras))
		{
			try
			{
					
			// If the dialog returned no chromaticity, printMono keeps its previous value.
			Chromaticity c = (Chromaticity)pras.get(Chromaticity.class);
			if(c != null) 
				{
				if(c.equals(Chromaticity.COLOR)) printMono = false;
				else printMono = true;
				}
			printJob.setPrintable(this);
			printJob.print(pras);
			}
		catch(PrinterException pe)
			{
			System.err.println(pe);
			}
		}
	}   // end of print()

	public void stateChanged(ChangeEvent e)
	{
     // The slider must be named "persistence" or "saturation". Any other name only updates the
     // tooltip.
     JSlider src = (JSlider)e.getSource();
	 String estr = src.getName();
	 int i = src.getValue();  
	    
	 if(estr.equals("persistence")) setPersistence(i);
	 else if(estr.equals("saturation")) setSaturationCount(i);
	 
	 src.setToolTipText(Integer.toString(i));	
	    
	} // end of stateChanged()

	public void drawGrid(Graphics2D g, Color color){
	    g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1f));
	    g.setColor(color);
	    // Draw the grid
	    for(int i = 0; i < nxpixels; i++)
		{
		for(int j = 0; j < nypixels; j++) g.drawRect(i*pixelWidth, j*pixelHeight, pixelWidth, pixelHeight);
		}
	}   // end of drawGrid()
    
	public void drawBackground(Graphics2D g, Color color)
	    {
	    g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1f));
	    g.setColor(color);
	    g.fillRect(0, 0, nxpixels*pixelWidth, nypixels*pixelHeight);
	    }   // end of drawBackground()
	
	public void refresh()
	{
		// In adaptive mode there is no decay, because the display is normalised to the peak
		// instead.
		if(!adaptiveDisplay)
		    {
		    for(int i = 0; i < nxpixels; i++)
			{
			// Each refresh scales every cell by the persistence. With persistence 0.9 and one hit
			// per refresh, a cell settles where x = 0.9(x+1), that is at 9. At persistence 1
			// counts only accumulate.
			for(int j = 0; j < nypixels; j++) intensity[i][j] *= persistence;
			}
		    }
            
        draw();
		repaint();
	
	}   // end of refresh()

	// to clear everything, set all intensities to zero and redisplay
	public void clear()
	{
	int i, j;
	for(i = 0; i < nxpixels; i++)
	{
	for(j = 0; j < nypixels; j++) intensity[i][j] = 0f;
	}
	// Only the buffer is redrawn; the screen changes at the next repaint.
	this.drawBackground(big2d, bgColor);
    this.drawGrid(big2d, gridColor);

	} // end of clear()
	
	public void setPersistence(int i)
	{
	// The slider value is a percentage: 100 gives 1.0, meaning no decay.
	persistence = i/100f;
	this.drawBackground(big2d, bgColor);
    this.drawGrid(big2d, gridColor);
	}

	public void setSaturationCount(int i)
	{
	saturationCount = i;
	this.drawBackground(big2d, bgColor);
    this.drawGrid(big2d, gridColor);
	}

	public void setAdaptiveDisplay(boolean b)
	{
	adaptiveDisplay = b;
	this.drawBackground(big2d, bgColor);
    this.drawGrid(big2d, gridColor);
	}
	
	public void setForegroundColor(Color cl)
	{
	fgColor = cl;
	}
	
	public Color getForegroundColor()
	{
	return fgColor;
	}
	
	public void setBackgroundColor(Color cl)
	{
	// Nothing is redrawn here; the new colour is used by later draws.
	bgColor = cl;
	}
	
	public Color getBackgroundColor()
	{
	return bgColor;
	}

	public void setGridColor(Color cl)
	{
	gridColor = cl;
	}
	
	public Color getGridColor()
	{
	return gridColor;
	}
	
	/////////////////////////////////////////////////////////////
	public void setColor(String fld)
	{
	
	Color c = null;
	
	if(fld.equals("fgcolor"))	c = colorChooser.showDialog(this, "Foreground colour chooser", fgColor);
	else if(fld.equals("bgcolor")) c = colorChooser.showDialog(this, "Background colour chooser", bgColor);
	else if(fld.equals("gridcolor")) c = colorChooser.showDialog(this, "Grid colour chooser", gridColor);	
	
	if(c != null)
		{
		if(fld.equals("fgcolor")) this.setForegroundColor(c);
		else if(fld.equals("bgcolor")) this.setBackgroundColor(c);
		else if(fld.equals("gridcolor")) this.setGridColor(c);
		}
	}   // end of setColor()

    /* ``Hit'' the pixel with coordinates (ix, iy)
     * This routine gets called by the simulation as many times as is desired to fill
     * up the display.
     */ 
    public void hitPixel(int ix, int iy)
	{
	// Hits outside the grid are dropped silently.
	if(ix >= nxpixels || iy >= nypixels || ix < 0 || iy < 0) return;
	else
	    {
	    intensity[ix][iy] += 1.;
	    
	    // The peak is only moved when a hit exceeds it, so no full scan is needed. Uniform decay
	    // keeps the same cell as the peak.
	    if(intensity[ix][iy] > intensity[xPixelMax][yPixelMax]) 
		    {
	    	xPixelMax = ix;
	    	yPixelMax = iy;
	    	}
	    }
	
	} // end of hitPixel()
	
    /* ``Hit'' the pixel with coordinates (ix, iy)
     * This routine gets called by the simulation as many times as is desired to fill
     * up the display.
     */ 
    public void hitPixel(int ix, int iy, double value)
	{
	if(ix >= nxpixels || iy >= nypixels || ix < 0 || iy < 0) return;
	else
	    {
	    // The value may be fractional, so one call can add less or more than a whole hit.
	    intensity[ix][iy] += value;
	    
	    if(intensity[ix][iy] > intensity[xPixelMax][yPixelMax]) 
		    {
	        xPixelMax = ix;
	        yPixelMax = iy;
	        }
	    }
	
	} // end of hitPixel()
	
	public void setRotation(int n)
	{
		quadrantRotation = n;
		
		// n counts quarter turns (0 to 3), taken about the centre of the buffer image.
		AffineTransform Rqtr =
			AffineTransform.getQuadrantRotateInstance(
					quadrantRotation, nxpixels*pixelWidth/2., nypixels*pixelHeight/2.);
		// Rotation is absolute, so start again from the original transform
		big2d.setTransform(atg2d);
		big2d.transform(Rqtr);
		
		// The buffer is wiped after rotating; lit cells reappear only on the next draw().
		this.drawBackground(big2d, bgColor);
    this.drawGrid(big2d, gridColor);
	}
	
public void paintNonBuffered(Graphics2D g, Paper p, boolean mono)
	{
	AffineTransform atnb = g.getTransform();

	double sc, scx, scy;
		
		// Find page scale
	    if(quadrantRotation == 0 || quadrantRotation == 2) 
	    	{
	    	scx = p.getImageableWidth()/(nxpixels*pixelWidth);
	    	scy = p.getImageableHeight()/(nypixels*pixelHeight);   		
	    	}
	    else
	    	{
	    	scx = p.getImageableWidth()/(nypixels*pixelHeight);
	    	scy = p.getImageableHeight()/(nxpixels*pixelWidth);
	    	}
	    // The smaller scale keeps the whole picture on the page with its aspect ratio unchanged.
	    sc = (scx < scy ? scx : scy);
	    	  	
		// Draw rotated scaled image
		AffineTransform Rqtr =
		AffineTransform.getQuadrantRotateInstance(quadrantRotation);
		
		// The transforms apply in reverse order to drawing coordinates: centre the picture on the
		// origin, rotate, scale, then move the origin to the middle of the imageable area.
		g.translate(p.getImageableX() + p.getImageableWidth()/2.,
		p.getImageableY() + p.getImageableHeight()/2.);

		g.scale(sc, sc);	
			
		// Rotate g2d according to quadrantRotation
		g.transform(Rqtr);
		
		// Translate so origin is upper left
		g.translate(-nxpixels*pixelWidth/2., -nypixels*pixelHeight/2.);
				    
	    g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1f));
            
		if(mono)
		    {
		    // Mono printing uses a white background and a grid drawn in white, so only black spots
		    // show.
		    drawBackground(g, Color.white);
		    drawGrid(g, Color.white);
		    g.setColor(Color.black);
		    }
		else
		    {
		    drawBackground(g, bgColor);
		    drawGrid(g, gridColor);
		    g.setColor(fgColor);
		    }

		for(int i = 0; i < nxpixels; i++)
		{
        for(int j = 0; j < nypixels; j++)
    		{
		    if(intensity[i][j] >= 0.01)
		    	{
		    	float alpha = 0;
		    	if(adaptiveDisplay) alpha = intensity[i][j]/intensity[xPixelMax][yPixelMax];
		    	else alpha = intensity[i][j]/saturationCount;
		    	// AlphaComposite.getInstance rejects alpha above 1, so the ratio must be capped
		    	// before the composite is built.
		    	if(alpha > 1f) alpha = 1f;
		    	AlphaComposite alcom = AlphaComposite.getInstance(AlphaComposite.SRC_OVER,alpha);
	    		g.setComposite(alcom);
		    	// Inset by one pixel on each side so the 2-pixel grid lines drawn on the cell
		    	// borders stay visible.
		    	g.fillRect(i*pixelWidth+1, j*pixelHeight+1, pixelWidth-2, pixelHeight-2);
	    		}
			}
		}
				    
		g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1f));
		g.setColor(Color.black);
	  // Black frame around the whole printed picture.
	  g.drawRect(0, 0, nxpixels*pixelWidth, nypixels*pixelHeight);
		
		// Restores the caller's transform so the printing Graphics is left as it was received.
		g.setTransform(atnb);
	}   // end of paintNonBuffered()

    @Override
    public void paintComponent(Graphics gr)
	{
	// A copy of the Graphics is used and disposed, so the caller's Graphics is not altered.
	Graphics2D g2d = (Graphics2D) gr.create();
	g2d.drawImage(bi, 0, 0, this);
	g2d.dispose();
	
	} // end of paintComponent()
	
	/* Draw the entire picture */
	public void draw()
	{
	float alpha;
	AlphaComposite alcom = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1f);
	    
    for(int i = 0; i < nxpixels; i++)
		{
        for(int j = 0; j < nypixels; j++)
    		{
		    if(intensity[i][j] >= 0.01)
		    	{
		    	if(adaptiveDisplay) alpha = intensity[i][j]/intensity[xPixelMax][yPixelMax];
		    	else alpha = intensity[i][j]/saturationCount;
		    	if(alpha > 1f) alpha = 1f;
		    	if(alpha > .1)
		    	    {
		    	    // The cell is first painted opaque in bgColor so that the translucent
		    	    // foreground does not stack on the previous frame's spot; without this every
		    	    // redraw would brighten the cell.
		    	    big2d.setComposite(alcom);
		    	    big2d.setColor(bgColor);
		    	    big2d.fillRect(i*pixelWidth+1, j*pixelHeight+1, pixelWidth-2, pixelHeight-2);

		    	    AlphaComposite alcomA = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha);
	    	    	big2d.setComposite(alcomA);
		    	    big2d.setColor(fgColor);
		    	    big2d.fillRect(i*pixelWidth+1, j*pixelHeight+1, pixelWidth-2, pixelHeight-2);
		    	    }
	    		}
			}
		}

	} // end of draw()

	/* Draw a single pixel */
	public void drawPixel(int i, int j)
	{
	float alpha;
	AlphaComposite alcom = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1f);
	    
	    	big2d.setComposite(alcom);
	    	big2d.setColor(bgColor);
	    	// Unlike draw(), this clears the whole cell including its border, redraws the border,
	    	// and paints any spot of at least 0.01 however faint.
	    	big2d.fillRect(i*pixelWidth, j*pixelHeight, pixelWidth, pixelHeight); // clear the entire pixel area

			big2d.setColor(gridColor);
			big2d.drawRect(i*pixelWidth, j*pixelHeight, pixelWidth, pixelHeight);  // draw a rectangle around the pixel
			    	
		    big2d.setColor(fgColor);
    		if(intensity[i][j] >= 0.01)  // draw a spot if the intensity is more than threshold
		    	{
		    	if(adaptiveDisplay) alpha = intensity[i][j]/intensity[xPixelMax][yPixelMax];
		    	else alpha = intensity[i][j]/saturationCount;
		    	if(alpha > 1f) alpha = 1f;
		    	    
	    	    AlphaComposite alcomA = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha);
	    	    big2d.setComposite(alcomA);
		    	big2d.fillRect(i*pixelWidth+1, j*pixelHeight+1, pixelWidth-2, pixelHeight-2);
	    		}
	
	} // end of drawPixel()
	
	public int print(Graphics g, PageFormat pf, int pageIndex) throws PrinterException 
	{
	// Everything fits on one page, so only page index 0 exists.
	if(pageIndex >= 1) return NO_SUCH_PAGE;
	else
	    {
	    Paper paper = pf.getPaper();
	    Graphics2D g2d = (Graphics2D)g;
	    Date d = new Date();
	    String datestr = DateFormat.getDateTimeInstance().format(d);
	    // The timestamp's baseline sits on the bottom edge of the imageable area, at its left
	    // side.
	    g2d.drawString( datestr, (int)paper.getImageableX(),
		(int)paper.getImageableY()+(int)paper.getImageableHeight());

	    paintNonBuffered(g2d, paper, printMono);
	    return PAGE_EXISTS;
	    }
	} // end of print()

}   // end of class PixieBoogieWoogie

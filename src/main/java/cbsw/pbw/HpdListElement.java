/*
 * Each object is one row of a list, one row per hardware id. The constructor builds the row's
 * widgets: a display checkbox, an id label, an occupancy bar, an adaptive checkbox, a saturation
 * field and a clear button. addElementsToPanel lays them out as a single GridBag row, and
 * actionPerformed handles their commands. Ticking the display checkbox creates a frame holding a
 * PixieBoogieWoogie and a persistence slider; unticking hides it and drops both references, so the
 * next tick builds fresh ones. updateOccupancy keeps a running mean of hits per update, and static
 * comparators order rows by id or occupancy, ascending when less is true.
 */
package cbsw.pbw;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSlider;
import javax.swing.JTextField;

public
class HpdListElement
    implements ActionListener
{

    public
    HpdListElement(
             int hardwareId,
             int nxPixels,
             int nyPixels,
             int xSize,
             int ySize
    ){
        this.hardwareId = hardwareId;
        this.nxPixels = nxPixels;
        this.nyPixels = nyPixels;
        this.xSize = xSize;
        this.ySize = ySize;
        occupancyDF = new DecimalFormat("0.0");
        displayCB = new JCheckBox();
        displayCB.setActionCommand("display");
        displayCB.addActionListener(this);
        displayCB.setToolTipText("Create/destroy the display");
        idLabel = new JLabel(Integer.toString(hardwareId));
	occupancyPB = new JProgressBar(0,500); // max reading is 50.0 or 500
	occupancyPB.setValue(0);
	occupancyPB.setBackground(Color.green);
	occupancyPB.setString("Occupancy:0");
	occupancyPB.setStringPainted(true);
	occupancyPB.setToolTipText("Average number of hits per event");
	adaptiveCB = new JCheckBox();
        adaptiveCB.setActionCommand("adaptive");
        adaptiveCB.addActionListener(this);
        adaptiveCB.setSelected(true);
        adaptiveCB.setToolTipText("Enable adaptive display");
	// The field starts at the display's default saturation, but a typed value is applied only when
	// Enter fires the "saturation" command while a display exists.
	saturationTF = new JTextField(Integer.toString(PixieBoogieWoogie.defaultSaturation),4);
	saturationTF.setActionCommand("saturation");
        saturationTF.addActionListener(this);
        saturationTF.setToolTipText("Cell saturation value");
	clearButton = new JButton("Clear");
	clearButton.setActionCommand("clear");
        clearButton.addActionListener(this);
	clearButton.setToolTipText("Clear the display");
    }
    
    public void
    addElementsToPanel(JPanel panel){
        // One constraints object is reused for all six cells, so every setting carries over to the
        // following cells until it is changed again.
        GridBagConstraints c = new GridBagConstraints();
	c.insets = new Insets(0,0,0,1);
	c.fill = GridBagConstraints.NONE;
	c.anchor = GridBagConstraints.WEST;
        panel.add(displayCB,c);
	c.fill = GridBagConstraints.NONE;
	c.anchor = GridBagConstraints.WEST;
        panel.add(idLabel,c);
	c.fill = GridBagConstraints.HORIZONTAL;
	c.anchor = GridBagConstraints.WEST;
	// Only the occupancy bar gets weight, so it absorbs any extra row width; the weights are
	// zeroed again so the later cells keep their natural size.
	c.weightx = 1.0;
	c.weighty = 1.0;
        panel.add(occupancyPB,c);
	c.weightx = 0.0;
	c.weighty = 0.0;
	c.fill = GridBagConstraints.NONE;
	c.anchor = GridBagConstraints.WEST;
        panel.add(adaptiveCB,c);
	c.fill = GridBagConstraints.NONE;
	c.anchor = GridBagConstraints.WEST;
        panel.add(saturationTF,c);
	c.fill = GridBagConstraints.NONE;
	c.anchor = GridBagConstraints.WEST;
	// REMAINDER on the last cell ends the row, so the next element's widgets start on a new row of
	// the same panel.
	c.gridwidth = GridBagConstraints.REMAINDER;
        panel.add(clearButton,c);
    }
    
    public PixieBoogieWoogie
    getPBW(){
        // Null until the display checkbox is ticked, and null again after it is unticked.
        return pbw;
    }

    public int
    getHardwareId(){
        return hardwareId;
    }

    public static int
    compareHwId(
        HpdListElement elem1,
        HpdListElement elem2,
        boolean less
    ){
        if(less){
            return elem1.hardwareId - elem2.hardwareId;
        }else{
            return elem2.hardwareId - elem1.hardwareId;
        }
    }

    public static int
    compareOccupancy(
        HpdListElement elem1,
        HpdListElement elem2,
        boolean less
    ){
        int cmp;
        // Explicit comparisons give -1, 0 or 1, and the sign is flipped when less is false; for
        // example, occupancies 2.0 and 3.5 with less true return -1.
        if(elem1.occupancy < elem2.occupancy){
            cmp = -1;
        }else if(elem1.occupancy > elem2.occupancy){
            cmp = 1;
        }else{
            cmp = 0;
        }
        if(less){
            return cmp;
        }else{
            return -cmp;
        }
    }
    
    public void
    resetOccupancy(){
        totalHitCount = 0;
	updateOccupancyCount = 0;
	occupancy = 0.0F;
	occupancyPB.setValue(0);
	occupancyPB.setString("Occupancy:"+occupancyDF.format(occupancy));
    }
    
    public void
    updateOccupancy(int hitCount){
        totalHitCount += hitCount;
	updateOccupancyCount += 1;
	// Running mean of hits per update: hit counts 4 then 7 give a total of 11 over 2 updates, so
	// the occupancy is 5.5 and the bar value is 55.
	occupancy = totalHitCount/(float)updateOccupancyCount;
	occupancyPB.setValue((int)(10*occupancy));
	occupancyPB.setString("Occupancy:"+occupancyDF.format(occupancy));
    }
    
    public void
    actionPerformed(ActionEvent ae) {
        String cmd = ae.getActionCommand();
	// Events without a command are ignored.
	if(cmd == null) return;
	if(cmd.equals("display")) {
            if(displayCB.isSelected()){
        	// The frame is built only while none exists; an untick nulls it, so a later tick
        	// builds a new frame and display.
        	if(anodeFrame == null) {
                    anodeFrame = new JFrame("PBW - "+Integer.toString(hardwareId));
                    Container c = anodeFrame.getContentPane();
                    pbw = new PixieBoogieWoogie(nxPixels,nyPixels,xSize,ySize);
                    c.add(pbw);
                    JSlider persistenceSlider = new JSlider(0,100,PixieBoogieWoogie.defaultPersistence);
                    persistenceSlider.setName("persistence");
                    persistenceSlider.addChangeListener(pbw);
                    c.add(persistenceSlider,BorderLayout.SOUTH);
        	    // The clear button also notifies the display directly, alongside the "clear"
        	    // branch below.
        	    clearButton.addActionListener(pbw);
		    // The checkbox can change while no display exists, so the new display copies its
		    // current state.
		    pbw.setAdaptiveDisplay(adaptiveCB.isSelected());
		    anodeFrame.pack();
		}
                anodeFrame.setVisible(true);
            }else{
                anodeFrame.setVisible(false);
		pbw = null;
		anodeFrame = null;
	    }
	}else if(cmd.equals("saturation")){
	    // Integer.parseInt throws NumberFormatException on non-integer text, and the parsed value
	    // is discarded when no display is open.
	    int n = Integer.parseInt(saturationTF.getText());
	    if(pbw != null)pbw.setSaturationCount(n);
	}else if(cmd.equals("clear")){
	    // Occupancy is reset only when a display exists to be cleared.
	    if(pbw != null){
	        pbw.clear();
		resetOccupancy();
	    }
	}else if(cmd.equals("adaptive")){
	    if(pbw != null)pbw.setAdaptiveDisplay(adaptiveCB.isSelected());
	}
    }
    
 

    int hardwareId;
    
    JFrame anodeFrame;
    PixieBoogieWoogie pbw;
    JLabel idLabel;
    JCheckBox displayCB;
    JCheckBox adaptiveCB;
    JProgressBar occupancyPB;
    float occupancy;
    DecimalFormat occupancyDF;
    /**
     * The hit total and the update count together form the numerator and denominator of occupancy,
     * and resetOccupancy zeroes both.
     */
    int totalHitCount;
    int updateOccupancyCount;
    JTextField saturationTF;
    JButton clearButton;
    int nxPixels;
    int nyPixels;
    int xSize;
    int ySize;
    JFrame histFrame;


}

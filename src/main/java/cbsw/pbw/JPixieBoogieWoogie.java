/*
 * Shows live pixel hit maps from a binary event stream, read from a file URL, a web URL or a raw
 * socket. The constructor builds the menus and controls from stored preferences, and Go starts a
 * DataThread. That thread opens the source and runs readStream, which walks each event's banks
 * and, by bank type, calls one of the read_Rich_ methods. Each of those finds or creates the
 * display element for a hardware ID through addHpdListElement, then calls a decode method that
 * marks pixels and counts hits. hpdList and hpdHash are shared by the data thread and the Swing
 * handlers. A 500 ms timer repaints every display.
 */
package cbsw.pbw;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.filechooser.FileFilter;

public class JPixieBoogieWoogie extends JPanel implements ActionListener {
    /**
     * User preference node; every stored key starts with "JPixieBoogieWoogie." and is read back at
     * the next start.
     */
    Preferences prefs;
    /**
     * Maps a hardware ID, as a decimal string, to that element's position in hpdList. It must be
     * rebuilt whenever hpdList is reordered, as sortHpdList does, or lookups reach the wrong
     * display.
     */
    HashMap<String, Integer> hpdHash;
    /**
     * Display elements in the order their widgets appear in anodeListGB.
     */
    ArrayList<HpdListElement> hpdList;

    /**
     * Pixel grid size and pixel cell size passed to each new HpdListElement.
     */
    static final int nxPixels = 32;
    static final int nyPixels = 32;
    static final int xSize = 20;
    static final int ySize = 20;

    /**
     * Timer events carry no action command, which is how actionPerformed tells them apart from
     * button and menu events.
     */
    Timer timer;
    int ticks;
    JTextField sleepyTimeTF; 
    /**
     * Milliseconds that readStream sleeps after each event. The constructor replaces this start
     * value with the stored preference, or 100.
     */
    int sleepyTime = 10;

    AppletResourceDB resources;
    DataThread dth;

    /**
     * Read by DataThread before each attempt to open the source; true makes the thread exit. It
     * starts true, so nothing runs until startThread clears it.
     */
    boolean threadStopFlag = true;
    /**
     * Source chosen by updateDataURL; dataSocket is only used when its port is 7999, and
     * dataInStream feeds every read and decode method.
     */
    URL dataURL;
    Socket dataSocket;
    InputStream dataInStream;

    JEditorPane editorPane;
    String dataSourceString;
    JPanel anodeListGB;
    JScrollPane anodeListSP;

    int runNumber = 0, lastRunNumber = 0;
    JComboBox<String> dataSourceCombo;
    JScrollPane controlsText;
    JButton clearButton;

    JColorChooser colorChooser = new JColorChooser();
    /**
     * Starting selections of the colour chooser dialogs in setColor.
     */
    Color fgColor = Color.yellow;
    Color bgColor = Color.blue;
    Color gridColor = Color.black;

    /**
     * Created by makeOptionMenu; the constructor and setPreferences call setSelected on them, so
     * they must exist before either runs.
     */
    JRadioButtonMenuItem loopButton;
    JRadioButtonMenuItem clearEventButton;
    JRadioButtonMenuItem adaptiveButton;
    JRadioButtonMenuItem overlayButton;

    JComboBox<String> hpdIdCombo;

    int hpdId = 0;

    JRadioButton sortByOccupancyRB;
    JRadioButton sortByIdRB;
    /**
     * Toggled by the Options menu items in actionPerformed and saved to preferences; the data
     * thread reads autoClearEvent, restartAtEOF and overlay while decoding.
     */
    boolean autoClearEvent = false;
    boolean restartAtEOF = false;
    boolean adaptiveDisplay = false;
    boolean overlay = false;

    /**
     * Events fully unpacked since start or the last Clear all; every thousandth is printed.
     */
    int eventCount;

    /**
     * Builds a GridBagLayout control panel of three rows plus the element list, restores stored
     * settings, and starts the repaint timer. Each row ends with a component whose gridwidth is
     * REMAINDER, after which gridwidth goes back to 1.
     */
    public JPixieBoogieWoogie(JMenuBar mb) {

        // Preferences node for this application
        prefs = Preferences.userNodeForPackage(JPixieBoogieWoogie.class).node("JPixieBoogieWoogie"); 
        resources = new AppletResourceDB();

        // File menu
        JMenu m = new JMenu("File");
        JMenuItem mt = new JMenuItem("Exit...");
        mt.addActionListener((ActionEvent e) -> {
            System.exit(0);
        });
        m.add(mt);
        mb.add(m);

        // Options menu
        m = new JMenu("Options");
        // Must come before the adaptive and overlay lines below and before setPreferences, since
        // those use the menu items this call creates.
        makeOptionMenu(m, this); // add set colour, rotation...
        mb.add(m);

        JPanel navigatePanel = new JPanel();
        navigatePanel.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(2, 2, 2, 2);

        // First row...
        JLabel jl = new JLabel("Data source URL");
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.EAST;
        c.weightx = 1.0; c.weighty = 1.0;
        navigatePanel.add(jl, c);
        c.weightx = 0.0; c.weighty = 0.0;

        // Detector data source combo box
        dataSourceCombo = new JComboBox<String>();
        dataSourceCombo.setEditable(true);
        // The last used source becomes the first and selected item, so the updateDataURL call
        // below starts from it.
        dataSourceCombo.addItem(prefs.get("JPixieBoogieWoogie.dataSourcePath", "file:feb-000001.mdf"));
        File dirList;
        File[] fList;
        dirList = new File(prefs.get("JPixieBoogieWoogie.dataSourceDirectory", "."));
        // listFiles returns null when the stored directory is missing or unreadable, hence the
        // null check before the loop.
        fList = dirList.listFiles((File path) -> {
            return path.toURI().toString().endsWith(".mdf");
        });
        if(fList != null) {
            for(int iFile=0; iFile < fList.length; iFile++) {
                dataSourceCombo.addItem(fList[iFile].toURI().toString());
            } // iFile
        }
        dataSourceCombo.addItem("https://pbw-data.example/run0013.mdf");    
        dataSourceCombo.addItem("file:/c:/Data/run0013.mdf");    
        // Registered only after the list is filled, so the explicit call below sets the starting
        // URL once.
        dataSourceCombo.addActionListener((ActionEvent e) -> {
            updateDataURL();
        });
        dataSourceCombo.setToolTipText("URL of dataset");
        updateDataURL();
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.CENTER;
        navigatePanel.add(dataSourceCombo,c);

        // Browse button
       		JButton browseButton = new JButton("Browse");
        browseButton.setActionCommand("browse");
        browseButton.addActionListener(this);
        c.fill = GridBagConstraints.VERTICAL;
        c.anchor = GridBagConstraints.CENTER;
        c.gridwidth = GridBagConstraints.REMAINDER;
        navigatePanel.add(browseButton,c);

        // Second row...
        c.gridwidth = 1;
        JButton hpdIdButton = new JButton("Add ID");
        hpdIdButton.setActionCommand("hpdId");
        hpdIdButton.addActionListener(this);
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.EAST;
        navigatePanel.add(hpdIdButton, c);

        // ID combo box
        hpdIdCombo = new JComboBox<String>();
        hpdIdCombo.setEditable(true);
        hpdIdCombo.setMaximumRowCount(36);
        // The stored ID is added first and so becomes the selection that is parsed back below; an
        // entry that is not a decimal integer makes parseInt throw NumberFormatException.
        hpdId = prefs.getInt("JPixieBoogieWoogie.hpdId", 0);
        hpdIdCombo.addItem(Integer.toString(hpdId));
        hpdIdCombo.addItem("0");
        hpdIdCombo.addItem("117");
        hpdIdCombo.addItem("126");	
        hpdIdCombo.addItem("131");
        hpdIdCombo.addItem("222");
        hpdIdCombo.addItem("265");
        hpdIdCombo.addItem("283");
        hpdIdCombo.setToolTipText("Hardware ID of imaging element (decimal)");
        hpdId = Integer.parseInt((String)hpdIdCombo.getSelectedItem());
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.CENTER;
        navigatePanel.add(hpdIdCombo, c);
    
        // Sleepy time, text field and label
        jl = new JLabel("Delay [ms]");				
        c.fill = GridBagConstraints.NONE;
	    c.anchor = GridBagConstraints.EAST;
        navigatePanel.add(jl, c);
        // A stored value wins; without one the delay is 100 ms.
        sleepyTime = prefs.getInt("JPixieBoogieWoogie.sleepyTime", 100); // Default is 100ms
        sleepyTimeTF = new JTextField(Integer.toString(sleepyTime), 5);
        sleepyTimeTF.setEditable(true);
        sleepyTimeTF.setActionCommand("sleepyTime");
        sleepyTimeTF.addActionListener(this);
        sleepyTimeTF.setToolTipText("Time in milliseconds between events");
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.CENTER;
        c.gridwidth = GridBagConstraints.REMAINDER;
        navigatePanel.add(sleepyTimeTF, c);
        c.gridwidth = 1;

        // Set preference for adaptive display
        adaptiveDisplay = prefs.getBoolean("JPixieBoogieWoogie.adaptiveDisplay", false);
        // Brings the menu item's check state into line with the stored flag.
        adaptiveButton.setSelected(adaptiveDisplay);

        // Set preference for overlay mode
        overlay = prefs.getBoolean("JPixieBoogieWoogie.overlay", false);
        overlayButton.setSelected(overlay);

        // List of Anode displays
        hpdHash = new HashMap<String, Integer>();
        hpdList = new ArrayList<HpdListElement>();
        anodeListGB = new JPanel();
        anodeListGB.setLayout(new GridBagLayout());
        anodeListSP = new JScrollPane(anodeListGB);
        anodeListSP.setPreferredSize(new Dimension(400, 300));
        c.fill = GridBagConstraints.VERTICAL;
        c.anchor = GridBagConstraints.CENTER;
        c.gridwidth = GridBagConstraints.REMAINDER;
        navigatePanel.add(anodeListSP, c);
        c.gridwidth = 1;

        // Third row
        // Group the radio buttons
        ButtonGroup sortByButtons = new ButtonGroup();

        JButton sortUpButton = new JButton("Sort Up");
        sortUpButton.setActionCommand("sortUp");
        sortUpButton.addActionListener(this);
        c.fill = GridBagConstraints.BOTH;
        c.anchor = GridBagConstraints.CENTER;
        navigatePanel.add(sortUpButton, c);

        sortByIdRB = new JRadioButton("Sort by hardware ID");
        sortByIdRB.setSelected(true);
        sortByButtons.add(sortByIdRB);
        c.fill = GridBagConstraints.VERTICAL;
        c.anchor = GridBagConstraints.WEST;
        c.gridwidth = GridBagConstraints.REMAINDER;
        navigatePanel.add(sortByIdRB, c);
        c.gridwidth = 1;
        
        JButton sortDownButton = new JButton("Sort Down");
        sortDownButton.setActionCommand("sortDown");
        sortDownButton.addActionListener(this);
        c.fill = GridBagConstraints.BOTH;
        c.anchor = GridBagConstraints.CENTER;
        navigatePanel.add(sortDownButton, c);

        sortByOccupancyRB = new JRadioButton("Sort by occupancy");
        sortByOccupancyRB.setSelected(false);
        sortByButtons.add(sortByOccupancyRB);
        c.fill = GridBagConstraints.VERTICAL;
        c.anchor = GridBagConstraints.WEST;
        c.gridwidth = GridBagConstraints.REMAINDER;
        navigatePanel.add(sortByOccupancyRB, c);
        c.gridwidth = 1;

        // Stop button
        JButton stopButton = new JButton("Stop", new ImageIcon(resources.imageCache.get("redsquare16.gif")));
        stopButton.addActionListener((ActionEvent e) -> {
            stopThread();
        });
        c.fill = GridBagConstraints.VERTICAL;
        c.anchor = GridBagConstraints.CENTER;
        navigatePanel.add(stopButton, c);

        // Go button
        JButton goButton = new JButton("Go", new ImageIcon(resources.imageCache.get("greencircle16.gif")));
        goButton.addActionListener((ActionEvent e) -> {
            startThread();
        });
        c.fill = GridBagConstraints.VERTICAL;
        c.anchor = GridBagConstraints.CENTER;
        navigatePanel.add(goButton, c);

        // Clear displays button
        clearButton = new JButton("Clear all");
        clearButton.setActionCommand("clear");
        clearButton.addActionListener(this);
        c.fill = GridBagConstraints.VERTICAL;
        c.anchor = GridBagConstraints.WEST;
        c.gridwidth = GridBagConstraints.REMAINDER;
        navigatePanel.add(clearButton, c);
        c.gridwidth = 1;

        c.weightx = 0.0; c.weighty = 0.0;
        add(navigatePanel, BorderLayout.SOUTH);

        // Initialise settings
        setPreferences();

        // Set up activity timer, invokes periodic repaints etc
        timer = new Timer(500, this);
        timer.setInitialDelay(0);
        timer.setCoalesce(false);
        timer.start();
    }

    /**
     * Checked end-of-stream signal, separate from java.io.EOFException and not a subclass of
     * IOException. The unqualified EOFException names in this class, DataThread included, refer to
     * this type.
     */
    public class EOFException extends Exception {
    }

    /**
     * Builds a little-endian 32-bit word from four bytes. For example, bytes 0x01, 0x02, 0x00,
     * 0x00 give 0x0201 = 513. A fourth byte of 0x80 or more lands in the sign bit, so the result
     * can be negative. If the stream ends partway, EOFException is thrown and the bytes already
     * read are lost.
     */
    public int readInt(InputStream is) throws EOFException, IOException {
        int w = 0;
        try {
            for (int i = 0; i < 4; i++) {
                int r = is.read();
                if (r == -1) {
                    throw new EOFException();
                }
                w += r << 8 * i;
            }
        } catch (IOException e) {
            throw e;
        }
        return w;
    }

    /**
     * Little-endian 16-bit value in the range 0 to 65535. For example, bytes 0x09, 0x80 give
     * 0x8009, one of the bank types readStream dispatches on.
     */
    public int readShort(InputStream is) throws EOFException, IOException {
        int w = 0;
        try {
            for (int i = 0; i < 2; i++) {
                int r = is.read();
                if (r == -1) {
                    throw new EOFException();
                }
                w += r << 8 * i;
            }
        } catch (IOException e) {
            throw e;
        }
        return w;
    }

    /**
     * Decode non-zero suppressed (NZS) data from an LHCb readout board.
     */
    int decodeLHCbNZS(PixieBoogieWoogie pbw) throws EOFException, IOException {
        // Reads 32 words, 128 bytes, one per row, starting from row 31 and going down to row 0.
        // Bit x of a row's word marks pixel (x, row); for example, word 0x5 marks x = 0 and x = 2
        // and adds 2 to the count. With a null pbw the hits are counted but not drawn. Returns the
        // number of set bits.
        int occ = 0;
        // 128 bytes, 32 pixels, reverse
        try {
            for (int y2 = 31; y2 >= 0; y2--) {
                int w = readInt(dataInStream);
                for (int x = 0; x < 32; x++) {
                    // Shift binds tighter than &, so this tests bit x of w; for x = 31 both sides
                    // are the negative value 1 << 31, and the test still holds.
                    if ((1 << x & w) == 1 << x) {
                        if (pbw != null) {
                            pbw.hitPixel(x, y2, 1.0);
                        }
                        occ++;
                    }
                } // ends loop over x
            } // ends loop over y2
        } catch (IOException e) {
            throw e;
        } catch (EOFException e) {
            throw e;
        }
        return occ;
    }

    /**
     * Decode non-zero suppressed (NZS) data from an Alice readout board
     */
    int decodeAliceNZS(PixieBoogieWoogie pbw) throws EOFException, IOException {
        // Reads 8 words per row for 32 rows, 256 words or 1024 bytes in all, matching the 1024 the
        // callers add. The row's 8 words are ORed into one 32-bit mask before testing.
        int occ = 0;
        // 1024 bytes, 32 pixels, reverse
        try { 
            for (int y2 = 31; y2 >= 0; y2--) {
                int w = 0;
                for (int x2 = 8; x2 > 0; x2--) {
                    // OR folds the 8 words onto one 32-column row. For example, words 0x1 and
                    // 0x100 give a row with x = 0 and x = 8 hit.
                    w |= readInt(dataInStream);  // Bitwise OR
                }
                for (int x = 0; x < 32; x++) { 
                    if ((1 << x & w) == 1 << x) {
                        if (pbw != null) { 
                            pbw.hitPixel(x, y2, 1.0); 
                        }
                        occ++;
                    }
                } // ends loop over x
            } // ends loop over y2
        } catch (IOException e) {
            throw e;
        } catch (EOFException e) {
            throw e;
        }
        return occ;
    }

    /**
     * Decode zero suppressed (ZS) data from an LHCb readout board.
     */
    int decodeLHCbZS(PixieBoogieWoogie pbw, int nHits) throws EOFException, IOException {
        // Each hit is a byte pair: the first byte is an 8-pixel mask, and the second holds the
        // column group in bits 0-1 and the row in bits 2-6. For example, w0 = 0x03 and w = 0x0D
        // give x0 = 8 and y2 = 3, so pixels (8,3) and (9,3) are hit.
        int occ = 0;
        try {
            for (int iz = 0; iz < nHits; iz++) {
                int w0 = dataInStream.read();
                if (w0 == -1) { 
                    throw new EOFException(); 
                }
                int w = dataInStream.read();
                if (w == -1) { 
                    throw new EOFException(); 
                }
                int x0 = 8 * (w & 3);
                int y2 = w >> 2 & 31;
                for (int x1 = 0; x1 < 8; x1++) {
                    if ((1 << x1 & w0) == 1 << x1) {
                        if (pbw != null) { 
                            pbw.hitPixel(x0 + x1, y2, 1.0); 
                        }
                        occ++;
                    }
                }
            } // ends loop over iz
            // An odd pair count is followed by one padding pair, which keeps the block
            // word-aligned. So 3 pairs use 8 bytes, which matches the caller's 4 * ((3 + 1) / 2).
            if ((nHits & 1) == 1) { // Odd number of bytes
                int w = dataInStream.read();
                if (w == -1) { 
                    throw new EOFException(); 
                }
                w = dataInStream.read();
                if (w == -1) { 
                    throw new EOFException(); 
                }
            }
        } catch (IOException e) {
            throw e;
        } catch (EOFException e) {
            throw e;
        }
        return occ;
    }

    /**
     * Decode zero suppressed (ZS) data from an Alice readout board.
     */
    int decodeAliceZS(PixieBoogieWoogie pbw, int nHits) throws EOFException, IOException {
        // Same byte-pair layout as the LHCb form, but the row comes from a 10-bit address built
        // from a counter and the second byte, not from the byte alone.
        int occ = 0;
        try {
            int nxa = -1, nxb = -1;
            // Rounds the pair count up to even, for example 3 to 4, so a padding pair is read by
            // the loop as an ordinary hit pair.
            nHits = 2 * ((nHits + 1) / 2); //Round up
        
            for (int iz = 0; iz < nHits; iz++) {
                int w0 = dataInStream.read();
                if (w0 == -1) { 
                    throw new EOFException(); 
                }
                int w = dataInStream.read();
                if(w == -1) { 
                    throw new EOFException(); 
                }
                int x0 = 8 * (w & 3);

                // nxa counts pairs whose second byte is exactly 0, and nxb those whose second byte
                // is exactly 1. Both start at -1, so the first such pair brings the counter to 0.
                if (w == 0) { 
                    nxa++; 
                }
                if (w == 1) { 
                    nxb++; 
                }

                // Even second bytes use nxa and odd ones nxb. For example, w = 0x41 with nxb = 1
                // gives ad = 0x141 = 321, so y2 = 10 and x0 = 8.
                int ad;
                if ((w & 1) == 0) { 
                    ad = (nxa << 8 | w) & 0x3ff; 
                } else { 
                    ad = (nxb << 8 | w) & 0x3ff; 
                }
                int y2 = (ad >> 5) & 31;

                for (int x1 = 0; x1 < 8; x1++) {
                    if ((1 << x1 & w0) == 1 << x1) {
                        if (pbw != null) { 
                            pbw.hitPixel(x0 + x1, y2, 1.0); 
                        }
                        occ++;
                    }
                }
            } // ends loop over iz
            if ((nHits & 1) == 1) { // Odd number of bytes
                int w = dataInStream.read();
                if (w == -1) { 
                    throw new EOFException();
                }
                w = dataInStream.read();
                if (w == -1) {
                    throw new EOFException(); 
                }
            }
        } catch (IOException e) {
            throw e;
        } catch (EOFException e) {
            throw e;
        }
        return occ;
    }

    /**
     * Reads 8 words, 32 bytes, one per y. Bit x of the low byte marks pixel (x, 8 + y), and bit x
     * of the next byte marks (y, 7 - x); the upper 16 bits are not looked at. For example, w =
     * 0x0101 with y = 2 hits (0, 10) and (2, 7).
     */
    int decode0xC0(PixieBoogieWoogie pbw) throws EOFException, IOException {
        int occ = 0;
        // Raw data format - 64 pixels, x along rows, y down columns...
        // points at LSB of bank of MSBs
        try {
            for (int y = 0; y < 8; y++) {
                int w = readInt(dataInStream);
                for (int x = 0; x < 8; x++) {
                    if ((1 << x & w) != 0) {
                        if (pbw != null) { 
                            pbw.hitPixel(x, 8 + y, 1.0); 
                        }
                        occ++;
                    }
                    // + binds tighter than <<, so this tests bit x + 8, the second byte.
                    if ((1 << x + 8 & w) != 0) {
                        if (pbw != null) { 
                            pbw.hitPixel(y, 7 - x, 1.0); 
                        }
                        occ++;
                    }
                }
            }
        } catch (IOException e) {
            throw e;
        } catch (EOFException e) {
            throw e;
        }
        return occ;
    }

    public void read_Odin_x00(int blockLength) throws EOFException, IOException {
        return; // Not implemented
    }

    public void read_Rich_x81(int blockLength) throws EOFException, IOException {
        // Each pass reads one common header whose bits 16-24 mark which of up to 9 elements
        // follow. nBytes tracks the words consumed so the loop stops at blockLength.
        try {        
            int occ;
            int nBytes = 0;
        
            while (nBytes < blockLength) {
                // Read RICH common header, always one per subdetector block
                int rch = readInt(dataInStream);
                nBytes += 4;
            
                // (1 << 9) - 1 is 511, a 9-bit mask. For example, rch = 0x00050000 gives hpd = 5,
                // so the first and third elements are present.
                int hpd = (rch >> 16) & (1 << 9) - 1;
            
                // The mask is shifted right once per element position, so bit 0 always refers to
                // the current position.
                for (int ii=0; ii < 9; ii++) {
                    if ((hpd & 1) == 1) { 
                        // Read HPD common header and header data
                        int hpc = readInt(dataInStream);
                        nBytes += 4;
                        // Element header: bits 16-26 hold the data word count and bits 0-10 the
                        // hardware ID.
                        int nWords = (hpc >> 16) & (1 << 11) - 1;
                        int iElement = hpc & (1 << 11) - 1;
                        // In overlay mode every element maps to ID 0, so all hits pile onto one
                        // display.
                        if (overlay) { 
                            iElement = 0; 
                        }
                        // A non-null return means the ID was just added. That element's hits in
                        // this event are counted but not drawn, since pbw stays null.
                        HpdListElement hle = addHpdListElement(iElement);
                        PixieBoogieWoogie pbw;

                        if (hle != null) {
                            System.out.println("Added ID " + iElement);
                            pbw = null;
                        } else { 
                            // Get reference to display
                            synchronized(this) {
                                // The ID is in hpdHash here, because addHpdListElement returns
                                // null only for IDs already present. The lock keeps sortHpdList
                                // from rebuilding the map mid-lookup.
                                Integer idx = hpdHash.get(String.valueOf(iElement));
                                hle = hpdList.get(idx);
                            }
                            if(hle == null) {
                                pbw = null;
                            }
                            else {
                                pbw = hle.getPBW();
                            }
                        }

                        // The mask is shifted here because continue skips the shift at the end of
                        // the loop. A vetoed element has no data words read and no occupancy
                        // update.
                        if ((hpc & 1 << 30) == 1 << 30) {
                            // Veto word set - skip this HPD
                            hpd = hpd >> 1;
                            continue;
                        }

                        // Extension bit 29 means two extra words come before the data and one
                        // after it (read at the end of this block).
                        if ((hpc & 1 << 29) == 1 << 29) {
                            // CW extension bit set
                            readInt(dataInStream);
                            nBytes += 4;
                            readInt(dataInStream);
                            nBytes += 4;
                        }

                        // Bit 27 selects zero-suppressed data, and bit 28 the Alice form over the
                        // LHCb form.
                        if ((hpc & 1 << 27) == 1 << 27) {
                            // Zero suppressed data bit set
                            if ((hpc & 1 << 28) == 1 << 28) {
                                // Zero suppressed - Alice
                                occ = decodeAliceZS(pbw, nWords);
                            } else {
                                // Zero suppressed - LHCb
                                occ = decodeLHCbZS(pbw, nWords);
                            }
                            // Pairs rounded up to whole words; for example, 3 pairs count as 8
                            // bytes.
                            nBytes += 4 * ((nWords + 1) / 2);
                        }
                        else {
                            // Not zero suppressed
                            if ((hpc & 1 << 28) == 1 << 28) {
                                // Not zero suppressed - Alice
                                occ = decodeAliceNZS(pbw);
                                nBytes += 1024;
                            } else {
                                // Not zero suppressed - LHCb
                                occ = decodeLHCbNZS(pbw);
                                nBytes += 128;
                            }
                        } // ends zero suppression bit

                        // Update occupancy
                        hle.updateOccupancy(occ);

                        if ((hpc & 1 << 29) == 1 << 29) {
                            readInt(dataInStream);
                            nBytes += 4;
                        }
                    } // ends HPD readout bit
                    hpd = hpd >> 1;
                } // ends loop over HPDs
          } // ends loop over blocks
      } catch (IOException e) {
          throw e;
      } catch (EOFException e) {
          throw e;
      }
    }

    /**
     * Synchronized because both the data thread and the Add ID button call it. For an unseen ID,
     * it creates the element and appends it, records its index in hpdHash, adds its widgets to the
     * list panel and revalidates the scroll pane. It returns null when the ID is already present,
     * which callers use as the duplicate signal.
     */
    public synchronized HpdListElement addHpdListElement(int hwID) {
        HpdListElement hle = null;
        if(!hpdHash.containsKey(String.valueOf(hwID))) {
            hle = new HpdListElement(hwID, nxPixels, nyPixels, xSize, ySize);
            hpdList.add(hle);
            int idx = hpdList.indexOf(hle);
            hpdHash.put(String.valueOf(hwID), idx);
            hle.addElementsToPanel(anodeListGB);
            anodeListSP.validate();
        }
        return hle;
    }

    public void read_Rich_x80(int blockLength) throws EOFException, IOException { 
        // Each pass reads three header words (one skipped) before the data, and one trailer word
        // after it. The trailer's value is discarded, but its 4 bytes count toward blockLength.
        int occ;

        try { 
            int nBytes = 0;
            PixieBoogieWoogie pbw;
            while (nBytes < blockLength) {
                int rch = readInt(dataInStream);
                nBytes += 4;
                readInt(dataInStream);
                nBytes += 4;
                int fw = readInt(dataInStream);
                nBytes  += 4;

                // Get reference to display
                int hwID = fw & (1 << 11) - 1;
                HpdListElement hle = addHpdListElement(hwID);
                if (hle != null) {
                    System.out.println("Added ID " + hwID);
                    pbw = null;
                } else { 
                    // Get reference to display
                    synchronized(this) {
                        Integer idx = hpdHash.get(String.valueOf(hwID));
                        hle = hpdList.get(idx);
                    }
                    if(hle == null) {
                        pbw = null;
                    }
                    else {
                        pbw = hle.getPBW();
                    }
                }

                boolean Alice;
                // In the first header word, bit 12 selects the Alice form, bit 11 zero
                // suppression, and bits 0-10 the count passed on.
                if ((rch & 1 << 12) == 1 << 12) {
                    Alice = true;
                } else {
                    Alice = false;
                }

                boolean zs;
                if ((rch & 1 << 11) == 1 << 11) {
                    zs = true;
                } else {
                    zs = false;
                }

                int nHits = rch & (1 << 11) - 1;
                if (!zs) {
                    // Not zero suppressed
                    if (!Alice) {
                        // Not zero suppressed - LHCb
                        occ = decodeLHCbNZS(pbw);
                        nBytes += 128;
                    }
                    else {
                        // Not zero suppressed - Alice
                        occ = decodeAliceNZS(pbw);
                        nBytes += 1024;
                    }
                } else {
                    // Zero suppressed
                    if (!Alice) { 
                        // Zero suppressed - LHCb
                        occ = decodeLHCbZS(pbw, nHits-1);
                    } else {
                        // Zero suppressed - Alice
                        occ = decodeAliceZS(pbw, nHits-1);
                    }
                    nBytes += 4 * (nHits/2);
                }
                hle.updateOccupancy(occ);
            
                rch = readInt(dataInStream);
                nBytes += 4;
            } // ends loop over blocks
        } catch (EOFException e) {
            throw e;
        } catch (IOException e) {
            throw e;
        }
    }

    public void read_Rich_xC0(int blockLength) throws EOFException, IOException {
        // Each board takes 4 header words, 16 bytes, plus 32 data bytes, 48 bytes per pass until
        // blockLength is reached.
        try {
            int nBytes = 0;
            int occ;
            PixieBoogieWoogie pbw;
            while (nBytes < blockLength) {
                // Read RICH common header, always one per subdetector block
                int rch = readInt(dataInStream);
                nBytes += 4;
                // If bit 28 or 29 of the header is set, the method returns at once; the rest of
                // the bank's bytes are not read here.
                if ((rch & 3 << 28) != 0) {
                    return;
                }
                // Read ECS word, there is one per board
                int ecs = readInt(dataInStream);
                nBytes += 4;
                // Skip trigger word
                readInt(dataInStream);
                nBytes += 4;
                // Skip timing word, always present
                readInt(dataInStream);
                nBytes += 4;

                // Get reference to display of HPD
                int hwID = ecs & (1 << 11) - 1;
                HpdListElement hle = addHpdListElement(hwID);
                if (hle != null) {
                    System.out.println("Added ID " + hwID);
                    pbw = null;
                } else { 
                    // Get reference to display
                    synchronized(this) {
                        Integer idx = hpdHash.get(String.valueOf(hwID));
                        hle = hpdList.get(idx);
                    }
                    if(hle == null) {
                        pbw = null;
                    }
                    else {
                        pbw = hle.getPBW();
                    }
                }

                occ = decode0xC0(pbw);
                nBytes += 32;
                // Update occupancy
                hle.updateOccupancy(occ);
            } // ends loop over blocks
        } catch (EOFException e) {
            throw e;
        } catch (IOException e) {
            throw e;
        }
    }

    public void readStream() throws EOFException, IOException {
        // Loops until an exception ends it; stopThread closes the stream so that the next read
        // fails. An event's first word is its length in bytes. Each bank's first 8 bytes are four
        // 16-bit fields: source ID, length, type and version.
        while(true) {
            try {
                int eventLength = readInt(dataInStream);
                // Clear all the displays at start of each event, limits the max. rate...
                if (autoClearEvent) {
                    synchronized(this) {
                        ListIterator<HpdListElement> listIterator = hpdList.listIterator();  
                        PixieBoogieWoogie pbw;
                        while(listIterator.hasNext()) {
                            HpdListElement tempHle = listIterator.next();
                            pbw = tempHle.getPBW();
                            if(pbw != null) { 
                                pbw.clear(); 
                            }
                        }
                    }
                }
                //Skip header of 11 words
                for(int ii=0; ii < 11; ii++) { 
                    readInt(dataInStream);
                }
                // The length word plus 11 header words make 48 bytes. For example, an event length
                // of 256 leaves 208 bytes of banks.
                eventLength -= 48;

                // Read subdetector bank headers: source ID, length, type, version
                while(eventLength > 0) {
                    readShort(dataInStream);
                    int bankLength = readShort(dataInStream);
                    int bankType= readShort(dataInStream);
                    readShort(dataInStream);
                
                    // The bank length includes its 8-byte header, so each reader gets the payload
                    // size. For example, a 40-byte bank passes 32.
                    switch(bankType) {
                        case 0x8009: read_Rich_x80(bankLength-8); break;
                        case 0x8109: read_Rich_x81(bankLength-8); break;
                        case 0xC009: read_Rich_xC0(bankLength-8); break;
                        default:
                            // Banks of other types are read and discarded byte by byte, keeping
                            // the stream aligned on the next bank header.
                            for(int ii=0; ii < bankLength-8; ii++) { 
                                dataInStream.read(); 
                            }
                            break;
                    }
                    eventLength -= bankLength;
                } // Ends Event unpacking
                eventCount++;
                if ((eventCount % 1000)==0) { 
                    System.out.println("Event #" + eventCount); 
                }
            } catch(JPixieBoogieWoogie.EOFException e) {
                throw e;
            } catch(IOException e) {
                throw e;
            }
      
            try {
                // Sets the replay rate. The delay is read fresh each event, so a new value takes
                // effect at once; an interrupt only prints a warning.
                Thread.sleep(sleepyTime);
            } catch (InterruptedException e) {
            	System.err.println("Warning: " + e.getMessage());
            }
        }
    }

    // Data import thread
    public class DataThread  extends Thread {

        /**
         * Each pass closes any earlier stream and socket, then opens the source again. A port of
         * 7999 means a raw TCP socket to the URL's host; any other port, including none, uses
         * URL.openStream. At end of data the flag stays or becomes true unless restartAtEOF is
         * set, in which case the source is replayed from the start. Any IOException always stops
         * the thread.
         */
        @Override
        public void run() {
            while(true) {
                if(threadStopFlag) { 
                    break; 
                }
                try {
                    if(dataInStream != null) {
                        dataInStream.close();
                        dataInStream = null;
                    }
                    if(dataSocket != null) {
                        dataSocket.close();
                        dataSocket = null;
                    }
                    // If using port 7999, treat as direct socket...
                    int port = dataURL.getPort();
                    if(port == 7999) {
                        dataSocket = new Socket(dataURL.getHost(), port);
                        dataInStream = dataSocket.getInputStream();
                    } else {
                        dataInStream = dataURL.openStream();
                    }
                    readStream();
                } catch(EOFException e) {
                    // Once set, for example by stopThread, the flag is not cleared here.
                    threadStopFlag = threadStopFlag || !restartAtEOF;
                    System.err.println("End of file");
                } catch(IOException e) {
                    threadStopFlag = true;
                    System.err.println("Warning: " + e.getMessage());
                }
            }
        }
    }

    // Update data source URL from the combo box selection
    public void updateDataURL() {
        // Stores the selected text as a preference before checking it; a malformed URL only prints
        // a warning, and dataURL keeps its earlier value.
        dataSourceString = (String)dataSourceCombo.getSelectedItem();
        prefs.put("JPixieBoogieWoogie.dataSourcePath", dataSourceString);
        System.out.println("Setting source " + dataSourceString);
        try {
            URL tmpDataURL = new URL(dataSourceString);
            if (tmpDataURL != null) {
                dataURL = tmpDataURL;
            } else {
                System.err.println("Error forming data source URL: " + dataSourceString);
            }
        } catch(MalformedURLException e) {
            System.err.println("Warning: " + e.getMessage());
        }
    }

    // Set global preferences
    public void setPreferences() {
        // Must run after makeOptionMenu, because it marks the two menu items that method creates.
        autoClearEvent = prefs.getBoolean("JPixieBoogieWoogie.autoClearEvent", false);
        clearEventButton.setSelected(autoClearEvent);
        restartAtEOF = prefs.getBoolean("JPixieBoogieWoogie.restartAtEOF", false);
        loopButton.setSelected(restartAtEOF);
    }

    // Set Options menu
    public void makeOptionMenu(JComponent menu, ActionListener listener) {
        // Set colours
        JMenuItem mt = new JMenuItem("Foreground colour...");
        // Builds three colour items, a rotation group, and four toggle items. The rotation group
        // sends codes 0 to 3 for the 0, 90, 180 and 270 degree labels. The toggles reach listener
        // through action commands matched in actionPerformed. The initial check states copy the
        // current fields; the constructor later overwrites them with stored preferences.
        mt.addActionListener((ActionEvent e) -> {
            setColor("fgcolor");
        });
        menu.add(mt);
        mt = new JMenuItem("Background colour...");
        mt.addActionListener((ActionEvent e) -> {
            setColor("bgcolor");
        });
        menu.add(mt);
        mt = new JMenuItem("Grid colour...");
        mt.addActionListener((ActionEvent e) -> {
            setColor("gridcolor");
        });
        menu.add(mt);
        menu.add(new JSeparator());

        // Set rotations
        JMenu subMenu = new JMenu("Rotation");
        ButtonGroup group = new ButtonGroup();
        JRadioButtonMenuItem rb = new JRadioButtonMenuItem("0 deg");
        rb.addActionListener((ActionEvent e) -> {
            setRotation(0);
        });
        rb.setSelected(true);
        subMenu.add(rb);
        group.add(rb);
        rb = new JRadioButtonMenuItem("90 deg");
        rb.addActionListener((ActionEvent e) -> {
            setRotation(1);
        });
        subMenu.add(rb);
        group.add(rb);
        rb = new JRadioButtonMenuItem("180 deg");
        rb.addActionListener((ActionEvent e) -> {
            setRotation(2);
        });
        subMenu.add(rb);
        group.add(rb);
        rb = new JRadioButtonMenuItem("270 deg");
        rb.addActionListener((ActionEvent e) -> {
            setRotation(3);
        });
        subMenu.add(rb);
        group.add(rb);
        menu.add(subMenu);
        menu.add(new JSeparator());

        // Auto-clear event?
        clearEventButton = new JRadioButtonMenuItem("Auto-clear event");
        // A radio menu item flips its own check state when clicked. The handler flips the flag and
        // sets the item to match, keeping the two the same.
        clearEventButton.addActionListener(listener);
        clearEventButton.setActionCommand("clearEvent");
        clearEventButton.setSelected(autoClearEvent);
        menu.add(clearEventButton);

        // Restart at end of file?
        loopButton = new JRadioButtonMenuItem("Restart at end of file");
        loopButton.addActionListener(listener);
        loopButton.setActionCommand("restartAtEOF");
        loopButton.setSelected(restartAtEOF);
        menu.add(loopButton);

        // Adaptive display?
        adaptiveButton = new JRadioButtonMenuItem("Adaptive display");
        adaptiveButton.addActionListener(listener);
        adaptiveButton.setActionCommand("adaptive");
        adaptiveButton.setSelected(adaptiveDisplay);
        menu.add(adaptiveButton);

        // Overlay HPD images?
        overlayButton = new JRadioButtonMenuItem("Overlay");
        overlayButton.addActionListener(listener);
        overlayButton.setActionCommand("overlay");
        overlayButton.setSelected(overlay);
        menu.add(overlayButton);
    }

    // Event handlers
    @Override
    public void actionPerformed(ActionEvent e) { // Ticks
        // A null command means a timer tick, which repaints every display; any other command is
        // matched against the strings set on the buttons and menu items.
        String actionCommand = e.getActionCommand();
        PixieBoogieWoogie pbw;
        if(actionCommand == null) {
            ticks++;

            ListIterator<HpdListElement> listIterator = hpdList.listIterator();  
            while(listIterator.hasNext()) {
                HpdListElement tempHle = listIterator.next();
                pbw = tempHle.getPBW();
                if(pbw != null) { 
                    pbw.refresh(); 
                }
            }
        } else if(actionCommand.equals("browse")) {
            JFileChooser fc = new JFileChooser();
            fc.setFileFilter(
                new FileFilter() {
                    @Override
                    public boolean accept(File f) { 
                        return f.getPath().endsWith(".mdf"); 
                    }
                    @Override
                    public String getDescription() { 
                        return "MDF files"; 
                    }
                }
            );
            int returnVal = fc.showOpenDialog(null);
            if (returnVal == JFileChooser.APPROVE_OPTION) {
                File file = fc.getSelectedFile();
                // Putting the chosen file first and selecting it triggers the combo's listener.
                // The parent directory is stored so that the next start lists .mdf files from
                // there.
                dataSourceCombo.insertItemAt(file.toURI().toString(), 0);
                dataSourceCombo.setSelectedIndex(0);
                prefs.put("JPixieBoogieWoogie.dataSourcePath", file.toURI().toString());
                prefs.put("JPixieBoogieWoogie.dataSourceDirectory", file.getParent());
                updateDataURL();
            }
        } else if(actionCommand.equals("clear")) {
            // Resets the event count, each element's occupancy and each pixel display.
            eventCount=0;
            ListIterator<HpdListElement> listIterator = hpdList.listIterator();  
            while(listIterator.hasNext()) {
                HpdListElement tempHle = listIterator.next();
                pbw = tempHle.getPBW();
                tempHle.resetOccupancy();
                if(pbw != null) { 
                    pbw.clear(); 
                }
            }
        } else if(actionCommand.equals("hpdId")) {
            hpdId = Integer.parseInt((String)hpdIdCombo.getSelectedItem());
            prefs.putInt("JPixieBoogieWoogie.hpdId", hpdId);
            // A null return means the ID is already listed, so nothing is added.
            if (addHpdListElement(hpdId) == null) {
                System.out.println("Duplicate ID " + hpdId + " rejected");
            }
            else {
                System.out.println("Added ID " + hpdId);
            }
        } else if(actionCommand.equals("sortUp")) {
            int sortBy;
            if(sortByOccupancyRB.isSelected()) {
                sortBy = HpdListElementComparator.SORT_BY_OCCUPANCY;
            } else {
                sortBy = HpdListElementComparator.SORT_BY_HARDWARE_ID;
            }
            // Sort Up passes false and Sort Down passes true; the order each gives is decided by
            // HpdListElement's compare methods.
            sortHpdList(sortBy, false);
        } else if(actionCommand.equals("sortDown")) {
            int sortBy;
            if(sortByOccupancyRB.isSelected()) {
                sortBy = HpdListElementComparator.SORT_BY_OCCUPANCY;
            } else {
                sortBy = HpdListElementComparator.SORT_BY_HARDWARE_ID;
            }
            sortHpdList(sortBy, true);
        } else if(actionCommand.equals("sleepyTime")) {
            // Text that is not an integer makes parseInt throw NumberFormatException, and the
            // delay is left unchanged.
            sleepyTime=Integer.parseInt(sleepyTimeTF.getText());
            prefs.putInt("JPixieBoogieWoogie.sleepyTime", sleepyTime);
        } else if(actionCommand.equals("clearEvent")) {
            autoClearEvent = !autoClearEvent;
            prefs.putBoolean("JPixieBoogieWoogie.autoClearEvent", autoClearEvent);
            clearEventButton.setSelected(autoClearEvent);
        } else if(actionCommand.equals("restartAtEOF")) {
            restartAtEOF = !restartAtEOF;
            prefs.putBoolean("JPixieBoogieWoogie.restartAtEOF", restartAtEOF);
            loopButton.setSelected(restartAtEOF);
        } else if(actionCommand.equals("adaptive")) {
            // The new setting is pushed to every element that exists now.
            adaptiveDisplay = !adaptiveDisplay;
            prefs.putBoolean("JPixieBoogieWoogie.adaptiveDisplay", adaptiveDisplay);
            adaptiveButton.setSelected(adaptiveDisplay);
            ListIterator<HpdListElement> listIterator = hpdList.listIterator();  
            while(listIterator.hasNext()) {
                HpdListElement tempHle = listIterator.next();
                pbw = tempHle.getPBW();
                if(pbw != null) {
                    pbw.setAdaptiveDisplay(adaptiveDisplay);
                }
            }
        } else if(actionCommand.equals("overlay")) {
            // Only read_Rich_x81 reads this flag, when it assigns element IDs.
            overlay = !overlay;
            prefs.putBoolean("JPixieBoogieWoogie.overlay", overlay);
            overlayButton.setSelected(overlay);
        }
    }

    /**
     * Sorting changes every element's index, so the ID-to-index map is rebuilt and the widgets are
     * re-added in the new order. Synchronized so the data thread never looks up an index from a
     * half-rebuilt map.
     */
    public synchronized void sortHpdList(int sortBy, boolean direction) {
        HpdListElementComparator comparator = new HpdListElementComparator(sortBy, direction);
        Collections.sort(hpdList, comparator);

        hpdHash.clear();
        anodeListGB.removeAll();
        int idx = 0;
        ListIterator<HpdListElement> listIterator = hpdList.listIterator();  
        while(listIterator.hasNext()) {
            HpdListElement tempHle = listIterator.next();
            tempHle.addElementsToPanel(anodeListGB);
            hpdHash.put(String.valueOf(tempHle.getHardwareId()), idx);
            idx++;
        }
        anodeListSP.validate();
    }

    // Apply rotation to HPD displays...
    public void setRotation(int orient) {
        // orient is a count of quarter turns, from 0 for 0 degrees to 3 for 270 degrees, applied
        // to every element that exists now.
        ListIterator<HpdListElement> listIterator = hpdList.listIterator();  
        PixieBoogieWoogie pbw;
        while(listIterator.hasNext()) {
            HpdListElement tempHle = listIterator.next();
            pbw = tempHle.getPBW();
            if(pbw != null) { 
                pbw.setRotation(orient); 
            }
        }
    }

    /**
     * The dialog opens on the stored colour and returns null if cancelled, in which case no
     * display changes.
     */
    public void setColor(String colorName) {
        // Get a colour using the COLOR CHOOSER component
        Color color=null;
        if(colorName.equals("fgcolor")) {
            color = JColorChooser.showDialog(this, "Foreground colour chooser", fgColor);
        } else if(colorName.equals("bgcolor")) {
            color = JColorChooser.showDialog(this, "Background colour chooser", bgColor);
        } else if(colorName.equals("gridcolor")) {
            color = JColorChooser.showDialog(this, "Grid colour chooser", gridColor);
        }

        if(color != null) {
            ListIterator<HpdListElement> listIterator = hpdList.listIterator();
            PixieBoogieWoogie pbw;
            while(listIterator.hasNext()) {
                HpdListElement tempHle = listIterator.next();
                pbw = tempHle.getPBW();
                if(pbw != null) {
                    if(colorName.equals("fgcolor")) { pbw.setForegroundColor(color); }
                    else if(colorName.equals("bgcolor")) { pbw.setBackgroundColor(color); }
                    else if(colorName.equals("gridcolor")) { pbw.setGridColor(color); }
                }
            }
        }
    }

    // Start data import, once a running import has stopped: the two would share the data stream
    public void startThread() {
        // Stopping first, then interrupting to wake the thread from its sleep, then joining before
        // clearing the flag. This order ensures the old thread has exited and cannot keep looping
        // once the flag is false again.
        if(dth != null && dth.isAlive()) {
            stopThread();
            dth.interrupt();
            try {
                dth.join();
            } catch(InterruptedException e) {
                System.err.println("Warning: " + e.getMessage());
            }
        }
        threadStopFlag = false;
        dth = new DataThread();
        dth.start();
    }

    // Halt data import
    public void stopThread() {
        // The NullPointerException catch covers fields that are null. For a file or web source,
        // dataSocket is null, so the stream closes and the socket call's exception is ignored; if
        // dataInStream is null, the socket is not closed.
        threadStopFlag = true;
        try { 
            dataInStream.close();
            dataSocket.close();
        } catch(NullPointerException e) {
        } catch(IOException e) {
        }
    }

    // Start/stop timer
    public void start() { timer.start(); }
    /**
     * Pauses or resumes the periodic display refresh.
     */
    public void stop() { timer.stop(); }

    /**
     * SORT_BY_HARDWARE_ID compares by hardware ID, and any other mode compares by occupancy. The
     * direction flag is passed through to the compare method.
     */
    private class HpdListElementComparator implements Comparator<HpdListElement> {

        public static final int SORT_BY_HARDWARE_ID = 1;
        public static final int SORT_BY_OCCUPANCY = 2;

        int sortBy;
        boolean direction;

        public HpdListElementComparator(int sortBy, boolean direction) {
            this.sortBy = sortBy;
            this.direction = direction;
        }

        @Override
        public int compare(HpdListElement hle1, HpdListElement hle2) {
            if(sortBy == SORT_BY_HARDWARE_ID) {
                return HpdListElement.compareHwId(hle1, hle2, direction); 
            } else {
                return HpdListElement.compareOccupancy(hle1, hle2, direction); 
            }
        }
    }
}

/*
 * Starts the application: after a one-second pause it sets the platform look and feel, then builds
 * a frame whose menu bar is given to a JPixieBoogieWoogie panel placed at the top.
 */
package cbsw.pbw;

import java.awt.BorderLayout;
import java.awt.Container;

import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

class
JPBW {

    public static void
    main(String[] args) {
        // An interrupted sleep only prints a warning, and startup goes on.
        try {
	    Thread.sleep(1000);
	}catch(InterruptedException e){
	    System.err.println("Warning: "+e.getMessage());
	}
	String systemLF = UIManager.getSystemLookAndFeelClassName();
	// Look-and-feel failures are reported but not fatal, so Swing's default look stays in place.
	try{
	   UIManager.setLookAndFeel(systemLF);
	}catch(UnsupportedLookAndFeelException e){
	   System.err.println("Warning: UnsupportedLookAndFeel: "+systemLF);
	}catch(Exception e){
	   System.err.println("Error loading "+systemLF+": "+e);
	}
        JFrame pbwFrame = new JFrame("PBW");
	pbwFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	Container pbwContentPane = pbwFrame.getContentPane();
	pbwContentPane.setLayout(new BorderLayout());
	JMenuBar jMenuBar = new JMenuBar();
	pbwFrame.setJMenuBar(jMenuBar);
        JPixieBoogieWoogie jpbw = new JPixieBoogieWoogie(jMenuBar);
	pbwContentPane.add(jpbw,BorderLayout.NORTH);
	pbwFrame.pack();
	pbwFrame.setVisible(true);
    }
}

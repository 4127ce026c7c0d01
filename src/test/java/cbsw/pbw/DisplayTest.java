/*
 * Opens the display of row 117 in a fresh program and drives its row controls, menus, colour
 * chooser and Printable output. It checks the intensity array, the drawn image bi and a printed
 * page. rgb samples images at pixel centres, each display pixel being 20 image pixels square.
 * Yellow and blue are expected as the default foreground and background.
 */
package cbsw.pbw;

import static cbsw.pbw.TestSupport.click;
import static cbsw.pbw.TestSupport.clickIntoDialog;
import static cbsw.pbw.TestSupport.find;
import static cbsw.pbw.TestSupport.fromEdt;
import static cbsw.pbw.TestSupport.menuItem;
import static cbsw.pbw.TestSupport.newJpbw;
import static cbsw.pbw.TestSupport.onEdt;
import static cbsw.pbw.TestSupport.openDisplay;
import static cbsw.pbw.TestSupport.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;

import javax.swing.JColorChooser;
import javax.swing.JMenuBar;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DisplayTest {

    JMenuBar mb = new JMenuBar();
    JPixieBoogieWoogie jpbw;
    HpdListElement hle;
    PixieBoogieWoogie pbw;

    @BeforeEach
    void openDisplayOf117() throws Exception {
        // Cleared preferences give each test the program's defaults, among them an adaptive
        // display that is on.
        TestSupport.prefs().clear();
        jpbw = newJpbw(mb);
        pbw = openDisplay(jpbw, 117);
        hle = row(jpbw, 117);
    }

    // The centre of pixel (x, y) in the display's image, 20x20 a pixel
    static int rgb(BufferedImage image, int x, int y) {
        // Pixel (31, 0) is sampled at image point (630, 10), so a side of 32 pixels spans 640
        // image pixels.
        return image.getRGB(x * 20 + 10, y * 20 + 10);
    }

    @Test
    void rowCheckboxOpensTheWindowWithDisplayAndPersistenceSliderAndClosesIt() {
        onEdt(() -> {
            assertTrue(hle.anodeFrame.isShowing());
            assertSame(pbw, find(hle.anodeFrame, PixieBoogieWoogie.class, null));
            JSlider slider = find(hle.anodeFrame, JSlider.class, null);
            assertEquals("persistence", slider.getName());
            assertEquals(100, slider.getValue());
            assertTrue(SwingUtilities.isDescendingFrom(slider, hle.anodeFrame));
        });
        // Clicking the checkbox again closes the window and drops both the frame and the display
        // from the row.
        onEdt(hle.displayCB::doClick);
        onEdt(() -> {
            assertNull(hle.anodeFrame);
            assertNull(hle.getPBW());
        });
        assertFalse(pbw.isShowing());
    }

    @Test
    void persistenceSliderAt50HalvesAHitAtTheNextRefresh() {
        onEdt(() -> {
            hle.adaptiveCB.doClick();
            find(hle.anodeFrame, JSlider.class, null).setValue(50);
            pbw.hitPixel(3, 4);
            // One hit, halved by one refresh with the slider at 50, leaves 0.5.
            pbw.refresh();
            assertEquals(0.5f, pbw.intensity[3][4]);
        });
    }

    @Test
    void rowSaturationAdaptiveAndClearActOnTheOpenDisplay() {
        onEdt(() -> {
            hle.saturationTF.setText("4");
            // postActionEvent fires the field's action as Enter would.
            hle.saturationTF.postActionEvent();
            assertEquals(4f, pbw.saturationCount);
            assertTrue(pbw.adaptiveDisplay);
            hle.adaptiveCB.doClick();
            assertFalse(pbw.adaptiveDisplay);
            pbw.hitPixel(1, 1);
            // The occupancy is set by hand, so the Clear check below covers both the pixels and
            // the row's bar.
            hle.updateOccupancy(1);
        });
        click(hle.clearButton, "Clear");
        onEdt(() -> {
            assertEquals(0f, pbw.intensity[1][1]);
            assertEquals("Occupancy:0.0", hle.occupancyPB.getString());
        });
    }

    @Test
    void rotationMenusTurnTheDrawnImage() {
        int fg = Color.yellow.getRGB();
        onEdt(() -> pbw.hitPixel(0, 0));
        click(mb, "90 deg");
        onEdt(() -> {
            pbw.refresh();
            // After a 90 deg turn the hit at (0,0) is drawn at (31,0), and the corner it left
            // shows the background.
            assertEquals(fg, rgb(pbw.bi, 31, 0));
            assertEquals(Color.blue.getRGB(), rgb(pbw.bi, 0, 0));
        });
        // (31,31) is (0,0) turned by 180 alone, so the item sets the turn rather than adding to
        // the earlier 90, which would have given (0,31).
        click(pbw.popupMenu, "180 deg");
        onEdt(() -> {
            pbw.refresh();
            assertEquals(fg, rgb(pbw.bi, 31, 31));
        });
    }

    @Test
    void colourItemsSetTheColoursThroughTheChooser() {
        // The click is queued so the modal chooser can't block this thread; the chooser is
        // returned once its dialog shows.
        JColorChooser chooser = clickIntoDialog(menuItem(mb, "Foreground colour..."), JColorChooser.class);
        answer(chooser, Color.red);
        chooser = clickIntoDialog(menuItem(pbw.popupMenu, "Background colour..."), JColorChooser.class);
        answer(chooser, Color.green);
        chooser = clickIntoDialog(menuItem(pbw.popupMenu, "Grid colour..."), JColorChooser.class);
        answer(chooser, Color.white);
        assertEquals(Color.red, fromEdt(pbw::getForegroundColor));
        assertEquals(Color.green, fromEdt(pbw::getBackgroundColor));
        assertEquals(Color.white, fromEdt(pbw::getGridColor));
    }

    static void answer(JColorChooser chooser, Color color) {
        onEdt(() -> {
            chooser.setColor(color);
            // The dialog's default button accepts the colour and closes it.
            SwingUtilities.getRootPane(chooser).getDefaultButton().doClick();
        });
    }

    @Test
    void printableDrawsPage0WithTheHitsAndNoPage1() throws Exception {
        onEdt(() -> pbw.hitPixel(5, 6));
        PageFormat pf = new PageFormat();
        Paper paper = new Paper();
        // A 640 by 640 page without margins fits 32 display pixels of 20 each, so rgb samples it
        // like the display image.
        paper.setSize(640, 640);
        paper.setImageableArea(0, 0, 640, 640);
        pf.setPaper(paper);
        BufferedImage page = new BufferedImage(640, 640, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = page.createGraphics();
        assertEquals(Printable.PAGE_EXISTS, pbw.print(g, pf, 0));
        assertEquals(Color.yellow.getRGB(), rgb(page, 5, 6));
        // (6,5) stays blue, so the page keeps x and y apart.
        assertEquals(Color.blue.getRGB(), rgb(page, 6, 5));
        assertEquals(Printable.NO_SUCH_PAGE, pbw.print(g, pf, 1));
    }
}

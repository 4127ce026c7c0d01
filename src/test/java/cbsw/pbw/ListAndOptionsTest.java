/*
 * Drives the row list and the options through buttons and menus. It covers adding IDs, both sort
 * directions by ID and by occupancy, Clear all, settings restored from preferences and the data
 * files offered in the source box. Each test starts with cleared preferences. The settings and
 * data folder tests build a second program to see what it reads back.
 */
package cbsw.pbw;

import static cbsw.pbw.TestSupport.addId;
import static cbsw.pbw.TestSupport.click;
import static cbsw.pbw.TestSupport.clickIntoDialog;
import static cbsw.pbw.TestSupport.find;
import static cbsw.pbw.TestSupport.fromEdt;
import static cbsw.pbw.TestSupport.menuItem;
import static cbsw.pbw.TestSupport.newJpbw;
import static cbsw.pbw.TestSupport.onEdt;
import static cbsw.pbw.TestSupport.openDisplay;
import static cbsw.pbw.TestSupport.row;
import static cbsw.pbw.TestSupport.setDelay;
import static cbsw.pbw.TestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuBar;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ListAndOptionsTest {

    JMenuBar mb = new JMenuBar();
    JPixieBoogieWoogie jpbw;

    @BeforeEach
    void newProgram() throws Exception {
        TestSupport.prefs().clear();
        jpbw = newJpbw(mb);
    }

    // The hardware IDs of the list's rows, top to bottom
    List<String> shownIds() {
        // Each JLabel of the grid is read as a row's ID, in component order, which is the order
        // shown.
        return fromEdt(() -> {
            List<String> ids = new ArrayList<>();
            for (Component c : jpbw.anodeListGB.getComponents()) {
                if (c instanceof JLabel) {
                    ids.add(((JLabel) c).getText());
                }
            }
            return ids;
        });
    }

    @Test
    void addIdAddsARowAndRejectsADuplicate() {
        addId(jpbw, 117);
        addId(jpbw, 222);
        // The second 117 is turned away, leaving two rows.
        addId(jpbw, 117);
        assertEquals(List.of("117", "222"), shownIds());
    }

    @Test
    void sortButtonsOrderTheRowsByIdAndByOccupancy() {
        for (int id : new int[] { 131, 7, 222 }) {
            addId(jpbw, id);
        }
        onEdt(() -> {
            // Occupancies 1, 9 and 5 make the occupancy order differ from the ID order 7, 131,
            // 222.
            row(jpbw, 131).updateOccupancy(1);
            row(jpbw, 7).updateOccupancy(9);
            row(jpbw, 222).updateOccupancy(5);
        });
        // Sort Down puts the IDs in ascending order and Sort Up in descending.
        click(jpbw, "Sort Down");
        assertEquals(List.of("7", "131", "222"), shownIds());
        click(jpbw, "Sort Up");
        assertEquals(List.of("222", "131", "7"), shownIds());
        click(jpbw, "Sort by occupancy");
        // With occupancy as the key, Sort Up goes from 9 down to 1, giving 7, 222, 131, and Sort
        // Down reverses that.
        click(jpbw, "Sort Up");
        assertEquals(List.of("7", "222", "131"), shownIds());
        click(jpbw, "Sort Down");
        assertEquals(List.of("131", "222", "7"), shownIds());
        // The duplicate check must still find 7 after the rows were reordered.
        addId(jpbw, 7);
        assertEquals(3, shownIds().size(), "duplicate rejected after sorting");
    }

    @Test
    void clearAllResetsOccupancyAndClearsOpenDisplays() {
        PixieBoogieWoogie pbw = openDisplay(jpbw, 117);
        addId(jpbw, 222);
        onEdt(() -> {
            pbw.hitPixel(2, 2);
            row(jpbw, 117).updateOccupancy(3);
            row(jpbw, 222).updateOccupancy(4);
        });
        // Clear all resets every row's bar, not only the one with an open display, and empties
        // that display's pixels.
        click(jpbw, "Clear all");
        onEdt(() -> {
            assertEquals(0f, pbw.intensity[2][2]);
            assertEquals("Occupancy:0.0", row(jpbw, 117).occupancyPB.getString());
            assertEquals("Occupancy:0.0", row(jpbw, 222).occupancyPB.getString());
        });
    }

    @Test
    void settingsComeBackInANewProgram() {
        // Each toggle is clicked once from the cleared defaults, so all four end up selected.
        String[] toggles = { "Auto-clear event", "Restart at end of file", "Adaptive display", "Overlay" };
        for (String toggle : toggles) {
            click(mb, toggle);
        }
        setDelay(jpbw, 25);
        onEdt(() -> jpbw.dataSourceCombo.setSelectedItem("file:/data/run0042.mdf"));
        addId(jpbw, 131);

        // The second program reads the preferences the first saved, since nothing clears them in
        // between.
        JMenuBar mb2 = new JMenuBar();
        JPixieBoogieWoogie jpbw2 = newJpbw(mb2);
        onEdt(() -> {
            for (String toggle : toggles) {
                assertTrue(menuItem(mb2, toggle).isSelected(), toggle);
            }
            assertTrue(jpbw2.autoClearEvent && jpbw2.restartAtEOF && jpbw2.adaptiveDisplay && jpbw2.overlay);
            assertEquals(25, jpbw2.sleepyTime);
            assertEquals("25", jpbw2.sleepyTimeTF.getText());
            assertEquals("131", jpbw2.hpdIdCombo.getSelectedItem());
            assertEquals("file:/data/run0042.mdf", jpbw2.dataSourceCombo.getSelectedItem());
            // dataURL follows the restored selection.
            assertEquals("file:/data/run0042.mdf", jpbw2.dataURL.toString());
        });
    }

    List<String> offeredSources(JPixieBoogieWoogie j) {
        return fromEdt(() -> {
            List<String> items = new ArrayList<>();
            for (int i = 0; i < j.dataSourceCombo.getItemCount(); i++) {
                items.add(j.dataSourceCombo.getItemAt(i));
            }
            return items;
        });
    }

    @Test
    void dataFolderFilesAreOfferedAndBrowsePutsTheChosenFileFirst(@TempDir File dir) throws Exception {
        // The working folder, at a first start
        File here = new File("first-start.mdf").getAbsoluteFile();
        // With no saved data folder, a new program is expected to list this file.
        assertTrue(here.createNewFile());
        try {
            List<String> offered = offeredSources(newJpbw(new JMenuBar()));
            assertTrue(offered.stream().anyMatch(s -> s.endsWith("/first-start.mdf")), offered.toString());
        } finally {
            // Deleting in finally leaves no test file in the working folder, even when the check
            // fails.
            here.delete();
        }

        File chosen = new File(dir, "run0013.mdf");
        File other = new File(dir, "run0014.mdf");
        assertTrue(chosen.createNewFile() && other.createNewFile());
        JFileChooser fc = clickIntoDialog(find(jpbw, JButton.class, "Browse"), JFileChooser.class);
        onEdt(() -> {
            fc.setSelectedFile(chosen);
            fc.approveSelection();
        });
        // The selection lands once the modal dialog has returned on the event thread, so the test
        // polls for it.
        waitFor("the chosen file", () -> chosen.toURI().toString().equals(jpbw.dataSourceCombo.getSelectedItem()));
        onEdt(() -> {
            // The chosen file is put at index 0 of the box and becomes dataURL.
            assertEquals(0, jpbw.dataSourceCombo.getSelectedIndex());
            assertEquals(chosen.toURI().toString(), jpbw.dataURL.toString());
        });
        // Its folder is the data folder of the next start
        List<String> offered = offeredSources(newJpbw(new JMenuBar()));
        // The chosen file heads the list, and the other file beside it is offered too.
        assertEquals(chosen.toURI().toString(), offered.get(0));
        assertTrue(offered.contains(other.toURI().toString()), offered.toString());
    }
}

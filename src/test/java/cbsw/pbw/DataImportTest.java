/*
 * Builds MDF byte streams with TestSupport.Mdf, writes them to a file or sends them over a local
 * socket, and runs the program's import with Go. The tests then check the rows it adds, their
 * occupancy texts and the display pixels it lights. Each test starts from cleared preferences and
 * a new program. importFrom selects the source and, when asked, waits for the import thread dth to
 * end; the results are then read on the event thread. Options such as Auto-clear event, Overlay
 * and Restart at end of file are switched on through the menu bar before the import starts.
 */
package cbsw.pbw;

import static cbsw.pbw.TestSupport.addId;
import static cbsw.pbw.TestSupport.click;
import static cbsw.pbw.TestSupport.find;
import static cbsw.pbw.TestSupport.fromEdt;
import static cbsw.pbw.TestSupport.newJpbw;
import static cbsw.pbw.TestSupport.onEdt;
import static cbsw.pbw.TestSupport.openDisplay;
import static cbsw.pbw.TestSupport.setDelay;
import static cbsw.pbw.TestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.ListIterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JButton;
import javax.swing.JMenuBar;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import cbsw.pbw.TestSupport.Mdf;

class DataImportTest {

    // 0x8009 RICH header bits: Alice, zero suppressed
    static final int ALICE = 1 << 12, ZS = 1 << 11;
    // 0x8109 HPD header bits: Alice, zero suppressed, veto
    static final int HPD_ALICE = 1 << 28, HPD_ZS = 1 << 27, HPD_VETO = 1 << 30;

    JMenuBar mb = new JMenuBar();
    JPixieBoogieWoogie jpbw;

    @TempDir
    File dir;

    @BeforeEach
    void newProgram() throws Exception {
        // Preferences outlive a program instance, so clearing them keeps options saved by another
        // test out of this one.
        TestSupport.prefs().clear();
        jpbw = newJpbw(mb);
        // Only the restart test raises this delay, to 20, while it watches the file being reread.
        setDelay(jpbw, 0);
    }

    // A 0x8009 block: RICH header, a skipped word, the HPD's ID, its data, a trailing word
    static Mdf x80(Mdf bank, int rch, int id, Mdf data) {
        // Appends to bank itself and returns it, so calls chain to put several HPD blocks into one
        // body, as the sorting test does.
        return bank.int32(rch, 0, id).append(data).int32(0);
    }

    // LHCb NZS: 8 hits on a diagonal
    static final int[] DIAGONAL = { 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7 };

    /**
     * The body is 4 framing words plus 32 row words, 144 bytes, so the bank is 152 bytes and an
     * event holding it 200.
     */
    static Mdf lhcbNzs117() {
        return Mdf.bank(0x8009, x80(new Mdf(), 0, 117, new Mdf().rows(1, DIAGONAL)));
    }

    /**
     * dth is read after the click on Go has run on the event thread; with andWait false the import
     * keeps running, and the caller polls or stops it.
     */
    void importFrom(String url, boolean andWait) throws Exception {
        onEdt(() -> jpbw.dataSourceCombo.setSelectedItem(url));
        click(jpbw, "Go");
        if (andWait) {
            jpbw.dth.join(10000);
            assertFalse(jpbw.dth.isAlive(), "import still running");
        }
    }

    // Writes the MDF file, and returns its URL
    String write(Mdf mdf) throws Exception {
        // Every call writes the same run.mdf, so a second write in one test replaces the first
        // file.
        File file = new File(dir, "run.mdf");
        Files.write(file.toPath(), mdf.out.toByteArray());
        return file.toURI().toString();
    }

    Map<Integer, String> occupancies() {
        return fromEdt(() -> {
            Map<Integer, String> rows = new TreeMap<>();
            jpbw.hpdList.forEach(e -> rows.put(e.getHardwareId(), e.occupancyPB.getString()));
            return rows;
        });
    }

    /**
     * The count must equal the number of pairs, so any stray lit pixel fails the check; a pair
     * listed twice fails too, since its pixel is counted once.
     */
    static void assertLit(PixieBoogieWoogie pbw, int... xy) {
        int lit = 0;
        for (float[] column : pbw.intensity) {
            for (float f : column) {
                lit += f > 0 ? 1 : 0;
            }
        }
        for (int i = 0; i < xy.length; i += 2) {
            assertTrue(pbw.intensity[xy[i]][xy[i + 1]] > 0, "pixel " + xy[i] + "," + xy[i + 1]);
        }
        assertEquals(xy.length / 2, lit, "lit pixels");
    }

    @Test
    void fileImportAddsRowsCountsOccupancyAndLightsPixelsOfEveryFormat() throws Exception {
        // Every ID but 265 gets a display; the import adds 265 as a row by itself.
        Map<Integer, PixieBoogieWoogie> displays = new TreeMap<>();
        for (int id : new int[] { 117, 126, 131, 222, 283, 301, 7 }) {
            displays.put(id, openDisplay(jpbw, id));
        }
        Mdf x80 = new Mdf();
        x80(x80, 0, 117, new Mdf().rows(1, DIAGONAL));                       // LHCb NZS
        x80(x80, ALICE, 126, new Mdf().rows(8, 3, 30, 31, 0));               // Alice NZS
        x80(x80, ZS | 2, 131, new Mdf().bytes(0b101, 4 << 2 | 1, 0, 0));     // LHCb ZS: 1 pair, padded
        x80(x80, ALICE | ZS | 3, 222, new Mdf().bytes(0, 0, 0x10, 0x42));    // Alice ZS: 2 pairs
        // Each HPD of the 0x8109 body has a header word, its ID OR'd with the HPD_ flag bits,
        // followed by its data.
        Mdf x81 = new Mdf().int32(0b111 << 16);
        x81.int32(283).rows(1, 31, 31, 0, 5, 9, 9);                          // LHCb NZS
        x81.int32(HPD_VETO | 265);                                           // vetoed, no data
        x81.int32(HPD_ALICE | HPD_ZS | 1 << 16 | 301).bytes(0, 0, 0x01, 0x44); // Alice ZS
        // The assertions below expect this 0xC009 bank to light HPD 7 at (0,8) and (0,7).
        Mdf xC0 = new Mdf().int32(0, 7, 0, 0, 1 | 1 << 8).int32(new int[7]);
        // The exact map below shows that this 0x0011 bank adds no row.
        Mdf other = new Mdf().int32(-1, -1, -1);
        importFrom(write(new Mdf().event(Mdf.bank(0x0011, other), Mdf.bank(0x8009, x80),
            Mdf.bank(0x8109, x81), Mdf.bank(0xC009, xC0))), true);

        // The vetoed 265 reads "Occupancy:0", without the decimal the counted rows show.
        assertEquals(Map.of(7, "Occupancy:2.0", 117, "Occupancy:8.0", 126, "Occupancy:2.0",
            131, "Occupancy:2.0", 222, "Occupancy:1.0", 265, "Occupancy:0", 283, "Occupancy:3.0",
            301, "Occupancy:1.0"), occupancies());
        assertLit(displays.get(117), DIAGONAL);
        assertLit(displays.get(126), 3, 30, 31, 0);
        assertLit(displays.get(131), 8, 4, 10, 4);
        assertLit(displays.get(222), 20, 2);
        assertLit(displays.get(283), 31, 31, 0, 5, 9, 9);
        assertLit(displays.get(301), 0, 2);
        assertLit(displays.get(7), 0, 8, 0, 7);
    }

    @Test
    void liveSourceOnPort7999IsReadThroughItsSocket() throws Exception {
        InetAddress localhost = InetAddress.getByName("localhost");
        try (ServerSocket server = new ServerSocket()) {
            // Reuse lets the bind on 7999 succeed while a socket from an earlier run is still in
            // TIME_WAIT.
            server.setReuseAddress(true);
            server.bind(new java.net.InetSocketAddress(localhost, 7999));
            // The sender accepts one connection, writes two 200-byte events and closes it, which
            // ends the stream the import reads.
            Thread sender = new Thread(() -> {
                try (Socket s = server.accept(); OutputStream out = s.getOutputStream()) {
                    out.write(new Mdf().event(lhcbNzs117()).event(lhcbNzs117()).out.toByteArray());
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            sender.start();
            importFrom("http://localhost:7999/", true);
            sender.join(10000);
        }
        // Two identical events leave the occupancy at 8.0, not 16, and eventCount counts both.
        assertEquals(Map.of(117, "Occupancy:8.0"), occupancies());
        assertEquals(2, jpbw.eventCount);
    }

    @Test
    void restartAtEndOfFileReadsTheFileAgainUntilStopAndGoStartsItAfresh() throws Exception {
        PixieBoogieWoogie pbw = openDisplay(jpbw, 117);
        // With this toggle the file is reopened at its end, so the import is started without
        // waiting for it.
        click(mb, "Restart at end of file");
        setDelay(jpbw, 20);
        importFrom(write(new Mdf().event(lhcbNzs117())), false);
        // The file holds one event, so a count of 3 means it has been read at least three times.
        waitFor("the file read three times", () -> jpbw.eventCount >= 3);
        Thread first = jpbw.dth;
        click(jpbw, "Go");
        assertFalse(first.isAlive(), "Go left the running import reading");
        waitFor("the file read again", () -> jpbw.eventCount >= 5);
        // dth now refers to the import that the second Go started.
        click(jpbw, "Stop");
        jpbw.dth.join(10000);
        assertFalse(jpbw.dth.isAlive(), "import still running after Stop");
        // The diagonal pixel's hits from the passes add up, so its intensity reaches at least 3.
        assertTrue(pbw.intensity[7][7] >= 3, "hits of every pass");
    }

    @Test
    void autoClearEventKeepsOnlyTheLastEventsHits() throws Exception {
        PixieBoogieWoogie pbw = openDisplay(jpbw, 117);
        // The display is cleared at each event, so only (2,2) from the second event stays lit.
        click(mb, "Auto-clear event");
        Mdf hit1 = Mdf.bank(0x8009, x80(new Mdf(), 0, 117, new Mdf().rows(1, 1, 1)));
        Mdf hit2 = Mdf.bank(0x8009, x80(new Mdf(), 0, 117, new Mdf().rows(1, 2, 2)));
        importFrom(write(new Mdf().event(hit1).event(hit2)), true);
        assertLit(pbw, 2, 2);
    }

    @Test
    void overlayPutsEveryHpdOfA8109BankIntoElement0() throws Exception {
        PixieBoogieWoogie pbw = openDisplay(jpbw, 0);
        click(mb, "Overlay");
        Mdf x81 = new Mdf().int32(0b11 << 16);
        x81.int32(283).rows(1, 1, 1);
        x81.int32(HPD_ZS | 1 << 16 | 301).bytes(0b1, 3 << 2, 0, 0);
        // Both HPDs are drawn into element 0, and no row is added for 283 or 301.
        importFrom(write(new Mdf().event(Mdf.bank(0x8109, x81))), true);
        assertEquals(Map.of(0, "Occupancy:1.0"), occupancies());
        assertLit(pbw, 1, 1, 0, 3);
    }

    @Test
    void sortingWhileTheImportReadsKeepsItGoingWithEachRowsHits() throws Exception {
        // getAndDecrement yields 4, 3, 2, 1, so the presses go Sort Up, Sort Down, Sort Up, Sort
        // Down, then stop.
        AtomicInteger sortsLeft = new AtomicInteger(4);
        // Replaces the row list with one that, on the import thread, sets off a sort from inside
        // the calls the import makes, so the rows are reordered mid-event.
        jpbw.hpdList = new ArrayList<>() {
            CountDownLatch sorted;

            // On the import thread: presses Sort Up or Sort Down, and waits for the sort, or 500 ms
            private void sortNow() {
                if (Thread.currentThread() == jpbw.dth && sortsLeft.get() > 0) {
                    sorted = new CountDownLatch(1);
                    String button = sortsLeft.getAndDecrement() % 2 == 0 ? "Sort Up" : "Sort Down";
                    // The latch is armed before the click is queued, so the countDown in sort
                    // can't come first and be missed.
                    SwingUtilities.invokeLater(find(jpbw, JButton.class, button)::doClick);
                    try {
                        // The 500 ms limit lets the import go on if the sort never runs, rather
                        // than hanging the test.
                        sorted.await(500, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
            }

            @Override
            public void sort(Comparator<? super HpdListElement> c) {
                super.sort(c);
                sorted.countDown();
            }

            // The display lookup of each HPD
            @Override
            public HpdListElement get(int index) {
                sortNow();
                return super.get(index);
            }

            // The auto-clear at each event
            @Override
            public ListIterator<HpdListElement> listIterator() {
                // The iterator is taken before the sort, so the import walks a list reordered
                // after it got the iterator.
                ListIterator<HpdListElement> it = super.listIterator();
                sortNow();
                return it;
            }
        };
        addId(jpbw, 117);
        addId(jpbw, 283);
        click(mb, "Auto-clear event");
        Mdf x80 = x80(x80(new Mdf(), 0, 117, new Mdf().rows(1, DIAGONAL)), 0, 283, new Mdf().rows(1, 1, 1, 2, 2, 3, 3));
        Mdf event = new Mdf().event(Mdf.bank(0x8009, x80));
        importFrom(write(new Mdf().append(event).append(event).append(event)), true);
        assertEquals(3, jpbw.eventCount);
        // Each row keeps its own count after the reordering: 8 for 117 and 3 for 283.
        assertEquals(Map.of(117, "Occupancy:8.0", 283, "Occupancy:3.0"), occupancies());
    }
}

package cbsw.pbw;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

// Drives the program's own classes as JPBW joins them
final class TestSupport {

    /**
     * Static helpers only; never instantiated.
     */
    private TestSupport() {
    }

    static Preferences prefs() {
        return Preferences.userNodeForPackage(JPixieBoogieWoogie.class).node("JPixieBoogieWoogie");
    }

    static JPixieBoogieWoogie newJpbw(JMenuBar mb) {
        // Swing components are built on the EDT.
        return fromEdt(() -> new JPixieBoogieWoogie(mb));
    }

    static <T> T fromEdt(Callable<T> c) {
        AtomicReference<T> result = new AtomicReference<>();
        try {
            // Run directly on the EDT, since invokeAndWait throws an Error when called from it.
            if (SwingUtilities.isEventDispatchThread()) {
                return c.call();
            }
            SwingUtilities.invokeAndWait(() -> {
                try {
                    result.set(c.call());
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
        } catch (Exception e) {
            // invokeAndWait reports any throwable in c, including a failed assertion, as
            // InvocationTargetException. Here it is wrapped in a RuntimeException, so the test
            // still fails.
            throw new RuntimeException(e);
        }
        return result.get();
    }

    static void onEdt(Runnable r) {
        fromEdt(() -> { r.run(); return null; });
    }

    static void waitFor(String what, BooleanSupplier condition) {
        // Gives up after 10 s, checking every 20 ms. The condition is read on the EDT, so it sees
        // Swing state as the EDT left it.
        long end = System.currentTimeMillis() + 10000;
        while (!fromEdt(condition::getAsBoolean)) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static <T extends Component> T find(Component root, Class<T> type, String text) {
        // text, where given, is a button's
        if (type.isInstance(root) && (text == null || text.equals(((AbstractButton) root).getText()))) {
            // Depth first, so the first match in component order wins.
            return type.cast(root);
        }
        // Given text, a matching component must be an AbstractButton, or the cast throws
        // ClassCastException.
        if (root instanceof Container) {
            for (Component child : ((Container) root).getComponents()) {
                T found = find(child, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // Clicks a button by its text, or an item of a menu bar or popup menu
    static void click(Component root, String text) {
        // Items of a menu sit in its popup, not among the menu's children, so find cannot reach
        // them through a menu bar.
        AbstractButton button = root instanceof MenuElement ? menuItem((MenuElement) root, text)
            : find(root, AbstractButton.class, text);
        assertTrue(button != null, "No button " + text);
        // Waits for doClick on the EDT, so its effects are in place on return. A click that opens
        // a modal dialog would block here; use clickIntoDialog.
        onEdt(button::doClick);
    }

    // A menu item by its text, in a menu bar, a menu or a popup menu
    static JMenuItem menuItem(MenuElement menu, String text) {
        for (MenuElement e : menu.getSubElements()) {
            // A JMenu is a JMenuItem too, so a menu's own title can match before its items are
            // searched.
            if (e instanceof JMenuItem && text.equals(((JMenuItem) e).getText())) {
                return (JMenuItem) e;
            }
            JMenuItem found = menuItem(e, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    // Clicks a menu item or button that opens a modal dialog, and returns the dialog's component of the type
    static <T extends Component> T clickIntoDialog(AbstractButton button, Class<T> type) {
        // Queued, because doClick blocks until a modal dialog it opens is closed.
        SwingUtilities.invokeLater(button::doClick);
        AtomicReference<T> found = new AtomicReference<>();
        waitFor("a dialog with " + type.getSimpleName(), () -> {
            for (Window w : Window.getWindows()) {
                // Only showing dialogs are searched. If several match, the last one found wins.
                T match = w instanceof JDialog && w.isShowing() ? find(w, type, null) : null;
                if (match != null) {
                    found.set(match);
                }
            }
            return found.get() != null;
        });
        return found.get();
    }

    static HpdListElement row(JPixieBoogieWoogie jpbw, int id) {
        // Null when no row has the ID.
        return fromEdt(() -> jpbw.hpdList.stream().filter(e -> e.getHardwareId() == id).findFirst().orElse(null));
    }

    // Types the Delay [ms] field and presses Enter
    static void setDelay(JPixieBoogieWoogie jpbw, int ms) {
        onEdt(() -> {
            jpbw.sleepyTimeTF.setText(Integer.toString(ms));
            jpbw.sleepyTimeTF.postActionEvent();
        });
    }

    // Adds a row by the ID box and Add ID
    static void addId(JPixieBoogieWoogie jpbw, int id) {
        onEdt(() -> jpbw.hpdIdCombo.setSelectedItem(Integer.toString(id)));
        click(jpbw, "Add ID");
    }

    // Adds a row and opens its display with the row's checkbox
    static PixieBoogieWoogie openDisplay(JPixieBoogieWoogie jpbw, int id) {
        addId(jpbw, id);
        HpdListElement hle = row(jpbw, id);
        onEdt(hle.displayCB::doClick);
        // Read after the checkbox click has finished on the EDT, so the display exists by then.
        return hle.getPBW();
    }

    // Little-endian MDF bytes, as readInt and readShort read them
    static final class Mdf {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Mdf int32(int... words) {
            for (int w : words) {
                for (int i = 0; i < 4; i++) {
                    // write keeps the low 8 bits, so the bytes go out least significant first.
                    // e.g. 0x8009 gives 09 80 00 00.
                    out.write(w >> 8 * i);
                }
            }
            return this;
        }

        Mdf append(Mdf other) {
            out.writeBytes(other.out.toByteArray());
            return this;
        }

        Mdf bytes(int... bytes) {
            for (int b : bytes) {
                out.write(b);
            }
            return this;
        }

        // An event: its length, 11 more header words, then its banks
        Mdf event(Mdf... banks) {
            // The 12 header words take 48 bytes, and the length includes them. e.g. one 8-byte
            // bank gives 56.
            int length = 48;
            for (Mdf bank : banks) {
                length += bank.out.size();
            }
            int32(length);
            int32(new int[11]);
            for (Mdf bank : banks) {
                append(bank);
            }
            return this;
        }

        // A bank: a source ID, its length with the 8-byte header, its type and version (shorts), then the body
        static Mdf bank(int type, Mdf body) {
            int length = 8 + body.out.size();
            // The length is two bytes, low byte first, so a bank must stay under 65536 bytes.
            // Source ID and version are 0.
            return new Mdf().bytes(0, 0, length, length >> 8, type, type >> 8, 0, 0).append(body);
        }

        // Non-zero-suppressed rows, row 31 first, each of wordsPerRow words (LHCb 1, Alice 8); hits as x,y pairs
        Mdf rows(int wordsPerRow, int... xy) {
            int[] rows = new int[32];
            for (int i = 0; i < xy.length; i += 2) {
                // Bit x of row y: x and y must be 0 to 31. A repeated pair is ORed into the same
                // bit and gives one hit.
                rows[xy[i + 1]] |= 1 << xy[i];
            }
            for (int y = 31; y >= 0; y--) {
                int32(rows[y]);
                // Pads each row to wordsPerRow words; Alice's 8 gives 7 zero words. wordsPerRow 0
                // throws NegativeArraySizeException.
                int32(new int[wordsPerRow - 1]);
            }
            return this;
        }
    }
}

/*
 * Starts the program through JPBW.main and checks the frame titled PBW it shows. The checks cover
 * its File and Options menus, the JPixieBoogieWoogie panel in its content pane, and 16 by 16 icons
 * on Go and Stop.
 */
package cbsw.pbw;

import static cbsw.pbw.TestSupport.find;
import static cbsw.pbw.TestSupport.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.awt.Frame;
import java.util.Arrays;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JFrame;

import org.junit.jupiter.api.Test;

class JPBWTest {

    @Test
    void mainShowsTheFrameWithMenusPanelAndButtonIcons() throws Exception {
        TestSupport.prefs().clear();
        JPBW.main(new String[0]);
        // The frame is found among the showing frames by its title.
        JFrame frame = (JFrame) Arrays.stream(Frame.getFrames())
            .filter(f -> f.isShowing() && "PBW".equals(f.getTitle())).findFirst().orElseThrow();
        try {
            onEdt(() -> {
                assertEquals("File", frame.getJMenuBar().getMenu(0).getText());
                assertEquals("Options", frame.getJMenuBar().getMenu(1).getText());
                assertNotNull(find(frame.getContentPane(), JPixieBoogieWoogie.class, null));
                for (String text : new String[] { "Go", "Stop" }) {
                    Icon icon = find(frame, JButton.class, text).getIcon();
                    assertEquals(16, icon.getIconWidth(), text);
                    assertEquals(16, icon.getIconHeight(), text);
                }
            });
        } finally {
            // Disposing in finally closes the frame even when a check fails, so it doesn't stay
            // open for later tests.
            frame.dispose();
        }
    }
}

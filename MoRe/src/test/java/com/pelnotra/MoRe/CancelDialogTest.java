/*
 * Drives a CancelDialog entirely inside one invokeAndWait block, so every Swing call runs on the
 * event dispatch thread. A window-closing event must leave the dialog open and not cancelled. Only
 * a click on its Cancel button sets the flag, disables the button and relabels the progress bar.
 */
package com.pelnotra.MoRe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.awt.event.WindowEvent;

import javax.swing.JPanel;
import javax.swing.JProgressBar;

import org.junit.Test;

/**
 * CancelDialog as a program uses it, under a display (Xvfb in CI).
 */
public class CancelDialogTest {

    @Test
    public void cancelSetsTheFlagAndClosingDoesNothing() throws Exception {
        EventQueue.invokeAndWait(() -> {
            CancelDialog dialog = new CancelDialog("Export", 1.5);
            dialog.setVisible(true);
            // The dialog's content pane holds this panel first; 405 is the preferred width it is
            // expected to have at scaling factor 1.5.
            JPanel content = (JPanel) dialog.getContentPane().getComponent(0);
            assertEquals("Export", dialog.getTitle());
            assertEquals(405, content.getPreferredSize().width);

            dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING));
            assertTrue(dialog.isDisplayable());
            assertFalse(dialog.isCancelRequested());

            dialog.cancelButton.doClick();
            assertTrue(dialog.isCancelRequested());
            assertFalse(dialog.cancelButton.isEnabled());
            // The progress bar is the first child of the panel's first child; after the click its
            // string must read Canceling.
            JProgressBar bar = (JProgressBar) ((JPanel) content.getComponent(0)).getComponent(0);
            assertEquals("Canceling", bar.getString());
            dialog.dispose();
        });
    }
}

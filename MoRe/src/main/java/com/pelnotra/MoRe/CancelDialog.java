/*
 * Shows a small, always-on-top window with an indeterminate progress bar and a Cancel button while
 * other work runs. The constructor builds and packs the components, sets the icon, then wires the
 * button. Pressing Cancel sets a flag that other code polls through isCancelRequested, disables
 * the button and relabels the bar. The window's own close control does nothing.
 */
package com.pelnotra.MoRe;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

public class CancelDialog extends JFrame {

    /**
     * Set on the event thread but may be polled from another thread, hence atomic. Nothing resets
     * it, so cancellation is one-way.
     */
    private final AtomicBoolean cancelRequested = new AtomicBoolean(false);
    private final String titel;
    private final double screenScalingFactor;

    public JButton cancelButton;
    private JPanel cancelButtonPanel;
    private JPanel contentPanel;
    private JProgressBar progressBar;
    private JPanel progressBarPanel;

    /**
     * The title is stored before initComponents runs because that method passes it to setTitle.
     */
    public CancelDialog(String title, double screenScalingFactor) {
        this.titel = title;
        this.screenScalingFactor = screenScalingFactor;
        initComponents();
        setFrameIcon();
        setCancelButtonActionListener();
    }

    private void setFrameIcon() {
        // The image name resolves relative to this class's package, so the icon must sit beside
        // the class on the classpath.
        ImageIcon imageIcon = new ImageIcon(getClass().getResource("toolIcon.png"));
        setIconImage(imageIcon.getImage());
    }

    private void setCancelButtonActionListener() {
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                cancelRequested.set(true);
                // The flag stays true even if setCancelButtonEnabled later re-enables the button.
                cancelButton.setEnabled(false);
                progressBar.setString("Canceling");
            }
        });
    }

    public boolean isCancelRequested() {
        return cancelRequested.get();
    }

    public void setCancelButtonEnabled(boolean enabled) {
        cancelButton.setEnabled(enabled);
    }

    /**
     * The cast truncates, so at a factor of 1.5, 270 by 67 becomes 405 by 100, since 100.5 is cut
     * down.
     */
    private Dimension getDimensionScaledByScreenScaling(int width, int height) {
        return new Dimension((int)(width * screenScalingFactor), (int)(height * screenScalingFactor));
    }

    private void initComponents() {

        contentPanel = new JPanel();
        progressBarPanel = new JPanel();
        progressBar = new JProgressBar();
        cancelButtonPanel = new JPanel();
        cancelButton = new JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle(titel);
        setAlwaysOnTop(true);
        setResizable(false);
        // The zero size is only provisional, because pack at the end resizes the frame from the
        // panels' scaled preferred sizes.
        setSize(new Dimension(0, 0));

        contentPanel.setPreferredSize(getDimensionScaledByScreenScaling(270, 67));
        contentPanel.setLayout(new BorderLayout());

        progressBar.setIndeterminate(true);
        progressBar.setPreferredSize(getDimensionScaledByScreenScaling(150, 20));
        progressBar.setString("Processing ...");
        progressBar.setStringPainted(true);
        progressBarPanel.add(progressBar);

        contentPanel.add(progressBarPanel, BorderLayout.NORTH);

        cancelButton.setText("Cancel");
        cancelButton.setPreferredSize(getDimensionScaledByScreenScaling(72, 22));
        cancelButtonPanel.add(cancelButton);

        contentPanel.add(cancelButtonPanel, BorderLayout.SOUTH);

        getContentPane().add(contentPanel, BorderLayout.CENTER);

        pack();
    }

}

/*
 * Builds a modal wait dialog holding the message above an endless progress bar, sized to its
 * content and centred on the owner.
 */
package it.jalsalix.standalone.ui;

import java.awt.Frame;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.WindowConstants;

import net.miginfocom.swing.MigLayout;

/**
 * Modal dialog shown while a task runs. The user cannot close it: the task disposes it.
 */
public class CommonWaitDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	public CommonWaitDialog(Frame owner, String title, String message) {
		super(owner, title, true);
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		setResizable(false);

		JPanel panel = new JPanel(new MigLayout("insets dialog, fillx, wrap", "[grow, fill]"));
		panel.add(new JLabel(message));
		JProgressBar progressBar = new JProgressBar();
		progressBar.setIndeterminate(true);
		panel.add(progressBar);
		setContentPane(panel);

		// pack runs after the content pane is set, so the size fits the label and bar, and
		// centring then uses that size.
		pack();
		setLocationRelativeTo(owner);
	}

}

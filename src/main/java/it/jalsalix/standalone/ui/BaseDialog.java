package it.jalsalix.standalone.ui;

import java.awt.Dimension;
import java.awt.Frame;

import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * Modal dialog of the given size, or larger when its content needs it, centred on its owner.
 */
public class BaseDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	public BaseDialog(Frame owner, String title, int width, int height) {
		super(owner, title, true);
		setSize(width, height);
		setResizable(false);
	}

	public void addContent(JPanel panel) {
		setContentPane(panel);
	}

	/**
	 * Blocks until the dialog is closed.
	 */
	public void open() {
		Dimension content = getPreferredSize();
		setSize(Math.max(getWidth(), content.width), Math.max(getHeight(), content.height));
		setLocationRelativeTo(getOwner());
		setVisible(true);
	}

	public void close() {
		dispose();
	}

}

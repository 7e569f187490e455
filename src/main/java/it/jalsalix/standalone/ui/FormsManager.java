package it.jalsalix.standalone.ui;

import javax.swing.JComponent;
import javax.swing.JFrame;

/**
 * Shows one screen at a time in the main frame.
 */
public class FormsManager {

	private static final FormsManager instance = new FormsManager();

	private JFrame frame;

	public static FormsManager getInstance() {
		return instance;
	}

	public void init(JFrame frame) {
		this.frame = frame;
	}

	public void showForm(JComponent form) {
		frame.setContentPane(form);
		frame.revalidate();
		frame.repaint();
	}

}

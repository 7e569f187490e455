/*
 * Swing implementation of UserNotifier that shows each notice as a modal JOptionPane dialog placed
 * relative to the constructor's component. showError exits the JVM with the given code after the
 * dialog is dismissed. The two extra methods ask a yes/no question or read one line of text.
 */
package it.jalsalix.standalone.helpers;

import java.awt.Component;

import javax.swing.JOptionPane;

public class GUIUserNotifier extends UserNotifier {
	/**
	 * May be null, in which case JOptionPane falls back to a default frame for placing the
	 * dialogs.
	 */
	private final Component parent;

	public GUIUserNotifier(Component component) {
		super();
		this.parent=component;
	}

	@Override
	public void showError(String title, String message, Throwable e, int exit_code) {
		if (title == null) {
			title = "Errore";
		}
		JOptionPane.showMessageDialog(this.parent, message, title, JOptionPane.ERROR_MESSAGE);
		if (e != null) {
			e.printStackTrace();
		}
		// showMessageDialog blocks until the user closes the dialog, so the exit only happens
		// after the error has been seen.
		System.exit(exit_code);
	}

	@Override
	public void showMessage(String title, String message) {
		if (title == null) {
			title = "Messaggio";
		}
		JOptionPane.showMessageDialog(this.parent, message, title, JOptionPane.INFORMATION_MESSAGE);
	}

	@Override
	public void showWarning(String title, String message, Exception e) {
		if (title == null) {
			title = "Avviso";
		}
		JOptionPane.showMessageDialog(this.parent, message, title, JOptionPane.WARNING_MESSAGE);
		if (e != null) {
			e.printStackTrace();
		}
	}

	public int showOption(String title, String message) {
		// Returns YES_OPTION (0), NO_OPTION (1), or CLOSED_OPTION (-1) when the dialog is closed
		// without a choice.
		return JOptionPane.showOptionDialog(this.parent, message, title, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, null, message);
	}

	public String showInput(String title, String message) {
		// Returns the typed text, or null if the user cancels.
		return JOptionPane.showInputDialog(this.parent, message, title, JOptionPane.PLAIN_MESSAGE);
	}

}

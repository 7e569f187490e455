package it.jalsalix.standalone.helpers;

/**
 * Shows messages, warnings and errors to the user.
 */
public abstract class UserNotifier {

	/**
	 * Shows the error, then ends the JVM with exit_code.
	 */
	public abstract void showError(String title, String message, Throwable e, int exit_code);

	public abstract void showMessage(String title, String message);

	public abstract void showWarning(String title, String message, Exception e);

	/**
	 * Prints the error to standard error and returns, so the caller can go on.
	 */
	public void showError(String title, String message, Throwable e) {
		if (title == null) {
			title = "Errore";
		}
		System.err.println(title + ": " + message);
		if (e != null) {
			e.printStackTrace();
		}
	}

}

/*
 * Console implementation of UserNotifier: errors print to standard error with an optional stack
 * trace and then end the JVM with the given exit code. Messages and warnings print to standard
 * output and return.
 */
package it.jalsalix.standalone.helpers;

public class BasicUserNotifier extends UserNotifier {

	public BasicUserNotifier() {
		super();
	}

	@Override
	public void showError(String title, String message, Throwable e, int exit_code) {
		if (title == null) {
			title = "Errore";
		}
		System.err.println(title + ": " + message);
		if (e != null) {
			e.printStackTrace();
		}
		// Runs after the stack trace is printed, so the trace appears before the JVM halts;
		// showError never returns to its caller.
		System.exit(exit_code);
	}

	@Override
	public void showMessage(String title, String message) {
		if (title == null) {
			title = "Messaggio";
		}
		System.out.println(title + ": " + message);
	}

	@Override
	public void showWarning(String title, String message, Exception e) {
		if (title == null) {
			title = "Avviso";
		}
		System.out.println(title + ": " + message);
		if (e != null) {
			e.printStackTrace();
		}
	}

}

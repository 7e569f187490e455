package it.jalsalix.standalone.task;

import it.jalsalix.standalone.ui.SignPanel;

import java.awt.EventQueue;
import java.lang.reflect.InvocationTargetException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One scan of server mode: reloads the requests on the event thread and waits for the load, so the
 * next scan is timed from its end. A failed scan is logged and the next one still runs.
 */
public class ServerTask implements Runnable {

	private static Logger logger = LoggerFactory.getLogger(ServerTask.class);

	private final SignPanel signPanel;

	public ServerTask(SignPanel signPanel) {
		this.signPanel = signPanel;
	}

	@Override
	public void run() {
		try {
			EventQueue.invokeAndWait(signPanel::caricaRichieste);
		} catch (InvocationTargetException e) {
			logger.error("Scansione non riuscita", e.getCause());
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

}

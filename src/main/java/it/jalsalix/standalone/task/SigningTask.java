/*
 * The work is only the TestSignatureService constructor call, and done turns its result into
 * exactly one executor call: finishTask, relaunchTask or cancelTask, the last two chosen by the
 * user.
 */
package it.jalsalix.standalone.task;

import it.jalsalix.standalone.helpers.GUIUserNotifier;
import it.jalsalix.standalone.model.SignatureModel;
import it.jalsalix.standalone.services.TestSignatureService;
import it.jalsalix.standalone.ui.CommonWaitDialog;
import it.jalsalix.standalone.ui.SignatureExecutor;

import java.util.concurrent.ExecutionException;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Signs off the event thread, then hands the outcome back to the executor on the event thread.
 */
public class SigningTask extends SwingWorker<Void, Void> {

	private static Logger logger = LoggerFactory.getLogger(SigningTask.class);

	private final SignatureModel model;
	private final CommonWaitDialog signWaitDialog;
	private final SignatureExecutor signExecutor;

	public SigningTask(SignatureModel model, CommonWaitDialog signWaitDialog, SignatureExecutor signExecutor) {
		this.model = model;
		this.signWaitDialog = signWaitDialog;
		this.signExecutor = signExecutor;
	}

	@Override
	protected Void doInBackground() {
		// Only the constructor is called and the object is dropped; an exception it throws is kept
		// by the worker and rethrown from get in done.
		new TestSignatureService(model, signWaitDialog, signExecutor);
		return null;
	}

	@Override
	protected void done() {
		try {
			get();
			signExecutor.finishTask();
		} catch (InterruptedException | ExecutionException e) {
			logger.error("Firma non riuscita", e);
			int option = new GUIUserNotifier(signWaitDialog).showOption("Errore di firma",
					"Firma non riuscita: " + e.getCause() + ". Riprovare?");
			// YES relaunches; any other returned option cancels.
			if (option == JOptionPane.YES_OPTION)
				signExecutor.relaunchTask();
			else
				signExecutor.cancelTask();
		}
	}

}

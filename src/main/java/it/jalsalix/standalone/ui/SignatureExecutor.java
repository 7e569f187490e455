package it.jalsalix.standalone.ui;

/**
 * The screen that starts a signing task and is told how it ends.
 */
public interface SignatureExecutor {

	void initSignTask();

	void relaunchTask();

	void cancelTask();

	void finishTask();

}

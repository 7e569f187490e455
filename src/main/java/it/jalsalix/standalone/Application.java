package it.jalsalix.standalone;

import com.formdev.flatlaf.FlatLightLaf;

import it.jalsalix.standalone.helpers.BasicUserNotifier;
import it.jalsalix.standalone.helpers.UserNotifier;
import it.jalsalix.standalone.ui.FormsManager;
import it.jalsalix.standalone.ui.SignPanel;
import it.jalsalix.utils.Config;

import java.awt.EventQueue;
import java.io.File;
import java.io.IOException;

import javax.swing.JFrame;

import kong.unirest.core.Unirest;

/**
 * The program's start: reads config.properties from the working directory and shows the requests
 * screen in the main frame.
 */
public class Application {

	/**
	 * Test mode (firma.escludi=true): requests are closed without signing and no device is needed.
	 */
	public boolean escludiFirma;

	private final Config config;
	private final UserNotifier notifier = new BasicUserNotifier();
	private JFrame mainFrame;

	public Application(Config config) {
		this.config = config;
		this.escludiFirma = Boolean.parseBoolean(config.getString("firma.escludi"));
		Unirest.config().defaultBaseUrl(config.getString("server.url"));
	}

	public static void main(String[] args) throws IOException {
		Application app = new Application(new Config(new File("config.properties")));
		FlatLightLaf.setup();
		EventQueue.invokeLater(app::start);
	}

	/**
	 * Shows the main frame, then the requests screen in it, whose dialogs belong to the frame.
	 */
	public void start() {
		mainFrame = new JFrame("Firma documenti");
		mainFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		mainFrame.setSize(860, 600);
		mainFrame.setLocationRelativeTo(null);
		mainFrame.setVisible(true);
		FormsManager.getInstance().init(mainFrame);
		FormsManager.getInstance().showForm(new SignPanel(this));
	}

	public Config getConfig() {
		return config;
	}

	public UserNotifier getNotifier() {
		return notifier;
	}

	public JFrame getMainFrame() {
		return mainFrame;
	}

}

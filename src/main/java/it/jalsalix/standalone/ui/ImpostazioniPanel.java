/*
 * Builds a two-column form pre-filled from the configuration, where an unset text key shows as an
 * empty field. Salva calls Config.set once per field, each call storing the file, and then points
 * Unirest's default base URL at the saved address, so later requests use it at once.
 */
package it.jalsalix.standalone.ui;

import com.formdev.flatlaf.FlatClientProperties;

import it.jalsalix.standalone.Application;
import it.jalsalix.utils.Config;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

import kong.unirest.core.Unirest;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

/**
 * Settings screen. Salva writes the values to the configuration; Indietro goes back to a new
 * requests screen, which reads them.
 */
public class ImpostazioniPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	public ImpostazioniPanel(Application application) {
		Config config = application.getConfig();

		setLayout(new MigLayout("fillx, insets 20, wrap 2", "[][grow, fill]"));

		JLabel titoloLabel = new JLabel("Impostazioni");
		titoloLabel.putClientProperty(FlatClientProperties.STYLE, "font:bold +8");
		add(titoloLabel, "span 2, gapbottom 15");

		JTextField urlTextField = new JTextField(StringUtils.defaultString(config.getString("server.url")));
		add(new JLabel("Indirizzo del server:"));
		add(urlTextField);

		// An unset server.timeout reads as 0; a stored value outside 0 to 1440 makes the
		// SpinnerNumberModel constructor throw IllegalArgumentException, and a non-numeric one
		// makes getInteger throw, so the screen does not open.
		JSpinner timeoutSpinner = new JSpinner(new SpinnerNumberModel(config.getInteger("server.timeout"), 0, 1440, 1));
		add(new JLabel("Scansione ogni (minuti, 0 = manuale):"));
		add(timeoutSpinner, "growx 0");

		JTextField firmatiTextField = new JTextField(StringUtils.defaultString(config.getString("path.firmati")));
		add(new JLabel("Cartella dei documenti firmati:"));
		add(firmatiTextField);

		JButton indietroButton = new JButton("Indietro");
		indietroButton.addActionListener(e -> FormsManager.getInstance().showForm(new SignPanel(application)));
		add(indietroButton, "span 2, split 2, align right, gaptop 15");

		JButton salvaButton = new JButton("Salva");
		salvaButton.addActionListener(e -> {
			config.set("server.url", urlTextField.getText().trim());
			// The spinner holds an Integer, so it is stored as decimal text that getInteger parses
			// back.
			config.set("server.timeout", timeoutSpinner.getValue().toString());
			config.set("path.firmati", firmatiTextField.getText().trim());
			// Read back from config so the base URL is the trimmed text just stored.
			Unirest.config().defaultBaseUrl(config.getString("server.url"));
		});
		add(salvaButton);
	}

}

/*
 * Checks that Salva writes the edited fields to config.properties and that Indietro brings a
 * requests screen back.
 */
package it.jalsalix.standalone;

import static org.junit.jupiter.api.Assertions.assertEquals;

import it.jalsalix.standalone.ui.SignPanel;
import it.jalsalix.utils.Config;

import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

class ImpostazioniTest extends AppTest {

	@Test
	void savesTheSettingsAndGoesBackToTheRequests() throws Exception {
		start("firma.escludi=true");
		click("Impostazioni");
		JTextField url = find(JTextField.class, f -> f.getText().startsWith("http"));
		// path.firmati is not set in the test configuration, so its field is the empty one.
		JTextField firmati = find(JTextField.class, f -> f.getText().isEmpty());
		String newUrl = url.getText() + "v2/";
		edt(() -> {
			url.setText(newUrl);
			firmati.setText(dir.toString());
			return null;
		});
		click("Salva");
		click("Indietro");
		find(SignPanel.class, p -> true);

		Config saved = new Config(dir.resolve("config.properties").toFile());
		assertEquals(newUrl, saved.getString("server.url"));
		// server.timeout was never set, so the spinner starts at 0 and Salva stores "0".
		assertEquals("0", saved.getString("server.timeout"));
		assertEquals(dir.toString(), saved.getString("path.firmati"));
	}

}

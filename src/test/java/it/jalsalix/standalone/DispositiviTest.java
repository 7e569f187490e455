/*
 * Drives the requests screen to check the reader choice and the test mode. A picked reader must
 * show in the label and be written to config.properties; in test mode a first code is refused with
 * the dialog left open, and a second one closes the ticked request without anything reaching the
 * server's output folder.
 */
package it.jalsalix.standalone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.jalsalix.standalone.ui.BaseDialog;
import it.jalsalix.standalone.ui.SignPanel;
import it.jalsalix.utils.Config;

import java.nio.file.Files;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

class DispositiviTest extends AppTest {

	@Test
	void theChosenReaderIsShownAndRemembered() throws Exception {
		start();
		JList<?> list = find(JList.class, l -> true);
		// Index 1 is picked rather than the first entry, so the stored value comes from the
		// selection and not from a default.
		assertEquals("VIRTUAL PCD 00 00", list.getModel().getElementAt(0));
		edt(() -> {
			list.setSelectedIndex(1);
			return null;
		});
		click("Conferma");

		find(JLabel.class, l -> l.getText().equals("Dispositivo di firma in uso: VIRTUAL PCD 00 01"));
		// A fresh Config reads the file again, proving the choice was written to disk and not just
		// kept in memory.
		assertEquals("VIRTUAL PCD 00 01", new Config(dir.resolve("config.properties").toFile()).getString("dispositivo.last"));
	}

	@Test
	void theTestModeClosesTheRequestsWithoutSigning() throws Exception {
		SignPanel panel = start("firma.escludi=true");
		JTable table = panel.getTable();
		find(JLabel.class, l -> l.getText().equals("Dispositivo di firma in uso: TEST"));
		edt(() -> {
			table.setValueAt(true, 0, 0);
			return null;
		});
		click("Firma");
		JTextField code = find(JTextField.class, f -> f.getTopLevelAncestor() instanceof BaseDialog);
		edt(() -> {
			code.setText("567");
			return null;
		});
		click("Conferma");
		edt(() -> {
			// The code dialog is still showing after 567, so that code was refused.
			assertTrue(code.isShowing());
			code.setText("5678");
			return null;
		});
		click("Conferma");

		assertEquals("Operazione di firma TEST completata.", message());
		waitFor(() -> table.getRowCount() == 0);
		// out is the folder handed to the server script, where uploads land; an empty folder means
		// nothing was sent.
		assertEquals(0, Files.list(out).count());
	}

}

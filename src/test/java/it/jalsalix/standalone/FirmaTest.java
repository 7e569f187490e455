/*
 * Runs full signing passes: most tests start the program, pick reader 0, tick both sample requests
 * and type a code, then check what the server stored in out, what is left in the working folder
 * and which rows the table still lists. A failed run must leave out empty and both rows in place,
 * and server mode must sign everything on its scans with no dialog.
 */
package it.jalsalix.standalone;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.jalsalix.standalone.helpers.TestToken;
import it.jalsalix.standalone.model.SignatureModel;
import it.jalsalix.standalone.ui.BaseDialog;
import it.jalsalix.standalone.ui.SignPanel;
import it.jalsalix.utils.Constants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTextField;

import kong.unirest.core.Unirest;

import org.junit.jupiter.api.Test;

/**
 * Signs on the SoftHSM2 token that stubs/token.sh makes, with user PIN 12345678: the sample
 * requests' pin 1234 followed by the public code 5678.
 */
class FirmaTest extends AppTest {

	/**
	 * Selects the reader and ticks rows 0 and 1 in one event-thread step, then waits for the
	 * reader list to close, so the requests screen is the one in front.
	 */
	private JTable startAndTick(String... settings) throws Exception {
		SignPanel panel = start(settings);
		JList<?> readers = find(JList.class, l -> true);
		edt(() -> {
			readers.setSelectedIndex(0);
			panel.getTable().setValueAt(true, 0, 0);
			panel.getTable().setValueAt(true, 1, 0);
			return null;
		});
		click("Conferma");
		waitFor(() -> !readers.isShowing());
		return panel.getTable();
	}

	private void firma(String code) throws Exception {
		click("Firma");
		// The field is matched by its window being a BaseDialog, so the requests screen's own text
		// fields are not picked.
		JTextField field = find(JTextField.class, f -> f.getTopLevelAncestor() instanceof BaseDialog);
		edt(() -> {
			field.setText(code);
			return null;
		});
		click("Conferma");
	}

	@Test
	void signsUploadsAndClosesTheRequests() throws Exception {
		Path firmati = Files.createDirectory(dir.resolve("firmati"));
		// With path.firmati set, each signed file must also be copied into that folder.
		JTable table = startAndTick("path.firmati=" + firmati);
		firma("5678");

		assertEquals("Documenti firmati correttamente.", message());
		waitFor(() -> table.getRowCount() == 0);
		// Request 1's PDF comes back with a -signed suffix and request 2's text file with .p7m
		// added, stored by the server under each request id.
		byte[] pdf = Files.readAllBytes(out.resolve("1/contratto-signed.pdf"));
		assertArrayEquals(Files.readAllBytes(firmati.resolve("contratto-signed.pdf")), pdf);
		// /ByteRange in the bytes shows a signature embedded in the PDF; the p7m is then checked
		// to still carry the original text.
		assertTrue(new String(pdf).contains("/ByteRange"));
		byte[] p7m = Files.readAllBytes(out.resolve("2/relazione.txt.p7m"));
		assertArrayEquals(Files.readAllBytes(firmati.resolve("relazione.txt.p7m")), p7m);
		assertTrue(new String(p7m).contains("Relazione trimestrale"));
		// A successful run removes the request's working folder.
		assertFalse(Files.exists(Paths.get(Constants.tmpDir, "R2026-001")));
	}

	@Test
	void aFailedSigningUploadsAndClosesNothing() throws Exception {
		JTable table = startAndTick();
		// With 0000 the PIN becomes 12340000, not the token's 12345678, so the signing fails.
		firma("0000");
		assertTrue(message().startsWith("Firma non riuscita"));

		// A signed file that cannot be saved, in either format, fails the same way.
		for (String signed : new String[] { "R2026-001/contratto-signed.pdf", "R2026-002/relazione.txt.p7m" }) {
			Path blocked = Paths.get(Constants.tmpDir, signed);
			Files.deleteIfExists(blocked);
			// A directory in place of the signed file makes writing it fail.
			Files.createDirectory(blocked);
			firma("5678");
			assertTrue(message().startsWith("Firma non riuscita"));
			Files.delete(blocked);
		}
		// No attempt reached the server, and both rows stay for another try.
		assertEquals(0, Files.list(out).count());
		assertEquals(2, table.getRowCount());
	}

	@Test
	void signsOnlyTheRequestsTickedLast() throws Exception {
		// Request 1 is for another device: its pin is not the token's.
		Path data = Files.createDirectory(dir.resolve("data"));
		for (String file : new String[] { "contratto.pdf", "relazione.txt" })
			Files.copy(Paths.get("stubs/data", file), data.resolve(file));
		// replaceFirst changes only the first 1234 in the file.
		Files.writeString(data.resolve("richieste.json"),
				Files.readString(Paths.get("stubs/data/richieste.json")).replaceFirst("1234", "9999"));
		startServer(data.toString());
		JTable table = startAndTick();
		edt(() -> {
			// Sorted by Oggetto, descending: Relazione (request 2) first, then Contratto (request 1).
			table.getRowSorter().toggleSortOrder(1);
			// Two toggles are needed: the first sorts ascending, the second descending.
			table.getRowSorter().toggleSortOrder(1);
			// Unticking view row 0 leaves only request 1 ticked, the state that Annulla then
			// throws away.
			table.setValueAt(false, 0, 0);
			return null;
		});
		click("Firma");
		click("Annulla");
		edt(() -> {
			table.setValueAt(true, 0, 0);
			table.setValueAt(false, 1, 0);
			// With the selection cleared, only the tick boxes mark what to sign.
			table.clearSelection();
			return null;
		});
		firma("5678");

		assertEquals("Documenti firmati correttamente.", message());
		// Only request 2 was ticked last, so it is closed and request 1 stays listed.
		waitFor(() -> table.getRowCount() == 1);
		assertEquals("Contratto di fornitura", table.getValueAt(0, 1));
		assertTrue(Files.exists(out.resolve("2/relazione.txt.p7m")));
	}

	@Test
	void aRefusedUploadKeepsTheSignedFiles() throws Exception {
		startAndTick();
		// Closed meanwhile elsewhere, request 1 takes no more files.
		Unirest.post("richieste/chiudi").field("richiesta_id", "1").asJson();
		firma("5678");

		AbstractButton firma = find(AbstractButton.class, b -> "Firma".equals(b.getText()));
		Path signed = Paths.get(Constants.tmpDir, "R2026-001", "contratto-signed.pdf");
		// After the refused upload, Firma comes back enabled and the signed file stays in the
		// working folder.
		waitFor(() -> firma.isEnabled() && Files.exists(signed));
	}

	@Test
	void theServerModeSignsEveryRequestUnattended() throws Exception {
		// server.timeout=1 starts a scan every minute, and firma.cod_aut supplies the code, so no
		// code dialog appears.
		SignPanel panel = start("server.timeout=1", "firma.cod_aut=5678");
		try {
			waitFor(() -> Files.exists(out.resolve("1/contratto-signed.pdf")) && Files.exists(out.resolve("2/relazione.txt.p7m")));
			find(JLabel.class, l -> l.getText().startsWith("Avvio in modalità server - prossima scansione:"));
			waitFor(() -> panel.getTable().getRowCount() == 0);
		} finally {
			// Stops the scans, as a failed signing does.
			edt(() -> {
				panel.cancelTask();
				return null;
			});
		}
	}

	@Test
	void theTokenShowsItsKeyWithTheRightPin() throws Exception {
		SignatureModel model = new SignatureModel();
		model.setPkcsFile(new File("bit4xpki.dll"));
		model.setPassword("12345678");
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Standard output is captured because TestToken prints its findings there; finally
		// restores it even if the constructor throws.
		System.setOut(new PrintStream(printed, true));
		try {
			new TestToken(model);
		} finally {
			System.setOut(stdout);
		}
		assertTrue(printed.toString().contains("PK OK"));
	}

}

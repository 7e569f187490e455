/*
 * Loads the requests from the test server in test mode and checks the table, the files placed in
 * the working folder and the header's tick-all toggle. Standard error is captured while the
 * program starts, so the notice printed during loading can be checked. Crafted request lists check
 * that a code or file name holding ../, or a file the server lacks, leaves no file behind.
 */
package it.jalsalix.standalone;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.jalsalix.standalone.ui.SignPanel;
import it.jalsalix.utils.Constants;

import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.swing.JTable;
import javax.swing.table.JTableHeader;

import org.junit.jupiter.api.Test;

class RichiesteTest extends AppTest {

	@Test
	void loadsTheRequestsAndDownloadsTheirFiles() throws Exception {
		PrintStream err = System.err;
		ByteArrayOutputStream errors = new ByteArrayOutputStream();
		// Captured only around start, when the loading runs; finally puts it back even if start
		// fails.
		System.setErr(new PrintStream(errors, true));
		JTable table;
		try {
			table = start("firma.escludi=true").getTable();
		} finally {
			System.setErr(err);
		}

		assertEquals(2, table.getRowCount());
		assertEquals("Contratto di fornitura", table.getValueAt(0, 1));
		assertEquals("relazione.txt", table.getValueAt(1, 4).toString());
		// Loading still fills the table although this notice is printed.
		assertTrue(errors.toString().contains("Codice segreto non impostati"));
		// Each request's files go into a folder named after its code under tmpDir, beside a
		// documenti.json that lists them.
		Path dir = Paths.get(Constants.tmpDir, "R2026-001");
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/data/contratto.pdf")), Files.readAllBytes(dir.resolve("contratto.pdf")));
		assertTrue(Files.readString(dir.resolve("documenti.json")).contains("\"nomeFile\":\"contratto.pdf\""));
		assertFalse(Files.exists(Paths.get(Constants.tmpDir, "R2026-003")));
	}

	@Test
	void keepsNoFileThatLeavesTheFolderOrFailsToDownload() throws Exception {
		Path data = Files.createDirectory(dir.resolve("data"));
		Files.writeString(data.resolve("x"), "x");
		// One request with a single cades document; the format arguments are request id, code,
		// document id and file name.
		String richiesta = "{\"id\": %d, \"codice\": \"%s\", \"oggetto\": \"o\", \"data_autorizzazione\": \"d\","
				+ " \"documento_titolare\": false, \"utente\": {\"nome\": \"n\"}, \"pin_dispositivo\": \"1234\","
				+ " \"documenti\": [{\"id\": %d, \"nome_file_originale\": \"%s\", \"formato_firma\": \"cades\"}]}";
		// Request 1's code and request 2's file name both hold ../, and request 3 names a file
		// missing from the data folder.
		Files.writeString(data.resolve("richieste.json"), "[" + String.format(richiesta, 1, "../x", 11, "x") + ","
				+ String.format(richiesta, 2, "R2", 21, "../x") + "," + String.format(richiesta, 3, "R3", 31, "y") + "]");
		startServer(data.toString());
		SignPanel panel = start("firma.escludi=true");

		assertEquals(2, panel.getTable().getRowCount());
		// A request can be listed with an empty file column when none of its documents was kept.
		assertEquals("", panel.getTable().getValueAt(0, 4).toString());
		assertFalse(Files.exists(Paths.get(Constants.tmpDir, "x")));
		// Resolves to tmpDir/x, the same file as above, which is where request 2's file name ../x
		// points from its folder R2.
		assertFalse(Files.exists(Paths.get(Constants.tmpDir, "R2", "..", "x")));
		// y is not on the server, which answers 404.
		assertFalse(Files.exists(Paths.get(Constants.tmpDir, "R3", "y")));
	}

	@Test
	void theHeaderTicksAndUnticksEveryRow() throws Exception {
		JTable table = start("firma.escludi=true").getTable();
		JTableHeader header = table.getTableHeader();
		// A single left click at x 5, y 5, which falls in column 0's header cell, since that
		// column starts at the left edge.
		MouseEvent click = new MouseEvent(header, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false);

		edt(() -> {
			// dispatchEvent hands the click straight to the header's listeners, with no real mouse
			// needed.
			header.dispatchEvent(click);
			return null;
		});
		assertEquals(true, table.getValueAt(0, 0));
		assertEquals(true, table.getValueAt(1, 0));
		// Ticking from the header also selects every row, and unticking clears the selection.
		assertEquals(2, table.getSelectedRowCount());
		edt(() -> {
			header.dispatchEvent(click);
			return null;
		});
		assertEquals(false, table.getValueAt(1, 0));
		assertEquals(0, table.getSelectedRowCount());
	}

}

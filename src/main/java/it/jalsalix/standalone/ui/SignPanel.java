/*
 * Shows the authorized signing requests fetched from a REST server, downloads their documents into
 * one temporary directory per request, detects a smart-card signing device, signs the chosen
 * requests, uploads the signed files and closes the requests. caricaRichieste fills both the
 * richieste map and the table, and the hidden last column carries each row's request id back to
 * that map. The Firma button copies the chosen requests into selectedIds and the SignatureModel,
 * then asks for a 4-character code. applicaCodAutFirma builds the PIN and calls sign, which starts
 * a SigningTask with this panel as its SignatureExecutor. finishTask reads back the documenti.json
 * written per request during loading. When server.timeout is positive and a device is found, a
 * ServerTask is scheduled with a fixed delay, and the Firma button is pressed automatically.
 */
package it.jalsalix.standalone.ui;

import com.fasterxml.jackson.core.exc.StreamWriteException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DatabindException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.formdev.flatlaf.FlatClientProperties;

import eu.europa.esig.dss.enumerations.SignatureTokenType;

import it.jalsalix.standalone.Application;
import it.jalsalix.standalone.helpers.GUIUserNotifier;
import it.jalsalix.standalone.model.DocumentoModel;
import it.jalsalix.standalone.model.RichiestaModel;
import it.jalsalix.standalone.model.SignatureModel;
import it.jalsalix.standalone.task.ServerTask;
import it.jalsalix.standalone.task.SigningTask;
import it.jalsalix.utils.Constants;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.StringJoiner;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;
import javax.swing.DefaultListModel;
import javax.swing.DefaultRowSorter;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

import kong.unirest.core.HttpResponse;
import kong.unirest.core.JsonNode;
import kong.unirest.core.Unirest;
import kong.unirest.core.UnirestInstance;
import kong.unirest.core.json.JSONArray;
import kong.unirest.core.json.JSONObject;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements the SignatureExecutor callbacks initSignTask, relaunchTask, cancelTask and
 * finishTask, and passes itself to each SigningTask it creates.
 */
public class SignPanel extends JPanel implements SignatureExecutor {

	private static final long serialVersionUID = 1L;

	private final Application app;

	/**
	 * Column 0 holds a Boolean checkbox, columns 1 to 4 hold text, column 5 holds the icon and
	 * column 6 holds the request id as an Integer.
	 */
	private DefaultTableModel dtm;
	/**
	 * Set in initSignTask and cleared by cancelTask; finishTask checks it after each request's
	 * uploads to learn whether a failure cancelled the run.
	 */
	private boolean taskIsRunning = false;
	/**
	 * Set by rilevaDispositivi in test mode or when a usable terminal is listed. It gates the
	 * Firma button together with the row count, and it is required to start server mode.
	 */
	private boolean dispositiviConnessi = false;
	private int slot = 0;
	private String PIN = null;
	private CommonWaitDialog signWaitDialog = null;
	private SignatureModel model;
	private JLabel dispositivoLabel;
	private JButton firmaButton;
	private JTable table;
	/**
	 * Maps the request id, as a string, to the request codice. It is rebuilt on each Firma click,
	 * read by applicaCodAutFirma and finishTask, and cleared when finishTask completes.
	 */
	private HashMap<String, String> selectedIds = new HashMap<>();
	private String nomeDispositivo = "Nessun dispositivo di firma rilevato";
	private static Logger logger = LoggerFactory.getLogger(SignPanel.class);
	/**
	 * Keyed by the server's request id, the same Integer stored in table column 6. Each
	 * caricaRichieste call clears and rebuilds it.
	 */
	private HashMap<Integer, RichiestaModel> richieste = new HashMap<>();
	/**
	 * Set only when createUI schedules the ServerTask. In that mode loaded rows start ticked,
	 * Firma is clicked automatically, the saved code skips the dialog and cancelTask shuts the
	 * executor down.
	 */
	private boolean modServer = false;
	/**
	 * Minutes between scans, from server.timeout. A value above 0 allows server mode and one of 0
	 * or less enables the Aggiorna button.
	 */
	private int timeout = 0;
	private ServerTask serverTask;
	/**
	 * Created in createUI for server mode and replaced in the test branch of initSignTask.
	 */
	private ScheduledExecutorService executor;

	private LocalDateTime dtsc;
	private DateTimeFormatter dtf = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");

	private String uscan;
	private JLabel modServerLabel;
	private BaseDialog dialogCodAutFirma;
	String txtModServerLabel = "Avvio in modalità server - prossima scansione:";

	private static final int MINIMUM_PANEL_WIDTH = 800;
	private static final int MINIMUM_PANEL_HEIGHT = 520;

	/**
	 * timeout must be read before createUI, which uses it for the Aggiorna button and to choose
	 * server mode.
	 */
	public SignPanel(Application application) {
		this.app = application;
		model = new SignatureModel();
		timeout = getApplication().getConfig().getInteger("server.timeout");
		createUI();

	}

	private void createUI() {

		setLayout(new MigLayout("fill,insets 20", "[]", "[]"));

		setPreferredSize(new Dimension(MINIMUM_PANEL_WIDTH, MINIMUM_PANEL_HEIGHT));

		JLabel ragLabel = new JLabel(getApplication().getConfig().getString("licenza.rag"));
		ragLabel.setFocusable(false);
		ragLabel.putClientProperty(FlatClientProperties.STYLE, "font:bold +8");
		add(ragLabel, "wrap, hmax 60");

		JLabel tabellaLabel = new JLabel("Documenti da firmare");
		tabellaLabel.setFocusable(false);
		tabellaLabel.putClientProperty(FlatClientProperties.STYLE, "font:normal +5");
		add(tabellaLabel, "wrap, hmax 40");

		modServerLabel = new JLabel();
		modServerLabel.setFocusable(false);
		modServerLabel.setVisible(false);
		add(modServerLabel, "spanx, wrap");

		// The last two headers are blank: column 5 shows the open-file icon and column 6 is hidden
		// by a zero width further down.
		String[] columns = new String[] { "+/-", "Oggetto", "Data autorizzazione", "Richiedente", "Documenti", "", "" };
		table = new JTable();

		dtm = new DefaultTableModel(0, 0) {
			private static final long serialVersionUID = 1L;

			@Override
			public Class<?> getColumnClass(int column) {
				// Column 5 reports ImageIcon so the icon is drawn. Other columns take their class
				// from row 0, which makes the Boolean in column 0 render as a checkbox; an empty
				// model, as the sorter sees it when the rows are cleared, reports Object.
				if (column == 5)
					return ImageIcon.class;
				else
					return getRowCount() > 0 ? getValueAt(0, column).getClass() : Object.class;
			}
		};

		dtm.setColumnIdentifiers(columns);
		table.setModel(dtm);
		table.setShowGrid(true);
		table.setRowHeight(34);
		table.setRowSelectionAllowed(true);
		table.setColumnSelectionAllowed(false);
		table.setAutoCreateRowSorter(true);

		// The cast holds because setAutoCreateRowSorter installs a TableRowSorter. Sorting stays
		// off for the checkbox, document list, icon and id columns.
		@SuppressWarnings("unchecked")
		DefaultRowSorter<TableModel, String> sorter = ((DefaultRowSorter<TableModel, String>) table.getRowSorter());
		sorter.setSortable(0, false);
		sorter.setSortable(4, false);
		sorter.setSortable(5, false);
		sorter.setSortable(6, false);

		JTableHeader header = table.getTableHeader();

		header.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseClicked(MouseEvent e) {
				// Clicking the header of column 0 flips every row's checkbox and keeps the
				// highlight in step. For example, rows ticked true,false become false,true, with
				// the first row deselected and the second selected.
				int col = table.columnAtPoint(e.getPoint());

				if (col == 0) {
					for (int r = 0; r < table.getRowCount(); r++) {
						boolean state = (boolean) table.getValueAt(r, col);
						table.setValueAt(!state, r, col); // Inverse the value for each row
						if (!state)
							table.addRowSelectionInterval(r, r);
						else
							table.removeRowSelectionInterval(r, r);
					}
				}
			}
		});

		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// The lookup works because column 6 holds the same Integer keys as richieste. Only
				// the request's first document is opened, with the desktop's default application.
				// Plain concatenation is enough because the stored path already ends with a
				// separator.
				int row = table.rowAtPoint(e.getPoint());
				int col = table.columnAtPoint(e.getPoint());

				if (col == 5) {
					String path = richieste.get(table.getValueAt(row, 6)).getDocumenti().get(0).getPath();
					String nome_file = richieste.get(table.getValueAt(row, 6)).getDocumenti().get(0).getNomeFile();
					if (Desktop.isDesktopSupported()) {
						File documento = new File(path + nome_file);
						try {
							Desktop.getDesktop().open(documento);
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}
				}
			}
		});

		TableColumn checkColumn = table.getColumnModel().getColumn(0);
		checkColumn.setMaxWidth(40);
		checkColumn.setMinWidth(40);

		TableColumn dataColumn = table.getColumnModel().getColumn(2);
		dataColumn.setMaxWidth(120);
		dataColumn.setMinWidth(120);

		TableColumn iconColumn = table.getColumnModel().getColumn(5);
		iconColumn.setMaxWidth(60);
		iconColumn.setMinWidth(60);

		// A zero width hides the id column while getValueAt can still read it.
		TableColumn idColumn = table.getColumnModel().getColumn(6);
		idColumn.setMinWidth(0);
		idColumn.setMaxWidth(0);

		add(new JScrollPane(table), "grow, wrap, spanx");

		dispositivoLabel = new JLabel(nomeDispositivo);
		dispositivoLabel.setFont(dispositivoLabel.getFont().deriveFont(Font.ITALIC, 12f));
		add(dispositivoLabel, "grow");

		JButton rilevaDispositiviButton = new JButton("Rileva dispositivi");
		rilevaDispositiviButton.addActionListener(e -> {
			rilevaDispositivi();
		});
		add(rilevaDispositiviButton);

		JButton aggiornaButton = new JButton("Aggiorna");

		aggiornaButton.addActionListener(e -> {
			caricaRichieste();
		});
		// Manual reloads are offered only when server.timeout is 0 or less.
		aggiornaButton.setEnabled(timeout < 1);
		add(aggiornaButton);

		JButton impostazioniButton = new JButton("Impostazioni");
		impostazioniButton.addActionListener(e -> {
			FormsManager.getInstance().showForm(new ImpostazioniPanel(getApplication()));
		});
		add(impostazioniButton);

		Color denim = new Color(53, 128, 187);
		firmaButton = new JButton("Firma");
		// At this point the table is empty and no device has been detected yet, so the button
		// starts disabled. It is re-evaluated after detection and after each load.
		firmaButton.setEnabled(isFirmaButtonEnabled());
		firmaButton.setMnemonic(KeyEvent.VK_F);
		firmaButton.setBackground(denim);
		firmaButton.setForeground(Color.WHITE);
		firmaButton.setOpaque(true);
		firmaButton.addActionListener(e -> {

			List<Integer> selectedRow = new ArrayList<Integer>();

			// A row counts as chosen if its checkbox is ticked or it is highlighted, and each
			// chosen row is then highlighted so both views agree.
			for (int row = 0; row < table.getRowCount(); row++) {
				boolean selected = (boolean) table.getValueAt(row, 0);
				if (selected || table.isRowSelected(row)) {
					selectedRow.add(row);
					table.addRowSelectionInterval(row, row);

				}
			}

			int rowCount = selectedRow.size();

			if (rowCount == 0)
				return;

			Collection<File> files = new ArrayList<>();

			// Fresh per click, so requests and documents from an earlier attempt are not signed or
			// closed again.
			model.setDocumentoModelToSign(new HashMap<>());
			selectedIds.clear();

			for (int index = 0; index < rowCount; index++) {

				// The id from the hidden column becomes the Integer key into richieste and a
				// string key in selectedIds.
				Object id = table.getValueAt(selectedRow.get(index), 6);
				RichiestaModel richiesta = richieste.get(Integer.parseInt(id.toString()));
				List<DocumentoModel> documenti = richiesta.getDocumenti();
				String codice = richiesta.getCodice();
				System.out.println("aggiungo in firma richiesta " + codice);
				selectedIds.put(id.toString(), codice);
				// Documents missing on disk, for example after a failed download, are left out of
				// files; the signing takes every document of the request and fails on a missing one.
				String base = Constants.tmpDir + codice + IOUtils.DIR_SEPARATOR;

				model.getDocumentoModelToSign().put(codice, documenti);

				documenti.forEach(d -> {
					File documento = new File(base + StringUtils.trim(d.getNomeFile()));
					if (documento.exists()) {
						files.add(documento);
					}
				});

			}
			model.setFilesToSign(files);

			// Asks for the 4-character public code, prefilled with the last code saved in
			// firma.cod_aut.
			dialogCodAutFirma = new BaseDialog(getApplication().getMainFrame(), "Codice pubblico", 480, 228);

			JPanel panel = new JPanel();
			panel.setLayout(new MigLayout("insets dialog, gap 5 10"));
			JLabel codiceLabel = new JLabel("Codice pubblico comunicato dal titolare del dispositivo di firma:");
			panel.add(codiceLabel);
			JTextField codTextField = new JTextField();
			codTextField.setText(getApplication().getConfig().getString("firma.cod_aut"));
			panel.add(codTextField, "wrap, grow");

			JButton annullaButton = new JButton("Annulla");
			annullaButton.addActionListener(ee -> dialogCodAutFirma.close());

			JButton confermaButton = new JButton("Conferma");
			confermaButton.addActionListener(eee -> {
				String cod = codTextField.getText();
				// Input that is not exactly 4 characters is ignored and the dialog stays open. A
				// valid code is saved before it is applied.
				if (StringUtils.isEmpty(cod) || cod.length() != 4)
					return;

				getApplication().getConfig().set("firma.cod_aut", cod);
				dialogCodAutFirma.close();
				applicaCodAutFirma(cod);
			});

			panel.add(annullaButton, "align right");
			panel.add(confermaButton, "align right");

			dialogCodAutFirma.addContent(panel);

			// In server mode a saved code bypasses the dialog, so scheduled runs sign without any
			// user input. Otherwise the dialog opens on every click.
			if (modServer && !StringUtils.isEmpty(getApplication().getConfig().getString("firma.cod_aut"))) {
				applicaCodAutFirma(getApplication().getConfig().getString("firma.cod_aut"));
			} else {
				dialogCodAutFirma.open();
			}

		});

		add(firmaButton, "align right");

		// Detection runs before the server-mode decision because that decision needs
		// dispositiviConnessi.
		rilevaDispositivi();
		// se impostato in configurazione, firmo in automatico dalla modalità server
		serverTask = new ServerTask(this);
		// With an initial delay of 0 the first scan runs at once. With a fixed delay, each later
		// scan starts timeout minutes after the previous one ends. Without server mode the
		// requests are loaded once here.
		if (timeout > 0 && dispositiviConnessi) {
			executor = Executors.newSingleThreadScheduledExecutor();
			modServer = true;
			logger.info("avvio modalità server (scansione ogni {} minuti)", timeout);
			setDtScan(timeout);
			modServerLabel.setVisible(true);
			executor.scheduleWithFixedDelay(serverTask, 0, timeout, TimeUnit.MINUTES);
		} else {
			caricaRichieste();
		}

	}

	public boolean isFirmaButtonEnabled() {
		if (this.dispositiviConnessi && table.getRowCount() > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Next-scan time is now plus the given minutes; at 10:00:00 with 15, the label ends in
	 * 10:15:00 of today's date.
	 */
	public void setDtScan(int minutes) {
		dtsc = LocalDateTime.now().plusMinutes(minutes);
		uscan = dtf.format(dtsc);
		modServerLabel.setText(txtModServerLabel + " " + uscan);
	}

	public void applicaCodAutFirma(String cod) {
		Iterator<Entry<String, String>> entry = selectedIds.entrySet().iterator();
		// The PIN is the pin of whichever selected request the HashMap iterator yields first,
		// followed by the 4-character code; e.g. pin "1234" and code "5678" give "12345678". All
		// selected requests are signed with this one PIN. Requires selectedIds to be non-empty.
		String pin_1_4 = richieste.get(Integer.valueOf(entry.next().getKey())).getPin();
		PIN = pin_1_4.concat(cod);
		model.setPassword(PIN);
		sign();
	}

	/**
	 * Clears the rows and the map first, so each call replaces the list. A non-200 status leaves
	 * the table empty, and the button state is not refreshed in that case.
	 */
	public void caricaRichieste() {
		richieste.clear();
		dtm.setRowCount(0);

		HttpResponse<JsonNode> response = Unirest.get("richieste?filter=autorizzate").asJson();
		if (response.getStatus() == 200) {

			JSONObject body = response.getBody().getObject();

			JSONArray data = body.getJSONArray("data");
			// A separate client instance is used for the temporary download URLs and closed after
			// the loop.
			UnirestInstance instance = Unirest.spawnInstance();

			logger.info("documenti da firmare trovati: {}", data.length());

			for (int i = 0; i < data.length(); i++) {
				int id = data.getJSONObject(i).getInt("id");
				String codice = data.getJSONObject(i).getString("codice");
				String oggetto = data.getJSONObject(i).getString("oggetto");
				String dataAutorizzazione = data.getJSONObject(i).getString("data_autorizzazione");
				boolean documentoTitolare = data.getJSONObject(i).getBoolean("documento_titolare");
				String nome = data.getJSONObject(i).getJSONObject("utente").getString("nome");
				String pin = data.getJSONObject(i).getString("pin_dispositivo");
				JSONArray documentiJson = data.getJSONObject(i).getJSONArray("documenti");
				int numDocumenti = documentiJson.length();

				// The pin prefixes the public code in applicaCodAutFirma, so requests without one,
				// including the literal text "null", are kept out of both the map and the table.
				if (StringUtils.isEmpty(pin) || StringUtils.equalsIgnoreCase(pin, "null")) {
					getApplication().getNotifier().showError("Errore",
							"Codice segreto non impostati. Impossibile proseguire. Per informazioni contattare il proprio amministratore IT.",
							null);
					continue;
				}

				StringJoiner nomi = new StringJoiner(", ");
				RichiestaModel richiestaModel = new RichiestaModel();
				richiestaModel.setRichiestaId(id);
				richiestaModel.setCodice(codice);
				richiestaModel.setNome(nome);
				richiestaModel.setOggetto(oggetto);
				richiestaModel.setDataAut(dataAutorizzazione);
				richiestaModel.setPrivato(documentoTitolare);
				richiestaModel.setPin(pin);
				List<DocumentoModel> documentiList = new ArrayList<>();

				ObjectMapper om = new ObjectMapper();
				String dir = Constants.tmpDir + codice + IOUtils.DIR_SEPARATOR;

				// Rejects a codice whose directory normalizes outside tmpDir or onto tmpDir
				// itself, such as "../x" or ".", and skips the whole request.
				if (!isInsideDir(Constants.tmpDir, dir)) {
					logger.error("Codice richiesta non valido: {}", codice);
					continue;
				}

				for (int n = 0; n < numDocumenti; n++) {

					String nomeFile = documentiJson.getJSONObject(n).getString("nome_file_originale");
					// Rejects a file name that escapes the request directory; only that document
					// is skipped and the request is kept.
					if (!isInsideDir(dir, dir + nomeFile)) {
						logger.error("Nome file non valido: {}", nomeFile);
						continue;
					}
					int iddoc = documentiJson.getJSONObject(n).getInt("id");
					String formatoFirma = documentiJson.getJSONObject(n).getString("formato_firma");
					nomi.add(nomeFile);

					DocumentoModel docmdl = new DocumentoModel();
					docmdl.setId(iddoc);
					docmdl.setNomeFile(nomeFile);
					docmdl.setPath(dir);
					docmdl.setFormatoFirma(formatoFirma);
					documentiList.add(docmdl);

					richiestaModel.setDocumenti(documentiList);

					CopyOption[] options = { StandardCopyOption.REPLACE_EXISTING };

					try {
						FileUtils.forceMkdir(new File(dir));

						String tUrl = StringUtils
								.truncate(documentiJson.getJSONObject(n).getString("temporary_url"), 100);
						logger.info("download file: {} da url: {}", nomeFile, tUrl);
						getApplication().getNotifier().showMessage("Download",
								"Download file " + nomeFile + " da url: " + tUrl);

						// REPLACE_EXISTING overwrites a copy left by an earlier load. A failed
						// download is only printed, and the document stays in the request; an error
						// status leaves no file, as the body is the server's error and not the document.
						HttpResponse<File> download = instance.get(documentiJson.getJSONObject(n).getString("temporary_url"))
								.asFile(dir + nomeFile, options);
						if (!download.isSuccess()) {
							logger.error("download file {} fallito - stato {}", nomeFile, download.getStatus());
							Files.deleteIfExists(Paths.get(dir + nomeFile));
						}

					} catch (IOException e) {
						e.printStackTrace();
					}

				}

				// Saves the request with its documents into its directory; finishTask reads this
				// file back after signing. Write errors are only printed.
				try {
					om.writeValue(new File(dir + "documenti.json"), richiestaModel);
				} catch (StreamWriteException e) {
					e.printStackTrace();
				} catch (DatabindException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

				richieste.put(id, richiestaModel);

				// Column 0 starts with the documento_titolare flag, so those rows start ticked.
				// Column 4 shows the StringJoiner's text, the file names separated by ", ".
				dtm.addRow(new Object[] { documentoTitolare, oggetto, dataAutorizzazione, nome, nomi,
						new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/file.png"))),
						Integer.valueOf(id) });

				// The value is written through the model at the index of the row just added.
				if (modServer)
					table.getModel().setValueAt(true, dtm.getRowCount() - 1, 0);

			}

			instance.close();

			firmaButton.setEnabled(isFirmaButtonEnabled());

			// Each put into richieste is paired with one added row, so the range selects every
			// row. Clicking Firma then takes the same path as a user click.
			if (modServer) {
				setDtScan(timeout);
				if (richieste.size() > 0)
					table.setRowSelectionInterval(0, richieste.size() - 1);
				if (firmaButton.isEnabled())
					firmaButton.doClick();
			}

		}
	}

	/**
	 * Test mode (escludiFirma) marks a device as connected without one. An empty list, or a first
	 * terminal whose name contains "Hello", only shows a warning and leaves dispositiviConnessi as
	 * it was.
	 */
	private void rilevaDispositivi() {
		List<CardTerminal> cardList;
		Map<Integer, String> map = new HashMap<>();

		try {
			cardList = TerminalFactory.getDefault().terminals().list();

			if (getApplication().escludiFirma) {
				dispositiviConnessi = true;
				nomeDispositivo = "Dispositivo di firma in uso: TEST";
				dispositivoLabel.setText(nomeDispositivo);
			} else {

				if (cardList.isEmpty() || cardList.get(0).getName().contains("Hello")) {
					getApplication().getNotifier().showWarning("Dispositivi di firma", nomeDispositivo, null);
				} else {

					dispositiviConnessi = true;

					DefaultListModel<String> dispositiviList = new DefaultListModel<>();

					// Upper-cased names without "hello" are kept, and map is keyed by the
					// terminal's index in cardList.
					for (int n = 0; n < cardList.size(); n++) {
						String cardName = cardList.get(n).getName().toUpperCase();

						if (!StringUtils.containsIgnoreCase(cardName, "hello")) {
							map.put(n, cardList.get(n).getName().toUpperCase());
							dispositiviList.addElement(cardList.get(n).getName().toUpperCase());
						}
					}

					model.setTokenType(SignatureTokenType.PKCS11);
					model.setPkcsFile(new File("bit4xpki.dll"));
					String dl = getApplication().getConfig().getString("dispositivo.last");

					// A saved device name is shown only if it is among the names found now.
					if (StringUtils.isNotEmpty(dl)) {
						if (map.containsValue(dl)) {
							nomeDispositivo = "Dispositivo di firma in uso: " + dl;
							dispositivoLabel.setText(nomeDispositivo);
						}
					}

					// With one remaining device it is shown without asking, and the model slot
					// keeps its earlier value. Otherwise a list dialog opens; as a modeless
					// JDialog it returns at once, so the button update below does not wait for the
					// choice.
					if (map.size() == 1) {
						nomeDispositivo = "Dispositivo di firma in uso: " + map.get(0);
						dispositivoLabel.setText(nomeDispositivo);
					} else {

						// più dispositivi rilevati: l'utente sceglie quello da usare
						JDialog d = new JDialog(getApplication().getMainFrame(), "Dispositivi di firma");

						d.setResizable(false);
						d.pack();
						d.setSize(360, 286);
						d.setLocationRelativeTo(getApplication().getMainFrame());

						JPanel panel = new JPanel();
						panel.setLayout(new MigLayout("insets dialog, fillx, gap 5 10"));
						JLabel listLabel = new JLabel("Selezionare il dispositivo di firma:");

						panel.add(listLabel, "wrap");

						JList<String> list = new JList<String>(dispositiviList);
						list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
						panel.add(list, "wrap, grow");

						JButton confermaButton = new JButton("Conferma");
						panel.add(confermaButton, "align right");
						confermaButton.setMnemonic(KeyEvent.VK_C);
						confermaButton.addActionListener(e1 -> {
							// A click without a selection does nothing. Otherwise the list index
							// becomes the slot and the name is saved as dispositivo.last.
							if (list.getSelectedIndex() != -1) {
								nomeDispositivo = "Dispositivo di firma in uso: " + list.getSelectedValue();
								slot = list.getSelectedIndex();
								model.setSlot(slot);
								dispositivoLabel.setText(nomeDispositivo);
								getApplication().getConfig().set("dispositivo.last", list.getSelectedValue());
								d.dispose();
								d.setVisible(false);
							}

						});

						d.setContentPane(panel);
						d.setFocusable(true);
						d.setVisible(true);
					}
					firmaButton.setEnabled(isFirmaButtonEnabled());
				}
			}
		} catch (CardException e) {
			getApplication().getNotifier().showWarning("Errore disposiviti di firma", nomeDispositivo, null);
		}
	}

	/**
	 * Returns the panel's own table, so changes made by the caller affect the panel.
	 */
	public JTable getTable() {
		return table;
	}

	/**
	 * Returns the live map that caricaRichieste rebuilds, so changes made by the caller affect the
	 * panel.
	 */
	public HashMap<Integer, RichiestaModel> getRichieste() {
		return richieste;
	}

	/**
	 * initSignTask is queued with invokeLater, so it runs on the event thread after the current
	 * event ends.
	 */
	public void sign() {
		signWaitDialog = new CommonWaitDialog(getApplication().getMainFrame(), "Firma documenti",
				"Operazione di firma in corso...");
		EventQueue.invokeLater(() -> {
			initSignTask();
		});

	}

	/**
	 * Shows a wait cursor and disables Firma while running. The test branch posts a close request,
	 * then assigns a fresh executor before cancelTask, so in server mode the shutdown hits that
	 * new executor and the scanning one keeps its schedule. Exceptions from starting the
	 * SigningTask are only printed.
	 */
	@Override
	public void initSignTask() {
		setCursor(new Cursor(Cursor.WAIT_CURSOR));
		taskIsRunning = true;
		firmaButton.setEnabled(!taskIsRunning);

		if (getApplication().escludiFirma) {
			Unirest.post("richieste/prova/chiudi")
					.header("Content-Type", "application/json").asJson();
			executor = Executors.newSingleThreadScheduledExecutor();
			cancelTask();
			JOptionPane.showMessageDialog(getApplication().getMainFrame(), "Operazione di firma TEST completata.");
			caricaRichieste();
		} else {
			try {
				new SigningTask(model, signWaitDialog, this).execute();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// The wait dialog is shown only if the task is still running; the test branch has already
		// cleared it through cancelTask.
		if (taskIsRunning)
			signWaitDialog.setVisible(true);
	}

	/**
	 * Starts a new SigningTask with the same model, wait dialog and PIN, and resets no state.
	 */
	@Override
	public void relaunchTask() {
		new SigningTask(model, signWaitDialog, this).execute();
	}

	/**
	 * In server mode, shutting the executor down ends further scheduled scans. Then it hides the
	 * wait dialog and restores the button and cursor.
	 */
	@Override
	public void cancelTask() {
		if (modServer)
			executor.shutdown();
		taskIsRunning = false;
		signWaitDialog.setVisible(false);
		firmaButton.setEnabled(isFirmaButtonEnabled());
		setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
	}

	@Override
	public void finishTask() {
		// Runs once the signing task completes: for each selected request it uploads every signed
		// file, closes the request on the server and deletes its temporary directory. A failed
		// upload calls cancelTask and stops at that request, which stays open with its files.
		ObjectMapper om = new ObjectMapper();

		// per ogni richiesta individuata
		for (Map.Entry<String, String> m : selectedIds.entrySet()) {
			// Rebuilds the same per-request directory that caricaRichieste used.
			String dir = Constants.tmpDir + m.getValue() + IOUtils.DIR_SEPARATOR;

			try {
				RichiestaModel ricmdl = om.readValue(new File(dir + "documenti.json"),
						new TypeReference<RichiestaModel>() {
						});
				ricmdl.getDocumenti().forEach(d -> {
					// assegno il nome del file P7M o PDF firmato
					d.setNomeFile(
							"pades".equals(d.getFormatoFirma()) ? StringUtils.replaceIgnoreCase(d.getNomeFile(), ".pdf", "-signed.pdf") : d.getNomeFile() + ".p7m");
					d.setRid(Integer.parseInt(m.getKey()));
					File file = new File(dir + d.getNomeFile());
					String content = null;
					try {
						// The whole signed file is Base64-encoded into b64data, and the
						// DocumentoModel is posted as the JSON body.
						byte[] fileContent = Files.readAllBytes(file.toPath());
						content = Base64.getEncoder().encodeToString(fileContent);
						d.setB64data(content);
						HttpResponse<JsonNode> respdoc = Unirest.post("richieste/upload")
								.header("Content-Type", "application/json").body(d).asJson();
						// Only status 201 counts as success. The file is then moved to
						// path.firmati when that is set, and a failed move is only logged.
						if (respdoc.getStatus() == 201) {
							logger.info("Upload file {} - stato {}", d.getNomeFile(), respdoc.getStatus());
							String path = getApplication().getConfig().getString("path.firmati");

							if (StringUtils.isNotEmpty(path)) {
								File dest = new File(path + IOUtils.DIR_SEPARATOR + d.getNomeFile());
								try {
									FileUtils.moveFile(file, dest);
									logger.info("Copia file {} in directory {} completata", d.getNomeFile(), path);
								} catch (IOException e) {
									logger.error("Copia file {} in directory {} fallita", d.getNomeFile(), path);
								}

							}
						} else {
							logger.error("Upload file {} fallito - stato {}", d.getNomeFile(), respdoc.getStatus());
							cancelTask();
						}
					} catch (IOException e) {
						logger.error("Errore file firmato {}", e.getMessage());
						cancelTask();
					}
				});
				// taskIsRunning is false when cancelTask ran for any document of this request,
				// even though the remaining documents were still posted. The request is then not
				// closed and its directory stays.
				if (!taskIsRunning)
					return;

				// The close is sent as a form field. A status other than 201 is only logged, and
				// the directory is deleted anyway.
				HttpResponse<JsonNode> response = Unirest.post("richieste/chiudi")
						.field("richiesta_id", m.getKey())
						.asJson();

				if (response.getStatus() == 201) {
					logger.info("Richiesta {} chiusa - stato {}", ricmdl.getCodice(), response.getStatus());
				} else {
					logger.error("Richiesta {} NON chiusa - stato {}", ricmdl.getCodice(), response.getStatus());
				}

				FileUtils.deleteDirectory(new File(dir));

			} catch (IOException e) {
				logger.error(e.getMessage());
				cancelTask();
				return;
			}

		}

		// Only reached when every request was processed. Outside server mode the user is notified
		// and the list is reloaded.
		dtm.setRowCount(0);
		selectedIds.clear();
		taskIsRunning = false;
		signWaitDialog.dispose();
		firmaButton.setEnabled(isFirmaButtonEnabled());
		setCursor(new Cursor(Cursor.DEFAULT_CURSOR));

		if (!modServer) {
			GUIUserNotifier dialogFineFirma = new GUIUserNotifier(this.getParent());
			dialogFineFirma.showMessage("Fine apposizione firma", "Documenti firmati correttamente.");
			caricaRichieste();
		}

	}

	Application getApplication() {
		return app;
	}

	/**
	 * Both paths are made absolute and normalized before comparing, so ".." parts are resolved
	 * first. Path.startsWith compares whole name elements, so "/tmp/ab" is not inside "/tmp/a".
	 * The base itself counts as outside, and an invalid path returns false.
	 */
	private static boolean isInsideDir(String base, String path) {
		try {
			Path b = Paths.get(base).toAbsolutePath().normalize();
			Path p = Paths.get(path).toAbsolutePath().normalize();
			return p.startsWith(b) && !p.equals(b);
		} catch (InvalidPathException e) {
			return false;
		}
	}

}

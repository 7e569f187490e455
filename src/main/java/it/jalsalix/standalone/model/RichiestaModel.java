package it.jalsalix.standalone.model;

import java.util.List;

/**
 * Plain bean for a request: descriptive fields, a pin and the list of its documents. Nothing in
 * these files reads it.
 */
public class RichiestaModel {
	private int richiesta_id;
	private String nome;
	private String codice;
	private String oggetto;
	private String dataAut;
	/**
	 * Defaults to false until setPrivato is called.
	 */
	private boolean privato;
	private String pin;
	
	private List<DocumentoModel> documenti;
	
	public int getRichiestaId() {
		return richiesta_id;
	}
	public void setRichiestaId(int richiesta_id) {
		this.richiesta_id = richiesta_id;
	}
	public List<DocumentoModel> getDocumenti() {
		return documenti;
	}
	/**
	 * Stores the given list itself without copying, so later changes to that list show through
	 * getDocumenti, and a null list is kept as null.
	 */
	public void setDocumenti(List<DocumentoModel> documenti) {
		this.documenti = documenti;
	}
	public String getCodice() {
		return codice;
	}
	public void setCodice(String codice) {
		this.codice = codice;
	}
	public String getNome() {
		return nome;
	}
	public void setNome(String nome) {
		this.nome = nome;
	}
	public String getDataAut() {
		return dataAut;
	}
	public void setDataAut(String dataAut) {
		this.dataAut = dataAut;
	}
	public boolean isPrivato() {
		return privato;
	}
	public void setPrivato(boolean privato) {
		this.privato = privato;
	}
	public String getOggetto() {
		return oggetto;
	}
	public void setOggetto(String oggetto) {
		this.oggetto = oggetto;
	}
	public String getPin() {
		return pin;
	}
	public void setPin(String pin) {
		this.pin = pin;
	}
	
}

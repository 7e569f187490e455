/*
 * Plain bean for one document to sign. The signing services join path and file name to find the
 * source file, and the value "pades" in formatoFirma selects PAdES over CAdES signing.
 */
package it.jalsalix.standalone.model;

public class DocumentoModel {

	/**
	 * Numeric fields stay 0 and the String fields stay null until their setters are called.
	 */
	private int id;
	private String nome_file;
	private int rid;
	private String b64data;
	private String path;
	private String formatoFirma;
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getNomeFile() {
		return nome_file;
	}
	public void setNomeFile(String nome_file) {
		this.nome_file = nome_file;
	}
	public int getRid() {
		return rid;
	}
	public void setRid(int rid) {
		this.rid = rid;
	}
	public String getB64data() {
		return b64data;
	}
	public void setB64data(String b64data) {
		this.b64data = b64data;
	}
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
	public String getFormatoFirma() {
		return formatoFirma;
	}
	public void setFormatoFirma(String formatoFirma) {
		this.formatoFirma = formatoFirma;
	}
	
}

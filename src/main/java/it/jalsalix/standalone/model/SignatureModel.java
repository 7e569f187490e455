/*
 * Mutable holder of one signing run's inputs: the caller fills it through the setters and hands it
 * to the signing code, which reads the device file, password and documents back. No value is
 * checked, so each field stays null, or 0 for slot, until its setter runs.
 */
package it.jalsalix.standalone.model;

import eu.europa.esig.dss.enumerations.SignatureTokenType;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * What a signing run needs: the device, its password and the documents of each request code.
 */
public class SignatureModel {

	private SignatureTokenType tokenType;
	private File pkcsFile;
	private String password;
	private int slot;
	private Map<String, List<DocumentoModel>> documentoModelToSign;
	private Collection<File> filesToSign;

	public void setTokenType(SignatureTokenType tokenType) {
		this.tokenType = tokenType;
	}
	public File getPkcsFile() {
		return pkcsFile;
	}
	public void setPkcsFile(File pkcsFile) {
		this.pkcsFile = pkcsFile;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public void setSlot(int slot) {
		this.slot = slot;
	}
	public Map<String, List<DocumentoModel>> getDocumentoModelToSign() {
		return documentoModelToSign;
	}
	public void setDocumentoModelToSign(Map<String, List<DocumentoModel>> documentoModelToSign) {
		// Stores the caller's map itself, not a copy, so later changes to it show through
		// getDocumentoModelToSign.
		this.documentoModelToSign = documentoModelToSign;
	}
	public void setFilesToSign(Collection<File> filesToSign) {
		this.filesToSign = filesToSign;
	}

}

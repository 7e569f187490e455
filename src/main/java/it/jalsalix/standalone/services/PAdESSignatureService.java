/*
 * Signs a list of PDF documents with PAdES signatures using a key on a PKCS#11 token, writing each
 * result to a path derived from the source name. The constructor builds one parameter set
 * (baseline B, SHA-256, certificate and chain from the key entry) and one PAdESService. sign()
 * reuses both for every document, in list order.
 */
package it.jalsalix.standalone.services;

import eu.europa.esig.dss.enumerations.DigestAlgorithm;
import eu.europa.esig.dss.enumerations.SignatureLevel;
import eu.europa.esig.dss.model.DSSDocument;
import eu.europa.esig.dss.model.DSSException;
import eu.europa.esig.dss.model.FileDocument;
import eu.europa.esig.dss.model.SignatureValue;
import eu.europa.esig.dss.model.ToBeSigned;
import eu.europa.esig.dss.pades.PAdESSignatureParameters;
import eu.europa.esig.dss.pades.signature.PAdESService;
import eu.europa.esig.dss.spi.validation.CommonCertificateVerifier;
import eu.europa.esig.dss.token.DSSPrivateKeyEntry;
import eu.europa.esig.dss.token.Pkcs11SignatureToken;

import it.jalsalix.standalone.model.DocumentoModel;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class PAdESSignatureService {
		
	/**
	 * Kept by reference and read only in sign(); an empty list makes sign() do nothing.
	 */
	private List<DocumentoModel> filesToSign;
	private DSSPrivateKeyEntry pk;
	private PAdESService padesService;
	private PAdESSignatureParameters parameters;
	/**
	 * Used for signing but never closed here, so the caller must keep it open until sign()
	 * returns.
	 */
	private Pkcs11SignatureToken signatureToken;

	public PAdESSignatureService(List<DocumentoModel> documentoModelList
								,DSSPrivateKeyEntry pk
								,Pkcs11SignatureToken signatureToken) {
		this.filesToSign = documentoModelList;
		this.pk = pk;
		this.signatureToken = signatureToken;

		// preparing parameters for the PAdES signature
	    this.parameters = new PAdESSignatureParameters();
	    // Unlike the CAdES service, no packaging is set here; the PAdES service writes the
	    // signature into the PDF itself.
	    this.parameters.setSignatureLevel(SignatureLevel.PAdES_BASELINE_B);
	    this.parameters.setDigestAlgorithm(DigestAlgorithm.SHA256);
	    // Taken from the same key entry used in sign(), so the embedded certificate matches the
	    // signing key.
	    this.parameters.setSigningCertificate(this.pk.getCertificate());
	    this.parameters.setCertificateChain(this.pk.getCertificateChain());
	    
	    // create the PAdES service
		this.padesService = new PAdESService(new CommonCertificateVerifier());		    
	}
	
	/**
	 * Stops at the first DSSException or IOException from assembling or saving and throws it to the
	 * caller as a DSSException. getDataToSign and token signing run outside the try, so their
	 * exceptions propagate.
	 */
	public void sign() {

		// sign document
		for (DocumentoModel d : this.filesToSign) {
			// A path of "/data/in" and a name of "a.pdf" give "/data/in/a.pdf" on Unix-like
			// systems.
			String pathSrc = d.getPath() + IOUtils.DIR_SEPARATOR + d.getNomeFile();
			// Case-insensitive, so "/data/in/A.PDF" becomes "/data/in/A-signed.pdf". A path with
			// no ".pdf" is left unchanged, making the destination equal to the source.
			String pathDest = StringUtils.replaceIgnoreCase(pathSrc, ".pdf", "-signed.pdf");
			DSSDocument toSignDocument = new FileDocument(new File(pathSrc));

	    	ToBeSigned dataToSign = this.padesService.getDataToSign(toSignDocument, this.parameters);
    		// The signature value must come from the bytes returned by getDataToSign, because
    		// signDocument below receives the same parameters.
    		SignatureValue signatureValue = this.signatureToken.sign(dataToSign, this.parameters.getDigestAlgorithm(), this.pk);
			DSSDocument signedDocument = null;
			try {
				signedDocument = this.padesService.signDocument(toSignDocument, this.parameters, signatureValue);
				signedDocument.save(pathDest);
				// Printed only after save returns, so each line marks a file that was actually
				// written.
				System.out.println("3. firmato file " + pathDest);
			} catch (DSSException e) {
				e.printStackTrace();
				throw e;
			} catch (IOException e) {
				e.printStackTrace();
				// Wraps the checked IOException so sign() needs no throws clause.
				throw new DSSException(e);
			}
		}
	}

	/**
	 * Returns the live object rather than a copy, so changes made through it apply to later sign()
	 * calls.
	 */
	public PAdESSignatureParameters getParameters() {
    	return this.parameters;
    }
	
}

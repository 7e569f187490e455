/*
 * Signs a list of documents as CAdES enveloping signatures with a key held on a PKCS#11 token,
 * writing each result beside its source with a .p7m suffix. The constructor builds one parameter
 * set (baseline B, SHA-256, certificate and chain from the key entry) and one CAdESService. sign()
 * reuses both for every document, in list order.
 */
package it.jalsalix.standalone.services;

import eu.europa.esig.dss.cades.CAdESSignatureParameters;
import eu.europa.esig.dss.cades.signature.CAdESService;
import eu.europa.esig.dss.enumerations.DigestAlgorithm;
import eu.europa.esig.dss.enumerations.SignatureLevel;
import eu.europa.esig.dss.enumerations.SignaturePackaging;
import eu.europa.esig.dss.model.DSSDocument;
import eu.europa.esig.dss.model.DSSException;
import eu.europa.esig.dss.model.FileDocument;
import eu.europa.esig.dss.model.SignatureValue;
import eu.europa.esig.dss.model.ToBeSigned;
import eu.europa.esig.dss.spi.validation.CommonCertificateVerifier;
import eu.europa.esig.dss.token.DSSPrivateKeyEntry;
import eu.europa.esig.dss.token.Pkcs11SignatureToken;

import it.jalsalix.standalone.model.DocumentoModel;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class CAdESSignatureService {
		
	/**
	 * Kept by reference and read only in sign(); an empty list makes sign() do nothing.
	 */
	private List<DocumentoModel> filesToSign;
	private DSSPrivateKeyEntry pk;
	private CAdESService cadesService;
	private CAdESSignatureParameters parameters;
	/**
	 * Used for signing but never closed here, so the caller owns it and must keep it open until
	 * sign() returns.
	 */
	private Pkcs11SignatureToken signatureToken;

	public CAdESSignatureService(List<DocumentoModel> documentoModelList
								,DSSPrivateKeyEntry pk
								,Pkcs11SignatureToken signatureToken) {
		this.filesToSign = documentoModelList;
		this.pk = pk;
		this.signatureToken = signatureToken;

		// preparing parameters for the CAdES signature
	    this.parameters = new CAdESSignatureParameters();
	    this.parameters.setSignatureLevel(SignatureLevel.CAdES_BASELINE_B);
	    // ENVELOPING places the original content inside the signed output, so the .p7m file stands
	    // alone rather than being a detached signature.
	    this.parameters.setSignaturePackaging(SignaturePackaging.ENVELOPING);
	    this.parameters.setDigestAlgorithm(DigestAlgorithm.SHA256);
	    // Taken from the same key entry used in sign(), so the embedded certificate matches the
	    // signing key.
	    this.parameters.setSigningCertificate(pk.getCertificate());
	    this.parameters.setCertificateChain(pk.getCertificateChain());
	    
	    // create the CAdES service
		this.cadesService = new CAdESService(new CommonCertificateVerifier());		    
	}
	
	/**
	 * Stops at the first DSSException or IOException from assembling or saving and throws it to the
	 * caller as a DSSException. Files already done keep their output, and later ones stay unsigned.
	 */
	public void sign() {

		// sign document
		for (DocumentoModel d : this.filesToSign) {
			// A path of "/data/in" and a name of "a.pdf" give "/data/in/a.pdf" on Unix-like
			// systems.
			String pathSrc = d.getPath() + IOUtils.DIR_SEPARATOR + d.getNomeFile();
			// Continuing the example, the output goes to "/data/in/a.pdf.p7m".
			String pathDest = pathSrc + ".p7m";
			DSSDocument toSignDocument = new FileDocument(new File(pathSrc));

	    	// getDataToSign and token signing run outside the try, so their exceptions reach the
	    	// caller unwrapped.
	    	ToBeSigned dataToSign = this.cadesService.getDataToSign(toSignDocument, this.parameters);
    		// The signature value must come from the bytes returned by getDataToSign with the same
    		// parameters, because signDocument below receives those same parameters.
    		SignatureValue signatureValue = this.signatureToken.sign(dataToSign, this.parameters.getDigestAlgorithm(), this.pk);
			DSSDocument signedDocument = null;
			try {
				signedDocument = this.cadesService.signDocument(toSignDocument, this.parameters, signatureValue);
				signedDocument.save(pathDest);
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
	public CAdESSignatureParameters getParameters() {
    	return this.parameters;
    }
	
}

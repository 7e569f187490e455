package it.jalsalix.standalone.services;

import eu.europa.esig.dss.enumerations.KeyUsageBit;
import eu.europa.esig.dss.model.DSSException;
import eu.europa.esig.dss.token.DSSPrivateKeyEntry;
import eu.europa.esig.dss.token.Pkcs11SignatureToken;
import eu.europa.esig.dss.token.predicate.KeyUsageKeyEntryPredicate;

import it.jalsalix.standalone.model.DocumentoModel;
import it.jalsalix.standalone.model.SignatureModel;
import it.jalsalix.standalone.ui.CommonWaitDialog;
import it.jalsalix.standalone.ui.SignatureExecutor;

import java.security.KeyStore;
import java.util.List;
import java.util.Map;

/**
 * The constructor does all the work. It opens the token, picks a key, signs every document group,
 * and the try-with-resources closes the token.
 */
public class TestSignatureService {
		
	public TestSignatureService(SignatureModel signatureModel,
							 CommonWaitDialog signWaitDialog, SignatureExecutor signExecutor) {
	
		/* Load Smartcard/USBToken & get Private Key Entry
		After the pin is verified the PKCS#11 will load all the certificates that are
		in the card (and are accessible with KeyUsage=nonRepudiation). */
		
		try (Pkcs11SignatureToken signatureToken = new Pkcs11SignatureToken(signatureModel.
				getPkcsFile().getAbsolutePath(), new KeyStore.PasswordProtection(signatureModel.getPassword().toCharArray()));
		) {			
		
			// Must be set before getKeys so that only keys with the nonRepudiation bit are listed.
			signatureToken.setKeyEntryPredicate(new KeyUsageKeyEntryPredicate(KeyUsageBit.NON_REPUDIATION));
			
			/* get Keys */
			List<DSSPrivateKeyEntry> keys = signatureToken.getKeys();
			// When no key matches, the list is empty and get(0) throws IndexOutOfBoundsException,
			// which is not caught here.
			DSSPrivateKeyEntry pk = keys.get(0);
			
			/* firma tutti gli archivi in base al formato di firma */
			
			for (Map.Entry<String,List<DocumentoModel>> dm : signatureModel.getDocumentoModelToSign().entrySet()) {
				// The format is read from the group's first document only, and anything but
				// "pades" is signed as CAdES. A null format or an empty group throws.
				switch (dm.getValue().get(0).getFormatoFirma()) {
				case "pades": {
					System.out.println("formato firma pades");
					PAdESSignatureService pades = new PAdESSignatureService(dm.getValue(), pk, signatureToken);
					pades.sign();
					break;
				}
				case "cades":
				default:
					System.out.println("formato firma cades");
					CAdESSignatureService cades = new CAdESSignatureService(dm.getValue(), pk, signatureToken);
					cades.sign();
			}
			
		}
		
			signatureToken.close();
		
		} catch (DSSException dssException) {
			dssException.printStackTrace();
			throw dssException;
		}		
	}
}

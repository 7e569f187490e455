/*
 * Opens a PKCS#11 token using the library file and password held in a SignatureModel. It checks
 * whether the token exposes at least one private key, prints a line if so, and then closes the
 * token.
 */
package it.jalsalix.standalone.helpers;

import eu.europa.esig.dss.model.DSSException;
import eu.europa.esig.dss.token.DSSPrivateKeyEntry;
import eu.europa.esig.dss.token.Pkcs11SignatureToken;

import it.jalsalix.standalone.model.SignatureModel;

import java.security.KeyStore;
import java.util.List;

public class TestToken {

	public TestToken(SignatureModel signatureModel) throws DSSException {
		
		Pkcs11SignatureToken signatureToken = new Pkcs11SignatureToken(signatureModel.getPkcsFile().getAbsolutePath(), new KeyStore.PasswordProtection(signatureModel.getPassword().toCharArray()));
		
		try {
			List<DSSPrivateKeyEntry> keys = signatureToken.getKeys();
			if (keys.size()>0)
				System.out.println("PK OK");
		} finally {
			// Runs even when getKeys throws, so the token is closed before the exception reaches
			// the caller.
			signatureToken.close();
		}
	}

}

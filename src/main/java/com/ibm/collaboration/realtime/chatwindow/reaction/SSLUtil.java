/*
 * Helpers for checking a server's TLS certificate chain. checkValidity screens the chain and the
 * key-exchange type and then tests only the date range of the first certificate.
 * getDefaultJavaTrustManager builds the JVM's default X509 trust manager.
 * isTrustedByDefaultJvmTrustStore uses that manager to check the chain against the default trust
 * store. Every failure is logged as a warning and returned as false or null rather than thrown.
 */
package com.ibm.collaboration.realtime.chatwindow.reaction;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class SSLUtil {

	private static final Logger logger = Logger.getLogger(SSLUtil.class.getName());

	/**
	 * The chain must be non-empty. The authType must be one of ECDHE_RSA, ECDHE_ECDSA, RSA or
	 * ECDSA, ignoring case, so "rsa" passes and "DHE_RSA" fails.
	 */
	public static boolean checkValidity(X509Certificate[] chain, String authType) throws CertificateException {
		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("> checkValidity");
		}
		boolean valid = true;

		try {
			if (chain == null || chain.length == 0) {
				return false;
			}

			if ((authType == null) || (authType.length() == 0)) {
				return false;
			}

			if (!authType.equalsIgnoreCase("ECDHE_RSA") && !authType.equalsIgnoreCase("ECDHE_ECDSA") && !authType.equalsIgnoreCase("RSA") && !authType.equalsIgnoreCase("ECDSA")) {
				return false;
			}

			// check the first in chain certificate 
			chain[0].checkValidity();

		} catch (Exception e) {
			logger.warning("> checkValidity " + e.getLocalizedMessage());
			valid = false;
		}
		return valid;
	}

	public static X509TrustManager getDefaultJavaTrustManager() {
		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("> getDefaultJavaTrustManager");
		}
		TrustManagerFactory factory;
		try {
			factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// Initialising with a null KeyStore makes the factory use the JVM's default trust
			// store.
			factory.init((KeyStore) null);
		} catch (NoSuchAlgorithmException | KeyStoreException e) {
			logger.warning(" getDefaultJavaTrustManager " + e.getLocalizedMessage());
			return null;
		}
		// The first X509TrustManager found is returned, and null is returned if there is none.
		for (TrustManager manager : factory.getTrustManagers()) {
			if (manager instanceof X509TrustManager) {
				return (X509TrustManager) manager;
			}
		}

		return null;
	}

	/**
	 * It returns true only when the default manager exists and checkServerTrusted accepts the
	 * chain for this authType.
	 */
	public static boolean isTrustedByDefaultJvmTrustStore(X509Certificate[] chain, String authType) {
		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("> isTrustedByDefaultJvmTrustStore");
		}
		X509TrustManager tm = getDefaultJavaTrustManager();
		if (tm != null) {
			try {
				tm.checkServerTrusted(chain, authType);
			} catch (Exception e) {
				logger.warning("isTrustedByDefaultJvmTrustStore " + e.getLocalizedMessage());
				return false;
			}
		} else {
			return false;
		}

		return true;
	}

}

package app.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import app.core.AppContext;
import app.config.Config;
import resources.StringResources;
import app.core.AppLog;
import app.util.Utility;

import java.net.URLEncoder;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Network helper class
 */
public class NetworkManager {

	public static String MIME_JSON = "application/json";
	public static String MIME_HTML = "text/html";

	private static NetworkManager instance = null;


	// known hosts, for which we do not need to verify the host name
	private List trustedHosts = null;

	// fingerprints of certificates that we trust
	private List fingerprints = null;

	// hosts, for which the host name of the certificate has to
	// match the host name in the URL
	private List pinnedHosts = null;


	private boolean sslInitialized = false;

	MessageDigest sha1Digest = null;

	Pattern commonNamePattern = Pattern.compile("CN=([^,]+)");


	private ConnectivityManager connectivityManager = (ConnectivityManager) AppContext.getInstance().getContext().getSystemService(Context.CONNECTIVITY_SERVICE);


	public static String httpErrorMessage(int status, String defaultMsg) {
		String s = "";

		if (defaultMsg == null)
			defaultMsg = "";

		switch (status) {
			case 200:
				s = AppContext.getInstance().getContext().getString(StringResources.OK);
				break;
			case 401:
			case 410:
				s = AppContext.getInstance().getContext().getString(StringResources.UNAUTHORIZED);
				break;
			case 403:
				s = AppContext.getInstance().getContext().getString(StringResources.FORBIDDEN);
				break;
			case 404:
				s = AppContext.getInstance().getContext().getString(StringResources.NOT_FOUND);
				break;
			case 416:
				s = AppContext.getInstance().getContext().getString(StringResources.RANGE_NOT_SATISFIABLE);
				break;
			case 444:
				s = AppContext.getInstance().getContext().getString(StringResources.CONNECTION_CLOSED);
				break;
			case 503:
				s = AppContext.getInstance().getContext().getString(StringResources.SERVICE_UNAVAILABLE);
				break;
			default:
				s = defaultMsg.length() > 0 ? defaultMsg :
								AppContext.getInstance().getContext().getString(StringResources.UNKNOWN_ERROR);
				break;
		}

		return s;
	}


	/**
	 * Constructor
	 *
	 */
	private NetworkManager() {
		// for generating the sha-1 hashes of the certificates
		try {
			sha1Digest = MessageDigest.getInstance("SHA-1");
		}
		catch (Exception e) {
			sha1Digest = null;

			AppLog.warnTagged("Speedy", "NetworkManager.init: cannot get message digest for SHA-1. " +
							e.getClass().toString() + " " + e.getMessage());
		}

		trustedHosts = new ArrayList();

		this.fingerprints = new ArrayList();

		// put default fingerprints from the certificates resource
		String contents = Utility.readRawResource(AppContext.getInstance().getContext(), Config.CERTIFICATES_RESOURCE);
		loadFingerprints(contents);


		pinnedHosts = new ArrayList();
	}

	/**
	 * Returns the single instance, creating it on first use.
	 *
	 * @return
	 */
	public static NetworkManager getInstance() {
		if (instance == null){
			instance = new NetworkManager();
		}

		return instance;
	}


	/**
	 * Simple check, if the given string is an IP address or not
	 *
	 * @param addr
	 * @return
	 */
	public static boolean isIpAddress(final String addr) {
		boolean b = (addr != null && addr.length() >= "1.1.1.1".length());

		if (b) {
			Pattern p = Pattern.compile("^((0|1\\d?\\d?|2[0-4]?\\d?|25[0-5]?|[3-9]\\d?)\\.){3}(0|1\\d?\\d?|2[0-4]?\\d?|25[0-5]?|[3-9]\\d?)$");
			Matcher m = p.matcher(addr);
			b = m.matches();
		}

		return b;
	}


	/**
	 * Return the URL-encoded string of s.
	 *
	 * @param s
	 * @return
	 */
	public static String urlEncode(final String s) {
		if (s == null) {
			return "";
		}
		else {
			try {
				return URLEncoder.encode(s, "UTF-8");
			}
			catch (UnsupportedEncodingException ex) {
				return "";
			}
		}
	}


	/**
	 * Parse the content of the file for fingerprints. One per line.
	 *
	 * @param content
	 */
	public void loadFingerprints(String content) {
		if (content == null || content.length() == 0) {
			return;
		}
		else {
			String[] lines = content.split("\n");

			if (lines != null && lines.length != 0) {
				for (String line : lines) {
					line = line.trim();

					if (!line.startsWith("#")) {
						if (line.startsWith("fingerprint-sha1=")) {
							line = line.substring("fingerprint-sha1=".length()).trim();
							line = line.replace(":", "").toLowerCase();

							if (!fingerprints.contains(line)) {
								fingerprints.add(line);
							}
						}
					}
				}
			}
		}
	}


	/**
	 * Adds the given hostnames (one per line) to the accepted hosts and the given
	 * fingerprints to the trusted fingerprints.
	 *
	 * @param hostnames
	 */
	public void addTrustedHosts(String hostnames, String content) {
		configureTrust(hostnames, content, false);
	}


	/**
	 * Hostnames are given one per line, with or without the subdomain indicated by the asterix '*'.
	 *
	 * @param hostnames
	 * @param content
	 * @param pinnedHosts
	 */
	public void configureTrust(String hostnames, String content, boolean pinnedHosts) {

		if (hostnames != null && hostnames.length() > 0) {
			String[] tokens = hostnames.split("\n");

			for (String token : tokens) {
				token = token.trim();
				token = token.toLowerCase();

				if (!this.trustedHosts.contains(token))
					this.trustedHosts.add(token);

				if (pinnedHosts) {
					if (!this.pinnedHosts.contains(token))
						this.pinnedHosts.add(token);
				}
			}
		}

		loadFingerprints(content);

		if (sslInitialized == false) {
			// install custom trust manager and hostname verifier
			this.sslInitialized = true;

			try {
				final X509TrustManager platformTrustManager = findPlatformTrustManager();

				TrustManager[] trustAllCerts = new TrustManager[] {new X509TrustManager() {
					private void checkPlatformTrust(X509Certificate[] certs, String authType) throws CertificateFailureException {
						try {
							platformTrustManager.checkServerTrusted(certs, authType);
						}
						catch (CertificateException ce) {
							throw new CertificateFailureException(ce.getMessage());
						}
					}

					@Override
					public void checkClientTrusted(X509Certificate[] certs, String authType) {
						for(X509Certificate certi : certs) {
							AppLog.debugTagged("Speedy", "NetworkManager.checkClientTrusted: "
											+ certi.getSubjectX500Principal() + ". " + authType);
						}
					}


					@Override
					public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateExpiredException, CertificateNotYetValidException, CertificateFailureException {
						try {
								/**
								 * A certificate naming a pinned host has to match a trusted fingerprint or
								 * pass the platform's chain validation. Otherwise all certificates have to be
								 * valid in date and, if fingerprints are set, one of them has to match a
								 * trusted fingerprint (= SHA-1 hash of the DER encoded raw certificate);
								 * without fingerprints the platform's chain validation applies.
								 */
								boolean pinnedHostMatched = false;

								certLoop:
								for (X509Certificate cert : certs) {
									try {
										/**
										 * 1st check: same hostname
										 */
										Matcher m = commonNamePattern.matcher(cert.getSubjectX500Principal().getName());
										while (m.find()) {
											String cn = m.group(1);

											if (cn != null) {
												for (String pinnedHost : (List<String>) getPinnedHosts()) {
													if (hostMatches(cn, hostOf(pinnedHost))) {
														// pinned host name matches CN
														pinnedHostMatched = true;
														break certLoop;
													}
												}
											}
										}

										// 2nd check: check names of subject alternative
										Collection<List<?>> altNames1 = cert.getSubjectAlternativeNames();

										if (altNames1 != null) {
											for (List<?> list : altNames1) {
												// 2 = dNSName
												if (list.size() >= 2 && ((Integer) list.get(0)).intValue() == 2) {
													Object obj2 = list.get(1);
													if (obj2 instanceof String) {
														String altName = (String) obj2;

														for (String pinnedHost : (List<String>) getPinnedHosts()) {
															if (hostMatches(altName, hostOf(pinnedHost))) {
																// pinned host name matches subject alternative name
																pinnedHostMatched = true;
																break certLoop;
															}
														}
													}
												}
											}
										}


										/**
										 * 3rd check: check validity
										 */
										cert.checkValidity();
									}
									catch (CertificateExpiredException ceex) {
										AppLog.warnTagged("Speedy", "NetworkManager.checkServerTrusted: certificate date invalid. "
														+ ceex.getClass() + " " + ceex.getMessage());
										throw ceex;
									}
									catch (CertificateNotYetValidException cnex) {
										AppLog.warnTagged("Speedy", "NetworkManager.checkServerTrusted: certificate date invalid. "
														+ cnex.getClass() + " " + cnex.getMessage());
										throw cnex;
									}
									catch (Throwable e) {
										// ignore exceptions here, and continue with the next checks!
										AppLog.infoTagged("Speedy", "NetworkManager.checkServerTrusted: ignore exception and continue with trust checks. "
														+ e.getClass() + " " + e.getMessage());
									}
								} // for all given certificates ('<certs>' parameter)

								/**
								 * Check: one of the given certificates matches a trusted fingerprint
								 */
								if (getFingerprints() != null && getFingerprints().size() > 0) {
									if (sha1Digest == null) {
										AppLog.errorTagged("Speedy", "NetworkManager.checkServerTrusted: no message digest " +
														"for SHA-1! So cannot verify any certificate --> reject all of them!");

										throw new CertificateFailureException("Could not get SHA-1 message digest instance!");
									}
									else {
										boolean foundTrustedCertificate = false;

										// for each certificate in given list
										for (int i = 0; i < certs.length; i++) {
											X509Certificate cert = certs[i];
											String fingerprint = NetworkManager.this.computeCertificateFingerprint(cert);

											if (fingerprint == null || fingerprint.length() == 0) {
												AppLog.errorTagged("Speedy", "NetworkManager.checkServerTrusted: " +
																"computed fingerprint is empty! " +
																"Reject certificate " + cert.getSubjectX500Principal().toString());

												throw new CertificateFailureException("Cannot compute fingerprint of server certificate!");
											}

											// try to match fingerprint
											for (String requiredFingerprint : (List<String>) getFingerprints()) {
												// check, if one of the given fingerprints matches
												if (requiredFingerprint.equals(fingerprint) && isChainSignedUpTo(certs, i)) {
													foundTrustedCertificate = true;

													return;
												}
											} // for all given trusted fingerprints
										} // for each certificate in given list

										/**
										 * if we got here: no received certificate matched the given trusted fingerprint!
										 */
										if (foundTrustedCertificate == false) {
											if (pinnedHostMatched) {
												checkPlatformTrust(certs, authType);
												return;
											}

											AppLog.errorTagged("Speedy", "NetworkManager.checkServerTrusted: " +
															"none of the " + getFingerprints().size() + " trusted certificates " +
															"matched to the fingerprints of the presented " +
															certs.length + " server certificates! Reject request!");

											for (X509Certificate cert : certs) {
												AppLog.errorTagged("Speedy", "NetworkManager.checkServerTrusted: " +
																"untrusted certificate " +
																"'" + cert.getSubjectX500Principal().toString()
																+ "', " + "issuer '"
																+ cert.getIssuerX500Principal().toString()
																+ "' with fingerprint " +
																NetworkManager.this.computeCertificateFingerprint(cert));
											}

											throw new CertificateFailureException("Server certificate is untrusted!");
										}
									}
								}
								else {
									checkPlatformTrust(certs, authType);
								}
							} // try
							catch (Throwable ex) {
								throw ex;
							}
					}



					@Override
					public X509Certificate[] getAcceptedIssuers() {
						AppLog.debugTagged("Speedy", "NetworkManager.getAcceptedIssuers");

						return null;
					}
				} // new X509TrustManager() class definition
				};

				TlsSocketFactory socketFactory = new TlsSocketFactory();
				socketFactory.init(null, trustAllCerts, new SecureRandom());

				HttpsURLConnection.setDefaultSSLSocketFactory(socketFactory);

				// hostname checks
				final HostnameVerifier platformHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
				HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
					@Override
					public boolean verify(String requestedHostname, SSLSession sslSession) {
						requestedHostname = requestedHostname.trim();
						requestedHostname = requestedHostname.toLowerCase();

						for (String pinnedHost : (List<String>) getPinnedHosts()) {
							if (hostMatches(hostOf(pinnedHost), requestedHostname)) {
								return platformHostnameVerifier.verify(requestedHostname, sslSession);
							}
						}

						for (String allowedHostname : (List<String>) getTrustedHosts()) {
							if (allowedHostname.equals("*")) {
								return true;
							}
							else if (hostMatches(hostOf(allowedHostname), requestedHostname)) {
								return true;
							}
						}

						AppLog.warnTagged("Speedy", "NetworkManager.HostnameVerifier: SSL/TLS communication: hostname '"
										+ requestedHostname + "' not accepted!!");

						return false;
					}

				});
			}
			catch (Exception e) {
				AppLog.errorTagged("Speedy", "NetworkManager.HostnameVerifier: error during SSL/TLS setup. " +
								e.getClass().toString() + " " + e.getMessage());
			}
		}
	}


	private static X509TrustManager findPlatformTrustManager() throws GeneralSecurityException {
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		factory.init((KeyStore) null);

		for (TrustManager tm : factory.getTrustManagers()) {
			if (tm instanceof X509TrustManager) {
				return (X509TrustManager) tm;
			}
		}

		throw new KeyStoreException("No X509TrustManager available");
	}


	private static boolean isChainSignedUpTo(X509Certificate[] certs, int index) {
		try {
			for (int i = 0; i < index; i++) {
				certs[i].verify(certs[i + 1].getPublicKey());
			}
			return true;
		}
		catch (GeneralSecurityException e) {
			return false;
		}
	}


	private static String hostOf(String entry) {
		String host = entry.contains("://") ? Uri.parse(entry).getHost() : entry;
		return host != null ? host : "";
	}


	private static boolean hostMatches(String pattern, String host) {
		if (pattern.startsWith("*.")) {
			String domain = pattern.substring(2);
			return host.equals(domain) || host.endsWith("." + domain);
		}
		return pattern.equals(host);
	}


	/**
	 * Compute the SHA-1 fingerprint for the given certificate.
	 *
	 * @param certificate
	 * @return the fingerprint, or null on failure
	 */
	private String computeCertificateFingerprint(X509Certificate certificate) {
		String fingerprint = null;

		try {
			synchronized (this.sha1Digest) {
				fingerprint = Utility.bytesToHex(this.sha1Digest.digest(certificate.getEncoded()));
			}
		}
		catch (Exception ex) {
			AppLog.errorTagged("Speedy", "NetworkManager.computeCertificateFingerprint: failed with "
							+ ex.getClass().getSimpleName() + " " + ex.getMessage());
		}

		return fingerprint;
	}


	/**
	 * Get the list of trusted hosts.
	 *
	 * @return the trustedHosts
	 */
	private List getTrustedHosts() {
		return this.trustedHosts;
	}


	/**
	 * Get the list of trusted fingerprints.
	 *
	 * @return the fingerprints
	 */
	private List getFingerprints() {
		return this.fingerprints;
	}


	/**
	 * Get the list of pinned hosts.
	 *
	 * @return the pinnedHosts
	 */
	private List getPinnedHosts() {
		return this.pinnedHosts;
	}


	public List getLocalIpAddresses() {
		List ipAddressList = new ArrayList();

		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
			     en.hasMoreElements(); ) {
				NetworkInterface intf = en.nextElement();

				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
				     enumIpAddr.hasMoreElements(); ) {
					InetAddress addr = enumIpAddr.nextElement();

					if (addr.isSiteLocalAddress()) {
						ipAddressList.add(addr);
					}
				}
			}
		}
		catch (SocketException ex) {
			AppLog.infoTagged("Speedy", "Error when determing local IP address! " + ex.getClass().toString() + " " + ex.getMessage());
		}

		return ipAddressList;
	}


	public String getLocalIpAddressString(final int port) {
		String ipAddressString = "";
		List addresses = getLocalIpAddresses();

		if (addresses != null && addresses.size() > 0) {
			for (Object obj : addresses) {
				InetAddress addr = (InetAddress) obj;
				ipAddressString += (ipAddressString.length() > 0 ? ", " : "")
								+ addr.getHostAddress() + (port > 0 ? ":" + port : "");
			}
		}

		return ipAddressString;
	}


	public InetAddress getLocalIpAddress() {
		InetAddress ip = null;
		List lst = getLocalIpAddresses();

		if (lst.size() > 0) {
			ip = (InetAddress) lst.get(0);
		}

		return ip;
	}


	public boolean isNetworkConnected() {
		if (this.connectivityManager == null)
			return false;
		else {
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			return networkInfo != null && networkInfo.isConnected();
		}
	}


}

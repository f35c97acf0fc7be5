package app.network;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * SSL socket factory that enables TLSv1.1 and TLSv1.2 on the created sockets
 */
public class TlsSocketFactory extends SSLSocketFactory {

	private SSLSocketFactory delegate;

	private Socket enableTls(Socket socket) {
		if (socket != null && socket instanceof SSLSocket) {
			((SSLSocket) socket).setEnabledProtocols(new String[] {"TLSv1.1", "TLSv1.2"});
		}

		return socket;
	}


	/**
	 * init
	 *
	 * @param keyManagers
	 * @param trustManagers
	 * @param secureRandom
	 * @throws KeyManagementException
	 * @throws NoSuchAlgorithmException
	 */
	public void init(KeyManager[] keyManagers, TrustManager[] trustManagers, SecureRandom secureRandom) throws KeyManagementException, NoSuchAlgorithmException {
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagers, trustManagers, secureRandom);
		delegate = context.getSocketFactory();
	}


	/**
	 * create socket
	 *
	 * @return
	 * @throws IOException
	 */
	@Override
	public Socket createSocket() throws IOException {
		return enableTls(delegate.createSocket());
	}


	/**
	 * get default cipher suites
	 *
	 * @return
	 */
	@Override
	public String[] getDefaultCipherSuites() {
		return delegate.getDefaultCipherSuites();
	}


	/**
	 * get supported cipher suites
	 *
	 * @return
	 */
	@Override
	public String[] getSupportedCipherSuites() {
		return delegate.getSupportedCipherSuites();
	}


	/**
	 * create socket
	 *
	 * @param socket
	 * @param host
	 * @param port
	 * @param autoClose
	 * @return
	 * @throws IOException
	 */
	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		return enableTls(delegate.createSocket(socket, host, port, autoClose));
	}


	/**
	 * create socket
	 *
	 * @param host
	 * @param port
	 * @return
	 * @throws IOException
	 */
	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return enableTls(delegate.createSocket(host, port));
	}


	/**
	 * create socket
	 *
	 * @param host
	 * @param port
	 * @param localHost
	 * @param localPort
	 * @return
	 * @throws IOException
	 */
	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		return enableTls(delegate.createSocket(host, port, localHost, localPort));
	}


	/**
	 * create socket
	 *
	 * @param host
	 * @param port
	 * @return
	 * @throws IOException
	 */
	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return enableTls(delegate.createSocket(host, port));
	}


	/**
	 * create socket
	 *
	 * @param address
	 * @param port
	 * @param localAddress
	 * @param localPort
	 * @return
	 * @throws IOException
	 */
	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		return enableTls(delegate.createSocket(address, port, localAddress, localPort));
	}

}

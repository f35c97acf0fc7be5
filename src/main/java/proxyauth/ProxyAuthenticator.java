/*
 * Turns authentication challenges on OkHttp responses into retried requests by asking the JVM-wide
 * java.net.Authenticator for a user name and password. Both callbacks walk the response's
 * challenges in order, act only on Basic ones, and return a copy of the original request with a
 * Basic credential header added. A null result means no Basic challenge produced credentials.
 * resolveAddress supplies the InetAddress passed along with each prompt.
 */
package proxyauth;


import java.net.Authenticator;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.UnknownHostException;
import java.util.List;
import com.squareup.okhttp.Challenge;
import com.squareup.okhttp.Credentials;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

public final class ProxyAuthenticator implements com.squareup.okhttp.Authenticator
{
  /**
   * A single shared instance works because the class keeps no fields.
   */
  public static final com.squareup.okhttp.Authenticator INSTANCE = new ProxyAuthenticator();

  /**
   * For a non-DIRECT proxy the proxy's own socket address is used; otherwise url.host() is looked up
   * through InetAddress.getByName, which may throw UnknownHostException.
   */
  private InetAddress resolveAddress(Proxy proxy, HttpUrl url) throws UnknownHostException
  {
    if (proxy != null && proxy.type() != Proxy.Type.DIRECT)
    {
      // The cast assumes the proxy address is an InetSocketAddress; getAddress() returns null if
      // that address was never resolved.
      InetSocketAddress proxyAddress = (InetSocketAddress)proxy.address();
      return proxyAddress.getAddress();
    }
    else
    {
      return InetAddress.getByName(url.host());
    }
  }

  @Override
  public final Request authenticate(Proxy proxy, Response response) throws UnknownHostException
  {
    List<Challenge> challenges = response.challenges();
    Request request = response.request();
    HttpUrl url = request.httpUrl();
    int size = challenges.size();
    for (int i = 0; i < size; i++)
    {
      Challenge challenge = challenges.get(i);
      if ("Basic".equalsIgnoreCase(challenge.getScheme()))
      {
        PasswordAuthentication auth = Authenticator.requestPasswordAuthentication(url.host(), resolveAddress(proxy, url), url.port(), url.scheme(), challenge.getRealm(), challenge.getScheme(), url.url(), Authenticator.RequestorType.SERVER);

        // A null answer skips to the next Basic challenge; with challenges [Basic realm a, Basic
        // realm b] and no credentials for a, realm b is prompted next.
        if (auth == null)
        {
          continue;
        }
        String credential = Credentials.basic(auth.getUserName(), new String(auth.getPassword()));
        // Origin-server credentials go in the Authorization header, while authenticateProxy writes
        // Proxy-Authorization instead.
        return request.newBuilder().header("Authorization", credential).build();
      }
    }
    return null;
  }

  @Override
  public final Request authenticateProxy(Proxy proxy, Response response) throws UnknownHostException
  {
    List<Challenge> challenges = response.challenges();
    Request request = response.request();
    HttpUrl url = request.httpUrl();
    int size = challenges.size();
    for (int i = 0; i < size; i++)
    {
      Challenge challenge = challenges.get(i);
      if ("Basic".equalsIgnoreCase(challenge.getScheme()))
      {
        // Host and port come from the proxy rather than the URL, so the prompt names the proxy
        // being logged into.
        InetSocketAddress proxyAddress = (InetSocketAddress)proxy.address();
        PasswordAuthentication auth = Authenticator.requestPasswordAuthentication(proxyAddress.getHostName(), resolveAddress(proxy, url), proxyAddress.getPort(), url.scheme(), challenge.getRealm(), challenge.getScheme(), url.url(), Authenticator.RequestorType.PROXY);

        if (auth == null)
        {
          continue;
        }
        String credential = Credentials.basic(auth.getUserName(), new String(auth.getPassword()));
        return request.newBuilder().header("Proxy-Authorization", credential).build();
      }
    }
    return null;
  }
}

package proxyauth;

import a8.b_2;
import a8.g_2;
import a8.l_2;
import a8.q_2;
import a8.v_2;
import a8.x_2;

import java.net.Authenticator;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.UnknownHostException;
import java.util.List;

public final class ProxyAuthenticator implements b_2
{
  public static final b_2 INSTANCE = new ProxyAuthenticator();

  /**
   * For a non-DIRECT proxy the proxy's own socket address is used; otherwise url.q() is looked up
   * through InetAddress.getByName, which may throw UnknownHostException.
   */
  private InetAddress resolveAddress(Proxy proxy, q_2 url) throws UnknownHostException
  {
    if (proxy != null && proxy.type() != Proxy.Type.DIRECT)
    {
      InetSocketAddress proxyAddress = (InetSocketAddress)proxy.address();
      return proxyAddress.getAddress();
    }
    else
    {
      return InetAddress.getByName(url.q());
    }
  }

  @Override
  public final v_2 a(Proxy proxy, x_2 response) throws UnknownHostException
  {
    List<g_2> challenges = response.m();
    v_2 request = response.t();
    q_2 url = request.j();
    int size = challenges.size();
    // Challenges are tried in order, and the first "Basic" match that yields credentials wins. A
    // null from the Authenticator moves on to the next challenge, and the method returns null when
    // none succeed.
    for (int i = 0; i < size; i++)
    {
      g_2 challenge = (g_2)challenges.get(i);
      if ("Basic".equalsIgnoreCase(challenge.b()))
      {
        PasswordAuthentication auth = Authenticator.requestPasswordAuthentication(url.q(), resolveAddress(proxy, url), url.A(), url.E(), challenge.a(), challenge.b(), url.G(), Authenticator.RequestorType.SERVER);

        if (auth == null)
        {
          continue;
        }
        String credential = l_2.a(auth.getUserName(), new String(auth.getPassword()));
        return request.m().h("Authorization", credential).g();
      }
    }
    return null;
  }

  @Override
  public final v_2 b(Proxy proxy, x_2 response) throws UnknownHostException
  {
    List<g_2> challenges = response.m();
    v_2 request = response.t();
    q_2 url = request.j();
    int size = challenges.size();
    for (int i = 0; i < size; i++)
    {
      g_2 challenge = (g_2)challenges.get(i);
      if ("Basic".equalsIgnoreCase(challenge.b()))
      {
        // Requires a non-null proxy whose address is an InetSocketAddress; Proxy.NO_PROXY has a
        // null address.
        InetSocketAddress proxyAddress = (InetSocketAddress)proxy.address();
        PasswordAuthentication auth = Authenticator.requestPasswordAuthentication(proxyAddress.getHostName(), resolveAddress(proxy, url), proxyAddress.getPort(), url.E(), challenge.a(), challenge.b(), url.G(), Authenticator.RequestorType.PROXY);

        if (auth == null)
        {
          continue;
        }
        String credential = l_2.a(auth.getUserName(), new String(auth.getPassword()));
        return request.m().h("Proxy-Authorization", credential).g();
      }
    }
    return null;
  }
}

/*
 * Checked certificate exception that carries only a message, which goes straight to
 * CertificateException.
 */
package app.network;

import java.security.cert.CertificateException;

public class CertificateFailureException extends CertificateException
{
public CertificateFailureException( String msg )
{
super( msg );
}
}

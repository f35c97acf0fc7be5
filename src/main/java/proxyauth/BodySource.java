package proxyauth;

import okio.Sink;


/**
 * Implementations supply the body as a Sink.
 */
public abstract interface BodySource
{
  public abstract Sink body();
}

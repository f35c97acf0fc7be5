package proxyauth;

import g8.q_2;

/**
 * Implementations supply the body as a q_2.
 */
public abstract interface BodySource
{
  public abstract q_2 body();
}

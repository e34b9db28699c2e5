package amf.client.resolve;

import amf.client.model.document.DialectInstance;

/**
 * Stand-in for AMF: resolves a parsed document. The documents it reads hold no references, so resolving leaves them as
 * they are.
 */
public class Resolver {

  private final String vendor;

  public Resolver(String vendor) {
    this.vendor = vendor;
  }

  public DialectInstance resolve(DialectInstance unit) {
    return unit;
  }
}

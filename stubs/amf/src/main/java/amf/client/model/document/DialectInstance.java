package amf.client.model.document;

import java.util.Map;

/**
 * Stand-in for AMF: a document parsed with a registered dialect.
 */
public class DialectInstance {

  private final String location;
  private final Map<String, Object> encodes;

  /**
   * @param location  where the document was read from.
   * @param encodes   its root node.
   */
  public DialectInstance(String location, Map<String, Object> encodes) {
    this.location = location;
    this.encodes = encodes;
  }

  public String location() {
    return location;
  }

  public Map<String, Object> encodes() {
    return encodes;
  }
}

package amf.client.remote;

/**
 * Stand-in for AMF: the content of a resource and the URL it was read from.
 */
public class Content {

  private final String stream;
  private final String url;

  public Content(String stream, String url) {
    this.stream = stream;
    this.url = url;
  }

  public String stream() {
    return stream;
  }

  public String url() {
    return url;
  }
}

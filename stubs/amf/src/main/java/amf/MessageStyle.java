package amf;

/**
 * Stand-in for AMF: the style of the validation messages. Only the AMF style is written.
 */
public final class MessageStyle {

  private final String name;

  private MessageStyle(String name) {
    this.name = name;
  }

  public static MessageStyle apply(String name) {
    return new MessageStyle(name);
  }
}

package amf;

/**
 * Stand-in for AMF: the name of a validation profile; a dialect's profile is its name and version, such as
 * "Application 1.0".
 */
public final class ProfileName {

  private final String profile;

  private ProfileName(String profile) {
    this.profile = profile;
  }

  public static ProfileName apply(String profile) {
    return new ProfileName(profile);
  }

  public String profile() {
    return profile;
  }
}

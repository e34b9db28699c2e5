/*
 * Immutable pairing of a distribution's directory with its parsed version, assembled through the
 * nested Builder.
 */
package com.garletia.runtime.upgrade.tool.domain;

import java.nio.file.Path;

/**
 * A Mule Runtime distribution: where it is installed and its version.
 */
public class MuleDistribution {

  private final Path location;
  private final SemVer version;

  private MuleDistribution(Path location, SemVer version) {
    this.location = location;
    this.version = version;
  }

  public Path getLocation() {
    return location;
  }

  public SemVer getVersion() {
    return version;
  }

  public static class Builder {

    private Path location;
    private SemVer version;

    public Builder location(Path location) {
      this.location = location;
      return this;
    }

    public Builder version(String version) {
      // The text is parsed right away, so a malformed version fails here with SemVer's
      // IllegalArgumentException, not at build time.
      this.version = SemVer.valueOf(version);
      return this;
    }

    /**
     * Performs no checks; any field left unset is null in the result.
     */
    public MuleDistribution build() {
      return new MuleDistribution(location, version);
    }
  }
}

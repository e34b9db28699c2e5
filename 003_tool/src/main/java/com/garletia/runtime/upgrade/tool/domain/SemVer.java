package com.garletia.runtime.upgrade.tool.domain;

import java.math.BigInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A Mule Runtime version in the form 'X.Y.Z' or 'X.Y.Z-suffix'.
 * <p>
 * Versions are ordered by their numbers; as in Semantic Versioning, a version with a suffix precedes the same version
 * without one, and suffixes made of digits compare as numbers.
 */
public class SemVer implements Comparable<SemVer> {

  /**
   * Exactly three number parts are required, for example "4.4.0" or "4.4.0-rc1". The suffix may
   * hold letters, digits and underscores, but no dots or hyphens.
   */
  private static final Pattern SEMVER_PATTERN = Pattern.compile("^(\\d+)\\.(\\d+)\\.(\\d+)(?:-(\\w+))?$");

  private final long[] numbers;
  private final String suffix;
  private final String value;

  private SemVer(long[] numbers, String suffix, String value) {
    this.numbers = numbers;
    this.suffix = suffix;
    this.value = value;
  }

  public static SemVer valueOf(String version) {
    Matcher matcher = SEMVER_PATTERN.matcher(version);
    if (!matcher.matches()) {
      throw new IllegalArgumentException(String.format("Invalid version [%s]", version));
    }
    // A number part beyond the long range throws NumberFormatException, which is also an
    // IllegalArgumentException.
    long[] numbers = {Long.parseLong(matcher.group(1)), Long.parseLong(matcher.group(2)), Long.parseLong(matcher.group(3))};
    return new SemVer(numbers, matcher.group(4), version);
  }

  @Override
  public int compareTo(SemVer other) {
    for (int i = 0; i < numbers.length; i++) {
      if (numbers[i] != other.numbers[i]) {
        return Long.compare(numbers[i], other.numbers[i]);
      }
    }
    // A version without a suffix sorts after one with a suffix: "4.4.0-rc1" precedes "4.4.0".
    if (suffix == null || other.suffix == null) {
      return suffix == null ? (other.suffix == null ? 0 : 1) : -1;
    }
    if (suffix.matches("\\d+") && other.suffix.matches("\\d+")) {
      // BigInteger allows digit suffixes of any length. Numeric order puts "4.4.0-2" before
      // "4.4.0-10", where string order would not.
      return new BigInteger(suffix).compareTo(new BigInteger(other.suffix));
    }
    // Plain case-sensitive string order, so "rc10" sorts before "rc2".
    return suffix.compareTo(other.suffix);
  }

  @Override
  public String toString() {
    return value;
  }
}

package com.garletia.runtime.upgrade.tool.domain;

import java.util.Objects;

/**
 * An entry of a file descriptor: a file of the Mule Runtime distribution with its size and SHA-256 hash.
 */
public class AssemblyEntry {

  private String name;
  private long sizeInBytes;
  private String sha256;

  /**
   * Needed by the descriptor reader, which sets the fields after construction.
   */
  private AssemblyEntry() {
    // Used when reading a file descriptor.
  }

  public AssemblyEntry(String name, long sizeInBytes, String sha256) {
    this.name = name;
    this.sizeInBytes = sizeInBytes;
    this.sha256 = sha256;
  }

  public String getName() {
    return name;
  }

  public long getSizeInBytes() {
    return sizeInBytes;
  }

  public String getSha256() {
    return sha256;
  }

  @Override
  public boolean equals(Object other) {
    // Also returns false for null. All three fields must match, so the same name with another size
    // or hash counts as a different file.
    if (!(other instanceof AssemblyEntry)) {
      return false;
    }
    AssemblyEntry entry = (AssemblyEntry) other;
    return sizeInBytes == entry.sizeInBytes && Objects.equals(name, entry.name) && Objects.equals(sha256, entry.sha256);
  }

  @Override
  public int hashCode() {
    return Objects.hash(name, sizeInBytes, sha256);
  }
}

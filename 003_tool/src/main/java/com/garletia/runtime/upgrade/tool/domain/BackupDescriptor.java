package com.garletia.runtime.upgrade.tool.domain;

import java.util.List;

/**
 * Describes a backup of a Mule Runtime distribution: what a rollback needs to know about it.
 */
public class BackupDescriptor {

  private String muleHome;
  private String muleVersion;
  private String creationDate;
  private List<AssemblyEntry> entries;

  /**
   * Needed by the YAML reader, which sets the fields after construction.
   */
  private BackupDescriptor() {
    // Used when reading the backup descriptor.
  }

  /**
   * @param muleHome     the Mule Runtime distribution that was backed up.
   * @param muleVersion  its version when it was backed up.
   * @param creationDate when the backup was created.
   * @param entries      the files in the backup, to check its integrity.
   */
  public BackupDescriptor(String muleHome, String muleVersion, String creationDate, List<AssemblyEntry> entries) {
    this.muleHome = muleHome;
    this.muleVersion = muleVersion;
    this.creationDate = creationDate;
    // The given list is kept as is, and getEntries returns that same list.
    this.entries = entries;
  }

  public String getMuleHome() {
    return muleHome;
  }

  public String getMuleVersion() {
    return muleVersion;
  }

  public String getCreationDate() {
    return creationDate;
  }

  public List<AssemblyEntry> getEntries() {
    return entries;
  }
}

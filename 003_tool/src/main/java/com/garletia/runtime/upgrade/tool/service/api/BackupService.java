package com.garletia.runtime.upgrade.tool.service.api;

import com.garletia.runtime.upgrade.tool.domain.BackupDescriptor;
import com.garletia.runtime.upgrade.tool.domain.MuleDistribution;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;

public interface BackupService {

  /**
   * Reads the backup descriptor description from the parent directory of a backup
   *
   * @param muleHome the Mule Runtime distribution that holds the backup
   * @return {@link BackupDescriptor} with information about the backup needed for rollback.
   * @throws IOException if the backup descriptor cannot be read.
   */
  Optional<BackupDescriptor> readBackupDescriptor(Path muleHome) throws IOException;

  /**
   * Creates a backup of the distribution and backup descriptor
   *
   * @param sourceDistro the source distro to be upgraded.
   * @throws IOException if backup cannot be performed.
   */
  void create(MuleDistribution sourceDistro, boolean includeDataPartition, boolean createBackupParentDirectory)
      throws IOException;

  /**
   * Takes the Optional from readBackupDescriptor, so a missing descriptor arrives as an empty
   * Optional, not null.
   */
  void printBackUpDescriptor(Optional<BackupDescriptor> backupDescriptor);

  /**
   * Integrity is reported as a boolean; failures reading the backup are raised as IOException
   * instead.
   */
  boolean checkIntegrity(Path muleHome) throws IOException;

  /**
   * Resolves the backup location from muleHome alone and declares no checked exception.
   */
  Path getBackupDestDir(Path muleHome);
}

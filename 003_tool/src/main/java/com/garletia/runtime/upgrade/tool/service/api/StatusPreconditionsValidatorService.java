/*
 * Declares status checks that return lists of strings: rollback preconditions, offline upgrade
 * status and backup existence. It also declares a consent check for overwriting a backup, governed
 * by a force flag.
 */
package com.garletia.runtime.upgrade.tool.service.api;

import com.garletia.runtime.upgrade.tool.domain.MuleDistribution;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

public interface StatusPreconditionsValidatorService {

  List<String> checkRollbackPreconditions(Path sourceDistro) throws IOException;
  List<String> checkUpgradeStatusOffline(MuleDistribution sourceDistro) throws IOException;

  boolean getConsentForOverwritingBackup(boolean force) throws IOException;

  List<String> checkBackupExistence(Path muleHome) throws IOException;
}

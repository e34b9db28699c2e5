/*
 * Declares readiness checks run before an upgrade and before a rollback. The upgrade check
 * receives the source and target distributions plus force and dry-run flags. It also declares a
 * consent prompt for overwriting an existing backup, which the force flag feeds into.
 */
package com.garletia.runtime.upgrade.tool.service.api;

import com.garletia.runtime.upgrade.tool.domain.MuleDistribution;

import java.io.IOException;
import java.nio.file.Path;

public interface PreconditionsValidatorService {

  void checkUpgradeReadiness(MuleDistribution sourceDistro, MuleDistribution targetDistro, boolean force,
                             boolean isDryRun) throws IOException;

  void checkRollbackReadiness(Path targetForRollback) throws IOException;

  boolean getConsentForOverwritingBackup(Path muleHome, boolean force) throws IOException;
}

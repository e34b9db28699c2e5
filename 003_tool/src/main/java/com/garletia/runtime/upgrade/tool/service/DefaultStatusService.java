/*
 * Prints a report for one distribution: its location and version, its backup descriptor or that
 * none exists, then whether an upgrade and a rollback could proceed. Both checks return message
 * lists from the status validator, and those lists are only logged. Unmet preconditions therefore
 * do not make the command fail.
 */
package com.garletia.runtime.upgrade.tool.service;

import com.garletia.runtime.upgrade.tool.domain.MuleDistribution;
import com.garletia.runtime.upgrade.tool.service.api.BackupService;
import com.garletia.runtime.upgrade.tool.service.api.MuleDistroService;
import com.garletia.runtime.upgrade.tool.service.api.StatusPreconditionsValidatorService;
import com.garletia.runtime.upgrade.tool.service.api.StatusService;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Default implementation of {@link StatusService}.
 */
@Service
public class DefaultStatusService implements StatusService {

  private static final Logger LOGGER = LoggerFactory.getLogger(DefaultStatusService.class);

  @Autowired
  private MuleDistroService muleDistroService;

  @Autowired
  private BackupService backupService;

  @Autowired
  private StatusPreconditionsValidatorService statusPreconditionsValidatorService;

  @Override
  public void statusCommandExecute(Path muleHome) throws IOException {
    MuleDistribution muleDistribution = muleDistroService.initMuleDistro(muleHome);
    LOGGER.info("Mule Runtime distribution: [{}]", muleHome);
    LOGGER.info("Mule Runtime version: {}", muleDistribution.getVersion());
    // The result is passed on whether or not a descriptor is present; the printer logs "No backup
    // found." when it is empty.
    backupService.printBackUpDescriptor(backupService.readBackupDescriptor(muleHome));
    logPreconditions("upgrade", statusPreconditionsValidatorService.checkUpgradeStatusOffline(muleDistribution));
    logPreconditions("rollback", statusPreconditionsValidatorService.checkRollbackPreconditions(muleHome));
  }

  /**
   * An empty list logs one line saying the job can proceed. Otherwise a header is followed by one
   * indented line per message, for example "The rollback cannot proceed:" then "  - Mule Runtime
   * should be stopped.".
   */
  private void logPreconditions(String job, List<String> unmetPreconditions) {
    if (unmetPreconditions.isEmpty()) {
      LOGGER.info("The {} can proceed.", job);
    } else {
      LOGGER.info("The {} cannot proceed:", job);
      unmetPreconditions.forEach(message -> LOGGER.info("  - {}", message));
    }
  }
}

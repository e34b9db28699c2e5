/*
 * Gathers, for the status command, the reasons an upgrade or rollback could not proceed now, as
 * readable messages instead of exceptions. Each check tests a condition or catches a failure and
 * appends a message; an empty list means the operation can proceed. It reuses the upgrade
 * validator's version and backup integrity checks and the backup service's descriptor lookup. It
 * also applies a shared check of writing access and of Mule being stopped to both upgrade and
 * rollback.
 */
package com.garletia.runtime.upgrade.tool.service;

import com.garletia.runtime.upgrade.tool.domain.MuleDistribution;
import com.garletia.runtime.upgrade.tool.service.api.BackupService;
import com.garletia.runtime.upgrade.tool.service.api.FileSystemService;
import com.garletia.runtime.upgrade.tool.service.api.MuleStatusService;
import com.garletia.runtime.upgrade.tool.service.api.StatusPreconditionsValidatorService;
import com.garletia.runtime.upgrade.tool.service.api.UserInteractionService;
import com.garletia.runtime.upgrade.tool.service.utils.PathDefinitionUtils;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Default implementation of {@link StatusPreconditionsValidatorService}: each check returns the messages of the
 * preconditions that are not met, empty when all are.
 */
@Service
public class DefaultStatusPreconditionsValidatorService implements StatusPreconditionsValidatorService {

  @Autowired
  private DefaultPreconditionsValidatorService preconditionsValidatorService;

  @Autowired
  private BackupService backupService;

  @Autowired
  private FileSystemService fileSystemService;

  @Autowired
  private MuleStatusService muleStatusService;

  @Autowired
  private UserInteractionService userInteractionService;

  /**
   * Checks the upgrade preconditions that need no new distribution: supported version, writing permissions and Mule
   * stopped.
   */
  @Override
  public List<String> checkUpgradeStatusOffline(MuleDistribution muleDistribution) throws IOException {
    List<String> messages = new ArrayList<>();
    // No new distribution is known here, so the installed version is passed as both source and
    // target.
    if (!preconditionsValidatorService.checkMuleUpgradeIsSupported(muleDistribution.getVersion(),
                                                                   muleDistribution.getVersion())) {
      messages.add(DefaultPreconditionsValidatorService.UNSUPPORTED_MULE_VERSION_FOR_UPGRADE_MESSAGE);
    }
    messages.addAll(checkWritingPermissionsAndMuleStopped(muleDistribution.getLocation()));
    return messages;
  }

  /**
   * Checks the rollback preconditions: backup, its integrity, writing permissions and Mule stopped.
   */
  @Override
  public List<String> checkRollbackPreconditions(Path muleHome) throws IOException {
    List<String> messages = checkBackupExistence(muleHome);
    // Integrity is checked only when the existence check found a descriptor, so a missing backup
    // is reported by the existence message alone.
    if (messages.isEmpty()) {
      messages.addAll(preconditionsValidatorService.checkBackupIntegrityAndGetErrorMessage(muleHome));
    }
    // Runs whatever the backup checks found, so all unmet preconditions are listed together.
    messages.addAll(checkWritingPermissionsAndMuleStopped(muleHome));
    return messages;
  }

  @Override
  public boolean getConsentForOverwritingBackup(boolean force) throws IOException {
    // Force short-circuits, so no prompt is shown. The false passed as the prompt's own force
    // makes it really ask.
    return force || userInteractionService.confirmAction("overwrite backup", "Could backup be overwritten?", false);
  }

  @Override
  public List<String> checkBackupExistence(Path muleHome) throws IOException {
    List<String> messages = new ArrayList<>();
    if (!backupService.readBackupDescriptor(muleHome).isPresent()) {
      messages.add(String.format("Backup does not exist for Mule Runtime distribution: [%s]", muleHome));
    }
    return messages;
  }

  private List<String> checkWritingPermissionsAndMuleStopped(Path muleHome) throws IOException {
    List<String> messages = new ArrayList<>();
    try {
      // An IOException from the access check becomes a message carrying its text, so the report
      // goes on to the next check.
      fileSystemService.checkWritingAccess(muleHome, PathDefinitionUtils.getAllDefinedPaths());
    } catch (IOException e) {
      messages.add(String.format("Writing permissions are missing under Mule Runtime distribution [%s]: %s", muleHome,
                                 e.getMessage()));
    }
    try {
      // Only IllegalStateException is read as "Mule is running"; an IOException from this call
      // propagates to the caller.
      muleStatusService.checkStopped(muleHome);
    } catch (IllegalStateException e) {
      messages.add("Mule Runtime should be stopped.");
    }
    return messages;
  }
}

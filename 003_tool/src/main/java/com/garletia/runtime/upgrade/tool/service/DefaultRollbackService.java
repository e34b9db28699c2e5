/*
 * Restores a distribution from its backup in a fixed order. The order is: directory check,
 * rollback preconditions, cluster-mode check, then a best-effort descriptor comparison whose
 * failure only logs a warning. After that come user confirmation unless forced, copying the
 * backed-up files over the distribution, and finally removing the upgrade folder if it is empty.
 * Each step before the copy can stop the process before any file is touched. The dry-run flag is
 * passed to the copy and to the folder removal.
 */
package com.garletia.runtime.upgrade.tool.service;

import com.garletia.runtime.upgrade.tool.domain.CommandOptions;
import com.garletia.runtime.upgrade.tool.domain.enums.FileToBeExcluded;
import com.garletia.runtime.upgrade.tool.service.api.BackupService;
import com.garletia.runtime.upgrade.tool.service.api.DescriptorService;
import com.garletia.runtime.upgrade.tool.service.api.FileSystemService;
import com.garletia.runtime.upgrade.tool.service.api.MuleDistroService;
import com.garletia.runtime.upgrade.tool.service.api.PreconditionsValidatorService;
import com.garletia.runtime.upgrade.tool.service.api.RollbackService;
import com.garletia.runtime.upgrade.tool.service.api.UpgradeConfigService;
import com.garletia.runtime.upgrade.tool.service.api.UserInteractionService;
import com.garletia.runtime.upgrade.tool.service.utils.PathDefinitionUtils;

import java.io.IOException;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DefaultRollbackService implements RollbackService {

  public static final String USER_REJECTED_TO_PROCEED_WITH_THE_ROLLBACK_PROCESS_MESSAGE =
      "User has rejected to proceed with the rollback process";
  private static final Logger LOGGER = LoggerFactory.getLogger(DefaultRollbackService.class);

  @Autowired
  private MuleDistroService muleDistroService;

  @Autowired
  private PreconditionsValidatorService preconditionsValidatorService;

  @Autowired
  private UpgradeConfigService upgradeConfigService;

  @Autowired
  private FileSystemService fileSystemService;

  @Autowired
  private UserInteractionService userInteractionService;


  @Autowired
  private DescriptorService descriptorService;

  @Autowired
  private BackupService backupService;

  @Override
  public void rollback(Path muleDistroLocation, CommandOptions commandOptions) throws IOException {
    LOGGER.info("Preparing rollback process...");
    // Directory validation comes first so the later checks always receive a directory.
    fileSystemService.checkIsADirectory(muleDistroLocation);

    // Throws `IllegalStateException` when any rollback precondition fails, before any prompt or
    // copy.
    preconditionsValidatorService.checkRollbackReadiness(muleDistroLocation);
    // Runs before the prompt and the copy, so anything this call throws stops the rollback with
    // the distribution untouched.
    muleDistroService.checkClusterModeIsActive(muleDistroLocation);

    // Every exception from the comparison is caught, runtime ones included; only its message is
    // logged, and the rollback continues.
    try {
      descriptorService.compareMuleDistros(muleDistroLocation);
    } catch (Exception e) {
      LOGGER.warn("Failed while comparing specified version with the backup. Will continue with the upgrade process.\n\tError message: {}",
                  e.getMessage());
    }

    // The prompt comes after the comparison, so any mismatch warning is already logged when the
    // user decides.
    requestUsersConfirmation(commandOptions.isForce());

    try {
      LOGGER.info("Rolling back the Mule Runtime distribution.");
      copyBackFiles(muleDistroLocation, commandOptions.isDryRun());

      LOGGER.info("Rollback process finished successfully.");
      // The directory-name warning is checked only after a successful copy and is purely
      // informational.
      if (muleDistroService.checkMisleadingMuleDirName(muleDistroLocation)) {
        LOGGER.warn("A version in your MULE_HOME directory name was detected: {}, beware it may not match the current installed version inside the directory.",
                    muleDistroLocation);
      }
    } catch (IOException e) {
      // Copy failures are rethrown with retry guidance, and the original exception is kept as the
      // cause.
      throw new IOException("Failed to copy back files from the backup. Consider re-trying the operation after having solved the underlying failure condition, if any",
                            e);
    }

    // Runs outside the try block, so it is reached only after a successful copy, and its own
    // `IOException` propagates without the guidance wrapper.
    fileSystemService.deleteUpgradeFolderIfEmpty(muleDistroLocation, commandOptions.isDryRun());
  }

  private void requestUsersConfirmation(boolean force) throws IOException {
    // With `force` set, `&&` short-circuits and `confirmAction` is never called; a refusal throws
    // `IllegalStateException`.
    if (!force && !userInteractionService.confirmAction("rollback upgrade", "Do you want to proceed with the rollback?", false)) {
      throw new IllegalStateException(USER_REJECTED_TO_PROCEED_WITH_THE_ROLLBACK_PROCESS_MESSAGE);
    }
  }

  /**
   * Copies only the defined paths from the backup directory back into the distribution and skips
   * everything listed in `FileToBeExcluded`.
   */
  protected void copyBackFiles(Path distroLocation, boolean isDryRunMode) throws IOException {
    Path backupFolder = backupService.getBackupDestDir(distroLocation);
    LOGGER.debug("Copying backed up files from [{}] to [{}]...", backupFolder, distroLocation);

    fileSystemService.copyFiles(backupFolder, distroLocation, PathDefinitionUtils.getAllDefinedPaths(),
                                FileToBeExcluded.getAllPaths(), isDryRunMode);
  }
}

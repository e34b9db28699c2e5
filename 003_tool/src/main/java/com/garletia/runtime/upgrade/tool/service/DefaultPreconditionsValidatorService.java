/*
 * Decides whether an upgrade or a rollback may proceed. `checkUpgradeReadiness` first evaluates
 * seven checks into an `EnumMap`; most of them log their own failure and return false rather than
 * throwing, so every failing check is reported before a single `IllegalStateException`. Only when
 * all of them pass does it collect consent to overwrite an existing backup and to remove applied
 * patches. Each consent prints details first, and `force` skips the prompt.
 * `checkRollbackReadiness` follows the same pattern for backup existence, backup integrity, write
 * access and stopped state. The checks delegate to the file system, status, backup, patch and
 * config-file services.
 */
package com.garletia.runtime.upgrade.tool.service;

import com.garletia.runtime.upgrade.tool.domain.BackupDescriptor;
import com.garletia.runtime.upgrade.tool.domain.MuleDistribution;
import com.garletia.runtime.upgrade.tool.domain.SemVer;
import com.garletia.runtime.upgrade.tool.domain.enums.RollbackPreconditions;
import com.garletia.runtime.upgrade.tool.domain.enums.UpgradePreconditions;
import com.garletia.runtime.upgrade.tool.service.api.BackupService;
import com.garletia.runtime.upgrade.tool.service.api.ConfigFilesService;
import com.garletia.runtime.upgrade.tool.service.api.DistroPatchService;
import com.garletia.runtime.upgrade.tool.service.api.FileSystemService;
import com.garletia.runtime.upgrade.tool.service.api.MuleDistroService;
import com.garletia.runtime.upgrade.tool.service.api.MuleStatusService;
import com.garletia.runtime.upgrade.tool.service.api.PreconditionsValidatorService;
import com.garletia.runtime.upgrade.tool.service.api.UserInteractionService;
import com.garletia.runtime.upgrade.tool.service.utils.PathDefinitionUtils;
import com.garletia.runtime.upgrade.tool.utils.ClassLoaderService;
import com.garletia.runtime.upgrade.tool.utils.PrettyPrintingFormatter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DefaultPreconditionsValidatorService implements PreconditionsValidatorService {

  private static final Logger LOGGER = LoggerFactory.getLogger(DefaultPreconditionsValidatorService.class);

  public static final String NOT_ALL_PRECONDITIONS_WERE_MET_PREFIX = "Not all preconditions are met";
  public static final String UPGRADE_EXCEPTION_MESSAGE_NOT_ALL_PRECONDITIONS_WERE_MET =
      "Not all preconditions are met to perform the upgrade. Review the log for details.";
  public static final String ROLLBACK_EXCEPTION_MESSAGE_NOT_ALL_PRECONDITIONS_WERE_MET =
      "Not all preconditions are met to perform the rollback. Review the log for details.";
  public static final String CONFIG_FILES_CONFLICTS_WERE_FOUND_PREFIX = "Config Files conflicts were found";
  public static final String UPGRADE_EXCEPTION_MESSAGE_USER_DISAGREE = "User interruption, finishing execution.";
  /**
   * The message states the same 4.1.5 floor that `checkMuleUpgradeIsSupported` parses, so the two
   * must be changed together.
   */
  public static final String UNSUPPORTED_MULE_VERSION_FOR_UPGRADE_MESSAGE =
      "Your Mule version is not supported for an upgrade, you need a version equal or superior to 4.1.5.";

  @Autowired
  private BackupService backupService;

  @Autowired
  private FileSystemService fileSystemService;

  @Autowired
  private MuleStatusService statusService;

  @Autowired
  private UserInteractionService userInteractionService;

  @Autowired
  private DistroPatchService patchService;

  @Autowired
  private MuleDistroService muleDistroService;

  @Autowired
  private ClassLoaderService classLoaderService;

  @Autowired
  private ConfigFilesService configFilesService;

  @Override
  public void checkUpgradeReadiness(MuleDistribution oldMule, MuleDistribution newMule, boolean force, boolean isDryRun)
      throws IOException {
    LOGGER.debug("Validating if all preconditions to proceed with the upgrade are met...");

    // Every value of false marks a failed check. The map is only read for the presence of false,
    // so insertion order does not matter.
    Map<UpgradePreconditions, Boolean> preconditionsMet = new EnumMap<>(UpgradePreconditions.class);
    Map<UpgradePreconditions, Boolean> consentPreconditionsMet = new EnumMap<>(UpgradePreconditions.class);

    // All seven checks run eagerly, even after an earlier one fails, so the log lists every
    // problem in one pass. `isMuleStopped` and the config conflict check can still throw
    // `IOException` and abort early.
    preconditionsMet.put(UpgradePreconditions.OLD_AND_NEW_MULE_VERSIONS_ARE_SUPPORTED,
                         checkMuleUpgradeIsSupported(oldMule.getVersion(), newMule.getVersion()));
    preconditionsMet.put(UpgradePreconditions.NEW_MULE_IS_NEWER,
                         checkNewMuleIsNewer(oldMule.getVersion(), newMule.getVersion()));
    preconditionsMet.put(UpgradePreconditions.OLD_MULE_WRITING_PERMISSIONS, checkWritingPermissions(oldMule.getLocation()));
    preconditionsMet.put(UpgradePreconditions.NEW_MULE_READING_PERMISSIONS, checkReadingPermissions(newMule.getLocation()));
    preconditionsMet.put(UpgradePreconditions.FILE_SYSTEM_SPACE,
                         checkEnoughUsableSpace(oldMule.getLocation(), newMule.getLocation()));
    preconditionsMet.put(UpgradePreconditions.OLD_MULE_NOT_RUNNING, isMuleStopped(oldMule.getLocation()));
    preconditionsMet.put(UpgradePreconditions.CONFIG_FILES_CONFLICTS,
                         checkConflictsInConfigFiles(oldMule.getLocation(), newMule.getLocation(), isDryRun));

    // A single false among the results aborts with the generic message; the details are already in
    // the log.
    if (preconditionsMet.values().contains(false)) {
      throw new IllegalStateException(UPGRADE_EXCEPTION_MESSAGE_NOT_ALL_PRECONDITIONS_WERE_MET);
    }

    // Consent is requested only after every technical check passed, so the user is not prompted
    // for an upgrade that cannot run.
    consentPreconditionsMet.put(UpgradePreconditions.CONSENT_TO_OVERWRITE_BACKUP,
                                getConsentForOverwritingBackup(oldMule.getLocation(), force));
    // Both consents are gathered before the check below, so the user is asked about patches even
    // after refusing to overwrite the backup.
    consentPreconditionsMet.put(UpgradePreconditions.CONSENT_TO_REMOVE_APPLIED_PATCHES,
                                getConsentForRemovingAppliedPatches(oldMule.getLocation(), force));
    if (consentPreconditionsMet.values().contains(false)) {
      throw new IllegalStateException(UPGRADE_EXCEPTION_MESSAGE_USER_DISAGREE);
    }
  }

  /**
   * A result of zero also fails, so upgrading 4.4.0 to 4.4.0 is rejected, as is any downgrade.
   */
  private boolean checkNewMuleIsNewer(SemVer oldDistro, SemVer newDistro) {
    if (oldDistro.compareTo(newDistro) >= 0) {
      LOGGER.error("Version of new Mule distribution {} should be newer than old Mule distribution: {}", newDistro, oldDistro);
      return false;
    }
    return true;
  }

  @Override
  public void checkRollbackReadiness(Path muleDistroLocation) throws IOException {
    LOGGER.debug("Validating if all preconditions to proceed with the rollback are met...");

    Map<RollbackPreconditions, Boolean> preconditionsMet = new EnumMap<>(RollbackPreconditions.class);

    // All four rollback checks run. Integrity is checked even when no backup exists, and its
    // result in that case depends on `BackupService`.
    preconditionsMet.put(RollbackPreconditions.BACKUP, checkBackupExistence(muleDistroLocation));
    preconditionsMet.put(RollbackPreconditions.BACKUP_INTEGRITY, checkBackupIntegrity(muleDistroLocation));
    preconditionsMet.put(RollbackPreconditions.WRITING_PERMISSIONS, checkWritingPermissions(muleDistroLocation));
    // Only a running state becomes false here. A missing status script raises `IOException`, which
    // propagates instead.
    preconditionsMet.put(RollbackPreconditions.MULE_NOT_RUNNING, isMuleStopped(muleDistroLocation));

    if (preconditionsMet.values().contains(false)) {
      throw new IllegalStateException(ROLLBACK_EXCEPTION_MESSAGE_NOT_ALL_PRECONDITIONS_WERE_MET);
    }
  }

  /**
   * Returns true at once when there is no backup descriptor, because nothing would be overwritten.
   * Otherwise it logs the descriptor and returns true when forced, or the user's answer from
   * `confirmAction`.
   */
  @Override
  public boolean getConsentForOverwritingBackup(Path distroLocation, boolean force) throws IOException {
    Optional<BackupDescriptor> backupDescriptor = backupService.readBackupDescriptor(distroLocation);
    if (!backupDescriptor.isPresent()) {
      LOGGER.debug("No existent backup found for Mule Runtime distribution: [{}]", distroLocation);
      return true;
    } else {
      LOGGER.info("Backup found for Mule Runtime distribution: [{}]", distroLocation);
    }

    String backupDescriptorPrettyFormatted =
        String.format("%n%s", PrettyPrintingFormatter.formatBackupDescriptor(backupDescriptor.get()));
    LOGGER.info(backupDescriptorPrettyFormatted);

    if (force) {
      LOGGER.debug("Consent to overwrite backup is set through force parameter.");
      return true;
    }
    return userInteractionService.confirmAction("overwrite backup", "Could backup be overwritten?", false);
  }

  /**
   * Follows the same flow as backup consent. No applied patches means implicit consent; otherwise
   * the list is logged, and `force` or the user's answer decides.
   */
  private boolean getConsentForRemovingAppliedPatches(Path distroLocation, boolean force) throws IOException {
    List<File> appliedPatches = patchService.getAppliedPatches(distroLocation);
    if (appliedPatches.isEmpty()) {
      LOGGER.debug("No applied patches found for Mule Runtime distribution: [{}]", distroLocation);
      return true;
    } else {
      LOGGER.info("Applied patches found for Mule Runtime distribution: [{}]", distroLocation);
    }

    String appliedPatchesListPrettyFormatted =
        String.format("%n%s", PrettyPrintingFormatter.formatAppliedPatches(appliedPatches));

    LOGGER.info(appliedPatchesListPrettyFormatted);

    if (force) {
      LOGGER.debug("Consent to remove applied patches is set through force parameter.");
      return true;
    }
    return userInteractionService.confirmAction("remove patches", "Could patched be removed?", false);
  }

  /**
   * Absence is logged at error level because a rollback cannot proceed without a backup. The
   * descriptor is printed only at debug level when it is found.
   */
  public boolean checkBackupExistence(Path muleDistroLocation) throws IOException {
    Optional<BackupDescriptor> backupDescriptor = backupService.readBackupDescriptor(muleDistroLocation);

    if (!backupDescriptor.isPresent()) {
      LOGGER.error("Backup does not exist for Mule Runtime distribution: [{}]", muleDistroLocation);
    } else {
      LOGGER.debug("Backup found for Mule Runtime distribution: [{}]", muleDistroLocation);
      String backUpDescriptorPrettyFormatted =
          String.format("%n%s", PrettyPrintingFormatter.formatBackupDescriptor(backupDescriptor.get()));
      LOGGER.debug(backUpDescriptorPrettyFormatted);
    }

    return backupDescriptor.isPresent();
  }

  /**
   * Returns an empty list when the integrity check passes; otherwise it returns the single message
   * built below.
   */
  public List<String> checkBackupIntegrityAndGetErrorMessage(Path muleDistroLocation) throws IOException {
    if (!backupService.checkIntegrity(muleDistroLocation)) {
      return getBackupIntegrityErrorMessages(muleDistroLocation);
    }
    return new LinkedList<>();
  }

  /**
   * Always returns exactly one message that names the distribution. `checkBackupIntegrity` logs it
   * and `checkBackupIntegrityAndGetErrorMessage` returns it.
   */
  public List<String> getBackupIntegrityErrorMessages(Path muleDistroLocation) {
    List<String> errorMessages = new ArrayList<>();
    String backupErrorMessage = String.format("Backup integrity check wasn't successful for Mule Runtime distribution: [%s]",
                                              muleDistroLocation);
    errorMessages.add(backupErrorMessage);
    return errorMessages;
  }

  /**
   * Calls `BackupService.checkIntegrity` once and turns a failed check into error log lines and a
   * false result.
   */
  public boolean checkBackupIntegrity(Path muleDistroLocation) throws IOException {
    if (backupService.checkIntegrity(muleDistroLocation)) {
      LOGGER.debug("Backup integrity check was successful for Mule Runtime distribution: [{}]", muleDistroLocation);
      return true;
    } else {
      getBackupIntegrityErrorMessages(muleDistroLocation).stream().forEachOrdered(LOGGER::error);
      return false;
    }
  }

  public boolean checkMuleUpgradeIsSupported(SemVer currentMule, SemVer newMule) {
    // Both versions must be at least 4.1.5. For example, 4.1.5→4.2.0 passes, while 4.1.4→4.3.0
    // fails because the current version is below the floor.
    SemVer lowestSupportedVersion = SemVer.valueOf("4.1.5");
    if (currentMule.compareTo(lowestSupportedVersion) >= 0 && newMule.compareTo(lowestSupportedVersion) >= 0) {
      return true;
    }
    LOGGER.error(UNSUPPORTED_MULE_VERSION_FOR_UPGRADE_MESSAGE);
    return false;
  }

  /**
   * `FileSystemService` signals missing write access with `IOException` over the paths from
   * `PathDefinitionUtils`; this method turns that into false and logs the cause.
   */
  private boolean checkWritingPermissions(Path muleDistroLocation) {
    try {
      fileSystemService.checkWritingAccess(muleDistroLocation, PathDefinitionUtils.getAllDefinedPaths());
      LOGGER.debug("Writing permissions found for all expected paths within the Mule distribution [{}]", muleDistroLocation);

      return true;
    } catch (IOException e) {
      LOGGER.error(String.format("Error validating required writing permissions under Mule distribution [%s]", muleDistroLocation),
                   e);
      return false;
    }
  }

  /**
   * The space check receives both distributions and the defined paths. The exception's cause is
   * not logged, only a fixed message.
   */
  private boolean checkEnoughUsableSpace(Path oldMule, Path newMule) {
    try {
      fileSystemService.checkEnoughUsableSpace(oldMule, newMule, PathDefinitionUtils.getAllDefinedPaths());
      LOGGER.debug("There's enough disk space for performing the upgrade.");

      return true;
    } catch (IOException e) {
      LOGGER.error("There's not enough disk space for performing the upgrade.");
      return false;
    }
  }

  private boolean checkReadingPermissions(Path muleDistroLocation) {
    try {
      fileSystemService.checkReadingAccess(muleDistroLocation, PathDefinitionUtils.getAllDefinedPaths());
      LOGGER.debug("Reading permissions found for all expected paths within the Mule distribution [{}]", muleDistroLocation);

      return true;
    } catch (IOException e) {
      LOGGER.error(String.format("Error validating required reading permissions under Mule distribution [%s]", muleDistroLocation),
                   e);
      return false;
    }
  }

  /**
   * `checkStopped` reports a running runtime as `IllegalStateException`, which becomes false. Any
   * `IOException`, such as a missing script, is not caught and aborts the whole readiness check.
   */
  private boolean isMuleStopped(Path muleDistroLocation) throws IOException {
    try {
      statusService.checkStopped(muleDistroLocation);
    } catch (IllegalStateException e) {
      LOGGER.error("Mule Runtime should be stopped.");
      return false;
    }

    LOGGER.debug("Mule Distribution located at [{}] is stopped.", muleDistroLocation);
    return true;
  }

  /**
   * A true result from `checkConflicts` means no conflicts; the dry-run flag is passed through to
   * it unchanged.
   */
  private boolean checkConflictsInConfigFiles(Path oldMule, Path newMule, boolean isDryRunMode) throws IOException {
    if (configFilesService.checkConflicts(oldMule, newMule, isDryRunMode)) {
      LOGGER.debug("Config Files conflicts check was successful for Mule Runtime distributions: [{}] and [{}]", oldMule, newMule);
      return true;
    } else {
      String docsPage = configFilesService.getSolveConflictsDocsPage();
      // On conflicts, the log gives the to-review and ready folders relative to the old
      // distribution root, plus the docs page, so the user can resolve the conflicts and rerun the
      // upgrade.
      LOGGER.error("Config Files conflicts were found for Mule Runtime distributions: [{}] and [{}]."
          + " Check the files located at [{}] and after review each file move them to the [{}] folder."
          + " Finally run the upgrade command again. For more details please go to the docs page '{}'",
                   oldMule, newMule, oldMule.relativize(configFilesService.getToReviewFolderInDistro(oldMule)),
                   oldMule.relativize(configFilesService.getReadyFolderInDistro(oldMule)), docsPage);
      return false;
    }
  }

}

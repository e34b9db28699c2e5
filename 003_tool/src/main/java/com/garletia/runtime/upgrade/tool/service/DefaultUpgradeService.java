/*
 * Upgrades a distribution in place. It loads both distributions, requires both file descriptors
 * and validates readiness. Then, unless this is a dry run, it backs up the old distribution,
 * removes its applied patches and listed files, copies the new distribution's listed files over it
 * and writes the final config files. Every file operation receives the dry-run flag, so a dry run
 * goes through the same steps; only the final tool folder cleanup ignores the flag. The order
 * matters: checks come first, then the backup, then deletion, then copying, so no distribution
 * file is deleted before its backup is written.
 */
package com.garletia.runtime.upgrade.tool.service;

import com.garletia.runtime.upgrade.tool.domain.CommandOptions;
import com.garletia.runtime.upgrade.tool.domain.MuleDistribution;
import com.garletia.runtime.upgrade.tool.service.api.BackupService;
import com.garletia.runtime.upgrade.tool.service.api.ConfigFilesService;
import com.garletia.runtime.upgrade.tool.service.api.DescriptorService;
import com.garletia.runtime.upgrade.tool.service.api.DistroPatchService;
import com.garletia.runtime.upgrade.tool.service.api.FileSystemService;
import com.garletia.runtime.upgrade.tool.service.api.MuleDistroService;
import com.garletia.runtime.upgrade.tool.service.api.PreconditionsValidatorService;
import com.garletia.runtime.upgrade.tool.service.api.UpgradeService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Runs in the caller's thread and throws on the first failed step; nothing done before the failure
 * is undone here.
 */
@Service
public class DefaultUpgradeService implements UpgradeService {

  private static final Logger LOGGER = LoggerFactory.getLogger(DefaultUpgradeService.class);

  @Autowired
  private MuleDistroService muleDistroService;

  @Autowired
  private PreconditionsValidatorService preconditionsValidatorService;

  @Autowired
  private DescriptorService descriptorService;

  @Autowired
  private BackupService backupService;

  @Autowired
  private DistroPatchService distroPatchService;

  @Autowired
  private FileSystemService fileSystemService;

  @Autowired
  private ConfigFilesService configFilesService;

  @Override
  public void upgrade(Path oldMuleDistroLocation, Path newMuleDistroLocation, CommandOptions commandOptions)
      throws IOException {
    LOGGER.info("Preparing upgrade process...");
    boolean isDryRun = commandOptions.isDryRun();
    MuleDistribution oldMule = muleDistroService.initMuleDistro(oldMuleDistroLocation);
    MuleDistribution newMule = muleDistroService.initMuleDistro(newMuleDistroLocation);
    if (!muleDistroService.checkFilesDescriptorsExistencesInsideBothDistributions(oldMuleDistroLocation,
                                                                                   newMuleDistroLocation)) {
      // Fails before any validation or change when either distribution lacks its file descriptor.
      throw new FileNotFoundException("The file descriptor was not found for both Mule Runtime distributions.");
    }

    // Readiness and cluster-mode checks run before the backup, so a failure here leaves the
    // distribution's files untouched.
    preconditionsValidatorService.checkUpgradeReadiness(oldMule, newMule, commandOptions.isForce(), isDryRun);
    muleDistroService.checkClusterModeIsActive(oldMuleDistroLocation);

    try {
      // A failed comparison is only logged as a warning, and the upgrade continues whatever the
      // comparison found.
      descriptorService.compareMuleDistros(oldMuleDistroLocation);
    } catch (Exception e) {
      LOGGER.warn("Failed while comparing the current distribution with its file descriptor. Will continue with the upgrade process.\n\tError message: {}",
                  e.getMessage());
    }

    // Both lists are read from the distributions before any of their files is changed.
    List<String> oldMuleFiles = descriptorService.getFilesNamesList(oldMuleDistroLocation);
    List<String> newMuleFiles = descriptorService.getFilesNamesList(newMuleDistroLocation);

    if (!isDryRun) {
      // Skipped in a dry run. Otherwise the data partition is left out and the backup folder is
      // created before copying.
      backupService.create(oldMule, false, true);
    }

    LOGGER.info("Upgrading the Mule Runtime distribution from version {} to {}.", oldMule.getVersion(), newMule.getVersion());
    // Applied patches are gathered as path strings and deleted through the same call used for the
    // old distribution's file list.
    List<String> appliedPatches = distroPatchService.getAppliedPatchesWithRelativePaths(oldMuleDistroLocation).stream()
        .map(File::getPath).collect(Collectors.toList());
    fileSystemService.deleteFilesInsideADistro(oldMuleDistroLocation, appliedPatches, isDryRun);
    fileSystemService.deleteFilesInsideADistro(oldMuleDistroLocation, oldMuleFiles, isDryRun);
    // Runs after the old listed files are deleted, so files that the new version no longer lists
    // are not carried over.
    fileSystemService.copyFilesInsideADistro(newMuleDistroLocation, oldMuleDistroLocation, newMuleFiles, isDryRun);
    configFilesService.copyFinalConfigFiles(oldMuleDistroLocation, isDryRun);

    // The comparison of the distributions leaves the upgrade tool folder behind even in a dry run.
    fileSystemService.deleteUpgradeFolderIfEmpty(oldMuleDistroLocation, false);

    LOGGER.info("Upgrade process finished successfully.");
    // The directory-name warning comes after success is logged and does not change the outcome.
    if (muleDistroService.checkMisleadingMuleDirName(oldMuleDistroLocation)) {
      LOGGER.warn("A version in your MULE_HOME directory name was detected: {}, beware it may not match the current installed version inside the directory.",
                  oldMuleDistroLocation);
    }
  }
}

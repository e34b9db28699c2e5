/*
 * Keeps one backup of a distribution inside the distribution itself, under the upgrade tool
 * folder. Create copies the defined paths into the backup folder and then writes a YAML descriptor
 * with the source home, version, time and file entries. readBackupDescriptor and checkIntegrity
 * read that descriptor back. Folder and file names come from UpgradeConfigService, so both
 * locations are derived from muleHome on each call rather than stored. The descriptor's presence
 * is what marks a backup as existing: without it, a backup folder is treated as absent.
 */
package com.garletia.runtime.upgrade.tool.service;

import com.garletia.runtime.upgrade.tool.domain.BackupDescriptor;
import com.garletia.runtime.upgrade.tool.domain.MuleDistribution;
import com.garletia.runtime.upgrade.tool.domain.enums.FileToBeExcluded;
import com.garletia.runtime.upgrade.tool.service.api.BackupService;
import com.garletia.runtime.upgrade.tool.service.api.DescriptorService;
import com.garletia.runtime.upgrade.tool.service.api.FileSystemService;
import com.garletia.runtime.upgrade.tool.service.api.UpgradeConfigService;
import com.garletia.runtime.upgrade.tool.service.api.YamlService;
import com.garletia.runtime.upgrade.tool.service.utils.PathDefinitionUtils;
import com.garletia.runtime.upgrade.tool.utils.PrettyPrintingFormatter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.Optional;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Default implementation of {@link BackupService}: the backup and its descriptor are kept in the upgrade tool folder
 * inside the Mule Runtime distribution.
 */
@Service
public class DefaultBackupService implements BackupService {

  private static final Logger LOGGER = LoggerFactory.getLogger(DefaultBackupService.class);

  @Autowired
  private UpgradeConfigService upgradeConfigService;

  @Autowired
  private FileSystemService fileSystemService;

  @Autowired
  private DescriptorService descriptorService;

  @Autowired
  private YamlService yamlService;

  /**
   * {@inheritDoc}
   *
   * @param muleHome the Mule Runtime distribution whose backup descriptor is read.
   */
  @Override
  public Optional<BackupDescriptor> readBackupDescriptor(Path muleHome) throws IOException {
    File backupDescriptorFile = getBackupDescriptorPath(muleHome).toFile();
    // A missing descriptor gives an empty result rather than an exception, and the status checks
    // read that as "no backup".
    if (!backupDescriptorFile.exists()) {
      return Optional.empty();
    }
    return Optional.of(yamlService.readValue(backupDescriptorFile, BackupDescriptor.class));
  }

  @Override
  public void create(MuleDistribution sourceDistro, boolean includeDataPartition, boolean createBackupParentDirectory)
      throws IOException {
    Path muleHome = sourceDistro.getLocation();
    Path backupDir = getBackupDestDir(muleHome);
    LOGGER.info("Creating backup of the Mule Runtime distribution at [{}]...", backupDir);

    // The old descriptor is removed first and the new one is written last. A failure mid-copy
    // therefore leaves no descriptor, and the half-made backup reads as absent.
    Files.deleteIfExists(getBackupDescriptorPath(muleHome));
    FileUtils.deleteDirectory(backupDir.toFile());
    // When false, the folder deleted above is not recreated here before copying.
    if (createBackupParentDirectory) {
      Files.createDirectories(backupDir);
    }
    // Only the paths from PathDefinitionUtils are copied, and files listed in FileToBeExcluded,
    // such as conf/.lic-mule, are skipped.
    fileSystemService.copyFiles(muleHome, backupDir, PathDefinitionUtils.getAllDefinedPaths(),
                                FileToBeExcluded.getAllPaths(), false);

    // Entries are computed from the copied backup, not from the source, so integrity later
    // compares the backup with itself as written. The time drops nanoseconds, so the stored text
    // has no fraction of a second.
    BackupDescriptor backupDescriptor = new BackupDescriptor(muleHome.toString(), sourceDistro.getVersion().toString(),
                                                             LocalDateTime.now().withNano(0).toString(),
                                                             descriptorService.getEntriesInPath(backupDir));
    yamlService.writeValueToFile(getBackupDescriptorPath(muleHome).toFile(), backupDescriptor);
  }

  @Override
  public void printBackUpDescriptor(Optional<BackupDescriptor> backupDescriptor) {
    if (backupDescriptor.isPresent()) {
      LOGGER.info(PrettyPrintingFormatter.formatBackupDescriptor(backupDescriptor.get()));
    } else {
      LOGGER.info("No backup found.");
    }
  }

  /**
   * {@inheritDoc}
   *
   * @param muleHome the Mule Runtime distribution whose backup is checked.
   * @return true if the backup holds exactly the files listed in its descriptor.
   */
  @Override
  public boolean checkIntegrity(Path muleHome) throws IOException {
    // With no descriptor the result is false, the same as a mismatch.
    Optional<BackupDescriptor> backupDescriptor = readBackupDescriptor(muleHome);
    return backupDescriptor.isPresent()
        && descriptorService.checkIntegrity(backupDescriptor.get().getEntries(), getBackupDestDir(muleHome));
  }

  @Override
  public Path getBackupDestDir(Path muleHome) {
    // For example, with tool folder "T" and backup folder "B", the home /opt/mule gives
    // /opt/mule/T/B.
    return muleHome.resolve(upgradeConfigService.getUpgradeToolFolderName()).resolve(upgradeConfigService.getBackupFolderName());
  }

  /**
   * The descriptor sits beside the backup folder, not inside it. Deleting the backup folder in
   * create therefore leaves it alone, and getEntriesInPath does not list the descriptor itself.
   */
  private Path getBackupDescriptorPath(Path muleHome) {
    return muleHome.resolve(upgradeConfigService.getUpgradeToolFolderName())
        .resolve(upgradeConfigService.getBackupDescriptorFileName());
  }
}

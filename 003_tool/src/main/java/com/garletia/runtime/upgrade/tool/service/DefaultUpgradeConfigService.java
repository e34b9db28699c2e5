/*
 * Exposes names and documentation references read once from Spring properties under upgrade-tool;
 * each getter returns the injected value unchanged. None of the placeholders has a default, so a
 * missing property makes context startup fail.
 */
package com.garletia.runtime.upgrade.tool.service;

import com.garletia.runtime.upgrade.tool.service.api.UpgradeConfigService;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Default implementation of {@link UpgradeConfigService}: the values are set in the application properties.
 */
@Service
public class DefaultUpgradeConfigService implements UpgradeConfigService {

  @Value("${upgrade-tool.folder-name}")
  private String upgradeToolFolderName;

  @Value("${upgrade-tool.config-files.resolved-conflicts-folder-name}")
  private String configFilesResolvedConflictsFolderName;

  /**
   * The backup service resolves this folder and the descriptor file name under the upgrade tool
   * folder. Changing either moves where existing backups are looked for, and older backups would
   * then read as absent.
   */
  @Value("${upgrade-tool.backup.folder-name}")
  private String backupFolderName;

  @Value("${upgrade-tool.backup.descriptor-file-name}")
  private String backupDescriptorFileName;

  @Value("${upgrade-tool.docs.page}")
  private String docsPage;

  @Value("${upgrade-tool.docs.solve-config-conflicts-section}")
  private String docsSolveConfigConflictsSection;

  @Override
  public String getUpgradeToolFolderName() {
    return upgradeToolFolderName;
  }

  @Override
  public String getConfigFilesResolvedConflictsFolderName() {
    return configFilesResolvedConflictsFolderName;
  }

  @Override
  public String getBackupFolderName() {
    return backupFolderName;
  }

  @Override
  public String getBackupDescriptorFileName() {
    return backupDescriptorFileName;
  }

  @Override
  public String getDocsPage() {
    return docsPage;
  }

  @Override
  public String getDocsSolveConfigConflictsSection() {
    return docsSolveConfigConflictsSection;
  }
}

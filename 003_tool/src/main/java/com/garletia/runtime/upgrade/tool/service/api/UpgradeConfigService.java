/*
 * Supplies the folder and file names the tool uses, plus references to its documentation pages.
 */
package com.garletia.runtime.upgrade.tool.service.api;

public interface UpgradeConfigService {

  String getUpgradeToolFolderName();

  String getConfigFilesResolvedConflictsFolderName();

  String getBackupFolderName();

  String getBackupDescriptorFileName();

  String getDocsPage();

  String getDocsSolveConfigConflictsSection();
}

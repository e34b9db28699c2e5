package com.garletia.runtime.upgrade.tool.domain.enums;

/**
 * All possible preconditions that need to be satisfied for performing an upgrade.
 */
public enum UpgradePreconditions {

  /**
   * Keys of the result map built in checkUpgradeReadiness; any key mapped to false blocks the
   * upgrade.
   */
  NEW_MULE_IS_NEWER, OLD_MULE_WRITING_PERMISSIONS, NEW_MULE_READING_PERMISSIONS, OLD_MULE_NOT_RUNNING,
  FILE_SYSTEM_SPACE, CONSENT_TO_OVERWRITE_BACKUP, CONSENT_TO_REMOVE_APPLIED_PATCHES,
  OLD_AND_NEW_MULE_VERSIONS_ARE_SUPPORTED, CONFIG_FILES_CONFLICTS
}

package com.garletia.runtime.upgrade.tool.domain.enums;

/**
 * All possible preconditions that need to be satisfied for performing a rollback.
 */
public enum RollbackPreconditions {

  /**
   * Keys of the result map built in checkRollbackReadiness; any key mapped to false blocks the
   * rollback.
   */
  BACKUP, BACKUP_INTEGRITY, WRITING_PERMISSIONS, MULE_NOT_RUNNING
}

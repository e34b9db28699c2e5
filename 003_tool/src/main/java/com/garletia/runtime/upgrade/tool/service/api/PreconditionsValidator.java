package com.garletia.runtime.upgrade.tool.service.api;

import com.garletia.runtime.upgrade.tool.domain.MuleDistribution;

import java.io.IOException;
import java.nio.file.Path;

/**
 * Validates that all preconditions required for performing the upgrade or rollback tasks are met.
 */
public interface PreconditionsValidator {

  /**
   * Validates that all the preconditions required for upgrading an old Mule Runtime distribution with a newer are met.
   * <p>
   * If an invalid condition is found, the reason should be logged.
   *
   * @param oldMule old Mule Runtime distribution
   * @param newMule new Mule Runtime distribution
   * @param force   determines if the user consent should be forced
   * @throws IOException In case of not being able to check the precondition validity due to filesystem errors
   */
  void checkUpgradeReadiness(MuleDistribution oldMule, MuleDistribution newMule, boolean force) throws IOException;

  /**
   * Validates that all the preconditions required for rolling back a Mule Runtime distribution are met.
   * <p>
   * If an invalid condition is found, the reason should be logged.
   *
   * @param muleDistroLocation Mule Runtime distribution
   * @throws IOException In case of not being able to check the precondition validity due to filesystem errors
   */
  void checkRollbackReadiness(Path muleDistroLocation) throws IOException;
}

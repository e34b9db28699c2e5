package com.garletia.runtime.upgrade.tool.domain;

/**
 * The options given to a command of the upgrade tool.
 */
public class CommandOptions {

  /**
   * Both values are fixed when the command starts and cannot change while it runs.
   */
  private final boolean force;
  private final boolean dryRun;

  /**
   * @param force  answers yes to every question asked to the user.
   * @param dryRun performs every check without changing any file.
   */
  public CommandOptions(boolean force, boolean dryRun) {
    this.force = force;
    this.dryRun = dryRun;
  }

  public boolean isForce() {
    return force;
  }

  public boolean isDryRun() {
    return dryRun;
  }
}

/*
 * Defines the command-line surface: a root command that only reports a usage error, and three
 * subcommands (upgrade, rollback and status), each of which turns its paths into absolute ones and
 * hands them to a single service. Upgrade and rollback get the force and dry-run flags by
 * extending ChangeOptions; status does not extend it, so it has neither flag. The @Autowired
 * fields in the nested classes rely on picocli creating them through the injected factory. Each
 * subcommand returns 0 when its service returns normally; failures travel as exceptions.
 */
package com.garletia.runtime.upgrade.tool;

import com.garletia.runtime.upgrade.tool.domain.CommandOptions;
import com.garletia.runtime.upgrade.tool.service.api.AppService;
import com.garletia.runtime.upgrade.tool.service.api.RollbackService;
import com.garletia.runtime.upgrade.tool.service.api.StatusService;
import com.garletia.runtime.upgrade.tool.service.api.UpgradeService;

import java.nio.file.Path;
import java.util.concurrent.Callable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import picocli.CommandLine.Command;
import picocli.CommandLine.IVersionProvider;
import picocli.CommandLine.Model.CommandSpec;
import picocli.CommandLine.Option;
import picocli.CommandLine.ParameterException;
import picocli.CommandLine.Spec;

/**
 * The commands of the Mule Runtime upgrade tool.
 */
@Component
@Command(name = "mule-runtime-upgrade-tool", mixinStandardHelpOptions = true,
    versionProvider = UpgradeToolCommand.AppVersionProvider.class,
    description = "Upgrades a Mule Runtime 4 distribution in place to a newer one, rolls it back and reports its status.",
    subcommands = {UpgradeToolCommand.Upgrade.class, UpgradeToolCommand.Rollback.class, UpgradeToolCommand.Status.class})
public class UpgradeToolCommand implements Runnable {

  @Spec
  private CommandSpec spec;

  @Override
  public void run() {
    // Reached when no subcommand is given. Throwing ParameterException makes picocli report a
    // usage error with this message instead of exiting silently with success.
    throw new ParameterException(spec.commandLine(), "Missing required command");
  }

  /**
   * The options shared by the commands that change a Mule Runtime distribution.
   */
  static class ChangeOptions {

    @Option(names = {"-f", "--force"}, description = "Answers yes to every question.")
    boolean force;

    @Option(names = {"-d", "--dry-run"}, description = "Performs every check without changing any file.")
    boolean dryRun;

    /**
     * Packs the two flags into a plain value, so the services receive no picocli types.
     */
    CommandOptions toCommandOptions() {
      return new CommandOptions(force, dryRun);
    }
  }

  @Command(name = "upgrade", mixinStandardHelpOptions = true,
      description = "Upgrades the old Mule Runtime distribution in place to the new one, keeping a backup.")
  static class Upgrade extends ChangeOptions implements Callable<Integer> {

    @Autowired
    private UpgradeService upgradeService;

    @Option(names = {"-o", "--old-mule-distro"}, required = true, description = "The Mule Runtime distribution to upgrade.")
    private Path oldMuleDistro;

    @Option(names = {"-n", "--new-mule-distro"}, required = true, description = "The newer Mule Runtime distribution.")
    private Path newMuleDistro;

    @Override
    public Integer call() throws Exception {
      // Both paths are required options, so neither is null here. They are made absolute once,
      // resolving relative arguments against the current working directory before any service uses
      // them.
      upgradeService.upgrade(oldMuleDistro.toAbsolutePath(), newMuleDistro.toAbsolutePath(), toCommandOptions());
      return 0;
    }
  }

  @Command(name = "rollback", mixinStandardHelpOptions = true,
      description = "Rolls an upgraded Mule Runtime distribution back from its backup.")
  static class Rollback extends ChangeOptions implements Callable<Integer> {

    @Autowired
    private RollbackService rollbackService;

    @Option(names = {"-o", "--old-mule-distro"}, required = true, description = "The upgraded Mule Runtime distribution.")
    private Path muleDistro;

    @Override
    public Integer call() throws Exception {
      // Uses the same -o/--old-mule-distro flag as upgrade, so the directory that was upgraded is
      // named the same way to undo it.
      rollbackService.rollback(muleDistro.toAbsolutePath(), toCommandOptions());
      return 0;
    }
  }

  @Command(name = "status", mixinStandardHelpOptions = true,
      description = "Reports the version and backup of a Mule Runtime distribution, and whether it can be upgraded and rolled back.")
  static class Status implements Callable<Integer> {

    @Autowired
    private StatusService statusService;

    @Option(names = {"-o", "--old-mule-distro"}, required = true, description = "The Mule Runtime distribution.")
    private Path muleDistro;

    @Override
    public Integer call() throws Exception {
      // Has no force or dry-run options, because Status does not extend ChangeOptions.
      statusService.statusCommandExecute(muleDistro.toAbsolutePath());
      return 0;
    }
  }

  static class AppVersionProvider implements IVersionProvider {

    /**
     * Filled only when picocli builds the provider through the injected factory.
     */
    @Autowired
    private AppService appService;

    @Override
    public String[] getVersion() {
      // One line, name and version joined by a space. For example, a name "tool" and version
      // "1.0.0" print as "tool 1.0.0".
      return new String[] {appService.getName() + " " + appService.getVersion()};
    }
  }
}

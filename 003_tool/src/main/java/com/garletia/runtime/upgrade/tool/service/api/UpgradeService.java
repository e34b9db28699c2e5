/*
 * Declares an upgrade from a source distribution path to a target distribution path, controlled by
 * command options.
 */
package com.garletia.runtime.upgrade.tool.service.api;

import com.garletia.runtime.upgrade.tool.domain.CommandOptions;

import java.io.IOException;
import java.nio.file.Path;

public interface UpgradeService {

  void upgrade(Path sourceDistro, Path targetDistro, CommandOptions upgradeCommandOptions) throws IOException;
}

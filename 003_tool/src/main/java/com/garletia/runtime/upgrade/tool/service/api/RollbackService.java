/*
 * Declares a rollback of a target path, driven by the given command options.
 */
package com.garletia.runtime.upgrade.tool.service.api;

import com.garletia.runtime.upgrade.tool.domain.CommandOptions;

import java.io.IOException;
import java.nio.file.Path;

public interface RollbackService {

  void rollback(Path target, CommandOptions commandOptions) throws IOException;
}

/*
 * Declares the status command, run against a single distribution home path.
 */
package com.garletia.runtime.upgrade.tool.service.api;

import java.io.IOException;
import java.nio.file.Path;

public interface StatusService {

  void statusCommandExecute(Path muleHome) throws IOException;
}

/*
 * Declares one check on a distribution path; it returns nothing, so any failure surfaces as an
 * exception.
 */
package com.garletia.runtime.upgrade.tool.service.api;

import java.io.IOException;
import java.nio.file.Path;

public interface MuleStatusService {

  void checkStopped(Path distro) throws IOException;
}

/*
 * Declares writing an object to a file and reading a file back into a requested type.
 */
package com.garletia.runtime.upgrade.tool.service.api;

import java.io.File;
import java.io.IOException;

public interface YamlService {

  void writeValueToFile(File fileBackupPath, Object obj) throws IOException;

  <T> T readValue(File configFilePath, Class<T> classType) throws IOException;
}

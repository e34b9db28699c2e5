/*
 * Declares operations that inspect a distribution directory. These build a MuleDistribution from
 * it, test that it looks like a distribution, detect its version, check cluster mode, check for
 * descriptors in a source and target pair, and check the extracted directory's name.
 */
package com.garletia.runtime.upgrade.tool.service.api;

import com.garletia.runtime.upgrade.tool.domain.MuleDistribution;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Path;

public interface MuleDistroService {

  MuleDistribution initMuleDistro(Path distroDir) throws IOException;

  /**
   * Returns nothing, so a directory that fails the check can only be reported through the declared
   * IOException.
   */
  void looksLikeADistro(Path distro) throws IOException;

  String detectMuleVersion(Path distroPath) throws FileNotFoundException;

  boolean checkClusterModeIsActive(Path muleHome) throws IOException;

  boolean checkFilesDescriptorsExistencesInsideBothDistributions(Path sourceDistro, Path targetDistro) throws IOException;

  Path getLibMuleJarDirectoryPath();

  Path getConfigFolder();

  boolean checkMisleadingMuleDirName(Path muleExtractedDir);
}

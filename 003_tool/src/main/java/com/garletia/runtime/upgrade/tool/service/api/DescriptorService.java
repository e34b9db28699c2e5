/*
 * Declares operations on a distribution's assembly entries. These list the entries found in a
 * path, build the entry list for a version string, check a list's integrity against a base
 * directory, compare distributions and list file names. Every method may throw IOException.
 */
package com.garletia.runtime.upgrade.tool.service.api;

import com.garletia.runtime.upgrade.tool.domain.AssemblyEntry;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

public interface DescriptorService {

  void compareMuleDistros(Path baseDirPath) throws IOException;

  List<AssemblyEntry> getEntriesInPath(Path filePath) throws IOException;

  /**
   * The entry list and the base directory are passed separately, so the caller decides which list
   * is checked against which directory.
   */
  boolean checkIntegrity(List<AssemblyEntry> assemblyEntryList, Path baseDirPath) throws IOException;

  List<AssemblyEntry> getAssemblyEntryListByFileDescriptor(String currentVersion, Path baseDirPath) throws IOException;

  boolean checkFileDescriptorExistenceInsideMuleDistroOrInsideUpgradeTool(Path distro) throws IOException;

  List<String> getFilesNamesList(Path baseDirPath) throws IOException;
}

/*
 * Declares the file-system checks and operations the tool relies on: directory, read-access,
 * write-access and free-space checks; copying and deleting files; comparing file hashes; and
 * detecting the OS. The checks return nothing, so a failed check can only surface as a thrown
 * exception. The methods that change files take a dry-run flag.
 */
package com.garletia.runtime.upgrade.tool.service.api;

import java.io.File;
import java.io.IOException;
import java.nio.file.NotDirectoryException;
import java.nio.file.Path;
import java.util.List;

public interface FileSystemService {

  void checkIsADirectory(Path folder) throws NotDirectoryException;

  void checkWritingAccess(Path folder, List<Path> subdirectories) throws IOException;

  void checkReadingAccess(Path folder, List<Path> subdirectories) throws IOException;

  void checkEnoughUsableSpace(Path oldMule, Path newMule, List<Path> paths) throws IOException;

  boolean isWindowsOs();

  /**
   * Copies between two directories, and takes both an include list and an exclude list of paths.
   */
  void copyFiles(Path sourceDir, Path destinationDir, List<Path> includedPaths, List<Path> excludedPaths, boolean isDryRunMode)
      throws IOException;

  void copyFile(File sourceFile, File destination, boolean isDryRunMode) throws IOException;

  /**
   * Unlike copyFiles, resource paths here are given as strings rather than Path objects.
   */
  void copyFilesInsideADistro(Path sourceDir, Path destinationDir, List<String> resourcePaths, boolean isDryRunMode)
      throws IOException;

  void deleteFilesInsideADistro(Path muleHome, List<String> filesPathsToBeDeleted, boolean isDryRunMode) throws IOException;

  boolean areHashesBetweenFilesEqual(Path file1Path, Path file2Path) throws IOException;

  /**
   * An overload of the hash comparison that works on contents already held in memory instead of on
   * file paths.
   */
  boolean areHashesBetweenFilesEqual(byte[] file1Content, byte[] file2Content) throws IOException;

  void deleteUpgradeFolderIfEmpty(Path muleHome, boolean dryRun) throws IOException;
}

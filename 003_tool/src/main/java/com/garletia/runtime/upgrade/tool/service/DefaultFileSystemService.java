/*
 * Carries out the disk work of an upgrade between two distribution folders: checks (directory,
 * read and write access over whole trees, free space), copies with exclusions, deletion of listed
 * files and SHA-256 comparison. Every copy and delete method takes a dry-run flag; with it set,
 * the same paths are walked and logged but nothing on disk changes. `copyFiles` hands each
 * top-level entry either to the conf-folder copy, which leaves out license files, or to
 * `copyFolderOrFile`, which replaces an existing destination before copying. `isValidFile` filters
 * the relative names given to the delete and copy inside-distro methods.
 */
package com.garletia.runtime.upgrade.tool.service;

import com.garletia.runtime.upgrade.tool.domain.enums.FileToBeExcluded;
import com.garletia.runtime.upgrade.tool.service.api.FileSystemService;
import com.garletia.runtime.upgrade.tool.service.api.UpgradeConfigService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.NotDirectoryException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Default implementation of {@link FileSystemService}.
 *
 */
@Service
public class DefaultFileSystemService implements FileSystemService {

  private static final Logger LOGGER = LoggerFactory.getLogger(DefaultFileSystemService.class);

  //  Multiplier used to set a space slack for the upgrade process
  public static final double REQUIRED_DISK_SPACE_SLACK_MULTIPLIER = 1.1D;
  /**
   * Read only by `deleteUpgradeFolderIfEmpty`, to name the upgrade tool folder inside a
   * distribution.
   */
  @Autowired
  private UpgradeConfigService upgradeConfigService;

  @Override
  public void checkIsADirectory(Path path) throws NotDirectoryException {
    LOGGER.debug("Validating path [{}] is a directory", path);
    // A missing path is also not a directory, so it raises `NotDirectoryException` as well.
    if (!path.toFile().isDirectory()) {
      throw new NotDirectoryException(String.format("Given path [%s] is not a directory", path));
    }
  }

  @Override
  public void checkWritingAccess(Path parentPath, List<Path> relativePaths) throws IOException {
    LOGGER.debug("Checking writing access for path: {}", parentPath);

    checkWritable(parentPath);

    for (Path relativePath : relativePaths) {
      Path resolvedPath = parentPath.resolve(relativePath);
      checkWritable(resolvedPath);
      // `Files.walk` yields the start path and all of its descendants at any depth.
      // Try-with-resources closes the stream and its open directory handles, and collecting first
      // finishes the traversal before any check runs.
      try (Stream<Path> fileTree = Files.walk(resolvedPath)) {
        for (Path treePath : fileTree.collect(Collectors.toList())) {
          checkWritable(treePath);
        }
      }
    }

  }

  private void checkWritable(Path treePath) throws AccessDeniedException {
    if (!Files.isWritable(treePath)) {
      throw new AccessDeniedException(treePath.toString());
    }
  }

  @Override
  public void checkReadingAccess(Path parentPath, List<Path> relativePaths) throws IOException {
    LOGGER.debug("Checking reading access for path: {}", parentPath);

    checkReadable(parentPath);

    for (Path relativePath : relativePaths) {
      Path resolvedPath = parentPath.resolve(relativePath);
      checkReadable(resolvedPath);
      try (Stream<Path> fileTree = Files.walk(resolvedPath)) {
        for (Path treePath : fileTree.collect(Collectors.toList())) {
          checkReadable(treePath);
        }
      }
    }

  }

  private void checkReadable(Path treePath) throws AccessDeniedException {
    if (!Files.isReadable(treePath)) {
      throw new AccessDeniedException(treePath.toString());
    }
  }

  @Override
  public void checkEnoughUsableSpace(Path oldMule, Path newMule, List<Path> paths) throws IOException {
    LOGGER.debug("Checking if there's enough usable space for the upgrade from [{}] to [{}]", oldMule, newMule);
    checkExistenceOfFilesInvolvedInTheUpgrade(oldMule, newMule, paths);

    final long bytesRequiredToCopyNewFiles = getSumOfBytesTakenByPathsInDistro(newMule, paths);
    final long bytesRequiredForBackup = getSumOfBytesTakenByPathsInDistro(oldMule, paths);

    final long biggestRequiredSpace =
        bytesRequiredToCopyNewFiles > bytesRequiredForBackup ? bytesRequiredToCopyNewFiles : bytesRequiredForBackup;
    // The cast truncates, so any fractional byte from the multiplication is dropped.
    final long requiredSpace = (long) (biggestRequiredSpace * REQUIRED_DISK_SPACE_SLACK_MULTIPLIER);
    final String requiredSpaceHumanFriendly = FileUtils.byteCountToDisplaySize(requiredSpace);
    LOGGER.debug("The space required for the upgrade is around: {}", requiredSpaceHumanFriendly);

    final long usableSpace = getUsableSpace(oldMule);
    final String usableSpaceHumanFriendly = FileUtils.byteCountToDisplaySize(usableSpace);
    LOGGER.debug("The usable space: {}", usableSpaceHumanFriendly);

    if (usableSpace <= requiredSpace) {
      // The message reports raw byte counts, not the display sizes logged above.
      throw new IOException(String.format("Not enough space for the upgrade. Required: %s - Usable: %s", requiredSpace,
                                          usableSpace));
    }
  }

  @Override
  public boolean isWindowsOs() {
    final String operatingSystem = System.getProperty("os.name");
    // A prefix test, so values such as "Windows 10" or "Windows Server 2019" all count.
    return operatingSystem.startsWith("Windows");
  }

  @Override
  public void copyFiles(Path srcDir, Path destDir, List<Path> includedPathsArg, List<Path> excludedPathsArg,
                        boolean isDryRunMode)
      throws IOException {

    // Exclusions are resolved against `srcDir` so they compare with the resolved source paths
    // below. The match is exact `Path` equality: excluding "lib" does not skip an included entry
    // "lib/x.jar".
    List<Path> excludedPaths = new LinkedList<>();
    excludedPathsArg.forEach(excludePath -> excludedPaths.add(srcDir.resolve(excludePath)));

    List<Path> includedRelativePaths = includedPathsArg;

    // with no included paths given, every entry of the source folder is copied

    if (Files.exists(srcDir) && includedPathsArg.isEmpty()) {
      try (Stream<Path> srcDirFilesStream = Files.list(srcDir)) {
        // Keeps only the last name element, so /src/bin becomes "bin" and later resolves under
        // both `srcDir` and `destDir`.
        includedRelativePaths = srcDirFilesStream.map(Path::getFileName).collect(Collectors.toList());
      }
    }

    for (Path path : includedRelativePaths) {
      File source = srcDir.resolve(path).toFile();
      File dest = destDir.resolve(path).toFile();

      if (excludedPaths.contains(source.toPath())) {
        continue;
      }

      // Compared as strings, so only an entry that is exactly the conf folder gets license
      // filtering; an entry like "conf/x.yaml" goes through `copyFolderOrFile`.
      if (path.toString().equals(DefaultMuleDistroService.CONFIG_FOLDER.toString())) {
        copyDistroConfFolder(srcDir, path, dest, isDryRunMode);
      } else {
        copyFolderOrFile(source, dest, isDryRunMode);
      }
    }
  }

  /**
   * Creates the destination only outside dry-run; `mkdir` makes a single level, so its parent must
   * already exist. Each direct child is copied unless its extension equals
   * `LIC_FILE_EXTENSION_TO_REMOVE`. The destination folder is not cleared first, so files present
   * only there remain and same-named ones are replaced.
   */
  void copyDistroConfFolder(Path srcDir, Path path, File dest, boolean isDryRunMode) throws IOException {

    if (!isDryRunMode && !dest.exists()) {
      dest.mkdir();
    }
    for (File confFiles : srcDir.resolve(path).toFile().listFiles()) {
      // `getExtension` takes the text after the last dot, so a name with no dot has an empty
      // extension and is copied.
      if (!FilenameUtils.getExtension(confFiles.getName()).equals(DefaultDescriptorService.LIC_FILE_EXTENSION_TO_REMOVE)) {
        copyFolderOrFile(confFiles,
                         dest.toPath().resolve(confFiles.getName()).toFile(),
                         isDryRunMode);
      }
    }
  }

  void copyFolderOrFile(File source, File dest, boolean isDryRunMode) throws IOException {

    // A source that does not exist is not a directory, so it takes the file branch.
    if (source.isDirectory()) {
      copyDir(source, dest, isDryRunMode);
    } else {
      copyFile(source, dest, isDryRunMode);
    }
  }

  void checkExistenceOfFilesInvolvedInTheUpgrade(Path oldMule, Path newMule, List<Path> paths) throws FileNotFoundException {
    checkNoMissingFileInDistro(oldMule, paths);
    checkNoMissingFileInDistro(newMule, paths);
  }

  /**
   * Collects every missing path before throwing, so the message lists all of them as comma-joined
   * paths resolved against the distribution root.
   */
  void checkNoMissingFileInDistro(Path distroHome, List<Path> expectedPathsInDistro) throws FileNotFoundException {
    LOGGER.debug("Checking expected paths [{}] in Mule distro [{}]", expectedPathsInDistro, distroHome);

    final List<Path> missingPaths =
        expectedPathsInDistro.stream().filter(path -> !distroHome.resolve(path).toFile().exists()).collect(Collectors.toList());

    if (!missingPaths.isEmpty()) {
      final String joinedMissingPaths = missingPaths.stream().map(path -> distroHome.resolve(path).toString())
          .collect(Collectors.joining(","));
      throw new FileNotFoundException(String.format("Expected files in distribution were not found: %s", joinedMissingPaths));
    }
  }

  /**
   * `FileUtils.sizeOf` counts directories recursively; `checkEnoughUsableSpace` has already
   * confirmed each path exists.
   */
  private long getSumOfBytesTakenByPathsInDistro(Path distroHome, List<Path> pathsInvolvedInTheUpgrade) {
    final long sumOfSpaceTakenByFiles =
        pathsInvolvedInTheUpgrade.stream().mapToLong(path -> FileUtils.sizeOf(distroHome.resolve(path).toFile())).sum();

    final String spaceTakenByFilesHumanFriendly = FileUtils.byteCountToDisplaySize(sumOfSpaceTakenByFiles);
    LOGGER.debug("Paths involved in the upgrade [{}] take: {}", pathsInvolvedInTheUpgrade, spaceTakenByFilesHumanFriendly);

    return sumOfSpaceTakenByFiles;
  }

  long getUsableSpace(Path path) {
    return path.toFile().getUsableSpace();
  }

  private void copyDir(File source, File dest, boolean isDryRunMode) throws IOException {
    // The whole destination folder is removed first, so after the copy it holds exactly the source
    // contents; files found only in the destination are lost.
    if (dest.exists()) {
      LOGGER.trace("Deleting dir [{}] content...", dest);
      if (!isDryRunMode) {
        FileUtils.deleteDirectory(dest);
      }
    }

    LOGGER.trace("Copying dir [{}] content to [{}]...", source, dest);
    if (!isDryRunMode) {
      FileUtils.copyDirectory(source, dest);
    }

  }

  @Override
  public void copyFile(File source, File dest, boolean isDryRunMode) throws IOException {
    if (dest.exists()) {
      LOGGER.trace("Deleting file [{}]...", dest);
      if (!isDryRunMode) {
        // The old file is deleted before copying, and only outside dry-run.
        Files.delete(dest.toPath());
      }
    }

    LOGGER.trace("Copying file [{}] to [{}]...", source, dest);
    if (!isDryRunMode) {
      FileUtils.copyFile(source, dest);
    }
  }

  @Override
  public void deleteFilesInsideADistro(Path distroPath, List<String> fileNamesList, boolean isDryRunMode) throws IOException {
    for (String file : fileNamesList) {
      Path filePath = Paths.get(file);
      Path fileToDelete = distroPath.resolve(filePath);
      if (isValidFile(filePath, distroPath) && fileToDelete.toFile().exists()) {
        LOGGER.trace("Deleting file [{}]...", fileToDelete);
        if (!isDryRunMode) {
          Files.delete(fileToDelete);
        }
      }
    }
  }

  @Override
  public void copyFilesInsideADistro(Path sourceMuleDistroPath, Path destMuleDistroPath, List<String> fileNamesList,
                                     boolean isDryRunMode)
      throws IOException {
    // Validity is judged against the source distribution only. There is no existence check, so a
    // missing source file surfaces as an `IOException` from `FileUtils.copyFile`.
    for (String file : fileNamesList) {
      Path filePath = Paths.get(file);
      if (isValidFile(filePath, sourceMuleDistroPath)) {
        Path source = sourceMuleDistroPath.resolve(filePath);
        Path dest = destMuleDistroPath.resolve(filePath);

        LOGGER.trace("Copying file [{}] to [{}]...", source, dest);
        if (!isDryRunMode) {
          FileUtils.copyFile(source.toFile(), dest.toFile());
        }
      }
    }

  }

  /**
   * Splits on the platform separator, so on Windows a name written with "/" counts as one element.
   * Single-element names such as "bin" are always accepted, without consulting the exclusion list.
   * Longer names are rejected if they equal a resolved `FileToBeExcluded` path, or if the first
   * element is the conf folder and the second has the license extension. Example: "conf/a.<ext>"
   * is rejected, "conf/sub/a.<ext>" is accepted because "sub" has no such extension.
   */
  boolean isValidFile(Path filePath, Path srcDir) {
    List<Path> excludedPaths = new LinkedList<>();
    String[] filePathArray = filePath.toString().split(Pattern.quote(File.separator));

    // We need to use the surrounding directory to determine if the .lic file is inside config folder
    int firstDirectoryLevelInsideMuleDistro = 1;
    if (filePathArray.length > firstDirectoryLevelInsideMuleDistro) {
      String fileDir = filePathArray[0];
      String directChildInsideFileDir = filePathArray[1];

      // The exclusion list is rebuilt from `FileToBeExcluded.getAllPaths()` on every call.
      FileToBeExcluded.getAllPaths().forEach(excludePath -> excludedPaths.add(srcDir.resolve(excludePath)));
      File source = srcDir.resolve(filePath).toFile();

      return !excludedPaths.contains(source.toPath()) && !(fileDir.equals(DefaultMuleDistroService.CONFIG_FOLDER.toString()) &&
          FilenameUtils.getExtension(directChildInsideFileDir).equals(DefaultDescriptorService.LIC_FILE_EXTENSION_TO_REMOVE));
    }
    return true;
  }

  @Override
  public void deleteUpgradeFolderIfEmpty(Path muleHome, boolean dryRun) throws IOException {
    final Path upgradeToolFolderInDistro = muleHome.resolve(upgradeConfigService.getUpgradeToolFolderName());
    // In dry-run nothing happens. Otherwise the folder is removed only if it exists and is empty;
    // a non-empty folder is kept.
    if (!dryRun && Files.exists(upgradeToolFolderInDistro)) {
      if (FileUtils.isEmptyDirectory(upgradeToolFolderInDistro.toFile())) {
        Files.deleteIfExists(upgradeToolFolderInDistro);
      }
    }
  }

  @Override
  public boolean areHashesBetweenFilesEqual(Path fileA, Path fileB) throws IOException {
    // Each file is read in full to compute its digest, so the cost grows with file size.
    return this.getSha256(fileA).equals(this.getSha256(fileB));
  }

  @Override
  public boolean areHashesBetweenFilesEqual(byte[] fileContentA, byte[] fileContentB) throws IOException {
    return this.getSha256(fileContentA).equals(this.getSha256(fileContentB));
  }

  public String getSha256(Path filePath) throws IOException {
    // Try-with-resources closes the file stream once the digest has been read.
    try (InputStream stream = Files.newInputStream(filePath)) {
      return this.getSha256(stream);
    }
  }

  public String getSha256(InputStream stream) throws IOException {
    return DigestUtils.sha256Hex(stream);
  }

  public String getSha256(byte[] content) {
    return DigestUtils.sha256Hex(content);
  }
}

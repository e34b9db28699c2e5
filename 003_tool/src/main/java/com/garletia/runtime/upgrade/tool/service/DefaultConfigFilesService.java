package com.garletia.runtime.upgrade.tool.service;

import com.garletia.runtime.upgrade.tool.service.api.ConfigFilesService;
import com.garletia.runtime.upgrade.tool.service.api.FileSystemService;
import com.garletia.runtime.upgrade.tool.service.api.MuleDistroService;
import com.garletia.runtime.upgrade.tool.service.api.UpgradeConfigService;
import com.garletia.runtime.upgrade.tool.utils.ClassLoaderService;
import com.garletia.runtime.upgrade.tool.utils.JarFileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;

/**
 * Default implementation of {@link ConfigFilesService}
 */
@Service
public class DefaultConfigFilesService implements ConfigFilesService {

  @Autowired
  private MuleDistroService muleDistroService;
  @Autowired
  private ClassLoaderService classLoaderService;
  @Autowired
  private FileSystemService fileSystemService;
  @Autowired
  private UpgradeConfigService upgradeConfigService;

  public static final String TO_REVIEW_FOLDER_NAME = "to_review";
  public static final String READY_FOLDER_NAME = "ready";
  public static final String ORIGINAL_FILES_NEW_DISTRO_FOLDER = "new";
  static final String CONFIGS_FILES_JAR_NAME_PREFIX = "mule-config-files-";
  static final String CONFIGS_FILES_JARS_DIRECTORY_INSIDE_UPGRADE_TOOL = "mule-config-files/";
  private static final Logger LOGGER = LoggerFactory.getLogger(DefaultConfigFilesService.class);
  public static final String LIC_MULE_FILE = ".lic-mule";

  /**
   * {@inheritDoc}
   */
  @Override
  public Path getResolvedConflictsFolder() {
    // This path is relative and is later resolved against a distro home, as in
    // getResolvedConflictsFolderInDistro.
    return Paths.get(upgradeConfigService.getUpgradeToolFolderName(),
                     upgradeConfigService.getConfigFilesResolvedConflictsFolderName());
  }

  @Override
  public String getSolveConflictsDocsPage() {
    // The section name is appended as a URL fragment after "#".
    return upgradeConfigService.getDocsPage() + "#" + upgradeConfigService.getDocsSolveConfigConflictsSection();
  }

  /**
   * Returns the path of the mule-config-files.jar that would be checked to validate the presence of config-files per version
   * if they differ.
   *
   * @param muleHome the Mule Distro home to upgrade from or to.
   * @return the path of the mule-config-files.jar that would be checked.
   */
  String getConfigsFileJarPath(Path muleHome) throws IOException {
    // The copy bundled with the upgrade tool takes precedence over the one in the distro. Choosing
    // it extracts the jar into this distro's resolved conflicts folder.
    if (checkConfigsFileJarExistenceInsideUpgradeTool(muleHome)) {
      final String version = muleDistroService.detectMuleVersion(muleHome);
      return extractConfigFilesJarFromUpgradeTool(version, muleHome);
    } else if (checkConfigsFileJarExistenceInsideMuleDistro(muleHome)) {
      return resolveConfigsFilesJarPathInDistro(muleHome);
    } else {
      // No jar exists in either location for this distro's detected version.
      throw new FileNotFoundException("The Mule Runtime config Jar file was NOT found neither in the Mule Distribution "
          + muleHome + " nor inside the upgrade tool configs files jars.");
    }
  }

  /**
   * If the config file jar for that version is resolvable from the upgrade tool resources, then, copy that config file jar into
   * the distribution and returns that path. If the config file jar does not exist in the upgrade tool an
   * {@link FileNotFoundException} is thrown.
   *
   * @param version        the Mule runtime version that requires the config file jar.
   * @param distroLocation path of the Mule Runtime that will be upgraded
   * @return the path of the config file jar after being copied to the distro resolved_conflict folder.
   * @throws IOException if an I/O error occurs.
   */
  String extractConfigFilesJarFromUpgradeTool(String version, Path distroLocation) throws IOException {
    // The value present is the classpath resource path, not a file system path.
    Optional<String> configFilesJarURLOptional = resolveConfigsFilesJarPathInUpgradeTool(version);

    if (configFilesJarURLOptional.isPresent()) {
      String configFilesJarInUpgradeToolPath = configFilesJarURLOptional.get();
      File destExtractedFile =
          getJarInUpgradeToolExtractionDestination(distroLocation, configFilesJarInUpgradeToolPath).toFile();
      final Resource configsFileJarInsideTool =
          classLoaderService.getResourceFromClasspath(configFilesJarInUpgradeToolPath);
      // Commons IO creates any missing parent directories, overwrites an existing file and closes
      // the resource stream.
      FileUtils.copyInputStreamToFile(configsFileJarInsideTool.getInputStream(), destExtractedFile);

      return destExtractedFile.getAbsolutePath();
    } else {
      // This is reached when no jar for this version is bundled with the tool.
      throw new FileNotFoundException("The Configs Jar file was not found inside the upgrade tool configs files jars.");
    }
  }

  Path getJarInUpgradeToolExtractionDestination(Path distroLocation, String configFilesJarInUpgradeToolPath) {
    // Only the file name is kept. For example, "mule-config-files/mule-config-files-4.4.0.jar"
    // becomes "mule-config-files-4.4.0.jar" under the distro's resolved conflicts folder.
    String configFilesJarName = Paths.get(configFilesJarInUpgradeToolPath).getFileName().toString();
    return getResolvedConflictsFolderInDistro(distroLocation).resolve(configFilesJarName);
  }

  /**
   * Checks for the existence of a mule-config-files jar inside the upgrade tool resources.
   *
   * @param muleHome the Mule Distro home to upgrade from or to.
   * @return true if a mule-config-files jar exists for the specific version of the Mule Runtime inside the upgrade tool
   *         resources, false otherwise.
   * @throws FileNotFoundException when the mule version cannot be found.
   */
  boolean checkConfigsFileJarExistenceInsideUpgradeTool(Path muleHome) throws FileNotFoundException {
    final String currentVersion = muleDistroService.detectMuleVersion(muleHome);
    return checkConfigsFileJarExistenceInsideUpgradeTool(currentVersion);
  }

  /**
   * The ready folder is looked up by file name only, the same way the copy helpers place files
   * there.
   */
  boolean configFileIsInReadyFolder(Path muleHome, String configFilePath) {
    Path configFileResolvedDestination = getReadyConfigFileDestination(muleHome, configFilePath);
    return Files.exists(configFileResolvedDestination);
  }

  public Path getResolvedConflictsFolderInDistro(Path muleHome) {
    return muleHome.resolve(getResolvedConflictsFolder());
  }

  /**
   * Checks for the existence of a mule-config-files jar inside the upgrade tool resources.
   *
   * @param version the Mule Distro version to upgrade from or to.
   * @return true if a mule-config-files jar exists for the specific version of the Mule Runtime inside the upgrade tool
   *         resources, false otherwise.
   */
  boolean checkConfigsFileJarExistenceInsideUpgradeTool(String version) {
    final Optional<String> configsFileJarInUpgradeTool = resolveConfigsFilesJarPathInUpgradeTool(version);
    return configsFileJarInUpgradeTool.isPresent();
  }

  boolean checkConfigsFileJarExistenceInsideMuleDistro(Path muleHome) throws FileNotFoundException {
    final String configsFileJarInDistro = resolveConfigsFilesJarPathInDistro(muleHome);
    // The debug logs record which jar path was checked, which helps when locating it fails.
    if (Files.exists(Paths.get(configsFileJarInDistro))) {
      LOGGER.debug("Mule Runtime config files jar [{}] was found inside the distribution.", configsFileJarInDistro);
      return true;
    } else {
      LOGGER.debug("Mule Runtime config files jar [{}] was NOT found inside the distribution.", configsFileJarInDistro);
      return false;
    }
  }

  String resolveConfigsFilesJarName(String version) {
    // For example, version "4.4.0" gives "mule-config-files-4.4.0.jar".
    return CONFIGS_FILES_JAR_NAME_PREFIX + version + ".jar";
  }

  String resolveConfigsFilesJarNameInUpgradeTool(String version) {
    // This is a classpath resource path joined with "/" and has no leading slash. For example, it
    // gives "mule-config-files/mule-config-files-4.4.0.jar".
    return CONFIGS_FILES_JARS_DIRECTORY_INSIDE_UPGRADE_TOOL + resolveConfigsFilesJarName(version);
  }

  Optional<String> resolveConfigsFilesJarPathInUpgradeTool(String version) {
    String configFilesJarPathInUpgradeTool = resolveConfigsFilesJarNameInUpgradeTool(version);
    final URL configsFileJarInsideUpgradeToolURL =
        classLoaderService.getURLByResourcePath(configFilesJarPathInUpgradeTool);
    // A null URL means the resource is not on the classpath. Absence is reported as an empty
    // Optional, not as an exception.
    if (configsFileJarInsideUpgradeToolURL == null) {
      LOGGER.debug("Mule Runtime config files jar was NOT found in upgrade tool under resources path [{}]",
                   configFilesJarPathInUpgradeTool);
      return Optional.empty();
    } else {
      LOGGER.debug("Mule Runtime config files jar was found in upgrade tool under resources path [{}]",
                   configFilesJarPathInUpgradeTool);
      return Optional.of(configFilesJarPathInUpgradeTool);
    }

  }

  String resolveConfigsFilesJarPathInDistro(Path muleHome) throws FileNotFoundException {
    final String currentVersion = muleDistroService.detectMuleVersion(muleHome);
    Path configsFileJarWithVersion =
        muleDistroService.getLibMuleJarDirectoryPath().resolve(resolveConfigsFilesJarName(currentVersion));
    // This returns an absolute path string whether or not the file exists. Callers check existence
    // themselves.
    return muleHome.resolve(configsFileJarWithVersion).toAbsolutePath().toString();
  }

  /**
   * Check conflicts between the config files of the Distro to be upgraded and the config files of the new Distro.
   * <p>
   * First, it copies all the config files which don't have changes by the user in the conf folder to a 'ready' folder inside
   * resolved_conflicts.
   * <p>
   * Later for the conflicting ones, it copies the user config file to a 'to_review' folder inside the resolved_conflicts
   * folder.
   * <p>
   * Also, for new config files, it copies them to the ready folder.
   * <p>
   * Finally, it copies the updated file inside the new Jar backup folder.
   *
   * @param oldMule   the Distro containing the config files to be upgraded.
   * @param newMule   thw Distro containing the config files to be included.
   * @param isDryRunMode if {@code true}, then it won't perform any real create or updates.
   * @return true if no conflicts were detected; false otherwise.
   * @throws IOException when a required file cannot be found or read.
   */
  @Override
  public boolean checkConflicts(Path oldMule, Path newMule, boolean isDryRunMode) throws IOException {
    LOGGER.debug("Checking Mule Runtime Config files conflicts between distributions [{}] and [{}]...", oldMule, newMule);

    // This fails fast with FileNotFoundException before anything is extracted or copied when
    // either distro has no config files jar.
    validateConfigFilesJarsExistencesInBothDistros(oldMule, newMule);

    final String configsFileJarPathInOldDistro;
    final String configsFileJarPathInNewDistro;

    try {
      configsFileJarPathInOldDistro = getConfigsFileJarPath(oldMule);
      configsFileJarPathInNewDistro = getConfigsFileJarPath(newMule);
    } catch (FileNotFoundException e) {
      // Wrapping turns the FileNotFoundException into a plain IOException, so callers catching
      // FileNotFoundException will not see this case.
      throw new IOException("Upgrading from/to this version caused an unexpected error trying to obtain the Mule Runtime configs files. Please create a ticket to support.", e);
    }

    final List<String> configFilesInOldDistroJar = JarFileUtils.getJarEntries(configsFileJarPathInOldDistro);
    // we start checking as true.
    boolean configFilesCheckIsFine = true;

    // An empty jar leaves the loop without copying anything and reports no conflicts.
    for (String configFilePathInOldDistroJar : configFilesInOldDistroJar) {
      byte[] configFileContentInOldDistro =
          JarFileUtils.getFileContentInByteArray(configsFileJarPathInOldDistro, configFilePathInOldDistroJar);

      // This stays empty when the entry is missing from the new jar. It is read only in branches
      // reached after the presence check below.
      byte[] configFileContentInNewDistro = new byte[0];
      final boolean configFileIsPresentInNewDistro =
          JarFileUtils.isFilePresent(configsFileJarPathInNewDistro, configFilePathInOldDistroJar);
      if (configFileIsPresentInNewDistro) {
        configFileContentInNewDistro =
            JarFileUtils.getFileContentInByteArray(configsFileJarPathInNewDistro, configFilePathInOldDistroJar);
      }

      // Branch order matters. A file already in the ready folder is skipped before any other
      // check, so a user's manual resolution survives a re-run of the upgrade. The other branches
      // are decided only for files not yet resolved.
      if (configFileIsInReadyFolder(oldMule, configFilePathInOldDistroJar)) {
        LOGGER.debug("The config File '{}' was found in the '{}' folder. Will proceed without checking conflicts in this config file.",
            configFilePathInOldDistroJar, getReadyFolderInDistro(oldMule));
      } else if (configFileWasRemovedFromDistro(oldMule, configFilePathInOldDistroJar)) {
        LOGGER.debug("The config File '{}' was removed from the original version. Make sure you don't need it to keep your system working.",
                     configFilePathInOldDistroJar);
      } else if (!configFileIsPresentInNewDistro) {
        LOGGER.debug("The config File '{}' was NOT found in the new distro config files '[{}]' jar. Will proceed copying the user config file to the ready folder.",
            configFilePathInOldDistroJar, configsFileJarPathInNewDistro);
        // The new version no longer ships this file, so the user's copy is carried over unchanged.
        copyUserConfigFileWoutConflictsToReadyFolder(oldMule, configFilePathInOldDistroJar, isDryRunMode);
      } else if (!userConfigFileHasChanges(oldMule, configFilePathInOldDistroJar, configFileContentInOldDistro)) {
        copyNewConfigFileToReadyFolder(oldMule, configsFileJarPathInNewDistro, configFilePathInOldDistroJar, configFileContentInNewDistro, isDryRunMode);
      } else if (configFileHasChanges(configFileContentInOldDistro, configFileContentInNewDistro)) {
        // Set check to false because there is a conflict with this config file.
        configFilesCheckIsFine = false;
        // Must run in conflict cases only. The message points the user at the ready folder path
        // for this file.
        showConfigFileWithConflictErrorMessage(oldMule, configFilePathInOldDistroJar);
        copyUserConfigFileWithConflictsToReviewFolder(oldMule, configFilePathInOldDistroJar, isDryRunMode);
        copyOriginalConfigFileInNewConflictsFolderAsReference(oldMule,
                                                              newMule,
                                                              configFilePathInOldDistroJar,
                                                              configsFileJarPathInNewDistro,
                                                              configFileContentInNewDistro,
                                                              isDryRunMode);
      } else {
        copyUserConfigFileWoutConflictsToReadyFolder(oldMule, configFilePathInOldDistroJar, isDryRunMode);
      }
    }
    // This runs after the loop because both jar paths are read on every iteration. Only jars
    // extracted into the resolved conflicts folder are deleted. Jars that ship inside a distro's
    // lib directory are left in place.
    deleteAuxConfigFileJars(oldMule, configsFileJarPathInOldDistro, configsFileJarPathInNewDistro);

    return configFilesCheckIsFine;
  }

  private void showConfigFileWithConflictErrorMessage(Path oldMule, String configFilePathInOldDistroJar) {
    String errorMessage = "The config file '{}' was updated in the new version, make sure the one you want " +
        "to use with the changes needed is in the '{}' folder [{}] as it is required before being able to re-run " +
        "the upgrade command again.";
    // The arguments match the three placeholders in order: file, folder name, destination.
    LOGGER.error(errorMessage, configFilePathInOldDistroJar, getReadyFolderName(), getReadyConfigFileDestination(oldMule, configFilePathInOldDistroJar));
  }

  /**
   * Checks if a config file that was present in the original distribution no longer exists.
   *
   * @param oldMule   the mule distribution to be updated.
   * @param configFileNameInOldDistroJar the name of the config file.
   * @return true if the config file was removed.
   */
  private boolean configFileWasRemovedFromDistro(Path oldMule, String configFileNameInOldDistroJar) {
    return !Files.isRegularFile(Paths.get(oldMule.toString(), configFileNameInOldDistroJar));
  }

  /**
   * Verifies that the mule-config-files jar existence for both distros are present.
   *
   * @param oldMule the Mule distribution.
   * @param newMule other Mule distribution.
   */
  private void validateConfigFilesJarsExistencesInBothDistros(Path oldMule, Path newMule) throws FileNotFoundException {
    if (checkConfigFilesJarsExistencesInsideBothDistributions(oldMule, newMule)) {
      LOGGER.debug("Mule Runtime config files jars successfully found for both distributions [{}] and [{}]", oldMule, newMule);
    } else {
      // This is reached when at least one of the two distros has its jar neither inside the distro
      // nor inside the tool.
      throw new FileNotFoundException(String.format("Mule Runtime config files jars NOT found for both distributions [%s] and [%s]",
                                             oldMule, newMule));
    }
  }

  /**
   * Deletes the potential aux jars for config files that may have been moved to the resolved conflict folder.
   *
   * @param oldMuleHome the mule distribution to be updated.
   * @param configsFileJarPathInOldDistro the jar potential jar for the old distribution that will not be needed.
   * @param configsFileJarPathInNewDistro the jar potential jar for the new distribution that will not be needed.
   */
  void deleteAuxConfigFileJars(Path oldMuleHome, String configsFileJarPathInOldDistro,
                               String configsFileJarPathInNewDistro) {
    Path configsFileJarOldDistro = Paths.get(configsFileJarPathInOldDistro);
    Path configsFileJarNewDistro = Paths.get(configsFileJarPathInNewDistro);
    deleteIfExistsInsideResolvedConflictsFolder(configsFileJarOldDistro, oldMuleHome);
    deleteIfExistsInsideResolvedConflictsFolder(configsFileJarNewDistro, oldMuleHome);
  }

  private void deleteIfExistsInsideResolvedConflictsFolder(Path configsFileJar, Path muleHome) {
    Path resolvedConflictsFolder = getResolvedConflictsFolderInDistro(muleHome);
    // The parent must equal the folder exactly, and Path.equals compares paths as written without
    // normalizing them. A jar in any other directory is never deleted.
    if (Files.exists(configsFileJar) && configsFileJar.getParent().equals(resolvedConflictsFolder)) {
      FileUtils.deleteQuietly(configsFileJar.toFile());
    }
  }

  /**
   * The source is the user's file in the conf folder, looked up by file name only. Dry run
   * handling is left to the file system service.
   */
  void copyUserConfigFileWoutConflictsToReadyFolder(Path muleHome, String configFileName, boolean isDryRun) throws IOException {
    File sourceFile = getConfConfigFileDestination(muleHome, configFileName).toFile();
    File destFile = getReadyConfigFileDestination(muleHome, configFileName).toFile();

    fileSystemService.copyFile(sourceFile, destFile, isDryRun);
  }

  public String getToReviewFolderName() {
    return TO_REVIEW_FOLDER_NAME;
  }

  public String getReadyFolderName() {
    return READY_FOLDER_NAME;
  }

  String getNewFolderName() {
    return ORIGINAL_FILES_NEW_DISTRO_FOLDER;
  }

  @Override
  public Path getToReviewFolderInDistro(Path muleHome) {
    return getResolvedConflictsFolderInDistro(muleHome).resolve(getToReviewFolderName());
  }

  @Override
  public Path getToReviewConfigFileDestination(Path muleHome, String configFilePath) {
    // Destinations keep only the file name. Two jar entries with the same name in different
    // directories map to the same file, and the later one overwrites the earlier.
    final Path configFileName = Paths.get(configFilePath).getFileName();
    return getToReviewFolderInDistro(muleHome).resolve(configFileName);
  }

  @Override
  public Path getReadyFolderInDistro(Path muleHome) {
    return getResolvedConflictsFolderInDistro(muleHome).resolve(getReadyFolderName());
  }

  @Override
  public Path getReadyConfigFileDestination(Path muleHome, String configFilePath) {
    final Path configFileName = Paths.get(configFilePath).getFileName();
    return getReadyFolderInDistro(muleHome).resolve(configFileName);
  }

  Path getNewConfigFileDestination(Path muleHomeOld, Path muleHomeNew, String configFilePath) {
    final Path configFileName = Paths.get(configFilePath).getFileName();
    return getNewFolderInDistro(muleHomeOld, muleHomeNew).resolve(configFileName);
  }

  public Path getConfFolderInDistro(Path muleHome) {
    return muleHome.resolve(muleDistroService.getConfigFolder());
  }

  public Path getConfConfigFileDestination(Path muleHome, String configFilePath) {
    final Path configFileName = Paths.get(configFilePath).getFileName();
    return getConfFolderInDistro(muleHome).resolve(configFileName);
  }

  /**
   * The user's conflicting file goes to to_review so it can be merged by hand before being placed
   * in ready.
   */
  void copyUserConfigFileWithConflictsToReviewFolder(Path muleHome, String configFilePath, boolean isDryRun) throws IOException {
    File sourceFile = getConfConfigFileDestination(muleHome, configFilePath).toFile();
    File destFile = getToReviewConfigFileDestination(muleHome, configFilePath).toFile();

    fileSystemService.copyFile(sourceFile, destFile, isDryRun);
  }

  /**
   * Copies the original file from the new distro config files jar into the Distro
   * {@value #ORIGINAL_FILES_NEW_DISTRO_FOLDER}-&lt;new distro name&gt; folder inside the resolved conflicts folder.
   *
   * @param oldMule the mule distribution to be updated.
   * @param newMule the mule new distribution checked.
   * @param newConfigFileContent       the content of the config file inside the new jar.
   * @throws IOException when the file cannot be written.
   */
  private void copyOriginalConfigFileInNewConflictsFolderAsReference(Path oldMule, Path newMule, String configFilePath,
                                                                     String configsFileJarPathInNewDistro,
                                                                     byte[] newConfigFileContent,
                                                                     boolean isDryRun) throws IOException {
    File destFileNewInDistro = getNewConfigFileDestination(oldMule, newMule, configFilePath).toFile();
    LOGGER.trace("Copying file [{}{}] to [{}]...", configsFileJarPathInNewDistro, configFilePath, destFileNewInDistro);
    // In dry run mode only the trace log is emitted and nothing is written.
    if (!isDryRun) {
      // Commons IO creates parent directories and overwrites any existing reference copy.
      FileUtils.writeByteArrayToFile(destFileNewInDistro, newConfigFileContent);
    }
  }

  Path getNewFolderInDistro(Path muleHomeOld, Path muleHomeNew) {
    // For example, a new home named "mule-4.5" gives "new-mule-4.5" inside the old distro's
    // resolved conflicts folder.
    return getResolvedConflictsFolderInDistro(muleHomeOld).resolve(getNewFolderName() + "-" + muleHomeNew.getFileName());
  }

  boolean configFileHasChanges(byte[] configFileContentInOldDistro, byte[] configFileContentInNewDistro) throws IOException {
    // The result is true when the hashes differ, meaning the contents changed.
    return !fileSystemService.areHashesBetweenFilesEqual(configFileContentInOldDistro, configFileContentInNewDistro);
  }

  /**
   * Checks the mule-config-files jars existences for both Distros.
   *
   * @param oldMulePath the mule distribution to be updated path.
   * @param newMulePath the mule distribution from to be compared path.
   * @return true if the distros have its mule-config-files jars.
   */
  boolean checkConfigFilesJarsExistencesInsideBothDistributions(Path oldMulePath, Path newMulePath)
      throws FileNotFoundException {
    LOGGER.debug("Checking mule-config-files jar existence...");

    return checkConfigsFileJarExistenceInsideMuleDistroOrInsideUpgradeTool(oldMulePath)
        && checkConfigsFileJarExistenceInsideMuleDistroOrInsideUpgradeTool(newMulePath);
  }

  /**
   * Checks the mule-config-files jar existence for the given Distro, either inside it or inside the upgrade tool.
   *
   * @param muleHome the mule home location.
   * @return true if the mule-config-files jar was found.
   */
  boolean checkConfigsFileJarExistenceInsideMuleDistroOrInsideUpgradeTool(Path muleHome)
      throws FileNotFoundException {
    // The distro is checked first here, but getConfigsFileJarPath prefers the tool copy, so the
    // order here affects only logging. Version detection can throw FileNotFoundException.
    return checkConfigsFileJarExistenceInsideMuleDistro(muleHome) || checkConfigsFileJarExistenceInsideUpgradeTool(muleHome);
  }

  /**
   * Copies the final config files from the Distro config conflicts 'ready' folder into the conf folder.
   *
   * @param oldMule       the mule version folder to be updated.
   * @param isDryRunMode if {@code true}, then it won't perform any real create or updates.
   */
  @Override
  public void copyFinalConfigFiles(Path oldMule, boolean isDryRunMode) throws IOException {
    Path readyFolderInDistro = getReadyFolderInDistro(oldMule);
    Path confFolderInDistro = oldMule.resolve(muleDistroService.getConfigFolder());

    LOGGER.debug("Copying mule runtime distribution config files from [{}] to [{}].", readyFolderInDistro,
                 oldMule.resolve(muleDistroService.getConfigFolder()));

    List<Path> includedPaths = new ArrayList<>();
    List<Path> excludedPaths = new ArrayList<>();
    // Files are copied from ready into conf, and the file system service controls dry run
    // behavior.
    fileSystemService.copyFiles(readyFolderInDistro, confFolderInDistro, includedPaths, excludedPaths, isDryRunMode);

    // The whole resolved conflicts folder is deleted only after a real copy, including to_review,
    // ready and the new-* reference folder. A later checkConflicts therefore starts with no
    // earlier resolutions. A dry run leaves the folder untouched.
    if (!isDryRunMode) {
      Path resolvedConflictsFolder = getResolvedConflictsFolderInDistro(oldMule);

      FileUtils.deleteDirectory(resolvedConflictsFolder.toFile());
    }
  }

  private void copyNewConfigFileToReadyFolder(Path muleHomeOld, String configsFileJarPathInNewDistro,
                                              String configFilePath, byte[] newConfigFileContent,
                                              boolean isDryRun) throws IOException {
    File destFileInReadyFolder = getReadyConfigFileDestination(muleHomeOld, configFilePath).toFile();
    // The log joins the jar path and entry path with no separator between them.
    LOGGER.trace("Copying file [{}{}] to [{}]...", configsFileJarPathInNewDistro, configFilePath, destFileInReadyFolder);
    if (!isDryRun) {
      FileUtils.writeByteArrayToFile(destFileInReadyFolder, newConfigFileContent);
    }
  }

  private boolean userConfigFileHasChanges(Path muleHome, String configFilePath,
                                           byte[] originalOldDistroConfigFileContent) throws IOException {
    // This reads the user's file from the conf folder and throws if it cannot be read. The result
    // is an equality of hashes, so argument order does not matter.
    byte[] userConfigFileContent = FileUtils.readFileToByteArray(getConfConfigFileDestination(muleHome, configFilePath).toFile());
    return configFileHasChanges(userConfigFileContent, originalOldDistroConfigFileContent);
  }
}

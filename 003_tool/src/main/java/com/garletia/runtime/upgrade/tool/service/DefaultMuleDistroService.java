/*
 * Recognises a distribution folder and reads facts from it. The version comes from the single jar
 * in `lib/mule` whose name matches the core-jar pattern. `looksLikeADistro` runs the directory
 * check and that detection, turning each kind of failure into an `IOException` with its own
 * message. `initMuleDistro` calls it and then detects the version again to build the
 * `MuleDistribution`. The remaining methods read the cluster id from the home's properties file,
 * pass descriptor checks to `DescriptorService` for both folders, and test whether the folder name
 * contains a 4.x.y version.
 */
package com.garletia.runtime.upgrade.tool.service;

import com.garletia.runtime.upgrade.tool.domain.MuleDistribution;
import com.garletia.runtime.upgrade.tool.service.api.ConfigFilesService;
import com.garletia.runtime.upgrade.tool.service.api.DescriptorService;
import com.garletia.runtime.upgrade.tool.service.api.FileSystemService;
import com.garletia.runtime.upgrade.tool.service.api.MuleDistroService;
import com.garletia.runtime.upgrade.tool.service.api.MuleStatusService;
import com.garletia.runtime.upgrade.tool.utils.ClassLoaderService;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.NotDirectoryException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.filefilter.RegexFileFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Default implementation of {@link MuleDistroService}.
 *
 */
@Service
public class DefaultMuleDistroService implements MuleDistroService {

  /**
   * Unanchored and used with `find`, so it may occur anywhere in a name: "rt-4.4.0-a" matches,
   * "4.4" does not, since two dotted numbers must follow "4".
   */
  private static final Pattern GET_VERSION_MULE_DIRNAME_PATTERN =
      Pattern.compile("4\\.(\\d+)\\.(\\d+)");
  private static final Logger LOGGER = LoggerFactory.getLogger(DefaultMuleDistroService.class);
  /**
   * Resolved against the distribution home to locate the cluster properties file.
   */
  private static final String MULE_CLUSTER_PROPERTIES_INNER_PATH = ".mule/mule-cluster.properties";

  public static final Path LIB_MULE_JAR_DIRECTORY_PATH = Paths.get("lib", "mule");
  public static final Path CONFIG_FOLDER = Paths.get("conf");
  // In 4.x.x mule-core version has the following pattern: 'X.Y.Z' or 'X.Y.Z-some-suffix':
  private static final Pattern MULE_CORE_JAR_FILE_NAME_PATTERN =
      Pattern.compile("^mule-core-((?:\\d+\\.){2}\\d+(?:-\\w+)?)\\.jar$");

  @Autowired
  private FileSystemService fileSystemService;

  @Autowired
  private MuleStatusService muleStatusService;

  @Autowired
  private ClassLoaderService classLoaderService;

  @Autowired
  private DescriptorService descriptorService;

  @Autowired
  private MuleDistroService distroService;

  @Autowired
  private ConfigFilesService configFilesService;

  @Override
  public MuleDistribution initMuleDistro(Path muleHome) throws IOException {
    LOGGER.debug("Initializing Mule runtime distro object for location [{}]", muleHome);
    this.looksLikeADistro(muleHome);

    return new MuleDistribution.Builder().location(muleHome).version(this.detectMuleVersion(muleHome)).build();
  }

  @Override
  public void looksLikeADistro(Path muleDistroLocation) throws IOException {

    // The catches run from specific to general, so any other exception, runtime ones included,
    // becomes the generic "Fail while checking" `IOException`.
    try {
      fileSystemService.checkIsADirectory(muleDistroLocation);
      this.detectMuleVersion(muleDistroLocation);
    } catch (NotDirectoryException notDirException) {
      throw new IOException("Mule location path " + muleDistroLocation.toString() + " does not exist.", notDirException);
    } catch (FileNotFoundException missingFileException) {
      throw new IOException("The mule version of the current system cannot be detected.", missingFileException);
    } catch (Exception e) {
      throw new IOException("Fail while checking the distribution.", e);
    }

  }

  @Override
  public boolean checkClusterModeIsActive(Path muleHome) throws IOException {

    LOGGER.debug("Checking if cluster mode is active...");

    String currentMuleDistroPropertiesFile =
        muleHome.resolve(MULE_CLUSTER_PROPERTIES_INNER_PATH).toString();

    File file = new File(currentMuleDistroPropertiesFile);

    if (this.isClusterModeActive(file, currentMuleDistroPropertiesFile)) {
      LOGGER.warn("A cluster configuration was found in this Mule Runtime installation. You will need to execute the upgrade "
          + "process for every node in the cluster.");

      return true;
    }
    return false;

  }

  /**
   * Existence is tested on the `File` but the stream is opened from the string path. A missing
   * file gives false, while an unreadable one throws `IOException`. Only a missing or empty
   * `mule.clusterId` counts as inactive; a value of spaces counts as active.
   */
  public boolean isClusterModeActive(File propertiesFile, String currentMuleDistroPropertiesFile) throws IOException {
    if (propertiesFile.exists()) {
      String muleClusterId;
      try (FileInputStream fileInputStream = new FileInputStream(currentMuleDistroPropertiesFile)) {
        Properties clusterProperties = new Properties();
        clusterProperties.load(fileInputStream);

        muleClusterId = clusterProperties.getProperty("mule.clusterId");
      }
      return muleClusterId != null && !muleClusterId.isEmpty();
    }

    return false;
  }


  @Override
  public String detectMuleVersion(Path muleHome) throws FileNotFoundException {
    LOGGER.debug("Detecting Mule Runtime version for distribution located at: [{}]", muleHome);

    // Only existence is checked here; the folder must exist or `FileNotFoundException` names both
    // the folder and the home.
    final File muleCoreJarDirectory = this.checkLibMuleJarDirectoryExists(muleHome);

    final File[] files = this.findFilesByRegex(muleCoreJarDirectory, MULE_CORE_JAR_FILE_NAME_PATTERN);

    // Both zero matches and several matches fail, so exactly one core jar must be present.
    if (files.length != 1) {
      throw new FileNotFoundException(
                                      String.format("Mule Core jar artifact does not exists at the expected location " +
                                          "[%s]",
                                                    muleCoreJarDirectory));
    }

    final Matcher matcher = MULE_CORE_JAR_FILE_NAME_PATTERN.matcher(files[0].getName());
    // the file name was already selected by this pattern, so find() matches
    matcher.find();
    final String muleVersion = matcher.group(1);

    LOGGER.debug("Detected mule version for distro at [{}] is: [{}]", muleHome, muleVersion);

    return muleVersion;
  }

  private File[] findFilesByRegex(File muleCoreJarDirectory, Pattern patternFileFilter) {
    final FileFilter fileFilter = new RegexFileFilter(patternFileFilter);
    return muleCoreJarDirectory.listFiles(fileFilter);
  }

  private File checkLibMuleJarDirectoryExists(Path muleHome) throws FileNotFoundException {
    final File muleCoreJarDirectory = muleHome.resolve(LIB_MULE_JAR_DIRECTORY_PATH).toFile();
    if (!muleCoreJarDirectory.exists()) {
      throw new FileNotFoundException(String
          .format("Expected dir [%s] does not exist. Given path [%s] might not correspond to an actual distro",
                  muleCoreJarDirectory, muleHome));
    }
    return muleCoreJarDirectory;
  }

  @Override
  public boolean checkFilesDescriptorsExistencesInsideBothDistributions(Path oldMulePath, Path newMulePath)
      throws IOException {

    LOGGER.debug("Checking file descriptor existence...");

    // `&&` short-circuits: the new distribution is not checked when the old one fails.
    return descriptorService.checkFileDescriptorExistenceInsideMuleDistroOrInsideUpgradeTool(oldMulePath) &&
        descriptorService.checkFileDescriptorExistenceInsideMuleDistroOrInsideUpgradeTool(newMulePath);
  }

  @Override
  public Path getLibMuleJarDirectoryPath() {
    return LIB_MULE_JAR_DIRECTORY_PATH;
  }

  @Override
  public Path getConfigFolder() {
    return CONFIG_FOLDER;
  }

  @Override
  public boolean checkMisleadingMuleDirName(Path currentMule) {
    final String muleDirName = currentMule.getFileName().toString();
    Matcher matchMuleDirName = GET_VERSION_MULE_DIRNAME_PATTERN.matcher(muleDirName);
    // `find` looks for the version anywhere in the last name element, e.g. "runtime-4.4.0" gives
    // true.
    if (matchMuleDirName.find()) {
      return true;
    }
    return false;
  }

}

/*
 * Builds, reads and compares YAML lists of AssemblyEntry records (name, size, SHA-256) that
 * describe the files of a Mule distribution. A reference list for a version comes from a classpath
 * resource bundled with the tool or, failing that, from a descriptor jar inside the distribution.
 * A live list is built by walking directories and hashing every file. compareMuleDistros writes a
 * live list into the distro, compares it with the reference list and then deletes it, and
 * checkIntegrity checks a directory against a given list. Paths from the exclusion enums are
 * dropped before most comparisons.
 */
package com.garletia.runtime.upgrade.tool.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.CollectionType;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.garletia.runtime.upgrade.tool.domain.AssemblyEntry;
import com.garletia.runtime.upgrade.tool.domain.enums.AdditionalPathToBeExcluded;
import com.garletia.runtime.upgrade.tool.domain.enums.FileToBeExcluded;
import com.garletia.runtime.upgrade.tool.domain.enums.PathToBeReplaced;
import com.garletia.runtime.upgrade.tool.service.api.DescriptorService;
import com.garletia.runtime.upgrade.tool.service.api.MuleDistroService;
import com.garletia.runtime.upgrade.tool.service.api.UpgradeConfigService;
import com.garletia.runtime.upgrade.tool.service.api.YamlService;
import com.garletia.runtime.upgrade.tool.utils.ClassLoaderService;
import com.garletia.runtime.upgrade.tool.utils.JarFileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;

/**
 * Spring singleton; its only mutable state is the injected services, so the shared static MAPPER
 * and LIST_TYPE are the only other state used across calls.
 */
@Service
public class DefaultDescriptorService implements DescriptorService {

  /**
   * Leading path segment of reference entry names, followed by the version, as rebuilt in
   * getDescriptorEntryBaseFolder.
   */
  static final String DESCRIPTOR_ENTRY_PREFIX = "mule-enterprise-standalone-";
  /**
   * Logger
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(DefaultDescriptorService.class);
  /**
   * Yaml Service
   */
  @Autowired
  private YamlService yamlService;

  /**
   * Mule Distro Service
   */
  @Autowired
  private MuleDistroService muleDistroService;

  /**
   * Upgrade Configuration Service
   */
  @Autowired
  private UpgradeConfigService upgradeConfigService;

  /**
   * Looks up the per-version reference descriptors bundled on the tool's classpath.
   */
  @Autowired
  private ClassLoaderService classLoaderService;

  /**
   * Classpath folder holding one "<version>.yaml" reference descriptor per supported version.
   */
  private static final String FILE_DESCRIPTOR_DIRECTORY_INSIDE_UPGRADE_TOOL = "descriptors/";

  /**
   * File descriptor file name generated from the current distro
   */
  private static final String FILE_DESCRIPTOR_GENERATED = "current-file-descriptor.yaml";

  /**
   * Name of the YAML entry read from inside the distro's descriptor jar.
   */
  private static final String FILE_DESCRIPTOR_DISTRO_FILE_NAME = "assembly-descriptor.yaml";

  public static final String LIC_FILE_EXTENSION_TO_REMOVE = "lic";

  /**
   * Matches an optional directory prefix ending in '/' or '\', then the tool jar name with three
   * dot-separated numeric groups, an optional "-word" suffix and ".jar" at the very end; a version
   * with only two groups does not match.
   */
  private static final String MULE_UPGRADE_TOOL_PATTERN_STRING =
      "(.+[/\\\\])?mule-runtime-upgrade-tool-((?:\\d+\\.){2}\\d+(?:-\\w+)?)\\.jar$";

  private static final String FILE_NOT_FOUND_EXCEPTION_MESSAGE =
      "Upgrade Tool doesn't have file descriptor of this version.";

  private static final Pattern MULE_UPGRADE_TOOL_PATTERN = Pattern.compile(MULE_UPGRADE_TOOL_PATTERN_STRING);

  /**
   * YAML-backed mapper shared by every read in this class; writing goes through yamlService
   * instead.
   */
  private static final ObjectMapper MAPPER = new ObjectMapper(new YAMLFactory());
  /**
   * LinkedList is requested so that lists read from YAML accept add, which the distribution
   * fallback relies on.
   */
  private static final CollectionType LIST_TYPE = MAPPER.getTypeFactory().constructCollectionType(LinkedList.class,
                                                                                                  AssemblyEntry.class);

  /**
   * Relative to the Mule home; the version and ".jar" are appended in
   * getDescriptorJarInsideDistroRelativePath.
   */
  static final String FILE_DESCRIPTOR_PATH_INSIDE_MULE_DISTRIBUTION =
      "lib/mule/mule-assembly-content-descriptor-";

  /**
   * {@inheritDoc}
   *
   * @param oldMulePath path to the current mule distro
   * @throws IOException
   */
  @Override
  public void compareMuleDistros(Path oldMulePath) throws IOException {
    LOGGER.debug("Creating file descriptor of old distro...");
    // The live descriptor must exist on disk before compare runs, because compare reads it back
    // from the distro instead of taking the list in memory.
    writeDescriptorInMuleDistro(oldMulePath);
    try {
      compare(oldMulePath);
    } finally {
      // Runs in finally so the generated YAML never stays inside the distro, even when the
      // comparison throws.
      deleteCurrentDescriptorGenerated(oldMulePath);
    }
  }

  /**
   * Deletes the current file descriptor generated from the old distro.
   *
   * @param oldMulePath path to the old distribution
   */
  void deleteCurrentDescriptorGenerated(Path oldMulePath) {
    // Same absolute path that writeDescriptorInMuleDistro wrote to; deleteQuietly ignores deletion
    // failures.
    Path currentDescriptor = getCurrentDescriptorGeneratedPathInDistro(oldMulePath);
    if (Files.exists(currentDescriptor)) {
      FileUtils.deleteQuietly(currentDescriptor.toFile());
    }
  }

  /**
   * Compares the file names list of two file descriptors removing the versions folder.
   *
   * @param oldMulePath   path to the current mule distro
   * @throws IOException if something goes wrong reading the files.
   */
  public void compare(Path oldMulePath) throws IOException {
    String oldMuleVersion = muleDistroService.detectMuleVersion(oldMulePath);
    // Tries the bundled descriptor first and falls back to the distro jar; an empty result is
    // treated like a missing descriptor.
    List<AssemblyEntry> originalFileDescriptor = getAssemblyEntryListByFileDescriptor(oldMuleVersion, oldMulePath);
    if (originalFileDescriptor.isEmpty()) {
      throw new FileNotFoundException("The File Descriptor wasn't found.");
    }

    LOGGER.debug("Comparing file descriptors...");

    List<String> excludedPaths = getListOfExcludedPaths();

    // Reference names carry an extra leading folder ("mule-enterprise-standalone-V/lib/x.jar")
    // that live names lack, so the first segment is dropped to give "lib/x.jar"; a name with no
    // '/' becomes an empty string.
    List<AssemblyEntry> originalFileDescriptorWithOutParentDirectory = originalFileDescriptor.stream().map(
        assemblyEntry -> {
          List<String> pathsElements = new ArrayList<>(Arrays.asList(assemblyEntry.getName().split("/")));
          pathsElements.remove(0);
          String newAssemblyEntryName = String.join("/", pathsElements);
          return new AssemblyEntry(newAssemblyEntryName, assemblyEntry.getSizeInBytes(), assemblyEntry.getSha256());
        })
        .collect(Collectors.toList());

    // Live entries are reloaded from the YAML written by writeDescriptorInMuleDistro, under
    // <distro>/<upgrade tool folder>/current-file-descriptor.yaml.
    List<AssemblyEntry> currentDistroFileDescriptor = getAssemblyEntryListOfFileDescriptorFromGeneratedFileDescriptor(oldMulePath);
    compareFileDescriptors(currentDistroFileDescriptor, originalFileDescriptorWithOutParentDirectory, excludedPaths);
  }

  /**
   * {@inheritDoc}
   *
   * @return a list with the entries in the loaded file descriptor.
   * @throws IOException
   */
  @Override
  public List<AssemblyEntry> getAssemblyEntryListByFileDescriptor(String currentVersion, Path mulePath) throws IOException {
    List<AssemblyEntry> assemblyEntryList;
    // Any IOException triggers the fallback, including a bundled resource that exists but fails to
    // parse, not only a missing one.
    try {
      // Try to get the File Descriptor from the Upgrade Tool
      assemblyEntryList = getAssemblyEntryListOfFileDescriptorFromUpgradeTool(currentVersion);
    } catch (IOException ex) {
      // The first failure is only logged at debug; if the fallback also fails, its exception is
      // the one that propagates.
      LOGGER.debug(ex.getMessage());
      // If it was not found, try to get the File Descriptor from the current Distribution.
      assemblyEntryList = getAssemblyEntryListOfFileDescriptorFromCurrentDistribution(currentVersion, mulePath);
    }
    return assemblyEntryList;
  }

  /**
   * @param currentVersion Version to get the FileDescriptor from.
   * @return a List with the entries of the files in the FileDescriptor.
   * @throws IOException if a Reader can't read the File descriptor.
   */
  List<AssemblyEntry> getAssemblyEntryListOfFileDescriptorFromUpgradeTool(String currentVersion) throws IOException {
    // Resource name is "descriptors/" + version + ".yaml", so the version string must match the
    // resource file name exactly.
    Resource descriptor =
        classLoaderService.getResourceFromClasspath(
                                                    FILE_DESCRIPTOR_DIRECTORY_INSIDE_UPGRADE_TOOL + currentVersion + ".yaml");
    // A null or non-existent resource both become FileNotFoundException, which the caller uses as
    // the signal to fall back.
    if (descriptor != null && descriptor.exists()) {
      return MAPPER.readValue(descriptor.getInputStream(), LIST_TYPE);
    } else {
      throw new FileNotFoundException(FILE_NOT_FOUND_EXCEPTION_MESSAGE);
    }
  }

  List<AssemblyEntry> getAssemblyEntryListOfFileDescriptorFromGeneratedFileDescriptor(Path oldMulePath) throws IOException {
    // Throws if the generated file is absent, so writeDescriptorInMuleDistro must have run on the
    // same distro first.
    return MAPPER
        .readValue(new File(getCurrentDescriptorGeneratedPathInDistro(oldMulePath).toString()), LIST_TYPE);
  }

  List<AssemblyEntry> getAssemblyEntryListOfFileDescriptorFromCurrentDistribution(String currentVersion, Path oldMulePath)
      throws IOException {
    // E.g. Mule home /opt/mule and version V give
    // /opt/mule/lib/mule/mule-assembly-content-descriptor-V.jar.
    Path descriptorJarInsideDistro =
        oldMulePath.resolve(getDescriptorJarInsideDistroRelativePath(currentVersion));

    byte[] descriptorYamlContent = JarFileUtils.getFileContentInByteArray(descriptorJarInsideDistro.toString(),
                                                                          FILE_DESCRIPTOR_DISTRO_FILE_NAME);

    // The list comes back as a LinkedList (LIST_TYPE), so the add below works.
    List<AssemblyEntry> descriptorEntries = MAPPER.readValue(descriptorYamlContent, LIST_TYPE);

    // For the example path this yields "mule-enterprise-standalone-V/lib/mule", the same prefixed
    // form as the entries read from the jar.
    String descriptorBaseFolder = getDescriptorEntryBaseFolder(currentVersion, oldMulePath, descriptorJarInsideDistro);
    // The descriptor jar is hashed and added as an entry itself, so the comparisons count it as a
    // known file.
    AssemblyEntry descriptorJarEntry = extractEntryInfo(descriptorJarInsideDistro, descriptorBaseFolder);
    descriptorEntries.add(descriptorJarEntry);

    return descriptorEntries;
  }

  String getDescriptorEntryBaseFolder(String currentVersion, Path oldMulePath, Path descriptorJarInsideDistro)
      throws IOException {
    // With equal paths relativize gives an empty path whose parent is null, so the call below
    // would fail; this raises a clear IOException first.
    if (oldMulePath.equals(descriptorJarInsideDistro)) {
      throw new IOException("'oldMulePath' and 'descriptorJarInsideDistro' parameters shouldn't have the same path.");
    }
    // Backslashes from Windows paths are turned into '/' so the result matches the '/'-separated
    // names in the YAML.
    return DESCRIPTOR_ENTRY_PREFIX + currentVersion + "/" + oldMulePath.relativize(descriptorJarInsideDistro).getParent()
        .toString()
        .replace("\\", "/");
  }

  String getDescriptorJarInsideDistroRelativePath(String currentVersion) {
    return FILE_DESCRIPTOR_PATH_INSIDE_MULE_DISTRIBUTION + currentVersion + ".jar";
  }

  /**
   * Compares two file descriptors, logging the entries of the current distro that are neither in the original file
   * descriptor nor excluded.
   *
   * @param currentDistroFileDescriptor Actual distro file descriptor
   * @param originalFileDescriptor      Original distro file descriptor
   * @param excludedPaths               Paths to be excluded from the comparison
   */
  public void compareFileDescriptors(List<AssemblyEntry> currentDistroFileDescriptor, List<AssemblyEntry> originalFileDescriptor,
                                     List<String> excludedPaths) {
    // contains relies on AssemblyEntry equality, so a file can be absent from the reference by
    // equality and still have a reference entry under the same name.
    currentDistroFileDescriptor.forEach(entry -> {
      if (!originalFileDescriptor.contains(entry)) {
        // The path is not present in the original file descriptor entries, then we are going to search a coincidence based on the entry path
        // The path is not excluded, we might have some missing files.
        if (excludedPaths.stream().noneMatch(excludedPath -> pathMatches(entry, excludedPath))) {
          // A reference entry with a matching name means the file is known but its recorded
          // details differ, so it gets only a debug line; with no matching name it gets a warning
          // as an unknown file.
          if (originalFileDescriptor.stream().anyMatch(descriptorEntry -> pathMatches(entry, descriptorEntry.getName()))) {
            LOGGER
                .debug("File descriptor entry corresponding to file {} does not match with the original file descriptor",
                       entry.getName());
          } else {
            LOGGER.warn("Unknown file {} was found in the runtime installation, and will be kept.", entry.getName());
          }
        }
      }
    });
  }

  @Override
  public List<String> getFilesNamesList(Path muleDistroPath) throws IOException {
    String currentVersion = muleDistroService.detectMuleVersion(muleDistroPath);
    List<AssemblyEntry> currentDistroAssemblyEntryList =
        getAssemblyEntryListByFileDescriptor(currentVersion, muleDistroPath);
    // Strips the first segment of each name, as compare does, so the result is relative to the
    // distro root.
    return currentDistroAssemblyEntryList.stream().map(entry -> {
      List<String> entryList = new ArrayList<>(Arrays.asList(entry.getName().split("/")));
      entryList.remove(0);
      return String.join("/", entryList);
    }).collect(Collectors.toList());
  }


  /**
   * Warns about each old entry that has no equal entry in the new list; it only logs and deletes
   * nothing.
   */
  void logEntriesNotPresentInOldDistroToBeDeleted(List<AssemblyEntry> oldDistroFileDescriptor,
                                                  List<AssemblyEntry> newDistroFileDescriptor) {
    oldDistroFileDescriptor.forEach(oldDistroEntry -> {
      if (!newDistroFileDescriptor.contains(oldDistroEntry)) {
        LOGGER.warn("{} will be deleted.", oldDistroEntry.getName());
      }
    });
  }

  /**
   * Reads the generated descriptor at its fixed location inside the given distro.
   */
  List<AssemblyEntry> readDescriptorFromMuleDistro(Path distroPath) throws IOException {
    Path fileDescriptorInDistro = getCurrentDescriptorGeneratedPathInDistro(distroPath);
    return readDescriptor(fileDescriptorInDistro);

  }

  Path getCurrentDescriptorGeneratedPath() {
    // Relative path <upgrade tool folder>/current-file-descriptor.yaml; callers resolve it against
    // a distro with the next method.
    return Paths.get(upgradeConfigService.getUpgradeToolFolderName(), FILE_DESCRIPTOR_GENERATED);
  }

  Path getCurrentDescriptorGeneratedPathInDistro(Path distroPath) {
    // Absolute form of the distro path, so the result does not depend on the working directory.
    return Paths.get(distroPath.toAbsolutePath().toString(), getCurrentDescriptorGeneratedPath().toString());
  }

  List<AssemblyEntry> readDescriptor(Path fileDescriptor) throws IOException {
    return MAPPER.readValue(fileDescriptor.toFile(), LIST_TYPE);
  }

  /**
   * Applies the configured exclusions, then removes the upgrade tool jar, then ".lic" files; each
   * step returns a new list and leaves its input unchanged.
   */
  List<AssemblyEntry> removeIgnoredEntries(List<AssemblyEntry> assemblyEntries) {
    List<AssemblyEntry> descriptorWoutIgnoredEntries =
        removeExcludedPaths(assemblyEntries);
    descriptorWoutIgnoredEntries = removeUpgradeToolEntry(descriptorWoutIgnoredEntries);
    descriptorWoutIgnoredEntries =
        removeEntriesWithFileExtension(descriptorWoutIgnoredEntries, LIC_FILE_EXTENSION_TO_REMOVE);
    return descriptorWoutIgnoredEntries;
  }

  List<AssemblyEntry> removeEntriesWithFileExtension(List<AssemblyEntry> descriptorEntries,
                                                     String fileExtensionToRemove) {
    List<AssemblyEntry> entriesWithoutFileExtensionToRemove = new ArrayList<>(descriptorEntries);
    entriesWithoutFileExtensionToRemove
        .removeIf(entry -> FilenameUtils.getExtension(entry.getName()).equals(fileExtensionToRemove));
    return entriesWithoutFileExtensionToRemove;
  }

  List<AssemblyEntry> removeUpgradeToolEntry(List<AssemblyEntry> descriptorEntries) {
    List<AssemblyEntry> descriptorEntriesWoutUpgradeToolEntry = new ArrayList<>(descriptorEntries);
    // Drops any entry whose whole name matches MULE_UPGRADE_TOOL_PATTERN, wherever in the tree it
    // sits.
    descriptorEntriesWoutUpgradeToolEntry.removeIf(this::entryNameMatchesUpgradeToolPattern);
    return descriptorEntriesWoutUpgradeToolEntry;
  }

  private boolean entryNameMatchesUpgradeToolPattern(AssemblyEntry upgradeToolEntry) {
    return MULE_UPGRADE_TOOL_PATTERN.matcher(upgradeToolEntry.getName()).matches();
  }

  List<AssemblyEntry> removeExcludedPaths(List<AssemblyEntry> descriptorEntries) {
    return removeExcludedPaths(descriptorEntries, getListOfExcludedPaths());
  }

  List<AssemblyEntry> removeExcludedPaths(List<AssemblyEntry> descriptorEntries, List<String> excludedPaths) {
    List<AssemblyEntry> descriptorEntriesWoutExcludedPaths = new ArrayList<>(descriptorEntries);
    descriptorEntriesWoutExcludedPaths
        .removeIf(entry -> excludedPaths.stream().anyMatch(excludedPath -> pathMatches(entry, excludedPath)));
    return descriptorEntriesWoutExcludedPaths;
  }

  String normalizeEntry(String path) {
    // Converts '\' to '/' and strips a single trailing dot, so "conf\wrapper." becomes
    // "conf/wrapper".
    return path.replace("\\", "/").replaceAll("\\.$", "");
  }

  /**
   * @param path  Path to be compared
   * @param prefix Folder path to compare with
   * @return true if the path starts with or equals the prefix; notice: if the prefix ends with a dot, it will evaluate
   *         startsWith instead of equals
   */
  boolean pathMatches(AssemblyEntry path, String prefix) {
    String source = normalizeEntry(path.getName());
    String target = normalizeEntry(prefix);
    // The trailing dot is checked on the raw prefix, because normalizeEntry has already removed it
    // from target.
    if (prefix.endsWith(".")) {
      // E.g. prefix "conf/wrapper." matches both "conf/wrapper.conf" and "conf/wrapper-x", since
      // only the dot is stripped.
      return source.startsWith(target);
    } else {
      // Without a trailing dot only the exact path matches after normalization, so "lib\a.jar"
      // equals "lib/a.jar" but a file inside a folder prefix does not.
      return source.equals(target);
    }
  }

  /**
   * @return List of excluded paths.
   */
  List<String> getListOfExcludedPaths() {
    // Path.toString uses the platform separator, which is why pathMatches normalizes both sides.
    List<String> excludedPaths =
        FileToBeExcluded.getAllPaths().stream().map(Path::toString).collect(Collectors.toList());
    excludedPaths.addAll(AdditionalPathToBeExcluded.getAllPaths().stream()
        .map(Path::toString).collect(Collectors.toList()));
    return excludedPaths;
  }

  /**
   * @param mulePath            MULE home path
   * @param pathsToGetEntries   List to get entries from
   * @return List of entries from the desired paths
   * @throws IOException if the paths requested doesn't exists.
   */
  public List<AssemblyEntry> getEntriesInPathForSelectedPaths(Path mulePath, List<Path> pathsToGetEntries)
      throws IOException {
    // Entries are concatenated in the order of pathsToGetEntries, with no de-duplication when two
    // paths overlap.
    List<AssemblyEntry> currentDistroEntries = new ArrayList<>();
    for (Path path : pathsToGetEntries) {
      try {
        // A path that is neither file nor directory adds no entries rather than throwing;
        // IOException comes only from reading a file.
        currentDistroEntries.addAll(getEntriesInPath(mulePath.resolve(path)));
      } catch (IOException e) {
        // Rewrapped so the message names the relative path that was requested.
        throw new IOException(path + " was not found.", e);
      }
    }

    return currentDistroEntries;
  }

  @Override
  public boolean checkFileDescriptorExistenceInsideMuleDistroOrInsideUpgradeTool(Path mulePath) throws IOException {
    String currentVersion = muleDistroService.detectMuleVersion(mulePath);
    File fileDescriptorInsideDistro =
        new File(String.valueOf(mulePath.resolve(getDescriptorJarInsideDistroRelativePath(currentVersion))));
    Resource fileDescriptorInsideTool =
        classLoaderService.getResourceFromClasspath(FILE_DESCRIPTOR_DIRECTORY_INSIDE_UPGRADE_TOOL + currentVersion + ".yaml");

    // && binds tighter than ||, so the distro jar alone is enough; otherwise the bundled resource
    // must be non-null and exist.
    return fileDescriptorInsideDistro.exists()
        || fileDescriptorInsideTool != null && fileDescriptorInsideTool.exists();
  }

  @Override
  public List<AssemblyEntry> getEntriesInPath(Path directory) throws IOException {
    // The directory's own name becomes the first segment of every entry name, e.g. walking
    // <home>/lib gives "lib/…".
    String parentDirectory = directory.toFile().getName();
    return recursiveFileTree(directory, parentDirectory);
  }

  @Override
  public boolean checkIntegrity(List<AssemblyEntry> descriptorEntries, Path dirWithFiles) throws IOException {
    // Uses the same exclusion list as every other comparison in this class.
    return checkIntegrity(descriptorEntries, dirWithFiles, getListOfExcludedPaths());
  }

  private boolean checkIntegrity(List<AssemblyEntry> descriptorEntries, Path dirWithFiles, List<String> pathsToExclude)
      throws IOException {
    // Removing excluded paths from both the descriptor entries and the actual entries.
    List<AssemblyEntry> descriptorEntriesWoutExcludedPaths = removeExcludedPaths(descriptorEntries, pathsToExclude);
    List<AssemblyEntry> actualDirWithFilesEntries = removeExcludedPaths(getEntriesInPath(dirWithFiles), pathsToExclude);

    // Descriptor entries not found as-is in the actual dir: missing ones plus those with a wrong hash.
    List<AssemblyEntry> missingAndWrongHashEntriesFromDescriptor =
        filterMissingAndWrongHashEntries(descriptorEntriesWoutExcludedPaths, actualDirWithFilesEntries);
    // Name-only check, so this list holds only the descriptor entries with no actual file of that
    // name.
    List<AssemblyEntry> missingEntriesFromDescriptor =
        filterMissingEntries(descriptorEntriesWoutExcludedPaths, actualDirWithFilesEntries);
    // Equality misses minus name misses leave entries whose file exists but differs, e.g.
    // descriptor {a:h1, b:h2} and actual {a:h1, b:h3} give wrong-hash {b:h2} and no missing
    // entries.
    List<AssemblyEntry> wrongHashEntriesFromDescriptor =
        getWrongHashEntries(missingAndWrongHashEntriesFromDescriptor, missingEntriesFromDescriptor);
    // Reverse name-only check: actual files with no descriptor entry of that name, e.g. an added
    // c.
    List<AssemblyEntry> extraEntriesInActualDir =
        filterMissingEntries(actualDirWithFilesEntries, descriptorEntriesWoutExcludedPaths);

    logMissingEntries(missingEntriesFromDescriptor, dirWithFiles);
    logExtraEntries(extraEntriesInActualDir, dirWithFiles);
    logEntriesWithWrongHash(wrongHashEntriesFromDescriptor, actualDirWithFilesEntries,
                            dirWithFiles);

    // An entry with a wrong hash fails the check as well as a missing or extra one, because the
    // combined equality list is tested.
    return areEntriesWithoutIntegrityErrors(missingAndWrongHashEntriesFromDescriptor, extraEntriesInActualDir);
  }

  private List<AssemblyEntry> getWrongHashEntries(List<AssemblyEntry> missingAndWrongHashEntriesFromDescriptor,
                                                  List<AssemblyEntry> missingEntriesFromDescriptor) {
    List<AssemblyEntry> wrongHashEntriesFromDescriptor = new ArrayList<>(missingAndWrongHashEntriesFromDescriptor);
    // removeAll compares by equality, so entries that are only missing by name are taken out of
    // the combined list.
    wrongHashEntriesFromDescriptor.removeAll(missingEntriesFromDescriptor);
    return wrongHashEntriesFromDescriptor;
  }

  private boolean areEntriesWithoutIntegrityErrors(List<AssemblyEntry> missingAndWrongHashEntriesFromDescriptor,
                                                List<AssemblyEntry>  extraEntriesInActualDir) {
    return missingAndWrongHashEntriesFromDescriptor.isEmpty() && extraEntriesInActualDir.isEmpty();
  }

  private void logEntriesWithWrongHash(List<AssemblyEntry> wrongHashEntries,
                                       List<AssemblyEntry> actualDirWithFilesEntries,
                                       Path dirWithFiles) {
    for (AssemblyEntry wrongHashEntry : wrongHashEntries) {
      // Looked up by name, since the wrong-hash entry and the actual file differ by equality.
      Optional<AssemblyEntry> entryFoundInActualDir = findByEntryName(actualDirWithFilesEntries, wrongHashEntry);
      String entryFoundInActualDirHash =
          entryFoundInActualDir.isPresent() ? entryFoundInActualDir.get().getSha256() : "<problem getting actual hash>";
      LOGGER.warn("{} with expected hash {} doesn't match with the hash {} of the file in folder {}.",
                  wrongHashEntry.getName(),
                  wrongHashEntry.getSha256(),
                  entryFoundInActualDirHash,
                  dirWithFiles);
    }
  }

  private void logMissingEntries(List<AssemblyEntry> missingEntries, Path dirWithFiles) {
    missingEntries
        .forEach(missingEntry -> LOGGER.warn("{} file wasn't found in folder {}.",
                                             missingEntry.getName(),
                                             dirWithFiles));
  }

  private void logExtraEntries(List<AssemblyEntry> extraEntries, Path dirWithFiles) {
    extraEntries
        .forEach(extraEntry -> LOGGER.warn("{} extra file was found in folder {}.",
                                           extraEntry.getName(),
                                           dirWithFiles));
  }

  private List<AssemblyEntry> filterMissingAndWrongHashEntries(List<AssemblyEntry> entriesOne,
                                                               List<AssemblyEntry> entriesTwo) {
    // Keeps each entry of the first list that has no equal entry in the second, comparing every
    // field that AssemblyEntry equality uses.
    return entriesOne.stream()
        .filter(entryOne -> !entriesTwo.contains(entryOne))
        .collect(Collectors.toList());
  }

  private List<AssemblyEntry> filterMissingEntries(List<AssemblyEntry> entriesOne,
                                                   List<AssemblyEntry> entriesTwo) {
    // Keeps each entry of the first list with no same-named entry in the second, ignoring size and
    // hash.
    return entriesOne.stream()
        .filter(entryOne -> !containsEntryByName(entriesTwo, entryOne))
        .collect(Collectors.toList());
  }

  private boolean containsEntryByName(List<AssemblyEntry> entries, AssemblyEntry entryToFindByName) {
    return entries.stream().anyMatch(entry -> entry.getName().equals(entryToFindByName.getName()));
  }

  private Optional<AssemblyEntry> findByEntryName(List<AssemblyEntry> entries, AssemblyEntry entryToFind) {
    return entries.stream().filter(entry -> entry.getName().equals(entryToFind.getName())).findFirst();
  }

  void writeDescriptorInMuleDistro(Path muleDistroPath) throws IOException {
    // Only the directories listed by PathToBeReplaced are walked, not the whole distro.
    List<AssemblyEntry>
        currentDistroEntries =
        getEntriesInPathForSelectedPaths(muleDistroPath, PathToBeReplaced.getAllPaths());
    Path currentDescriptor = getCurrentDescriptorGeneratedPathInDistro(muleDistroPath);

    // The upgrade tool folder may not exist yet inside the distro, and writing the file would fail
    // without it.
    if (!Files.exists(currentDescriptor.getParent())) {
      Files.createDirectories(currentDescriptor.getParent());
    }

    writeFileDescriptor(currentDistroEntries, currentDescriptor);
  }

  void writeFileDescriptor(List<AssemblyEntry> currentDistroEntries, Path fileDescriptorPath) throws IOException {
    try {
      yamlService.writeValueToFile(fileDescriptorPath.toFile(), currentDistroEntries);
    } catch (IOException e) {
      // Rewrapped with a fixed message, keeping the original failure as the cause.
      throw new IOException("Error generating the distribution assembly content descriptor", e);
    }
  }

  AssemblyEntry extractEntryInfo(Path entryPath, String parentFoldersFromBase) throws IOException {
    if (Files.isDirectory(entryPath)) {
      // Directories are rejected with an unchecked exception that is not wrapped like the I/O
      // errors below.
      throw new IllegalArgumentException("Error generating the Entry for file " + entryPath.toAbsolutePath()
                                             + " because it is a directory.");
    }
    try {
      // The whole file is read into memory to compute the hex SHA-256.
      byte[] contents = FileUtils.readFileToByteArray(entryPath.toFile());
      String sha256 = DigestUtils.sha256Hex(contents);

      // Name is the given parent folders plus '/' plus the file name, e.g. "lib/mule" and "x.jar"
      // give "lib/mule/x.jar".
      return new AssemblyEntry(parentFoldersFromBase + "/" + entryPath.getFileName().toString(), Files.size(entryPath), sha256);
    } catch (IOException e) {
      throw new IOException("Error generating the Entry info for file " + entryPath.toAbsolutePath(), e);
    }
  }

  private List<AssemblyEntry> recursiveFileTree(Path path, String parentFoldersFromBase) throws IOException {
    List<AssemblyEntry> assemblyEntries = new ArrayList<>();
    File file = path.toFile();
    if (file.isFile()) {
      assemblyEntries.add(extractEntryInfo(file.toPath(), parentFoldersFromBase));
    }
    if (file.isDirectory()) {
      String parentAux = parentFoldersFromBase + "/" + file.getName();
      // At the root the parent string already equals the directory name, set by getEntriesInPath,
      // so it is not appended a second time.
      if (parentFoldersFromBase.equals(file.getName())) {
        parentAux = parentFoldersFromBase;
      }
      // listFiles gives no guaranteed order, so entry order follows the file system.
      for (File elem : file.listFiles()) {
        assemblyEntries.addAll(recursiveFileTree(elem.toPath(), parentAux));
      }
    }
    return assemblyEntries;
  }
}

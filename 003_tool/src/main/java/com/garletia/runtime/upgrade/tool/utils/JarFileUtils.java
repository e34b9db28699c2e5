package com.garletia.runtime.upgrade.tool.utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JarFileUtils {

  private static final Logger LOGGER = LoggerFactory.getLogger(JarFileUtils.class);

  private static final String META_INF_PREFIX = "META-INF/";

  private JarFileUtils() {
    throw new IllegalStateException("Utility class");
  }

  /**
   * Returns entry names as stored in the jar, with '/' separators; an empty list means only
   * directories or META-INF entries exist. The jar is closed before returning.
   */
  public static List<String> getJarEntries(String jarPath) throws IOException {

    // Collects the names of all regular files in the jar, skipping META-INF entries
    List<String> filesInsideJar = new ArrayList<>();
    try (JarFile jarFile = new JarFile(jarPath)) {

      jarFile.stream().forEach(jarEntry -> {
        // The prefix match is case-sensitive, so an entry under a lowercase meta-inf/ is still
        // collected.
        if (!jarEntry.isDirectory() && !jarEntry.getName().startsWith(META_INF_PREFIX)) {
          filesInsideJar.add(jarEntry.getName());
        }
      });
    }

    return filesInsideJar;
  }

  public static byte[] getFileContentInByteArray(String jarPath, String fileInsideJar) throws IOException {

    LOGGER.debug("Getting content of file [{}] inside jar [{}]...", fileInsideJar, jarPath);

    // Checked first so a missing entry fails with FileNotFoundException naming both jar and entry,
    // instead of reaching getInputStream with a null entry.
    if (!isFilePresent(jarPath, fileInsideJar)) {
      throw new FileNotFoundException(String.format("File [%s] was NOT found inside jar [%s].", fileInsideJar, jarPath));
    }

    // Open the JAR file
    try (JarFile jarFile = new JarFile(new File(jarPath))) {
      // Get the JAR entry for the desired resource
      JarEntry fileInJarEntry = jarFile.getJarEntry(fileInsideJar);

      // Read the resource into a byte array.
      try (InputStream fileContent = jarFile.getInputStream(fileInJarEntry)) {
        // Loads the whole entry into memory; large entries cost their full size in heap.
        return IOUtils.toByteArray(fileContent);
      }
    }
  }

  /**
   * The name must match the entry exactly, including case and any trailing slash for directories.
   * An absent entry gives false, while a jar that cannot be opened throws IOException.
   */
  public static boolean isFilePresent(String jarPath, String fileInsideJar) throws IOException {

    // Open the JAR file
    boolean isResourceInsideJar = false;
    try (JarFile jarFile = new JarFile(new File(jarPath))) {
      // Get the JAR entry for the desired resource
      JarEntry fileInJarEntry = jarFile.getJarEntry(fileInsideJar);

      if (fileInJarEntry != null) {
        isResourceInsideJar = true;
      }
    }

    return isResourceInsideJar;
  }
}

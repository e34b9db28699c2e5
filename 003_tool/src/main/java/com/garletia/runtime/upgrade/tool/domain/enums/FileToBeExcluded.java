package com.garletia.runtime.upgrade.tool.domain.enums;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.EnumSet;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Defines the files within the Mule Runtime distribution that are neither replaced nor restored, as they belong to the
 * installation rather than to the distribution.
 * <p>
 * All paths are relative to the root of the Mule Runtime distribution.
 */
public enum FileToBeExcluded {

  /**
   * The backup copy skips this file, so a rollback leaves the installed one where it is.
   */
  LIC_MULE(Paths.get("conf", ".lic-mule"));

  private Path path;

  public static List<Path> getAllPaths() {
    // Returns a new list each call, in declaration order.
    return EnumSet.allOf(FileToBeExcluded.class).stream().map(FileToBeExcluded::getPath)
            .collect(Collectors.toList());
  }

  FileToBeExcluded(Path path) {
    this.path = path;
  }

  public Path getPath() {
    return this.path;
  }

}

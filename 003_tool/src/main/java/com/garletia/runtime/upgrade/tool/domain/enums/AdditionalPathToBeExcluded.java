package com.garletia.runtime.upgrade.tool.domain.enums;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.EnumSet;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Defines the folders within the Mule Runtime distribution whose content is left out when comparing the installation with
 * its file descriptor. A path ending with "." stands for everything under that folder.
 * <p>
 * All paths are relative to the root of the Mule Runtime distribution.
 */
public enum AdditionalPathToBeExcluded {

  /**
   * The trailing "." is kept as a name element of the path, which marks everything under
   * lib/patches.
   */
  PATCHES(Paths.get("lib", "patches", "."));

  private Path path;

  public static List<Path> getAllPaths() {
    // Returns a new list each call, in declaration order.
    return EnumSet.allOf(AdditionalPathToBeExcluded.class).stream().map(AdditionalPathToBeExcluded::getPath)
            .collect(Collectors.toList());
  }

  AdditionalPathToBeExcluded(Path path) {
    this.path = path;
  }

  public Path getPath() {
    return this.path;
  }

}

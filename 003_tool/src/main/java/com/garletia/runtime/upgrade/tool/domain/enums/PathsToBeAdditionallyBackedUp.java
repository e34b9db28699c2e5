package com.garletia.runtime.upgrade.tool.domain.enums;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.EnumSet;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Defines the paths within the Mule Runtime distribution whose content must be included in the backup.
 * <p>
 * All paths are relative to the root of the Mule Runtime distribution.
 */
public enum PathsToBeAdditionallyBackedUp {

  LIB(Paths.get("lib")),
  BIN(Paths.get("bin")),
  SERVER_PLUGIN(Paths.get("server-plugins")),
  SERVICES(Paths.get("services")),
  TOOLS(Paths.get("tools")),
  CONF(Paths.get("conf"));

  private Path path;

  public static List<Path> getAllPaths() {
    return EnumSet.allOf(PathsToBeAdditionallyBackedUp.class).stream().map(PathsToBeAdditionallyBackedUp::getPath)
            .collect(Collectors.toList());
  }

  PathsToBeAdditionallyBackedUp(Path path) {
    this.path = path;
  }

  public Path getPath() {
    return this.path;
  }

}

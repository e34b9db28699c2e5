package com.garletia.runtime.upgrade.tool.domain.enums;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.EnumSet;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Defines all paths within the Mule Runtime distribution that are subject for replacement.
 * <p>
 * All paths are relative to the root of the Mule Runtime distribution.
 */
public enum PathToBeReplaced {

  /**
   * Has the same entries as PathToBeAdditionallyBackedUp; any change to one needs checking against
   * the other.
   */
  LIB(Paths.get("lib")),
  BIN(Paths.get("bin")),
  SERVER_PLUGIN(Paths.get("server-plugins")),
  SERVICES(Paths.get("services")),
  TOOLS(Paths.get("tools")),
  CONF(Paths.get("conf"));

  private Path path;

  public static List<Path> getAllPaths() {
    // Returns a new list each call, in declaration order.
    return EnumSet.allOf(PathToBeReplaced.class).stream().map(PathToBeReplaced::getPath)
            .collect(Collectors.toList());
  }

  PathToBeReplaced(Path path) {
    this.path = path;
  }

  public Path getPath() {
    return this.path;
  }

}

/*
 * Merges the paths listed by PathToBeReplaced and PathToBeAdditionallyBackedUp into a single list.
 */
package com.garletia.runtime.upgrade.tool.service.utils;

import com.garletia.runtime.upgrade.tool.domain.enums.PathToBeAdditionallyBackedUp;
import com.garletia.runtime.upgrade.tool.domain.enums.PathToBeReplaced;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class PathDefinitionUtils {

  /**
   * The constructor is public, but it throws, so any attempt to instantiate the class fails and it
   * can only be used through its static method.
   */
  public PathDefinitionUtils() {
    throw new IllegalStateException("Utility class");
  }

  /**
   * Paths to be replaced come first, followed by those to be additionally backed up. Stream.concat
   * does not remove duplicates, so a path in both sets appears twice.
   */
  public static List<Path> getAllDefinedPaths() {
    return Stream.concat(PathToBeReplaced.getAllPaths().stream(), PathToBeAdditionallyBackedUp.getAllPaths().stream())
        .collect(Collectors.toList());
  }
}

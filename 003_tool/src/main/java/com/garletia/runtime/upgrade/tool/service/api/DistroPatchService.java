/*
 * Declares lookups of the patches applied to a distribution, returned as File lists in two path
 * forms, and of the distribution's patches directory.
 */
package com.garletia.runtime.upgrade.tool.service.api;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Path;
import java.util.List;

public interface DistroPatchService {

  List<File> getAppliedPatches(Path distribution) throws FileNotFoundException;

  List<File> getAppliedPatchesWithRelativePaths(Path distribution) throws FileNotFoundException;

  Path getPatchesDir(Path distribution);
}

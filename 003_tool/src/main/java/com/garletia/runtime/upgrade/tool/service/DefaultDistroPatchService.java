/*
 * Finds the patch jars of a distribution: the `.jar` entries directly inside its `lib/patches`
 * folder. Both list methods go through `findPatchesInDistro`, which resolves the fixed
 * `PATCHES_DIR` under the distribution root. It fails with `FileNotFoundException` when that
 * folder is not a directory. `getAppliedPatchesWithRelativePaths` rewrites the found files
 * relative to the root, while `getPatchesDir` only resolves the path without touching the disk.
 */
package com.garletia.runtime.upgrade.tool.service;

import com.garletia.runtime.upgrade.tool.service.api.DistroPatchService;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.filefilter.RegexFileFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Default implementation of {@link DistroPatchService}.
 *
 */
@Service
public class DefaultDistroPatchService implements DistroPatchService {

  private static final Logger LOGGER = LoggerFactory.getLogger(DefaultDistroPatchService.class);

  /**
   * Accepts any name ending in ".jar"; `listFiles` is not recursive, so jars inside subfolders of
   * the patches folder are not returned.
   */
  private static final String PATCHES_NAME_REGEX = "^.*\\.jar$";
  /**
   * Relative path, so resolving it against a root such as /opt/rt gives /opt/rt/lib/patches.
   */
  protected static final Path PATCHES_DIR = Paths.get("lib", "patches");

  @Override
  public List<File> getAppliedPatches(Path muleDistribution) throws FileNotFoundException {
    // Used only in the log messages; `findPatchesInDistro` resolves the same folder again for the
    // search.
    final Path patchesDir = muleDistribution.resolve(PATCHES_DIR);
    final List<File> patches = this.findPatchesInDistro(muleDistribution);

    if (!patches.isEmpty()) {
      LOGGER.debug("The following patches were found at {}: {}", patchesDir, patches);
    } else {
      LOGGER.debug("No applied patches found at {}", patchesDir);
    }

    return patches;
  }

  @Override
  public List<File> getAppliedPatchesWithRelativePaths(Path muleDistribution) throws FileNotFoundException {
    final List<File> appliedPatches = this.findPatchesInDistro(muleDistribution);
    // Example: root /opt/rt and patch /opt/rt/lib/patches/p1.jar become lib/patches/p1.jar.
    return appliedPatches.stream().map(appliedPatch -> muleDistribution.relativize(appliedPatch.toPath()).toFile())
        .collect(Collectors.toList());
  }

  @Override
  public Path getPatchesDir(Path muleDistribution) {
    return muleDistribution.resolve(PATCHES_DIR);
  }

  private List<File> findPatches(File patchesDir) throws FileNotFoundException {
    // `isDirectory` is false both for a missing path and for a regular file, so either case ends
    // in `FileNotFoundException`.
    if (!patchesDir.isDirectory()) {
      throw new FileNotFoundException(String.format("Expected patches dir does not exists at: %s", patchesDir));
    }

    final FileFilter fileFilter = new RegexFileFilter(PATCHES_NAME_REGEX);

    // `Arrays.asList` gives a fixed-size list, and `listFiles` gives no ordering guarantee for the
    // entries.
    return Arrays.asList(patchesDir.listFiles(fileFilter));
  }

  private List<File> findPatchesInDistro(Path muleDistribution) throws FileNotFoundException {
    final Path patchesDir = muleDistribution.resolve(PATCHES_DIR);
    return this.findPatches(patchesDir.toFile());
  }
}

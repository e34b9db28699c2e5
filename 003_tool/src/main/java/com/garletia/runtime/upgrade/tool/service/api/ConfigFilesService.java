/*
 * Declares configuration-file handling between an old and a new distribution. It covers checking
 * conflicts, copying the final files, and resolving per-distribution folders and file destinations
 * for "to review" and "ready" files. The two methods that act on files take a dry-run flag.
 */
package com.garletia.runtime.upgrade.tool.service.api;

import java.io.IOException;
import java.nio.file.Path;

public interface ConfigFilesService {

  boolean checkConflicts(Path oldMule, Path newMule, boolean isDryRunMode) throws IOException;

  void copyFinalConfigFiles(Path oldMule, boolean isDryRunMode) throws IOException;

  Path getResolvedConflictsFolder();

  String getSolveConflictsDocsPage();

  Path getToReviewFolderInDistro(Path distribution);

  Path getReadyFolderInDistro(Path distribution);

  Path getToReviewConfigFileDestination(Path distribution, String fileName);

  Path getReadyConfigFileDestination(Path distribution, String fileName);
}

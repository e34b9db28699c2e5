/*
 * Builds the multi-line text shown for a backup and for the list of applied patches. Both static
 * methods end lines with %n, so line ends follow the platform, and the private constructor throws
 * if it is ever reached.
 */
package com.garletia.runtime.upgrade.tool.utils;

import com.garletia.runtime.upgrade.tool.domain.BackupDescriptor;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Formats the information shown to the user.
 */
public class PrettyPrintingFormatter {

  private PrettyPrintingFormatter() {
    throw new IllegalStateException("Utility class");
  }

  public static String formatBackupDescriptor(BackupDescriptor backupDescriptor) {
    return String.format("Backup of Mule Runtime distribution [%s]%n"
        + "  Mule Runtime version: %s%n"
        + "  Created on: %s%n"
        + "  Files: %d",
                         backupDescriptor.getMuleHome(), backupDescriptor.getMuleVersion(),
                         backupDescriptor.getCreationDate(), backupDescriptor.getEntries().size());
  }

  public static String formatAppliedPatches(List<File> appliedPatches) {
    // An empty list gives only "Applied patches:" with no line break after it.
    return "Applied patches:"
        + appliedPatches.stream().map(patch -> String.format("%n  - %s", patch.getName())).collect(Collectors.joining());
  }
}

/*
 * Each test builds two Mule homes, 4.4.0 and 4.5.0, with the make-mule-home.sh script in a fresh
 * temporary folder and puts a patch jar in the old one. It then runs the Spring Boot application
 * with command-line arguments and checks the exit code, the console output and the files left
 * behind. runAnswering feeds the confirmation prompt through System.in, startMule makes a home
 * look running through a pid file, and hashFiles snapshots a folder tree so a run can be shown to
 * change nothing. The exit codes seen are 0 on success, 1 when a precondition fails or the user
 * declines, and 2 for a missing option.
 */
package com.garletia.runtime.upgrade.tool;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

/**
 * Runs the tool's commands the way its main method does, on stand-in Mule homes made by stubs/mule.
 */
@ExtendWith(OutputCaptureExtension.class)
class UpgradeToolApplicationTest {

  /**
   * JUnit makes a new folder for each test and deletes it afterwards, so every test starts from
   * fresh homes.
   */
  @TempDir
  Path tempDir;

  Path oldMule;
  Path newMule;

  @BeforeEach
  void createMuleHomes() throws Exception {
    oldMule = createMuleHome("mule-old", "4.4.0");
    newMule = createMuleHome("mule-new", "4.5.0");
    // The upgrade test expects this patch to be gone afterwards.
    Files.writeString(oldMule.resolve("lib/patches/SE-1234.jar"), "patch");
  }

  @Test
  void upgradeReplacesTheDistributionKeepingTheUserEdits() throws Exception {
    // Unlike the wrapper.conf edit in the Refusals tests, this edit does not stop the upgrade, and
    // it must still be there afterwards.
    Files.writeString(oldMule.resolve("conf/log4j2.xml"), "<!-- user edit -->", StandardOpenOption.APPEND);

    // -f skips the confirmation prompt; userAnsweringNoStopsTheJob leaves it out and has to
    // answer.
    assertThat(run("upgrade", "-o", oldMule.toString(), "-n", newMule.toString(), "-f")).isZero();

    assertThat(oldMule.resolve("lib/mule/mule-core-4.5.0.jar")).exists();
    assertThat(oldMule.resolve("lib/mule/mule-core-4.4.0.jar")).doesNotExist();
    // Patches applied to the old version do not carry over into the new one.
    assertThat(oldMule.resolve("lib/patches/SE-1234.jar")).doesNotExist();
    assertThat(oldMule.resolve("conf/log4j2.xml")).content().endsWith("<!-- user edit -->");
    // An unedited config file is taken as the new version ships it.
    assertThat(oldMule.resolve("conf/wrapper.conf")).hasSameTextualContentAs(newMule.resolve("conf/wrapper.conf"));
    assertThat(oldMule.resolve(".upgrade-tool/backup-descriptor.yaml")).exists();
    // The backup keeps the old files under .upgrade-tool/backup at the same relative paths.
    assertThat(oldMule.resolve(".upgrade-tool/backup/lib/mule/mule-core-4.4.0.jar")).exists();
  }

  @Test
  void dryRunChangesNoFile() throws Exception {
    // The hash covers the whole temporary folder with both homes, so -d must not even create
    // .upgrade-tool, which a declined run does create.
    Map<String, String> filesBefore = hashFiles(tempDir);

    assertThat(run("upgrade", "-o", oldMule.toString(), "-n", newMule.toString(), "-f", "-d")).isZero();

    assertThat(hashFiles(tempDir)).isEqualTo(filesBefore);
  }

  @Test
  void rollbackRestoresTheBackupWhenTheUserAgrees() throws Exception {
    // The snapshot is taken before the upgrade, so it includes the patch jar and every file the
    // upgrade replaces.
    Map<String, String> filesBefore = hashFiles(oldMule);
    assertThat(run("upgrade", "-o", oldMule.toString(), "-n", newMule.toString(), "-f")).isZero();

    // Without -f, rollback asks for confirmation, and the line "y" answers it.
    assertThat(runAnswering("y\n", "rollback", "-o", oldMule.toString())).isZero();

    Map<String, String> filesAfter = hashFiles(oldMule);
    // Entries under the tool's own folder are left out of the comparison, whatever rollback leaves
    // there; every other file must match byte for byte.
    filesAfter.keySet().removeIf(file -> file.startsWith(".upgrade-tool"));
    assertThat(filesAfter).isEqualTo(filesBefore);
  }

  @Test
  void versionIsTheBuiltOne(CapturedOutput output) {
    assertThat(run("--version")).isZero();
    assertThat(output.getOut()).contains("mule-runtime-upgrade-tool 1.0.0");
  }

  @Test
  void statusReportsVersionBackupAndWhatCanProceed(CapturedOutput output) {
    assertThat(run("status", "-o", oldMule.toString())).isZero();
    // With no backup the upgrade can proceed but the rollback cannot, and each unmet precondition
    // is listed under its heading.
    assertThat(output).contains("Mule Runtime version: 4.4.0", "No backup found.", "The upgrade can proceed.",
                                "The rollback cannot proceed:", "  - Backup does not exist for Mule Runtime distribution");
  }

  @Test
  void statusReportsEachUnmetPrecondition(CapturedOutput output) throws Exception {
    assertThat(run("upgrade", "-o", oldMule.toString(), "-n", newMule.toString(), "-f")).isZero();
    // Overwriting a backed-up file after the upgrade makes the backup fail its integrity check.
    Files.writeString(oldMule.resolve(".upgrade-tool/backup/tools/README.txt"), "changed");
    Process mule = startMule(oldMule);
    try {
      assertThat(run("status", "-o", oldMule.toString())).isZero();
    } finally {
      // Without this, the sleep process would keep running for up to 60 seconds after the test.
      mule.destroy();
    }
    // 4.5.0 is the upgraded home and 4.4.0 comes from the backup's description; the rollback lists
    // both unmet preconditions, one per line.
    assertThat(output).contains("Mule Runtime version: 4.5.0", "Mule Runtime version: 4.4.0",
                                "The upgrade cannot proceed:\n  - Mule Runtime should be stopped.\n",
                                "The rollback cannot proceed:\n  - Backup integrity check wasn't successful",
                                "\n  - Mule Runtime should be stopped.\n");
  }

  @Nested
  class Refusals {

    @Test
    void newMuleMustBeNewer(CapturedOutput output) {
      // The homes are swapped, so 4.4.0 is offered as the new version of a 4.5.0 home.
      assertThat(run("upgrade", "-o", newMule.toString(), "-n", oldMule.toString(), "-f")).isEqualTo(1);
      assertThat(output).contains("should be newer than old Mule distribution")
          .contains("Not all preconditions are met to perform the upgrade");
    }

    @Test
    void muleMustBeStopped(CapturedOutput output) throws Exception {
      Process mule = startMule(oldMule);
      try {
        assertThat(run("upgrade", "-o", oldMule.toString(), "-n", newMule.toString(), "-f")).isEqualTo(1);
        assertThat(output).contains("Mule Runtime should be stopped.");
      } finally {
        mule.destroy();
      }
    }

    @Test
    void conflictingConfigFileIsLeftForReviewUntilItIsReady(CapturedOutput output) throws Exception {
      // An edit to wrapper.conf is a conflict: the first run fails with nothing upgraded and
      // leaves the file in resolved_conflicts/to_review.
      Files.writeString(oldMule.resolve("conf/wrapper.conf"), "# user edit", StandardOpenOption.APPEND);
      String[] upgrade = {"upgrade", "-o", oldMule.toString(), "-n", newMule.toString(), "-f"};

      assertThat(run(upgrade)).isEqualTo(1);
      assertThat(oldMule.resolve("lib/mule/mule-core-4.4.0.jar")).exists();
      Path resolvedConflicts = oldMule.resolve(".upgrade-tool/resolved_conflicts");
      // Moving the reviewed file to ready lets the second run through, and its content, with the
      // user edit, becomes the new wrapper.conf.
      Files.move(resolvedConflicts.resolve("to_review/wrapper.conf"), resolvedConflicts.resolve("ready/wrapper.conf"));

      assertThat(run(upgrade)).isZero();
      assertThat(oldMule.resolve("lib/mule/mule-core-4.5.0.jar")).exists();
      assertThat(oldMule.resolve("conf/wrapper.conf")).content().endsWith("# user edit");
    }

    @Test
    void wrongArgumentsAreRefused(CapturedOutput output) {
      assertThat(run("upgrade", "-o", oldMule.toString())).isEqualTo(2);
      assertThat(output).contains("Missing required option: '--new-mule-distro=<newMuleDistro>'");

      // tempDir holds the two homes but is not a home itself, so no version is found.
      assertThat(run("upgrade", "-o", tempDir.toString(), "-n", newMule.toString(), "-f")).isEqualTo(1);
      assertThat(output).contains("The mule version of the current system cannot be detected.");

      assertThat(run("status", "-o", tempDir.toString())).isEqualTo(1);
    }

    @Test
    void rollbackNeedsABackup(CapturedOutput output) {
      // A home that was never upgraded has no backup, so the precondition check fails.
      assertThat(run("rollback", "-o", oldMule.toString(), "-f")).isEqualTo(1);
      assertThat(output).contains("Backup does not exist for Mule Runtime distribution")
          .contains("Not all preconditions are met to perform the rollback");
    }

    @Test
    void userAnsweringNoStopsTheJob() throws Exception {
      Map<String, String> filesBefore = hashFiles(tempDir);

      // Without -f the tool asks first, and answering n ends the run with exit code 1.
      assertThat(runAnswering("n\n", "upgrade", "-o", oldMule.toString(), "-n", newMule.toString())).isEqualTo(1);

      // The config files check has prepared the ready folder; nothing else is changed.
      Map<String, String> filesAfter = hashFiles(tempDir);
      filesAfter.keySet().removeIf(file -> file.startsWith("mule-old/.upgrade-tool"));
      assertThat(filesAfter).isEqualTo(filesBefore);
    }
  }

  static int run(String... args) {
    // SpringApplication.exit closes the context and returns the exit code it reports, so each call
    // runs the tool in its own context.
    return SpringApplication.exit(SpringApplication.run(UpgradeToolApplication.class, args));
  }

  static int runAnswering(String answers, String... args) {
    InputStream standardInput = System.in;
    // The prompt reads these UTF-8 bytes, one answer per line.
    System.setIn(new ByteArrayInputStream(answers.getBytes(StandardCharsets.UTF_8)));
    try {
      return run(args);
    } finally {
      // The real System.in is put back even if the run throws, so later tests never read leftover
      // answers.
      System.setIn(standardInput);
    }
  }

  Path createMuleHome(String name, String version) throws Exception {
    Path muleHome = tempDir.resolve(name);
    // The script path is relative, so the tests must run from a folder next to stubs, such as
    // 003_tool; inheritIO shows the script's output in the test log.
    Process process = new ProcessBuilder("bash", "../stubs/mule/make-mule-home.sh", muleHome.toString(), version)
        .inheritIO().start();
    // A non-zero exit from the script fails the test during setup.
    assertThat(process.waitFor()).isZero();
    return muleHome;
  }

  /**
   * Makes the stand-in Mule home report that Mule is running, for as long as the returned process lives.
   */
  static Process startMule(Path muleHome) throws IOException {
    // sleep gives a live pid to write into the file; callers destroy it in finally well before the
    // 60 seconds are up.
    Process mule = new ProcessBuilder("sleep", "60").start();
    Files.createDirectories(muleHome.resolve(".mule"));
    Files.writeString(muleHome.resolve(".mule/mule.pid"), String.valueOf(mule.pid()));
    return mule;
  }

  /**
   * @return the hash of every file and an empty value for every folder below the given one, by their relative paths.
   */
  static Map<String, String> hashFiles(Path dir) throws IOException {
    // A TreeMap keeps the paths sorted, so a failed assertion prints them in order.
    Map<String, String> hashes = new TreeMap<>();
    try (Stream<Path> paths = Files.walk(dir)) {
      // The try-with-resources closes the directory handles that Files.walk opens.
      for (Path path : (Iterable<Path>) paths::iterator) {
        // The root folder itself is included too, and folders are kept so that an added or removed
        // empty folder also changes the map.
        hashes.put(dir.relativize(path).toString(), Files.isDirectory(path) ? "" : DigestUtils.sha256Hex(Files.readAllBytes(path)));
      }
    }
    return hashes;
  }
}

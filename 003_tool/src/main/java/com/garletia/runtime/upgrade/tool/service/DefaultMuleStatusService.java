/*
 * Decides whether a runtime installation is stopped by running its `bin/mule` script
 * (`bin/mule.bat` on Windows) with the `status` argument and matching the captured output against
 * a "not running" pattern for the current OS. `checkStopped` resolves the script path, runs the
 * process, strips NUL characters and then matches. A missing script fails with
 * `FileNotFoundException` before any process starts. Output that does not match is reported as an
 * `IllegalStateException`. The OS choice comes from `FileSystemService`, which is asked twice:
 * once to pick the script and once to pick the pattern.
 */
package com.garletia.runtime.upgrade.tool.service;

import com.garletia.runtime.upgrade.tool.service.api.FileSystemService;
import com.garletia.runtime.upgrade.tool.service.api.MuleStatusService;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DefaultMuleStatusService implements MuleStatusService {

  private static final Logger LOGGER = LoggerFactory.getLogger(DefaultMuleStatusService.class);
  private static final Path UNIX_MULE_BINARY = Paths.get("bin", "mule");
  private static final Path WINDOWS_MULE_BINARY = Paths.get("bin", "mule.bat");
  /**
   * The (?s) flag lets `.` cross line breaks. `String.matches` must match the whole output, so the
   * leading and trailing `.*` let "not running" appear anywhere in multi-line output.
   */
  private static final String NOT_RUNNING_EXPECTED_UNIX_OUTPUT_PATTERN = "(?s).*not running.*";
  /**
   * On Windows, output counts as stopped if it contains either "Running: No" or "not installed"
   * anywhere.
   */
  private static final String NOT_RUNNING_EXPECTED_WINDOWS_OUTPUT_PATTERN = "(?s).*(Running: No|not installed).*";

  @Autowired
  private FileSystemService fileSystemService;

  @Override
  public void checkStopped(Path muleLocation) throws IOException {

    LOGGER.debug("Checking if Mule runtime at [{}] is stopped", muleLocation);

    String[] queryMuleStatusCommand = getQueryMuleStatusCommand(muleLocation);
    // Sanitizing happens before matching so that embedded NUL characters cannot split the expected
    // phrase.
    String processOutput = sanitizeProcessOutput(executeQueryStatusCommand(queryMuleStatusCommand));

    // Any output that fails the pattern is treated as running, including empty output.
    if (!processOutputMatchesExpectedStoppedPattern(processOutput)) {
      throw new IllegalStateException(String.format("Mule runtime at [%s] is running", muleLocation));
    }
  }

  private String[] getQueryMuleStatusCommand(Path muleLocation) throws FileNotFoundException {
    String muleBinary = resolveMuleBinary(muleLocation).toAbsolutePath().toString();
    return new String[] {muleBinary, "status"};
  }

  /**
   * Returns a path relative to the installation root; `resolveMuleBinary` joins it to the given
   * location.
   */
  protected Path getMuleBinaryPath() {
    return fileSystemService.isWindowsOs() ? WINDOWS_MULE_BINARY : UNIX_MULE_BINARY;
  }

  protected String getEnvVariable(String envVariableName) {
    return System.getenv(envVariableName);
  }

  protected String executeQueryStatusCommand(String[] command) throws IOException {
    String stringCommand = Arrays.toString(command);
    LOGGER.debug("Figuring out if Mule is running by using command {}", stringCommand);
    // Merging stderr into stdout means a single read collects both streams, so the pattern also
    // sees text the script writes to its error stream.
    Process status = new ProcessBuilder(command).redirectErrorStream(true).start();
    // Closing the child's stdin gives end-of-stream to anything in the script that tries to read
    // input.
    status.getOutputStream().close();
    try (InputStream output = status.getInputStream()) {
      // This read lasts until the process closes its output, and the bytes are decoded as UTF-8.
      return IOUtils.toString(output, StandardCharsets.UTF_8);
    } finally {
      // The process is destroyed even when reading the output throws.
      status.destroy();
    }
  }

  /**
   * Resolves the location of the mule executable binary file in a given mule runtime installation.
   *
   * @param muleLocation the mule runtime installation
   * @return the Path of the mule executable binary file.
   * @throws FileNotFoundException If the mule executable binary file is not found.
   */
  private Path resolveMuleBinary(Path muleLocation) throws FileNotFoundException {
    Path muleBinary = muleLocation.resolve(getMuleBinaryPath());

    // Only existence is checked; a file that exists but cannot be executed fails later, when the
    // process is started.
    if (!muleBinary.toFile().exists()) {
      throw new FileNotFoundException(String.format("Mule binary does not exists at the expected location [%s]", muleBinary));
    }

    return muleBinary;
  }

  /**
   * Removes null characters from the mule runtime status output.
   */
  private String sanitizeProcessOutput(String processOutput) {
    return processOutput.replace("\0", "");
  }

  private boolean processOutputMatchesExpectedStoppedPattern(String processOutput) {
    // The pattern is chosen by the same OS test that chose the script, so a Windows `.bat` result
    // is never matched against the Unix phrase.
    return fileSystemService.isWindowsOs()
        ? processOutput.matches(NOT_RUNNING_EXPECTED_WINDOWS_OUTPUT_PATTERN)
        : processOutput.matches(NOT_RUNNING_EXPECTED_UNIX_OUTPUT_PATTERN);
  }

}

/*
 * Boots a Spring context and passes the command-line arguments to picocli, which builds the
 * command objects through the injected factory and runs the chosen subcommand. The exit code that
 * picocli returns is stored, then handed back to Spring Boot, which passes it to the process exit.
 */
package com.garletia.runtime.upgrade.tool;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.ExitCodeGenerator;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

import picocli.CommandLine;
import picocli.CommandLine.IFactory;

/**
 * Starts the Mule Runtime upgrade tool and runs the command given on the command line.
 */
@SpringBootApplication
public class UpgradeToolApplication implements CommandLineRunner, ExitCodeGenerator {

  @Autowired
  private IFactory factory;

  @Autowired
  private UpgradeToolCommand upgradeToolCommand;

  private int exitCode;

  public static void main(String[] args) {
    // SpringApplication.exit asks ExitCodeGenerator beans such as this one for a code, so the
    // value that run stores becomes the process status.
    System.exit(SpringApplication.exit(SpringApplication.run(UpgradeToolApplication.class, args)));
  }

  @Override
  public void run(String... args) {
    // An exception escaping a command's call prints only its message on the error stream, with no
    // stack trace, and yields exit code 1. Parameter errors keep picocli's own handling.
    exitCode = new CommandLine(upgradeToolCommand, factory)
        .setExecutionExceptionHandler((exception, commandLine, parseResult) -> {
          commandLine.getErr().println(exception.getMessage());
          return 1;
        })
        .execute(args);
  }

  @Override
  public int getExitCode() {
    return exitCode;
  }
}

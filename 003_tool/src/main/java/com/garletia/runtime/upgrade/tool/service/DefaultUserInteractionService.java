package com.garletia.runtime.upgrade.tool.service;

import com.garletia.runtime.upgrade.tool.service.api.UserInteractionService;

import java.io.IOException;

import org.springframework.stereotype.Service;

/**
 * Default implementation of {@link UserInteractionService}: asks on the console.
 */
@Service
public class DefaultUserInteractionService implements UserInteractionService {

  /**
   * @param action   the action the user is asked to confirm.
   * @param question the question shown to the user.
   * @param force    if {@code true}, the action is confirmed without asking.
   * @return true if the action is forced or the user answered yes.
   */
  @Override
  public boolean confirmAction(String action, String question, boolean force) throws IOException {
    // Returns before anything is printed, so a forced action writes no prompt.
    if (force) {
      return true;
    }
    System.out.printf("%s [%s] (y/n): ", question, action);
    // The prompt has no line break, so it is flushed to be shown before reading.
    System.out.flush();
    // Read byte by byte, so that nothing beyond this answer is taken from the standard input.
    StringBuilder answer = new StringBuilder();
    int character;
    // Stops at a newline or at end of input. With closed input the answer is empty and counts as
    // no.
    while ((character = System.in.read()) != -1 && character != '\n') {
      // Each byte is taken as one character; only "y" and "yes" matter here.
      answer.append((char) character);
    }
    // trim() also removes the '\r' left by a Windows line ending.
    String trimmedAnswer = answer.toString().trim();
    return trimmedAnswer.equalsIgnoreCase("y") || trimmedAnswer.equalsIgnoreCase("yes");
  }
}

/*
 * Declares a boolean confirmation for an action and question, with a force flag.
 */
package com.garletia.runtime.upgrade.tool.service.api;

import java.io.IOException;

public interface UserInteractionService {

  boolean confirmAction(String action, String question, boolean force) throws IOException;
}

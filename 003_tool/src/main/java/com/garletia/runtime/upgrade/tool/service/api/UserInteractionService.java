package com.garletia.runtime.upgrade.tool.service.api;

import java.io.IOException;

public interface UserInteractionService {

  boolean confirmAction(String message, String expectedInput, boolean force) throws IOException;
}

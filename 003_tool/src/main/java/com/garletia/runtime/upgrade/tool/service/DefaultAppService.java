package com.garletia.runtime.upgrade.tool.service;

import com.garletia.runtime.upgrade.tool.service.api.AppService;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Default implementation of {@link AppService}: the name and version come from the build.
 */
@Service
public class DefaultAppService implements AppService {

  /**
   * There is no default, so the application fails to start when this property is missing.
   */
  @Value("${upgrade-tool.name}")
  private String name;

  @Value("${upgrade-tool.version}")
  private String version;

  @Override
  public String getName() {
    return name;
  }

  @Override
  public String getVersion() {
    return version;
  }
}

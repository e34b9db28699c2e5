/*
 * Reads and writes objects as YAML files through one static Jackson mapper built on the YAML
 * factory. Once configured, such a mapper can be shared by concurrent calls.
 */
package com.garletia.runtime.upgrade.tool.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.garletia.runtime.upgrade.tool.service.api.YamlService;

import java.io.File;
import java.io.IOException;

import org.springframework.stereotype.Service;

/**
 * Default implementation of {@link YamlService}.
 */
@Service
public class DefaultYamlService implements YamlService {

  private static final ObjectMapper MAPPER = new ObjectMapper(new YAMLFactory());

  @Override
  public void writeValueToFile(File file, Object value) throws IOException {
    MAPPER.writeValue(file, value);
  }

  @Override
  public <T> T readValue(File file, Class<T> classType) throws IOException {
    return MAPPER.readValue(file, classType);
  }
}

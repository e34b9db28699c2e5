/*
 * Resolves classpath resources in two ways. One returns a raw URL through the class loader that
 * loaded this class; the other returns a Spring Resource through the injected ResourceLoader,
 * using the "classpath:" prefix.
 */
package com.garletia.runtime.upgrade.tool.utils;

import java.net.URL;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.stereotype.Service;

@Service
public class ClassLoaderService {

  @Autowired
  ResourceLoader resourceLoader;

  private static final ClassLoader CLASS_LOADER = ClassLoaderService.class.getClassLoader();

  public URL getURLByResourcePath(String filePath) {
    // ClassLoader.getResource returns null when no resource matches the path.
    return CLASS_LOADER.getResource(filePath);
  }

  public Resource getResourceFromClasspath(String path) {
    // The prefix forces resolution against the classpath. A Resource is returned even for a
    // missing path, so exists() must be checked before reading.
    return resourceLoader.getResource("classpath:" + path);
  }

}

/*
 * Holds the loaders AMF.registerDialect tries in order; add returns a new copy.
 */
package amf.client.environment;

import amf.client.resource.ResourceLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for AMF: the resource loaders used to read a dialect.
 */
public final class Environment {

  private final List<ResourceLoader> loaders;

  private Environment(List<ResourceLoader> loaders) {
    this.loaders = loaders;
  }

  public static Environment empty() {
    return new Environment(new ArrayList<>());
  }

  public Environment add(ResourceLoader loader) {
    List<ResourceLoader> added = new ArrayList<>(loaders);
    added.add(loader);
    return new Environment(added);
  }

  public List<ResourceLoader> loaders() {
    return loaders;
  }
}

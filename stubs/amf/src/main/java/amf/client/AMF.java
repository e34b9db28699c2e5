/*
 * Keeps registered dialects in a static map, shared across calls and keyed by name and version,
 * which Aml10Parser and validate both read. validate walks the document recursively from the root
 * mapping and adds one message for each mismatch.
 */
package amf.client;

import amf.MessageStyle;
import amf.ProfileName;
import amf.client.environment.Environment;
import amf.client.model.document.DialectInstance;
import amf.client.validate.ValidationReport;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.yaml.snakeyaml.Yaml;

/**
 * Stand-in for AMF: registers AML 1.0 dialects and validates the documents parsed with them against their node mappings.
 */
public final class AMF {

  private static final String DIALECT_HEADER = "#%Dialect 1.0";
  private static final Map<String, Map<String, Object>> DIALECTS = new ConcurrentHashMap<>();

  private AMF() {
  }

  /**
   * This stub does nothing and completes at once, whereas the real AMF.init sets up AMF's plugins.
   */
  public static CompletableFuture<Void> init() {
    return CompletableFuture.completedFuture(null);
  }

  /**
   * Reads the dialect at the given URL with the first loader of the environment that accepts it, and registers it under
   * its name and version, such as "Application 1.0".
   */
  public static CompletableFuture<Void> registerDialect(String url, Environment environment) {
    return environment.loaders().stream().filter(loader -> loader.accepts(url)).findFirst()
        .map(loader -> loader.fetch(url))
        .orElseGet(() -> CompletableFuture.failedFuture(new IllegalArgumentException("No resource loader accepts " + url)))
        .thenAccept(content -> {
          if (!content.stream().startsWith(DIALECT_HEADER)) {
            throw new IllegalArgumentException(content.url() + " is not an AML 1.0 dialect");
          }
          Map<String, Object> dialect = new Yaml().load(content.stream());
          DIALECTS.put(dialect.get("dialect") + " " + dialect.get("version"), dialect);
        });
  }

  public static boolean isRegistered(String dialect) {
    return DIALECTS.containsKey(dialect);
  }

  /**
   * Validates the document against the node mappings of the dialect named by the profile, starting from the node mapping
   * its root document encodes.
   */
  @SuppressWarnings("unchecked")
  public static CompletableFuture<ValidationReport> validate(DialectInstance instance, ProfileName profile,
                                                             MessageStyle style) {
    Map<String, Object> dialect = DIALECTS.get(profile.profile());
    if (dialect == null) {
      return CompletableFuture.failedFuture(new IllegalArgumentException("No dialect registered for " + profile.profile()));
    }
    Map<String, Object> nodeMappings = (Map<String, Object>) dialect.get("nodeMappings");
    Map<String, Object> root = (Map<String, Object>) ((Map<String, Object>) dialect.get("documents")).get("root");
    List<String> results = new ArrayList<>();
    validateValue(nodeMappings, "encodes", (String) root.get("encodes"), instance.encodes(), "root document", results);
    return CompletableFuture.completedFuture(new ValidationReport(instance.location(), profile.profile(), results));
  }

  @SuppressWarnings("unchecked")
  private static void validateNode(Map<String, Object> nodeMappings, String mappingName, Map<String, Object> node,
                                   List<String> results) {
    Map<String, Map<String, Object>> mapping =
        (Map<String, Map<String, Object>>) ((Map<String, Object>) nodeMappings.get(mappingName)).get("mapping");
    node.keySet().stream().filter(property -> !mapping.containsKey(property))
        .forEach(property -> results.add(String.format("Property: '%s' not supported in %s", property, mappingName)));
    mapping.forEach((property, declaration) -> {
      Object value = node.get(property);
      if (value == null) {
        if (Boolean.TRUE.equals(declaration.get("mandatory"))) {
          results.add(String.format("Property: '%s' is mandatory in %s", property, mappingName));
        }
      } else if (value instanceof List && !Boolean.TRUE.equals(declaration.get("allowMultiple"))) {
        results.add(String.format("Property: '%s' does not allow multiple values in %s", property, mappingName));
      } else {
        for (Object item : value instanceof List ? (List<Object>) value : List.of(value)) {
          validateValue(nodeMappings, property, (String) declaration.get("range"), item, mappingName, results);
        }
      }
    });
  }

  @SuppressWarnings("unchecked")
  private static void validateValue(Map<String, Object> nodeMappings, String property, String range, Object value,
                                    String mappingName, List<String> results) {
    boolean matches = switch (range) {
      case "integer" -> value instanceof Integer || value instanceof Long || value instanceof BigInteger;
      case "number" -> value instanceof Number;
      case "boolean" -> value instanceof Boolean;
      default -> nodeMappings.containsKey(range) ? value instanceof Map : !(value instanceof Map || value instanceof List);
    };
    if (!matches) {
      results.add(String.format("Property: '%s' value does not match range %s in %s", property, range, mappingName));
    } else if (nodeMappings.containsKey(range)) {
      validateNode(nodeMappings, range, (Map<String, Object>) value, results);
    }
  }
}

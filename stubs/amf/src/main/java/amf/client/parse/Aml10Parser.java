/*
 * Requires the first line to name a registered dialect, then loads the whole file as YAML; an
 * empty file gives an empty root.
 */
package amf.client.parse;

import amf.client.AMF;
import amf.client.model.document.DialectInstance;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.yaml.snakeyaml.Yaml;

/**
 * Stand-in for AMF: parses an AML 1.0 document whose header, such as "#%Application 1.0", names a registered dialect.
 */
public class Aml10Parser {

  private static final String HEADER_PREFIX = "#%";

  public CompletableFuture<DialectInstance> parseFileAsync(String url) {
    try (InputStream input = URI.create(url).toURL().openStream()) {
      String document = new String(input.readAllBytes(), StandardCharsets.UTF_8);
      String header = document.lines().findFirst().orElse("").trim();
      if (!header.startsWith(HEADER_PREFIX) || !AMF.isRegistered(header.substring(HEADER_PREFIX.length()).trim())) {
        return CompletableFuture.failedFuture(
            new IllegalArgumentException("No registered dialect for the header '" + header + "' of " + url));
      }
      Map<String, Object> root = new Yaml().load(document);
      return CompletableFuture.completedFuture(new DialectInstance(url, root == null ? Map.of() : root));
    } catch (IOException e) {
      return CompletableFuture.failedFuture(e);
    }
  }
}

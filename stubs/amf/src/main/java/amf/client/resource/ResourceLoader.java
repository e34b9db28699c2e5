package amf.client.resource;

import amf.client.remote.Content;

import java.util.concurrent.CompletableFuture;

/**
 * Stand-in for AMF: reads the resources whose URL it accepts.
 */
public interface ResourceLoader {

  CompletableFuture<Content> fetch(String resource);

  boolean accepts(String resource);
}

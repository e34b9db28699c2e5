/*
 * Declares a contract exposing a name and a version, both as strings.
 */
package com.garletia.runtime.upgrade.tool.service.api;

public interface AppService {

  String getName();

  String getVersion();
}

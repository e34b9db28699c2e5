/*
 * Holds Allure label strings, nesting each feature's name with interfaces for its stories, so the
 * interface path mirrors the feature-story hierarchy.
 */
package com.garletia.runtime.ang.dialect;

/**
 * Host class for all final static Strings to use on Allure annotations.
 */
public interface AllureConstants {

  /**
   * Interface fields are implicitly public, static and final, so these strings are compile-time
   * constants usable as annotation values.
   */
  interface IntrospectionFeature {

    String INTROSPECTION = "Introspection";

    interface ArtifactAstLoadingStory {

      String ARTIFACT_AST_LOADING = "Artifact AST Loading";
    }

    interface DataExtractionStory {

      String SCHEDULERS_DATA_EXTRACTION = "Schedulers Data Extraction";
      String CONFIG_PROPERTIES_DATA_EXTRACTION = "Config Properties Data Extraction";
    }
  }

  interface DialectFeature {

    String DIALECT = "Dialect";

    interface ValidationStory {

      String VALIDATION = "Document Validation";
    }
  }
}

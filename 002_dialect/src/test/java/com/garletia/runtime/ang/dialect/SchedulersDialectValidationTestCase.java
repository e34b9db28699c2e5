/*
 * Tests that the schedulers sample documents validate against the application dialect. Before each
 * test, AMF is initialised and the dialect is registered through a loader that reads files from
 * the test classpath instead of the file system. Each test parses a sample YAML resource, resolves
 * it, and validates it against the application profile. Valid samples must conform, and the
 * invalid sample must produce exactly one expected violation.
 */
package com.garletia.runtime.ang.dialect;

import amf.MessageStyle;
import amf.ProfileName;
import amf.client.AMF;
import amf.client.environment.Environment;
import amf.client.model.document.DialectInstance;
import amf.client.parse.Aml10Parser;
import amf.client.remote.Content;
import amf.client.resolve.Resolver;
import amf.client.resource.ResourceLoader;
import amf.client.validate.ValidationReport;

import io.qameta.allure.Description;
import io.qameta.allure.Feature;
import io.qameta.allure.Issue;
import io.qameta.allure.Story;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import org.apache.commons.io.IOUtils;
import org.hamcrest.Matcher;
import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

@Feature("Dialect")
@Story("Document Validation")
public class SchedulersDialectValidationTestCase {

    /**
     * These three fields are rebuilt in before() for every test, so no parser or resolver state
     * carries over between tests.
     */
    private Aml10Parser amlParser;
    private Resolver resolver;
    private ProfileName applicationProfile;

    @Before
    public void before() throws InterruptedException, ExecutionException {
        // Initialisation must finish before a dialect can be registered, so the future is awaited
        // with get().
        AMF.init().get();
        final Environment empty = Environment.empty();
        AMF.registerDialect("file://application/dialects/application.yaml", empty.add(new ClasspathResourceLoader()))
                .get();

        amlParser = new Aml10Parser();
        resolver = new Resolver("AML 1.0");
        // Every validation in this class runs against this profile.
        applicationProfile = ProfileName.apply("Application 1.0");
    }

    @Test
    @Description("Check that the vocabulary and dialects can be loaded and that the sample output document is valid for the loaded definition.")
    public void validateSampleOutput() throws InterruptedException, ExecutionException {
        String documentUrlExternalForm =
                SchedulersDialectValidationTestCase.class.getResource("/schedulers-example.yaml").toExternalForm();
        // The parse is asynchronous and get() blocks for it; the cast assumes the sample parses as
        // an instance of the registered dialect.
        DialectInstance dialectInstance = (DialectInstance) amlParser.parseFileAsync(documentUrlExternalForm).get();
        // Resolution runs before validation, so the report describes the resolved model.
        dialectInstance = (DialectInstance) resolver.resolve(dialectInstance);
        assertConforms(dialectInstance);
    }

    @Test
    @Issue("EE-7894")
    @Description("Check that the vocabulary and dialects can be loaded and that the sample output document is valid for the loaded definition.")
    public void validateSampleWithPropertiesOutput() throws InterruptedException, ExecutionException {
        String documentUrlExternalForm =
                SchedulersDialectValidationTestCase.class.getResource("/schedulers-with-properties-example.yaml").toExternalForm();
        DialectInstance dialectInstance = (DialectInstance) amlParser.parseFileAsync(documentUrlExternalForm).get();
        dialectInstance = (DialectInstance) resolver.resolve(dialectInstance);
        assertConforms(dialectInstance);
    }

    @Test
    @Description("Check that the vocabulary and dialects can be loaded and an error is thrown for an invalid sample output document.")
    public void validateInvalidSampleOutput() throws InterruptedException, ExecutionException {
        String documentUrlExternalForm =
                SchedulersDialectValidationTestCase.class.getResource("/schedulers-invalid-example.yaml").toExternalForm();
        DialectInstance dialectInstance = (DialectInstance) amlParser.parseFileAsync(documentUrlExternalForm).get();
        dialectInstance = (DialectInstance) resolver.resolve(dialectInstance);
        // The matchers require that exactly one result is reported and that it names the
        // unsupported 'noSchedulers' property, so any extra violation also fails the test.
        assertNotConforms(dialectInstance, Matchers.allOf(Matchers.containsString("Conforms? false"), Matchers.containsString("Number of results: 1"),
                Matchers.containsString("Message: Property: 'noSchedulers' not supported in")));
    }

    /**
     * The whole report text becomes the failure message, so the reason for non-conformance shows
     * in the test output.
     */
    private void assertConforms(DialectInstance metadata) throws InterruptedException, ExecutionException {
        ValidationReport report =
                (ValidationReport) AMF.validate(metadata, applicationProfile, MessageStyle.apply("AMF")).get();
        if (!report.conforms()) {
            Assert.fail(report.toString());
        }
    }

    private void assertNotConforms(DialectInstance metadata, Matcher<String> messageMatcher) throws InterruptedException, ExecutionException {
        ValidationReport report =
                (ValidationReport) AMF.validate(metadata, applicationProfile, MessageStyle.apply("AMF")).get();
        // Both the conformance flag and the report text are checked, so a failure for a different
        // reason does not pass.
        MatcherAssert.assertThat(report.conforms(), Matchers.is(false));
        MatcherAssert.assertThat(report.toString(), messageMatcher);
    }

    /**
     * Looks up "file:/" URLs as resources relative to the test class, so dialect files and their
     * dependencies come from the test classpath.
     */
    private final static class ClasspathResourceLoader implements ResourceLoader {

        @Override
        public CompletableFuture<Content> fetch(String resource) {
            // Strip the file scheme so the remaining path is looked up on the classpath
            String sanitized = resource.startsWith("file:/") ? resource.substring("file:/".length()) : resource;

            // Try-with-resources closes the stream once its text has been read; the Content keeps
            // the original URL rather than the stripped path.
            try (InputStream inputStream = SchedulersDialectValidationTestCase.class.getResourceAsStream(sanitized)) {
                return CompletableFuture.completedFuture(new Content(IOUtils.toString(inputStream, StandardCharsets.UTF_8),
                        resource));
            }
            catch (IOException e) {
                // A read error is returned as a failed future, so it surfaces when the caller
                // awaits the result.
                return CompletableFuture.failedFuture(e);
            }
        }

        @Override
        public boolean accepts(String resource) {
            // Only "file:/" URLs are handled here, which matches the prefix that fetch strips.
            return resource.startsWith("file:/");
        }
    }
}

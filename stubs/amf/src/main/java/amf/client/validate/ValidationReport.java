/*
 * Conforms exactly when no messages were collected; toString lists each message as a Violation on
 * the model.
 */
package amf.client.validate;

import java.util.List;

/**
 * Stand-in for AMF: the results of validating a document against its dialect.
 */
public class ValidationReport {

  private final String model;
  private final String profile;
  private final List<String> results;

  public ValidationReport(String model, String profile, List<String> results) {
    this.model = model;
    this.profile = profile;
    this.results = results;
  }

  public boolean conforms() {
    return results.isEmpty();
  }

  @Override
  public String toString() {
    StringBuilder report = new StringBuilder()
        .append("Model: ").append(model).append('\n')
        .append("Profile: ").append(profile).append('\n')
        .append("Conforms? ").append(conforms()).append('\n')
        .append("Number of results: ").append(results.size()).append('\n');
    for (String result : results) {
      report.append("\n- Message: ").append(result).append('\n')
          .append("  Level: Violation\n")
          .append("  Target: ").append(model).append('\n');
    }
    return report.toString();
  }
}

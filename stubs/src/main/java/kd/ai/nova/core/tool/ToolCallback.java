// Stand-in for the AI framework's tool callback (kd.ai.nova): what the model is offered and how a call is run.
package kd.ai.nova.core.tool;
public interface ToolCallback {
  String name();
  String description();
  /** The JSON schema of the arguments object. */
  String inputSchema();
  /** Runs the tool with the model's arguments (a JSON object text); returns the result text. */
  String call(String toolInput, ToolContext toolContext);
}

// Stand-in for the host platform's kd.bos.form.gpt.IGPTAction: an action the GPT assistant can invoke.
package kd.bos.form.gpt;

import java.util.Map;

public interface IGPTAction {

    Map<String, String> invokeAction(String action, Map<String, String> params);
}

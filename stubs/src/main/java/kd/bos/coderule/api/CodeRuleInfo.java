// Stand-in for the host platform's kd.bos.coderule.api.CodeRuleInfo: an opaque code-rule token.
package kd.bos.coderule.api;

public class CodeRuleInfo {
}

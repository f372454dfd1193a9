// Stand-in for the AI framework's marker of the ToolContext parameter (kd.ai.nova).
package kd.ai.nova.core.tool.annotation;
import java.lang.annotation.*;
@Target(ElementType.PARAMETER) @Retention(RetentionPolicy.RUNTIME) @Documented
public @interface ToolMemoryId {}

// Stand-in for the AI framework's tool-parameter annotation (kd.ai.nova).
package kd.ai.nova.core.tool.annotation;
import java.lang.annotation.*;
@Target({ElementType.PARAMETER, ElementType.FIELD, ElementType.ANNOTATION_TYPE}) @Retention(RetentionPolicy.RUNTIME) @Documented
public @interface ToolParam { boolean required() default true; String description() default ""; }

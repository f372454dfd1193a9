// Stand-in for the AI framework's tool-method annotation (kd.ai.nova).
package kd.ai.nova.core.tool.annotation;
import java.lang.annotation.*;
@Target({ElementType.METHOD, ElementType.ANNOTATION_TYPE}) @Retention(RetentionPolicy.RUNTIME) @Documented
public @interface Tool { String name(); String description() default ""; }

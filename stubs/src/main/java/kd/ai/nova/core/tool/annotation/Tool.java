package kd.ai.nova.core.tool.annotation;
import java.lang.annotation.*;
@Target({ElementType.METHOD, ElementType.ANNOTATION_TYPE}) @Retention(RetentionPolicy.RUNTIME) @Documented
public @interface Tool { String name() default ""; String description() default ""; }

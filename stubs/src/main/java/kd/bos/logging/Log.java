// Stand-in for the host platform's kd.bos.logging.Log: a logger with {} placeholders and a trailing Throwable.
package kd.bos.logging;

public interface Log {

    void debug(String msg);

    void debug(String format, Object... args);

    void info(String msg);

    void info(String format, Object... args);

    void warn(String msg);

    void warn(String format, Object... args);

    void error(String msg);

    void error(String format, Object... args);

    void error(Throwable t);

    void error(String msg, Throwable t);

    void warn(String msg, Throwable t);
}

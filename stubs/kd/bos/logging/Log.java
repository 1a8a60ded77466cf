// Stand-in for the platform interface kd.bos.logging.Log: the logging calls the module makes. "{}" placeholders
// take the arguments in turn; a last Throwable argument beyond them is printed with its stack trace.
package kd.bos.logging;

public interface Log {

    void info(String format, Object... args);

    void warn(String format, Object... args);

    void error(String format, Object... args);

    void error(Throwable e);
}

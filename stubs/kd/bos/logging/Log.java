// Stand-in for the platform interface kd.bos.logging.Log: the logging calls the module makes.
package kd.bos.logging;

public interface Log {

    void info(String msg);

    void info(String format, Object... args);

    void warn(String msg);

    void warn(String format, Object... args);

    void error(String msg, Throwable e);

    void error(Throwable e);

    void error(String format, Object... args);
}

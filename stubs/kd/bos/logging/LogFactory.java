// Stand-in for the platform class kd.bos.logging.LogFactory: loggers that write to stderr and never throw.
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> cls) {
        return new StderrLog(cls.getSimpleName());
    }

    private static class StderrLog implements Log {
        private final String name;

        StderrLog(String name) {
            this.name = name;
        }

        public void info(String format, Object... args) {
            write("INFO", format, args);
        }

        public void warn(String format, Object... args) {
            write("WARN", format, args);
        }

        public void error(String format, Object... args) {
            write("ERROR", format, args);
        }

        public void error(Throwable e) {
            write("ERROR", String.valueOf(e), e);
        }

        private void write(String level, String format, Object... args) {
            StringBuilder sb = new StringBuilder(level).append(' ').append(name).append(": ");
            String text = String.valueOf(format);
            int n = 0;
            int from = 0;
            int at;
            while ((at = text.indexOf("{}", from)) >= 0 && args != null && n < args.length) {
                sb.append(text, from, at).append(args[n++]);
                from = at + 2;
            }
            sb.append(text.substring(from));
            System.err.println(sb);
            if (args != null && args.length > n && args[args.length - 1] instanceof Throwable) {
                ((Throwable) args[args.length - 1]).printStackTrace();
            }
        }
    }
}

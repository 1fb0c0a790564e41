// Stand-in for the platform: the logger factory, printing to stderr.
package kd.bos.logging;

public class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> clazz) {
        return new StderrLog(clazz.getName());
    }

    private static final class StderrLog implements Log {

        private final String name;

        StderrLog(String name) {
            this.name = name;
        }

        @Override
        public void info(String message, Object... args) {
            print("INFO", message, args);
        }

        @Override
        public void warn(String message, Object... args) {
            print("WARN", message, args);
        }

        @Override
        public void error(String message, Object... args) {
            print("ERROR", message, args);
        }

        @Override
        public void debug(String message, Object... args) {
            print("DEBUG", message, args);
        }

        /**
         * Every level, debug included, is printed to stderr, and nothing is filtered by a
         * configured level as a platform logger would do.
         */
        private void print(String level, String message, Object[] args) {
            Object[] params = args == null ? new Object[0] : args;
            String text = String.valueOf(message);
            StringBuilder sb = new StringBuilder();
            int used = 0;
            int from = 0;
            int at;
            while (used < params.length && (at = text.indexOf("{}", from)) >= 0) {
                sb.append(text, from, at).append(params[used++]);
                from = at + 2;
            }
            sb.append(text.substring(from));
            Throwable thrown = null;
            if (used < params.length && params[params.length - 1] instanceof Throwable) {
                thrown = (Throwable) params[params.length - 1];
            }
            synchronized (System.err) {
                System.err.println(level + " " + name + " - " + sb);
                if (thrown != null) {
                    thrown.printStackTrace(System.err);
                }
            }
        }
    }
}

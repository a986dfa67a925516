// Stand-in for the host platform: hands out loggers over java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 日志工厂。
 */
public class LogFactory {

    public static Log getLog(Class<?> clazz) {
        return getLog(clazz.getName());
    }

    public static Log getLog(String name) {
        return new JulLog(Logger.getLogger(name));
    }

    private static final class JulLog implements Log {

        private final Logger logger;

        JulLog(Logger logger) {
            this.logger = logger;
        }

        @Override
        public void debug(String msg) {
            logger.fine(msg);
        }

        @Override
        public void debug(String format, Object... args) {
            log(Level.FINE, format, args);
        }

        @Override
        public void info(String msg) {
            logger.info(msg);
        }

        @Override
        public void warn(Throwable t) {
            logger.log(Level.WARNING, String.valueOf(t), t);
        }

        @Override
        public void warn(String format, Object... args) {
            log(Level.WARNING, format, args);
        }

        @Override
        public void warn(String msg, Throwable t) {
            logger.log(Level.WARNING, msg, t);
        }

        @Override
        public void error(String msg) {
            logger.severe(msg);
        }

        @Override
        public void error(String msg, Throwable t) {
            logger.log(Level.SEVERE, msg, t);
        }

        /**
         * Fills each {} with the next argument; a trailing Throwable is logged with its stack.
         */
        private void log(Level level, String format, Object... args) {
            if (!logger.isLoggable(level)) {
                return;
            }
            StringBuilder sb = new StringBuilder();
            int argIndex = 0;
            int from = 0;
            int at;
            while ((at = format.indexOf("{}", from)) >= 0 && argIndex < args.length) {
                sb.append(format, from, at).append(args[argIndex++]);
                from = at + 2;
            }
            sb.append(format.substring(from));
            Object last = args.length > 0 ? args[args.length - 1] : null;
            logger.log(level, sb.toString(), last instanceof Throwable ? (Throwable) last : null);
        }
    }
}

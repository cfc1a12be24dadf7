package top.oblabex.api.util;

import org.slf4j.helpers.MessageFormatter;

/**
 * Builds log messages: SLF4J-style {@code {}} placeholders and multi-line messages.
 */
public final class LogFormatter {

    private LogFormatter() {
    }

    /**
     * Fills the {@code {}} placeholders of the pattern with the arguments, as SLF4J does.
     */
    public static String line(String pattern, Object... args) {
        // No throwable candidate: a trailing exception fills a placeholder like any other argument
        return MessageFormatter.arrayFormat(pattern, args, null).getMessage();
    }

    /**
     * Joins the lines with {@code \n}.
     */
    public static String buildLogMessage(String... lines) {
        return String.join("\n", lines);
    }
}

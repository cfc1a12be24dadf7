/*
 * Holds the result of one API call, with a success flag, an HTTP status code, parsed data or an
 * error message, and the elapsed milliseconds. The three static factories set these fields
 * consistently. A status of -1 marks a failure with no HTTP reply, and data is left null on both
 * error paths.
 */
package top.oblabex.core.handler.api;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class DidWebApiResponse<R> {
    private boolean success;
    private int statusCode;
    private String errorMessage;
    private R data;
    private long durationMillis;

    public static <R> DidWebApiResponse<R> success(R data, int statusCode, long durationMillis) {
        return DidWebApiResponse.<R>builder()
                .success(true)
                .statusCode(statusCode)
                .data(data)
                .durationMillis(durationMillis)
                .build();
    }

    public static <R> DidWebApiResponse<R> error(int statusCode, String errorMessage, long durationMillis) {
        return DidWebApiResponse.<R>builder()
                .success(false)
                .statusCode(statusCode)
                .errorMessage(errorMessage)
                .durationMillis(durationMillis)
                .build();
    }

    /**
     * The message is taken from e.getMessage() and may be null for exceptions created without one.
     */
    public static <R> DidWebApiResponse<R> error(Exception e, long durationMillis) {
        return DidWebApiResponse.<R>builder()
                .success(false)
                .statusCode(-1)
                .errorMessage(e.getMessage())
                .durationMillis(durationMillis)
                .build();
    }
}

/*
 * Wraps OkHttp and Jackson to call a JSON HTTP API and return every outcome as a DidWebApiResponse
 * rather than throwing. Each instance derives its client from one lazily built static client,
 * changing only the timeouts from its DidWebRequestConfig. It also fixes a base URL, default
 * headers and the response class. GET and DELETE turn the request object into query parameters,
 * while POST and PUT send it as a JSON body. All four verbs pass through executeWithRetry, which
 * calls parseResponse on 2xx replies. The async variants run the same synchronous methods on the
 * common ForkJoin pool through supplyAsync without an executor.
 */
package top.oblabex.core.handler.api;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.IOException;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import okhttp3.ConnectionPool;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

@Slf4j
public class DidWebApiCaller<T, R> {

    /**
     * Used for POST and PUT bodies, so the Content-Type header sent is JSON in UTF-8.
     */
    private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");
    /**
     * One mapper is shared by all instances and all threads, so it must not be reconfigured after
     * this point.
     */
    private static final ObjectMapper OBJECT_MAPPER = createObjectMapper();

    /**
     * ISO strings for java.time values; unknown response fields are ignored instead of failing the
     * parse; an empty string where an object is expected becomes null.
     */
    private static ObjectMapper createObjectMapper() {
        ObjectMapper mapper = new ObjectMapper();
        mapper.registerModule(new JavaTimeModule());
        mapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
        mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        mapper.enable(DeserializationFeature.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT);
        return mapper;
    }

    /**
     * Lazily created under the class lock in getSharedClient; no other code assigns it.
     */
    private static OkHttpClient sharedClient;

    /**
     * Synchronized so that concurrent first callers cannot build two clients; its 30-second
     * timeouts are overridden per instance by the constructor.
     */
    private static synchronized OkHttpClient getSharedClient() {
        if (sharedClient == null) {
            sharedClient = new OkHttpClient.Builder()
                    .connectTimeout(Duration.ofSeconds(30))
                    .readTimeout(Duration.ofSeconds(30))
                    .writeTimeout(Duration.ofSeconds(30))
                    .retryOnConnectionFailure(true)
                    .connectionPool(new ConnectionPool(10, 5, TimeUnit.MINUTES))
                    .build();
        }
        return sharedClient;
    }

    /**
     * Built from the shared client's builder, so it shares that client's connection pool and
     * dispatcher but has its own timeouts.
     */
    private final OkHttpClient httpClient;
    private final String baseUrl;
    private final Class<R> responseType;
    private final DidWebRequestConfig requestConfig;
    private final Headers defaultHeaders;

    public DidWebApiCaller(String baseUrl, Class<R> responseType) {
        this(baseUrl, responseType, DidWebRequestConfig.builder().build(), null);
    }

    public DidWebApiCaller(String baseUrl, Class<R> responseType, DidWebRequestConfig requestConfig) {
        this(baseUrl, responseType, requestConfig, null);
    }

    public DidWebApiCaller(String baseUrl, Class<R> responseType, Map<String, String> defaultHeaders) {
        this(baseUrl, responseType, null, defaultHeaders);
    }

    /**
     * A null requestConfig falls back to the builder's default config, and a null header map
     * yields an empty Headers rather than null.
     */
    public DidWebApiCaller(String baseUrl, Class<R> responseType, DidWebRequestConfig requestConfig, Map<String, String> defaultHeaders) {
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        this.responseType = responseType;
        this.requestConfig = requestConfig != null ? requestConfig : DidWebRequestConfig.builder().build();

        // newBuilder keeps the shared pool and thread resources, so many instances do not each
        // open their own connections.
        OkHttpClient.Builder clientBuilder = getSharedClient().newBuilder()
                .connectTimeout(Duration.ofSeconds(this.requestConfig.getConnectTimeoutSeconds()))
                .readTimeout(Duration.ofSeconds(this.requestConfig.getReadTimeoutSeconds()))
                .writeTimeout(Duration.ofSeconds(this.requestConfig.getWriteTimeoutSeconds()));

        this.httpClient = clientBuilder.build();

        Headers.Builder headersBuilder = new Headers.Builder();
        if (defaultHeaders != null) {
            // Headers.Builder.add appends rather than replaces, but entries come from a Map, so
            // each name appears once here.
            defaultHeaders.forEach(headersBuilder::add);
        }
        this.defaultHeaders = headersBuilder.build();
    }

    private String buildUrl(String path) {
        if (path.toLowerCase().startsWith("http://") || path.toLowerCase().startsWith("https://")) {
            return path;
        }
        String normalizedPath = path.startsWith("/") ? path : "/" + path;
        return baseUrl + normalizedPath;
    }

    /**
     * Flattens the request's top-level properties into "k=v&k=v" and skips nulls. Keys and values
     * go through toString without URL encoding. Null input, an empty map or a conversion failure
     * all give "".
     */
    private String convertRequestToQueryString(T request) {
        if (request == null) {
            return "";
        }

        try {
            // 使用 ObjectMapper 将对象转换为 Map
            Map<String, Object> paramMap = OBJECT_MAPPER.convertValue(request, Map.class);

            if (paramMap == null || paramMap.isEmpty()) {
                return "";
            }

            StringBuilder queryBuilder = new StringBuilder();
            for (Map.Entry<String, Object> entry : paramMap.entrySet()) {
                if (entry.getValue() != null) {
                    if (queryBuilder.length() > 0) {
                        queryBuilder.append("&");
                    }
                    queryBuilder.append(entry.getKey()).append("=").append(entry.getValue().toString());
                }
            }

            return queryBuilder.toString();
        } catch (Exception e) {
            log.warn("Failed to convert request to query string: {}", e.getMessage());
            return "";
        }
    }

    /**
     * A serialization failure becomes an unchecked RuntimeException, so post and put throw it to
     * their caller instead of returning an error response.
     */
    private RequestBody buildRequestBody(T request) {
        try {
            String json = OBJECT_MAPPER.writeValueAsString(request);
            return RequestBody.create(json, JSON_MEDIA_TYPE);
        } catch (JsonProcessingException e) {
            log.error("Failed to serialize request: {}", e.getMessage(), e);
            throw new RuntimeException("Failed to serialize request", e);
        }
    }

    /**
     * The body is closed by try-with-resources after being read once into a string, so no caller
     * may read it again.
     */
    private R parseResponse(Response response) throws IOException {
        try (ResponseBody responseBody = response.body()) {
            if (responseBody == null) {
                throw new IOException("Response body is null");
            }

            String responseStr = responseBody.string();
            if (requestConfig.isLogResponse()) {
                // Logging is cut to the first 1000 characters plus "..." so that large payloads do
                // not flood the debug log.
                log.debug("Response body: {}", responseStr.length() > 1000 ? responseStr.substring(0, 1000) + "..." : responseStr);
            }

            return OBJECT_MAPPER.readValue(responseStr, responseType);
        } catch (JsonProcessingException e) {
            log.error("Failed to deserialize response: {}", e.getMessage(), e);
            // Rethrown as IOException, so in executeWithRetry a 2xx reply that cannot be parsed is
            // retried like a network failure.
            throw new IOException("Failed to deserialize response", e);
        }
    }

    /**
     * 执行带重试机制的HTTP请求
     */
    private DidWebApiResponse<R> executeWithRetry(Request request) {
        // The duration reported in every result counts from the first attempt, so it includes
        // every retry sleep.
        long startTime = System.currentTimeMillis();
        Exception lastException = null;

        // Runs maxRetries + 1 attempts, e.g. maxRetries 2 gives attempts 0, 1 and 2, with a delay
        // before each of the last two.
        for (int attempt = 0; attempt <= requestConfig.getMaxRetries(); attempt++) {
            if (attempt > 0) {
                log.debug("Retry attempt {}/{}", attempt, requestConfig.getMaxRetries());
                try {
                    Thread.sleep(requestConfig.getRetryDelayMillis());
                } catch (InterruptedException e) {
                    // The interrupt flag is restored so that callers can still see the
                    // interruption; retries stop at once.
                    Thread.currentThread().interrupt();
                    return DidWebApiResponse.error(e, System.currentTimeMillis() - startTime);
                }
            }

            try (Response response = httpClient.newCall(request).execute()) {
                int statusCode = response.code();
                long duration = System.currentTimeMillis() - startTime;

                // Any 2xx status counts as success; every other status, 4xx included, is retried
                // until the attempts run out.
                if (response.isSuccessful()) {
                    R data = parseResponse(response);
                    log.info("API call succeeded: {} {} - status: {}, duration: {}ms",
                            request.method(), request.url(), statusCode, duration);
                    return DidWebApiResponse.success(data, statusCode, duration);
                } else {
                    // The error body is read as text and goes both into the log and into the final
                    // error's message.
                    String errorBody = response.body() != null ? response.body().string() : "No error body";
                    log.warn("API call failed: {} {} - status: {}, error: {}, attempt: {}",
                            request.method(), request.url(), statusCode, errorBody, attempt);

                    // 如果是最后一次尝试，返回错误响应
                    if (attempt == requestConfig.getMaxRetries()) {
                        // On the last attempt a non-2xx reply returns its real status code and
                        // body text instead of the -1 used for exceptions.
                        return DidWebApiResponse.error(statusCode, errorBody, duration);
                    }

                    // 否则等待后重试
                    lastException = new IOException("HTTP " + statusCode + ": " + errorBody);
                }
            } catch (IOException e) {
                log.warn("API call exception: {} {} - {}, attempt: {}",
                        request.method(), request.url(), e.getMessage(), attempt);
                lastException = e;

                // 如果是最后一次尝试，返回错误响应
                if (attempt == requestConfig.getMaxRetries()) {
                    // Network errors and parse failures end as an error response with status -1
                    // and the exception's message.
                    return DidWebApiResponse.error(e, System.currentTimeMillis() - startTime);
                }
            }
        }

        // 理论上不会到达这里
        return DidWebApiResponse.error(lastException, System.currentTimeMillis() - startTime);
    }

    public DidWebApiResponse<R> get(String path, T request) {
        // Each non-null top-level property becomes a URL-encoded query parameter via
        // addQueryParameter, unlike the raw concatenation in convertRequestToQueryString.
        HttpUrl.Builder urlBuilder = HttpUrl.parse(buildUrl(path)).newBuilder();

        // 添加查询参数（如果有）
        if (request != null) {
            try {
                Map<String, Object> paramMap = OBJECT_MAPPER.convertValue(request, Map.class);
                if (paramMap != null && !paramMap.isEmpty()) {
                    for (Map.Entry<String, Object> entry : paramMap.entrySet()) {
                        if (entry.getValue() != null) {
                            urlBuilder.addQueryParameter(entry.getKey(), entry.getValue().toString());
                        }
                    }
                }
            } catch (Exception e) {
                // If conversion fails, no request is sent and the failure is returned.
                log.warn("Failed to convert request to query GET parameters: {}", e.getMessage());
                // A conversion failure returns an error with zero duration and status -1 without
                // sending any request.
                return DidWebApiResponse.error(e, 0);
            }
        }

        Request httpRequest = new Request.Builder()
                .url(urlBuilder.build())
                .headers(defaultHeaders)
                .get()
                .build();

        if (requestConfig.isLogRequest()) {
            // The request object itself is logged through its toString, not as JSON.
            log.debug("GET request: {} - params: {}", httpRequest.url(), request);
        }

        return executeWithRetry(httpRequest);
    }

    public DidWebApiResponse<R> get(String path) {
        return get(path, null);
    }

    public DidWebApiResponse<R> post(String path, T request) {
        // Serialization happens before the request is built, so a failure throws before any
        // network call.
        RequestBody body = buildRequestBody(request);
        Request.Builder requestBuilder = new Request.Builder()
                .url(buildUrl(path))
                .headers(defaultHeaders)
                .post(body);

        Request httpRequest = requestBuilder.build();

        if (requestConfig.isLogRequest()) {
            try {
                // The body is serialized a second time only for logging; a failure there is logged
                // and does not stop the call.
                log.debug("POST request: {} - body: {}",
                        httpRequest.url(),
                        OBJECT_MAPPER.writeValueAsString(request));
            } catch (JsonProcessingException e) {
                log.debug("POST request: {} - body: [serialization failed]", httpRequest.url());
            }
        }

        return executeWithRetry(httpRequest);
    }

    public DidWebApiResponse<R> put(String path, T request) {
        // Same flow as post, apart from using the PUT method.
        RequestBody body = buildRequestBody(request);
        Request httpRequest = new Request.Builder()
                .url(buildUrl(path))
                .headers(defaultHeaders)
                .put(body)
                .build();

        if (requestConfig.isLogRequest()) {
            try {
                log.debug("PUT request: {} - body: {}",
                        httpRequest.url(),
                        OBJECT_MAPPER.writeValueAsString(request));
            } catch (JsonProcessingException e) {
                log.debug("PUT request: {} - body: [serialization failed]", httpRequest.url());
            }
        }

        return executeWithRetry(httpRequest);
    }

    public DidWebApiResponse<R> delete(String path, T request) {
        // Parameter handling mirrors get, so a DELETE carries its data in the query string and has
        // no body.
        HttpUrl.Builder urlBuilder = HttpUrl.parse(buildUrl(path)).newBuilder();

        // 添加查询参数（如果有）
        if (request != null) {
            try {
                Map<String, Object> paramMap = OBJECT_MAPPER.convertValue(request, Map.class);
                if (paramMap != null && !paramMap.isEmpty()) {
                    for (Map.Entry<String, Object> entry : paramMap.entrySet()) {
                        if (entry.getValue() != null) {
                            urlBuilder.addQueryParameter(entry.getKey(), entry.getValue().toString());
                        }
                    }
                }
            } catch (Exception e) {
                log.warn("Failed to convert request to query DELETE parameters: {}", e.getMessage());
                return DidWebApiResponse.error(e, 0);
            }
        }

        Request httpRequest = new Request.Builder()
                .url(urlBuilder.build())
                .headers(defaultHeaders)
                .delete()
                .build();

        if (requestConfig.isLogRequest()) {
            log.debug("DELETE request: {} - params: {}", httpRequest.url(), request);
        }

        return executeWithRetry(httpRequest);
    }

    public DidWebApiResponse<R> delete(String path) {
        return delete(path, null);
    }

    public CompletableFuture<DidWebApiResponse<R>> getAsync(String path, T request) {
        // supplyAsync without an executor runs the blocking call, including its retry sleeps, on
        // the common ForkJoin pool.
        return CompletableFuture.supplyAsync(() -> get(path, request));
    }

    public CompletableFuture<DidWebApiResponse<R>> getAsync(String path) {
        return CompletableFuture.supplyAsync(() -> get(path));
    }

    public CompletableFuture<DidWebApiResponse<R>> postAsync(String path, T request) {
        return CompletableFuture.supplyAsync(() -> post(path, request));
    }

    public CompletableFuture<DidWebApiResponse<R>> putAsync(String path, T request) {
        return CompletableFuture.supplyAsync(() -> put(path, request));
    }

    public CompletableFuture<DidWebApiResponse<R>> deleteAsync(String path, T request) {
        return CompletableFuture.supplyAsync(() -> delete(path, request));
    }

    public CompletableFuture<DidWebApiResponse<R>> deleteAsync(String path) {
        return CompletableFuture.supplyAsync(() -> delete(path));
    }

    /**
     * 关闭资源（如果需要的话）
     */
    public void close() {
        // OkHttpClient 不需要显式关闭，但我们可以清理资源
        if (httpClient != null && httpClient.dispatcher() != sharedClient.dispatcher()) {
            // 如果直接创建（不是使用共享客户端），则关闭它
            httpClient.dispatcher().executorService().shutdown();
            // Runs only when this client's dispatcher is not the shared client's dispatcher; it
            // then shuts down the dispatcher's executor and evicts all pooled connections.
            httpClient.connectionPool().evictAll();
        }
    }

    /**
     * 工厂方法：创建默认实例
     */
    public static <TReq, TRes> DidWebApiCaller<TReq, TRes> create(String baseUrl, Class<TRes> responseType) {
        // The request type TReq is inferred from the assignment target, since only the response
        // class is passed.
        return new DidWebApiCaller<>(baseUrl, responseType);
    }

    /**
     * 工厂方法：创建带配置的实例
     */
    public static <TReq, TRes> DidWebApiCaller<TReq, TRes> create(String baseUrl, Class<TRes> responseType, DidWebRequestConfig requestConfig) {
        return new DidWebApiCaller<>(baseUrl, responseType, requestConfig);
    }

    /**
     * 工厂方法：创建带配置和请求头的实例
     */
    public static <TReq, TRes> DidWebApiCaller<TReq, TRes> create(String baseUrl, Class<TRes> responseType,
                                                                  DidWebRequestConfig requestConfig, Map<String, String> defaultHeaders) {
        return new DidWebApiCaller<>(baseUrl, responseType, requestConfig, defaultHeaders);
    }

    /**
     * 工厂方法：创建带默认请求头的实例
     */
    public static <TReq, TRes> DidWebApiCaller<TReq, TRes> create(String baseUrl, Class<TRes> responseType,
                                                                  Map<String, String> defaultHeaders) {
        // Passing null config makes the constructor use the default DidWebRequestConfig.
        return new DidWebApiCaller<>(baseUrl, responseType, null, defaultHeaders);
    }
}

package com.mivaria.operate.support;

/**
 * Outcome of an SDK call: a code (0 for success, 181-188 for network errors, others from the
 * server or the caller), a message and the data.
 */
public class AlResult<T> {

    public static final AlResult<Void> OK = new AlResult<>(0, true, "");
    public static final AlResult<Void> BAD = new AlResult<>(3, false, "");

    private final int code;
    private final boolean success;
    private final String message;
    private final T data;

    public AlResult(int code, boolean success, String message, T data) {
        this.code = code;
        this.success = success;
        this.message = message == null ? "" : message;
        this.data = data;
    }

    public AlResult(int code, boolean success, String message) {
        this(code, success, message, null);
    }

    public AlResult(int code, boolean success, int messageRes, T data) {
        this(code, success, Res.getString(messageRes), data);
    }

    public AlResult(int code, boolean success, int messageRes) {
        this(code, success, messageRes, null);
    }

    /**
     * Code, success and message of another result, with this data.
     */
    public AlResult(AlResult<?> other, T data) {
        this(other.code, other.success, other.message, data);
    }

    /**
     * Code, success and message of another result, without data.
     */
    public AlResult(AlResult<?> other) {
        this(other, null);
    }

    public int code() {
        return code;
    }

    public boolean success() {
        return success;
    }

    public String message() {
        return message;
    }

    public T data() {
        return data;
    }

    public boolean isNetworkError() {
        return code >= 181 && code <= 188;
    }

    @Override
    public String toString() {
        return "AlResult{code=" + code + ", success=" + success + ", message='" + message + "', data=" + data + '}';
    }
}

// Stand-in for the VK Android SDK (com.vk.sdk.api.VKError): a failed request, either an API error or a failed HTTP exchange.
package com.vk.sdk.api;

public class VKError {
    /** The answer was {"error": {...}}; apiError holds its error_code and error_msg. */
    static final int VK_API_ERROR = -101;
    /** No usable answer: I/O failure or a body that is not the API's JSON. */
    static final int VK_REQUEST_HTTP_FAILED = -105;

    public int errorCode;
    public String errorMessage;
    /** The API's own error when errorCode is VK_API_ERROR, else null. */
    public VKError apiError;

    public VKError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    @Override
    public String toString() {
        return "VKError{" + errorCode + ", " + errorMessage
                + (apiError != null ? ", api " + apiError.errorCode + " " + apiError.errorMessage : "") + "}";
    }
}

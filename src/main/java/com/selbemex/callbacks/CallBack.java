package com.selbemex.callbacks;

/**
 * Result of an asynchronous SDK call: success with a message, or failure with the error text.
 */
public interface CallBack {
    void success(String message);

    void failure(String error);
}

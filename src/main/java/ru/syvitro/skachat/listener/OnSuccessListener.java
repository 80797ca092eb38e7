/*
 * A single untyped success callback, so the receiver must cast the object itself.
 */
package ru.syvitro.skachat.listener;

public interface OnSuccessListener {
    void onSuccess(Object object);
}

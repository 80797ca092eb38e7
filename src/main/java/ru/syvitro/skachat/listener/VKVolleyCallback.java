package ru.syvitro.skachat.listener;

import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

/**
 * VK request listener whose successful answer arrives in onResult.
 */
public abstract class VKVolleyCallback extends VKRequest.VKRequestListener {

    @Override
    public void onComplete(VKResponse response) {
        super.onComplete(response);
        onResult(response);
    }

    public abstract void onResult(VKResponse response);
}

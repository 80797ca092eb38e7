/*
 * When a VK request completes, calls closeMoreWithAnimation on the activity and then shows its
 * poll dialog for the response.
 */
package ru.syvitro.skachat;

import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

class PollRequestListener extends VKRequest.VKRequestListener {
    final MainActivity activity;

    PollRequestListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onComplete(VKResponse result) {
        super.onComplete(result);
        activity.closeMoreWithAnimation();
        activity.showPollDialog(result);
    }
}

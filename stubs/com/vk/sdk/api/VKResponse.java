// Stand-in for the VK Android SDK (com.vk.sdk.api.VKResponse): a successful API answer.
package com.vk.sdk.api;

import org.json.JSONObject;

public class VKResponse {
    /** The whole answer, {"response": ...}. */
    public JSONObject json;
    /** The answer's body as received. */
    public String responseString;

    public VKResponse(JSONObject json, String responseString) {
        this.json = json;
        this.responseString = responseString;
    }
}

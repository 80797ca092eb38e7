// Stand-in for the VK Android SDK (com.vk.sdk.api.VKParameters): the request parameters, a map of name to value.
package com.vk.sdk.api;

import java.util.LinkedHashMap;

public class VKParameters extends LinkedHashMap<String, Object> {

    public VKParameters() {
    }

    /** Builds the map from alternating names and values; a trailing name without a value is ignored. */
    public static VKParameters from(Object... keysAndValues) {
        VKParameters params = new VKParameters();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            params.put(String.valueOf(keysAndValues[i]), keysAndValues[i + 1]);
        }
        return params;
    }
}

// Stand-in for the unserved Unity Ads SDK: metadata is kept in the app's SharedPreferences "unityads-metadata".
package com.unity3d.ads.metadata;

import android.content.Context;

/** Names the mediation network that drives the SDK ("mediation.name", "mediation.version"). */
public class MediationMetaData extends MetaData {

    public MediationMetaData(Context context) {
        super(context);
    }

    public void setName(String name) {
        set("mediation.name", name);
    }

    public void setVersion(String version) {
        set("mediation.version", version);
    }
}

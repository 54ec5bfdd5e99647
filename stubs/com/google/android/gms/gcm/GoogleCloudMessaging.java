// Stand-in for Google's push client (play-services-gcm is not served here): the token scope only.
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {
    public static final String INSTANCE_ID_SCOPE = "GCM";
}

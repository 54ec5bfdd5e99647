// Stand-in for the games service client (play-services-games is not served here): it keeps where
// the service's popups are to be shown.
package com.google.android.gms.games;

import android.view.View;

public class GamesClient {
    private int gravity;
    private View view;

    public void setGravityForPopups(int gravity) {
        this.gravity = gravity;
    }

    public void setViewForPopups(View view) {
        this.view = view;
    }
}

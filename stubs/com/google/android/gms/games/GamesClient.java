// Stand-in for the games service client (play-services-games is not served here). It takes where the
// service's popups are to be shown; with no games service behind it, it shows none.
package com.google.android.gms.games;

import android.view.View;

public class GamesClient {
    public void setGravityForPopups(int gravity) {
    }

    public void setViewForPopups(View view) {
    }
}

/*
 * Callbacks for an ad display that is set up with a context, shown as a drawer, and finished.
 */
package com.mobovee.ads;

import android.content.Context;

public interface MvAdDisplay {

    void initAdDisplay(Context context);

    void showDrawer(int sdMaxTime, boolean sliding);

    void finishAdDisplay();
}

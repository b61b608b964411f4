package com.kingja.loadsir.callback;

import android.content.Context;
import android.view.View;

/** Stand-in for LoadSir's Callback: one page state, shown as the layout onCreateView() names. */
public abstract class Callback {

    // Public (not protected) so LoadService, in another package, can read the layout id.
    public abstract int onCreateView();

    // Returning true consumes a click on this state's view, so the reload listener is not called.
    public boolean onReloadEvent(Context context, View view) {
        return false;
    }

    public interface OnReloadListener {
        void onReload(View v);
    }
}

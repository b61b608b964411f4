package com.kingja.loadsir.callback;

/** Stand-in for LoadSir's SuccessCallback: the state that shows the registered view itself, so it has no layout. */
public class SuccessCallback extends Callback {
    @Override
    public int onCreateView() {
        return 0;
    }
}

/*
 * There is no swipe-back gesture here, since canDragBack is never read, whereas the real fragment
 * uses it to allow dragging back.
 */
package com.qmuiteam.qmui.arch;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/** Stand-in for QMUI 1.x QMUIFragment: a fragment of a QMUIFragmentActivity's stack that builds its view once and keeps it across back-stack returns. */
public abstract class QMUIFragment extends Fragment {
    private View baseView;

    protected abstract View onCreateView();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (baseView == null) baseView = onCreateView();
        return baseView;
    }

    public QMUIFragmentActivity getBaseFragmentActivity() {
        return (QMUIFragmentActivity) getActivity();
    }

    public void startFragment(QMUIFragment fragment) {
        getBaseFragmentActivity().startFragment(fragment);
    }

    public void startFragmentAndDestroyCurrent(QMUIFragment fragment) {
        getParentFragmentManager().popBackStack();
        startFragment(fragment);
    }

    public void popBackStack() {
        getBaseFragmentActivity().popBackStack();
    }

    protected boolean canDragBack() {
        return true;
    }
}

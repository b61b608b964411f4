/*
 * No tab ever reports onDoubleTap, which the real QMUITabSegment sends when a tab is tapped twice
 * quickly.
 */
package com.qmuiteam.qmui.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/** Stand-in for QMUI 1.x QMUITabSegment: a row of icon-and-text tabs with unread-count badges, kept in step with a ViewPager. */
public class QMUITabSegment extends LinearLayout {
    private final List<Tab> tabs = new ArrayList<>();
    private final List<OnTabSelectedListener> listeners = new ArrayList<>();
    private int selectedColor = Color.BLACK;
    private int normalColor = Color.GRAY;
    private int selected = -1;
    private ViewPager pager;

    public QMUITabSegment(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QMUITabSegment addTab(Tab tab) {
        tabs.add(tab);
        return this;
    }

    public void addOnTabSelectedListener(OnTabSelectedListener listener) {
        listeners.add(listener);
    }

    public void setDefaultSelectedColor(int color) {
        selectedColor = color;
    }

    public void setDefaultNormalColor(int color) {
        normalColor = color;
    }

    // One view per tab: the label with its icon above, and a hidden badge near the icon.
    public void notifyDataChanged() {
        removeAllViews();
        float dp = getResources().getDisplayMetrics().density;
        for (int i = 0; i < tabs.size(); i++) {
            final int index = i;
            Tab tab = tabs.get(i);
            FrameLayout item = new FrameLayout(getContext());
            tab.label = new TextView(getContext());
            tab.label.setText(tab.text);
            tab.label.setTextSize(12);
            tab.label.setGravity(Gravity.CENTER);
            item.addView(tab.label, new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER));
            tab.sign = new TextView(getContext());
            tab.sign.setTextSize(10);
            tab.sign.setTextColor(Color.WHITE);
            tab.sign.setPadding((int) (4 * dp), 0, (int) (4 * dp), 0);
            GradientDrawable badge = new GradientDrawable();
            badge.setColor(Color.RED);
            badge.setCornerRadius(8 * dp);
            tab.sign.setBackground(badge);
            tab.sign.setVisibility(View.GONE);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            lp.leftMargin = (int) (20 * dp);
            item.addView(tab.sign, lp);
            item.setOnClickListener(v -> selectTab(index));
            addView(item, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
        }
        refresh();
    }

    // Clicking a tab turns the pager's page, and turning the page selects its tab.
    public void setupWithViewPager(ViewPager viewPager, boolean useAdapterTitle) {
        // useAdapterTitle is ignored, so labels always come from addTab, whereas the real segment,
        // given true, builds its tabs from the adapter's page titles.
        pager = viewPager;
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (position != selected) selectTab(position);
            }
        });
        selectTab(pager.getCurrentItem());
    }

    public void selectTab(int index) {
        if (index == selected) {
            for (OnTabSelectedListener l : listeners) l.onTabReselected(index);
            return;
        }
        int old = selected;
        selected = index;
        refresh();
        for (OnTabSelectedListener l : listeners) {
            if (old >= 0) l.onTabUnselected(old);
            l.onTabSelected(index);
        }
        if (pager != null) pager.setCurrentItem(index, false);
    }

    public void showSignCountView(Context context, int index, int count) {
        tabs.get(index).sign.setText(String.valueOf(count));
        tabs.get(index).sign.setVisibility(View.VISIBLE);
    }

    public void hideSignCountView(int index) {
        tabs.get(index).sign.setVisibility(View.GONE);
    }

    private void refresh() {
        for (int i = 0; i < tabs.size(); i++) {
            Tab tab = tabs.get(i);
            boolean on = i == selected;
            tab.label.setCompoundDrawablesWithIntrinsicBounds(null, on ? tab.selectedIcon : tab.normalIcon, null, null);
            tab.label.setTextColor(on ? selectedColor : normalColor);
        }
    }

    public static class Tab {
        final Drawable normalIcon;
        final Drawable selectedIcon;
        final CharSequence text;
        TextView label;
        TextView sign;

        // The icons are shown as given; dynamicChangeIconColor (tinting them) is not supported.
        public Tab(Drawable normalIcon, Drawable selectedIcon, String text, boolean dynamicChangeIconColor) {
            this.normalIcon = normalIcon;
            this.selectedIcon = selectedIcon;
            this.text = text;
        }
    }

    public interface OnTabSelectedListener {
        void onTabSelected(int index);

        void onTabUnselected(int index);

        void onTabReselected(int index);

        void onDoubleTap(int index);
    }
}

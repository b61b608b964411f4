/*
 * Pages open straight to full screen, without the real activity's zoom transition from the
 * thumbnail's bounds.
 */
package com.previewlibrary;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.previewlibrary.enitity.IThumbViewInfo;

import java.util.ArrayList;

/**
 * Stand-in for ZoomPreviewPicture's GPreviewActivity: pages through the items in a ViewPager, one
 * page fragment (the given BasePhotoFragment subclass) per item, with an "n/total" indicator.
 */
public class GPreviewActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<IThumbViewInfo> items = getIntent().getParcelableArrayListExtra("items");
        String fragmentClass = getIntent().getStringExtra("fragment");
        TextView indicator = new TextView(this);
        indicator.setTextColor(Color.WHITE);
        ViewPager pager = new ViewPager(this);
        pager.setId(View.generateViewId());
        pager.setBackgroundColor(Color.BLACK);
        pager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager(), FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public int getCount() {
                return items.size();
            }

            @Override
            public Fragment getItem(int position) {
                Fragment page = getSupportFragmentManager().getFragmentFactory().instantiate(getClassLoader(), fragmentClass);
                Bundle args = new Bundle();
                args.putParcelable("item", items.get(position));
                args.putBoolean("singleFling", getIntent().getBooleanExtra("singleFling", false));
                page.setArguments(args);
                return page;
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                indicator.setText((position + 1) + "/" + items.size());
            }
        });
        int index = getIntent().getIntExtra("index", 0);
        pager.setCurrentItem(index);
        indicator.setText((index + 1) + "/" + items.size());
        FrameLayout root = new FrameLayout(this);
        root.addView(pager);
        if (getIntent().getBooleanExtra("indicator", false)) {
            root.addView(indicator, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        }
        setContentView(root);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ZoomMediaLoader.getInstance().getLoader().clearMemory(this);
    }
}

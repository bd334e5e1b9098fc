/*
 * Stand-in for AppIntro's intro screen base class, under the shrunk name the app uses
 * (com.github.paolorotolo.appintro.a). AppIntro is not served by any registry here. A small working
 * pager built in code: the slides sit in a support ViewPager above a bar with Skip, Next and Done.
 * Members, as the app's intro screens use them:
 *   a(Bundle) init (subclass adds its slides), a(Fragment) add a slide, e() fade between slides,
 *   a(boolean) show Skip, b(boolean) show Done;
 *   callbacks a() Done pressed, d() Skip pressed, b() Next pressed, c() slide changed.
 */
package com.github.paolorotolo.appintro;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public abstract class a extends FragmentActivity {
    /** Below the range of resource ids, so it never clashes with the app's own ids. */
    private static final int PAGER_ID = 0x00a1a170;

    private final List<Fragment> slides = new ArrayList<Fragment>();
    private ViewPager pager;
    private FragmentPagerAdapter adapter;
    private Button skipButton;
    private Button nextButton;
    private Button doneButton;
    private TextView indicator;
    private boolean showSkip = true;
    private boolean showDone = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pager = new ViewPager(this);
        pager.setId(PAGER_ID);
        adapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return slides.get(position);
            }

            @Override
            public int getCount() {
                return slides.size();
            }
        };
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                c();
                updateButtons();
            }
        });

        skipButton = new Button(this);
        skipButton.setText("SKIP");
        skipButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                d();
            }
        });
        nextButton = new Button(this);
        nextButton.setText("NEXT");
        nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                b();
                pager.setCurrentItem(pager.getCurrentItem() + 1);
            }
        });
        doneButton = new Button(this);
        doneButton.setText("DONE");
        doneButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                a();
            }
        });
        indicator = new TextView(this);
        indicator.setGravity(Gravity.CENTER);
        indicator.setTextColor(Color.WHITE);

        LinearLayout bar = new LinearLayout(this);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackgroundColor(Color.DKGRAY);
        bar.addView(skipButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        bar.addView(indicator, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        bar.addView(nextButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        bar.addView(doneButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(pager, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        root.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(root);

        a(savedInstanceState);
        updateButtons();
    }

    /** Init: the subclass adds its slides and options here. */
    public abstract void a(Bundle savedInstanceState);

    /** Adds a slide. */
    public void a(Fragment slide) {
        slides.add(slide);
        adapter.notifyDataSetChanged();
        updateButtons();
    }

    /** Fades between slides. */
    public void e() {
        pager.setPageTransformer(false, new ViewPager.PageTransformer() {
            public void transformPage(View page, float position) {
                page.setAlpha(Math.max(0f, 1f - Math.abs(position)));
            }
        });
    }

    /** Shows or hides Skip. */
    public void a(boolean show) {
        showSkip = show;
        updateButtons();
    }

    /** Shows or hides Done. */
    public void b(boolean show) {
        showDone = show;
        updateButtons();
    }

    /** Done pressed. */
    public abstract void a();

    /** Next pressed. */
    public abstract void b();

    /** Slide changed. */
    public abstract void c();

    /** Skip pressed. */
    public abstract void d();

    private void updateButtons() {
        int count = slides.size();
        int current = pager.getCurrentItem();
        boolean last = count == 0 || current >= count - 1;

        skipButton.setVisibility(showSkip && !last ? View.VISIBLE : View.INVISIBLE);
        nextButton.setVisibility(last ? View.GONE : View.VISIBLE);
        doneButton.setVisibility(last && showDone ? View.VISIBLE : View.GONE);
        indicator.setText(count == 0 ? "" : (current + 1) + " / " + count);
    }
}

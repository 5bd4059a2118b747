/*
 * A ConstraintLayout that shows a main floating button at the bottom end. Tapping it toggles a
 * stack of rows, each a chip plus a small FAB, above a dimming scrim. addExtendedFAB builds each
 * row hidden and stacks it by insertion order. openFabMenu and closeFabMenu flip isFabMenuOpen,
 * animate the main icon, fade the scrim and animate the rows. Tapping a row or the scrim closes
 * the menu, and the open/closed guard turns repeated calls into no-ops.
 */
package com.solvelin.appsupport.components;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewCompat;

import com.solvelin.appsupport.R;
import com.google.android.material.chip.Chip;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.zalvotec.debug.DIM;

import java.util.ArrayList;

/**
 * Speed Dial FAB
 */
public class SpeedDialFAB extends ConstraintLayout {

    View scrimView;
    FloatingActionButton fabMain;
    /**
     * Rows in insertion order. An index sets both a row's vertical position and its animation
     * delay.
     */
    ArrayList<View> fabs = new ArrayList<>(); // LinearLayout(Chip + FAB)

    public SpeedDialFAB(@NonNull Context context) {
        super(context);
        init();
    }

    public SpeedDialFAB(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SpeedDialFAB(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public SpeedDialFAB(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        // Semi-invisible background
        scrimView = new View(getContext());
        scrimView.setBackgroundColor(0x99000000); // 60% alpha
        // The scrim starts GONE and fully transparent, so it takes no touches while closed and can
        // fade in from zero.
        scrimView.setVisibility(GONE);
        scrimView.setAlpha(0f);
        LayoutParams scrimParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(scrimView, scrimParams);

        // Main PLUS FAB
        fabMain = new FloatingActionButton(getContext());
        // The id is required because every row anchors its bottom to the top of this button.
        fabMain.setId(R.id.fab_main);
        fabMain.setImageResource(R.drawable.animated_baseline_add_24);
        LayoutParams mainParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        mainParams.bottomToBottom = LayoutParams.PARENT_ID;
        mainParams.endToEnd = LayoutParams.PARENT_ID;
        int margin = DIM.px(16f);
        mainParams.setMargins(margin, margin, margin, margin);
        addView(fabMain, mainParams);
        fabMain.setOnClickListener(view -> {
            if(isFabMenuOpen) closeFabMenu();
            else openFabMenu();
        });
    }

    public void addExtendedFAB(String title, int iconId, OnClickListener onClickListener) {
        // The row's index becomes its stacking slot. bottomMargin = (DIM.px(40f) + 3 *
        // elevationPx) * order, so row 0 sits directly on the main button and each later row is
        // one such step higher.
        int order = fabs.size();

        View extendedFAB = getNewExtendedFAB(title, iconId, onClickListener);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.rightMargin = DIM.px(13f);
        params.bottomMargin = (DIM.px(40f) + elevationPx * 3) * order;
        params.endToEnd = LayoutParams.PARENT_ID;
        params.bottomToTop = R.id.fab_main;
        addView(extendedFAB, params);
        extendedFAB.setVisibility(GONE); // Hide initially

        fabs.add(extendedFAB);
    }

    /**
     * Reused as the chip elevation, as the margin around the chip and the small FAB so their
     * shadows have room, and as the upward shift on open.
     */
    int elevationPx = DIM.px(6f);
    private View getNewExtendedFAB(String title, int iconId, OnClickListener onClickListener) {
        LinearLayout ll = new LinearLayout(getContext());
        ll.setOrientation(LinearLayout.HORIZONTAL);
        ll.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        // A tap on the row itself, outside the chip and the small FAB, only closes the menu.
        ll.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closeFabMenu();
            }
        });

        // Small FAB with icon
        FloatingActionButton smallFab = new FloatingActionButton(getContext(), null, R.attr.floatingActionButtonSmallSecondaryStyle);
        smallFab.setImageResource(iconId);
        // The chip and the small FAB both pass the clicked view to the caller's listener and then
        // close the menu.
        smallFab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickListener.onClick(view);
                closeFabMenu();
            }
        });

        // Chip with title
        Chip chip = new Chip(getContext(), null, R.attr.chipStyle);
        chip.setText(title);
        chip.setCloseIconVisible(false);
        chip.setCheckable(false);
        chip.setChipStrokeWidth(0f);
        ViewCompat.setElevation(chip, elevationPx);
        chip.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickListener.onClick(view);
                closeFabMenu();
            }
        });

        // Add Elevation margins
        LinearLayout.LayoutParams paramsChip = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsChip.leftMargin = elevationPx;
        paramsChip.rightMargin = elevationPx;
        paramsChip.topMargin = elevationPx;
        paramsChip.bottomMargin = elevationPx;
        // The chip is added before the icon, so in this horizontal, right-aligned row the title
        // sits to the left of the small FAB.
        ll.addView(chip, paramsChip);

        LinearLayout.LayoutParams paramsFAB = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsFAB.leftMargin = elevationPx;
        paramsFAB.rightMargin = elevationPx;
        paramsFAB.topMargin = elevationPx;
        paramsFAB.bottomMargin = elevationPx;
        ll.addView(smallFab, paramsFAB);

        return ll;
    }

    private boolean isFabMenuOpen = false;
    private final long fabAnimationDuration = 200L;

    private void openFabMenu() {
        if(isFabMenuOpen) return;

        isFabMenuOpen = true;

        // Show all FABs
        for(View fabItemView : fabs) fabItemView.setVisibility(View.VISIBLE);
        // Rows and scrim are made visible before the animations start, so the fades can be seen.
        scrimView.setVisibility(View.VISIBLE);

        // Animate FAB main
        fabMain.setImageResource(R.drawable.animated_add_rotate_open);
        Drawable drawable = fabMain.getDrawable();
        if(drawable instanceof Animatable)
            ((Animatable) drawable).start();

        // Animate SCRIM
        scrimView.animate().alpha(1f).setDuration(fabAnimationDuration).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                scrimView.setOnClickListener(v -> closeFabMenu());
            }
        }).start();

        // Animate EXTENDED FABs
        for(int i=0; i<fabs.size(); i++) {
            int order = fabs.size() - i;
            int mainFabOffset = i * 100;
            View fab = fabs.get(i);
            animateFabIn(fab, fabAnimationDuration + mainFabOffset);
            fab.setClickable(true);
        }
    }

    private void closeFabMenu() {
        if(!isFabMenuOpen) return;

        isFabMenuOpen = false;

        // Animate FAB main
        fabMain.setImageResource(R.drawable.animated_add_rotate_close);
        Drawable drawable = fabMain.getDrawable();
        if(drawable instanceof Animatable)
            ((Animatable) drawable).start();

        // Animate SCRIM
        scrimView.animate().alpha(0f).setDuration(fabAnimationDuration).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Once the scrim has faded out it is taken out of layout, its tap handler is
                // removed, and the main icon is reset to the static plus drawable.
                scrimView.setVisibility(View.GONE);
                scrimView.setOnClickListener(null);

                fabMain.setImageResource(R.drawable.animated_baseline_add_24); // Reset
            }
        }).start();

        // Animate EXTENDED FABs
        for(int i=0; i<fabs.size(); i++) {
            int order = fabs.size() - i;
            long mainFabOffset = i * 50;
            View fab = fabs.get(i);
            animateFabOut(fab, fabAnimationDuration + mainFabOffset);
            // Rows also stop taking clicks, so a row that is fading out cannot fire its action.
            fab.setClickable(false); // Prevent from receiving touches while animating
        }
    }

    private void animateFabIn(View fab, long offset) {
        // setListener(null) replaces the hide listener left by animateFabOut. A view's property
        // animator keeps its listener between animations, so without this the open animation would
        // end by making the row invisible.
        fab.animate()
                .translationY(-elevationPx)
                .alpha(1f)
                .setDuration(offset)
                .setListener(null)
                .start();
    }

    private void animateFabOut(final View fab, long offset) {
        fab.animate()
                .translationY(0f)
                .alpha(0f)
                .setDuration(offset)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // The row ends INVISIBLE rather than GONE. openFabMenu sets it VISIBLE
                        // again.
                        fab.setVisibility(View.INVISIBLE);
                    }
                })
                .start();
    }


}

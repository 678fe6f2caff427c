// Stand-in for the SpaceNavigationView library (not served): a bottom bar of item buttons, each
// showing its name and icon, with a centre button between them that shows the view's
// contentDescription.
package com.luseen.spacenavigation;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class SpaceNavigationView extends LinearLayout {
    private final List<Button> items = new ArrayList<>();
    private Button centre;
    private SpaceOnClickListener listener;
    private int selected = -1;

    public SpaceNavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }

    /**
     * The bundle is ignored here, so no selection survives recreation; the library restores the
     * selected item from it.
     */
    public void initWithSaveInstanceState(Bundle savedInstanceState) {
        centre = new Button(getContext());
        centre.setText(getContentDescription());
        centre.setOnClickListener(v -> {
            if (listener != null) listener.onCentreButtonClick();
        });
        arrange();
    }

    public void addSpaceItem(SpaceItem item) {
        int index = items.size();
        Button button = new Button(getContext());
        button.setText(item.name);
        button.setCompoundDrawablesWithIntrinsicBounds(0, item.icon, 0, 0);
        button.setOnClickListener(v -> {
            if (listener == null) return;
            if (index == selected) {
                listener.onItemReselected(index, item.name);
            } else {
                selected = index;
                listener.onItemClick(index, item.name);
            }
        });
        items.add(button);
        arrange();
    }

    private void arrange() {
        removeAllViews();
        for (int i = 0; i <= items.size(); i++) {
            if (i == items.size() / 2 && centre != null) addView(centre, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            if (i < items.size()) addView(items.get(i), new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
    }

    public void setSpaceOnClickListener(SpaceOnClickListener listener) {
        this.listener = listener;
    }
}

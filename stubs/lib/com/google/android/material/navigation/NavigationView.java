// Stand-in for com.google.android.material.navigation.NavigationView (not served here): only the members this app calls, on android.widget.FrameLayout. It inflates the menu named by app:menu and shows each visible item as a clickable row.
package com.google.android.material.navigation;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;

public class NavigationView extends FrameLayout {

    private OnNavigationItemSelectedListener listener;

    public NavigationView(Context context) {
        this(context, null);
    }

    public NavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, com.prireria.ipvpack.R.styleable.NavigationView);
        int menuRes = a.getResourceId(com.prireria.ipvpack.R.styleable.NavigationView_menu, 0);
        a.recycle();

        Menu menu = new PopupMenu(context, this).getMenu();
        if (menuRes != 0) {
            new MenuInflater(context).inflate(menuRes, menu);
        }

        LinearLayout rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        // Only top-level items become rows, as plain text with no icon, check mark, group divider
        // or header; the library class draws icons, checked state, headers and submenu items, and
        // this stub does none of that.
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            if (!item.isVisible()) {
                continue;
            }
            TextView row = new TextView(context);
            row.setId(item.getItemId());
            row.setText(item.getTitle());
            row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(padding, padding, padding, padding);
            row.setEnabled(item.isEnabled());
            // The listener's return value is ignored here, whereas the library class marks the
            // item as checked when the listener returns true.
            row.setOnClickListener(view -> {
                if (listener != null) {
                    listener.onNavigationItemSelected(item);
                }
            });
            rows.addView(row, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        ScrollView scroll = new ScrollView(context);
        scroll.addView(rows);
        addView(scroll, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public void setNavigationItemSelectedListener(OnNavigationItemSelectedListener listener) {
        this.listener = listener;
    }

    public interface OnNavigationItemSelectedListener {
        boolean onNavigationItemSelected(@NonNull MenuItem item);
    }
}

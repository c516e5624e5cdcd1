/*
 * Stand-in for the device platform's header widget: a row with an Up button and the title.
 * Up calls the listener's onNavigationClick with the navigation setting.
 */
package amazon.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A horizontal row holding an Up button, hidden until setNavigationSetting(UP), and a title; a
 * click on Up passes the current setting to the listener when one is set.
 */
public class HeaderActionBar extends LinearLayout {

    public enum NavigationSetting {
        NONE, UP
    }

    public interface OnHeaderActionBarClickListener {
        void onNavigationClick(NavigationSetting navigationSetting);

        void onActionClick(MenuItem menuItem);
    }

    private final Button mUpButton;
    private final TextView mTitle;
    private NavigationSetting mNavigationSetting = NavigationSetting.NONE;
    private OnHeaderActionBarClickListener mListener;

    public HeaderActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        mUpButton = new Button(context);
        mUpButton.setText("Up");
        mUpButton.setVisibility(GONE);
        mUpButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onNavigationClick(mNavigationSetting);
                }
            }
        });
        mTitle = new TextView(context);
        mTitle.setTextSize(22);
        mTitle.setPadding(16, 16, 16, 16);
        addView(mUpButton);
        addView(mTitle);
    }

    public void setTitle(CharSequence title) {
        mTitle.setText(title);
    }

    public void setNavigationSetting(NavigationSetting navigationSetting) {
        mNavigationSetting = navigationSetting;
        mUpButton.setVisibility(navigationSetting == NavigationSetting.UP ? VISIBLE : GONE);
    }

    public void setOnHeaderActionBarClickListener(OnHeaderActionBarClickListener listener) {
        mListener = listener;
    }
}

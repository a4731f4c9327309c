package com.music.jassmanaksongs;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the content view through setContentView(), installs the
 * Toolbar as the action bar, and reports the toolbar colour once the screen is built.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    /**
     * Decides whether the screen has a parent screen to go back to: true when the parent class
     * list names a class other than this screen.
     */
    public static class ParentResolver
    {
        public boolean isReachable(AndromoActivity activity, String style)
        {
            String[] parentClassNames = activity.getParentClassNamesArray();

            if (parentClassNames == null)
            {
                return false;
            }

            String className = activity.getClass().getName();
            String packagePrefix = activity.getPackageName() + ".";

            for (String parentClassName : parentClassNames)
            {
                // The list holds class names relative to the package
                if (parentClassName != null && parentClassName.length() > 0 && !className.equals(packagePrefix + parentClassName))
                {
                    return true;
                }
            }

            return false;
        }
    }

    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView();

        if (isToolbarEnabled())
        {
            Toolbar toolbar = findViewById(R.id.toolbar);

            if (toolbar != null)
            {
                setSupportActionBar(toolbar);
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        // -1: no contrast colour of its own, the screen uses the toolbar theme's colours.
        onToolbarSwatchReady(ThemeUtils.getColor(this, R.attr.colorPrimary), -1);
    }

    protected void setToolbarTitle(int resId)
    {
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null)
        {
            actionBar.setTitle(resId);
        }
        else
        {
            setTitle(resId);
        }
    }

    public boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean hasSearch)
    {
        return super.onCreateOptionsMenu(menu);
    }

    public void onDelayedAdLoad()
    {
    }

    protected void onToolbarSwatchReady(int mainColor, int contrastColor)
    {
    }

    protected String getActivityTitleForAnalytics()
    {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics()
    {
        return "";
    }

    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    public String[] getParentClassNamesArray()
    {
        return new String[0];
    }

    protected boolean isDetailActivity()
    {
        return false;
    }

    protected boolean isParentReachable()
    {
        return false;
    }

    protected boolean isToolbarEnabled()
    {
        return true;
    }
}

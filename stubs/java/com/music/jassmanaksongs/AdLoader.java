// Stand-in for the ad service, which is not rebuilt here: it loads and shows no ad.
package com.music.jassmanaksongs;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdLoader
{
    private AdLoader()
    {
    }

    /**
     * No ad is loaded, so the layout that would hold it is hidden.
     */
    public static void loadContentAd(Activity activity, LinearLayout adLayout)
    {
        if (adLayout != null)
        {
            adLayout.setVisibility(View.GONE);
        }
    }

    public static void refresh()
    {
    }
}

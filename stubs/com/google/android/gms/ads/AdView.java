// Stand-in for the ad service's AdView (no registry here serves it): a view the layout can
// inflate, with the one member the app calls. It loads and shows no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Extends a plain View, unlike the real AdView, which is a ViewGroup that holds the ad; this one
 * reads no ad size or unit from the layout.
 */
public class AdView extends View {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
    }
}

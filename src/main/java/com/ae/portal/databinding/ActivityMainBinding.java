/*
 * Inflates activity_main with no parent and looks up each child once, so callers use final fields
 * instead of repeated lookups.
 */
package com.ae.portal.databinding;

import android.view.LayoutInflater;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ae.portal.DraggableImageView;
import com.ae.portal.R;

/** View binding of res/layout/activity_main.xml, in the form the Android build generates. */
public final class ActivityMainBinding {
    public final FrameLayout rootView;
    public final FrameLayout webviewHost;
    public final WebView webview;
    public final TextView statusText;
    public final DraggableImageView imgDrag;

    private ActivityMainBinding(FrameLayout rootView) {
        this.rootView = rootView;
        this.webviewHost = rootView.findViewById(R.id.webviewHost);
        this.webview = rootView.findViewById(R.id.webview);
        // findViewById gives null for an id absent from the layout, so a missing view surfaces
        // only where its field is used.
        this.statusText = rootView.findViewById(R.id.statusText);
        this.imgDrag = rootView.findViewById(R.id.imgDrag);
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        // With attachToRoot false and no parent, inflate returns the layout's own root, which the
        // cast requires to be a FrameLayout.
        return new ActivityMainBinding((FrameLayout) inflater.inflate(R.layout.activity_main, null, false));
    }
}

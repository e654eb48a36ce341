/*
 * Wraps the inflated main menu layout, exposing its two text views, five buttons and root
 * constraint layout as typed, non-null fields. Both inflate overloads inflate the menu layout and
 * pass the result to bind. bind resolves each child by id in a fixed order and throws on the first
 * one that is missing. The root itself is cast rather than looked up, and it fills both the
 * private rootView and the public mainRoot.
 */
package com.telnenor.atronaut.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telnenor.atronaut.R;
import com.google.android.material.button.MaterialButton;

public final class ActivityMainBinding implements ViewBinding {

    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final MaterialButton continueButton;
    @NonNull
    public final MaterialButton howToPlayButton;
    @NonNull
    public final ConstraintLayout mainRoot;
    @NonNull
    public final MaterialButton playEasyButton;
    @NonNull
    public final MaterialButton playNormalButton;
    @NonNull
    public final MaterialButton settingsButton;
    @NonNull
    public final TextView subtitleText;
    @NonNull
    public final TextView titleText;

    /**
     * Only bind calls this constructor, and only after every lookup has succeeded, so each field
     * is non-null for the life of the binding.
     */
    private ActivityMainBinding(@NonNull ConstraintLayout rootView,
                                @NonNull MaterialButton continueButton,
                                @NonNull MaterialButton howToPlayButton,
                                @NonNull ConstraintLayout mainRoot,
                                @NonNull MaterialButton playEasyButton,
                                @NonNull MaterialButton playNormalButton,
                                @NonNull MaterialButton settingsButton,
                                @NonNull TextView subtitleText,
                                @NonNull TextView titleText) {
        this.rootView = rootView;
        this.continueButton = continueButton;
        this.howToPlayButton = howToPlayButton;
        this.mainRoot = mainRoot;
        this.playEasyButton = playEasyButton;
        this.playNormalButton = playNormalButton;
        this.settingsButton = settingsButton;
        this.subtitleText = subtitleText;
        this.titleText = titleText;
    }

    /**
     * Returns the same object as mainRoot, so a caller may use either one as the view to display.
     */
    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        // Delegates with no parent and no attach, so no parent layout params are applied to the
        // inflated root.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
                                              ViewGroup parent, boolean attachToParent) {
        // Passing false here and calling addView separately keeps the returned view as the
        // inflated root, not the parent. That root is what bind later casts to ConstraintLayout.
        View view = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        // Lookups run one after another and the first failure stops the bind. If both
        // continueButton and titleText were absent, only continueButton would appear in the
        // message.
        int continueButtonId = R.id.continueButton;
        MaterialButton continueButton = (MaterialButton) ViewBindings.findChildViewById(rootView, continueButtonId);
        if (continueButton == null) {
            // getResourceName turns the numeric id into its qualified resource name, so the
            // exception names the missing view instead of showing a bare integer.
            String missingId = rootView.getResources().getResourceName(continueButtonId);
            throw new NullPointerException("Missing required view with ID: ".concat(missingId));
        }

        int howToPlayButtonId = R.id.howToPlayButton;
        MaterialButton howToPlayButton = (MaterialButton) ViewBindings.findChildViewById(rootView, howToPlayButtonId);
        if (howToPlayButton == null) {
            String missingId = rootView.getResources().getResourceName(howToPlayButtonId);
            throw new NullPointerException("Missing required view with ID: ".concat(missingId));
        }

        // The root is cast, not searched for. A root that is not a ConstraintLayout fails here
        // with a ClassCastException, but only after the two button lookups above have passed.
        ConstraintLayout mainRoot = (ConstraintLayout) rootView;

        int playEasyButtonId = R.id.playEasyButton;
        MaterialButton playEasyButton = (MaterialButton) ViewBindings.findChildViewById(rootView, playEasyButtonId);
        if (playEasyButton == null) {
            String missingId = rootView.getResources().getResourceName(playEasyButtonId);
            throw new NullPointerException("Missing required view with ID: ".concat(missingId));
        }

        int playNormalButtonId = R.id.playNormalButton;
        MaterialButton playNormalButton = (MaterialButton) ViewBindings.findChildViewById(rootView, playNormalButtonId);
        if (playNormalButton == null) {
            String missingId = rootView.getResources().getResourceName(playNormalButtonId);
            throw new NullPointerException("Missing required view with ID: ".concat(missingId));
        }

        int settingsButtonId = R.id.settingsButton;
        MaterialButton settingsButton = (MaterialButton) ViewBindings.findChildViewById(rootView, settingsButtonId);
        if (settingsButton == null) {
            String missingId = rootView.getResources().getResourceName(settingsButtonId);
            throw new NullPointerException("Missing required view with ID: ".concat(missingId));
        }

        int subtitleTextId = R.id.subtitleText;
        TextView subtitleText = (TextView) ViewBindings.findChildViewById(rootView, subtitleTextId);
        if (subtitleText == null) {
            String missingId = rootView.getResources().getResourceName(subtitleTextId);
            throw new NullPointerException("Missing required view with ID: ".concat(missingId));
        }

        int titleTextId = R.id.titleText;
        TextView titleText = (TextView) ViewBindings.findChildViewById(rootView, titleTextId);
        if (titleText == null) {
            String missingId = rootView.getResources().getResourceName(titleTextId);
            throw new NullPointerException("Missing required view with ID: ".concat(missingId));
        }

        // mainRoot is passed twice: first as the rootView that getRoot returns, and again as the
        // public mainRoot field.
        return new ActivityMainBinding(mainRoot, continueButton, howToPlayButton,
                mainRoot, playEasyButton, playNormalButton, settingsButton, subtitleText, titleText);
    }
}

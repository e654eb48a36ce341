/*
 * Wraps the inflated game layout so callers get its root frame and the GameView as typed, non-null
 * fields. Both inflate overloads build the view tree from the game layout and hand it to bind.
 * bind finds the GameView by id and throws if it is absent. The root is cast rather than looked
 * up, and it fills both the binding root and gameRoot.
 */
package com.telnenor.atronaut.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telnenor.atronaut.R;
import com.telnenor.atronaut.game.GameView;

public final class ActivityGameBinding implements ViewBinding {

    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final FrameLayout gameRoot;
    @NonNull
    public final GameView gameView;

    private ActivityGameBinding(@NonNull FrameLayout rootView,
                                @NonNull FrameLayout gameRoot,
                                @NonNull GameView gameView) {
        this.rootView = rootView;
        this.gameRoot = gameRoot;
        this.gameView = gameView;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityGameBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityGameBinding inflate(@NonNull LayoutInflater inflater,
                                              ViewGroup parent, boolean attachToParent) {
        // The view is inflated with attach set to false and added afterwards, so the result is
        // always the layout's own root rather than the parent. bind then casts that root to
        // FrameLayout.
        View view = inflater.inflate(R.layout.activity_game, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    @NonNull
    public static ActivityGameBinding bind(@NonNull View rootView) {
        FrameLayout root = (FrameLayout) rootView;
        int gameViewId = R.id.gameView;
        GameView gameView = (GameView) ViewBindings.findChildViewById(rootView, gameViewId);
        if (gameView == null) {
            String missingId = rootView.getResources().getResourceName(gameViewId);
            // A missing GameView ends the bind with an exception that carries the id's resource
            // name, so no binding is ever built with a null field.
            throw new NullPointerException("Missing required view with ID: ".concat(missingId));
        }
        // root is passed twice: once as the value getRoot returns and once as the public gameRoot.
        return new ActivityGameBinding(root, root, gameView);
    }
}

/*
 * Builds a PopupWindow from a layout resource in one chain: the Builder collects the layout, size,
 * dim level, animation style and view binder, and create inflates the layout, lets the binder wire
 * its child views, then makes the popup. When the builder's context is an Activity, create dims
 * that activity's window at once, not when the popup shows, and puts the earlier alpha back when
 * the popup is dismissed, so create belongs just before showing the popup.
 */
package com.wellebex.view;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * A popup built from a layout; its {@link ViewInterface} binds the layout's views. The background
 * level dims the activity's window while the popup shows (1.0 leaves it as it is).
 */
public class CommonPopupWindow extends PopupWindow {

    public interface ViewInterface {
        void getChildView(View view, int layoutResId);
    }

    private CommonPopupWindow(View view, int width, int height) {
        super(view, width, height);
    }

    public static class Builder {
        private final Context context;
        private int layoutResId;
        private int width;
        private int height;
        /**
         * The window's alpha is set to this value, e.g. 0.5 while the popup is up; 1.0 leaves it
         * unchanged.
         */
        private float backGroundLevel = 1.0f;
        /**
         * -1 marks that no style was given, so the popup keeps its default animation.
         */
        private int animationStyle = -1;
        private ViewInterface listener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setView(int layoutResId) {
            this.layoutResId = layoutResId;
            return this;
        }

        public Builder setWidthAndHeight(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder setBackGroundLevel(float level) {
            this.backGroundLevel = level;
            return this;
        }

        public Builder setAnimationStyle(int animationStyle) {
            this.animationStyle = animationStyle;
            return this;
        }

        public Builder setViewOnclickListener(ViewInterface listener) {
            this.listener = listener;
            return this;
        }

        public CommonPopupWindow create() {
            // Inflated with no parent, so the layout root's own size params are not applied; the
            // popup's size comes from setWidthAndHeight.
            View view = LayoutInflater.from(context).inflate(layoutResId, null);
            if (listener != null) {
                listener.getChildView(view, layoutResId);
            }
            CommonPopupWindow popup = new CommonPopupWindow(view, width, height);
            if (animationStyle != -1) {
                popup.setAnimationStyle(animationStyle);
            }
            if (context instanceof Activity) {
                final WindowManager.LayoutParams params = ((Activity) context).getWindow().getAttributes();
                // The old alpha is kept before the change so the dismiss listener can restore it
                // on the same params object.
                final float alpha = params.alpha;
                params.alpha = backGroundLevel;
                ((Activity) context).getWindow().setAttributes(params);
                popup.setOnDismissListener(() -> {
                    params.alpha = alpha;
                    ((Activity) context).getWindow().setAttributes(params);
                });
            }
            return popup;
        }
    }
}

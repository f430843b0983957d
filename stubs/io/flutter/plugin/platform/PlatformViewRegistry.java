/*
 * Stand-in for Flutter's platform-view registry. A Flutter page asks for a view on the engine's
 * "flutter/platform_views" channel ("create" with id, viewType and params; "dispose" with id);
 * the view is made by its type's factory and shown in the activity.
 */
package io.flutter.plugin.platform;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

public class PlatformViewRegistry {
    private final Map<String, PlatformViewFactory> factories = new HashMap<>();
    private final Map<Integer, PlatformView> views = new HashMap<>();

    public boolean registerViewFactory(String viewType, PlatformViewFactory factory) {
        if (factories.containsKey(viewType)) {
            return false;
        }
        factories.put(viewType, factory);
        return true;
    }

    /** Makes the view and adds it to the activity, when there is one. */
    public PlatformView createView(Context context, Activity activity, int id, String viewType, Object params) {
        PlatformViewFactory factory = factories.get(viewType);
        if (factory == null) {
            throw new IllegalStateException("No factory for view type " + viewType);
        }
        PlatformView view = factory.create(activity != null ? activity : context, id, params);
        views.put(id, view);
        if (activity != null) {
            activity.addContentView(view.getView(), new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        return view;
    }

    public void disposeView(int id) {
        PlatformView view = views.remove(id);
        if (view == null) {
            throw new IllegalStateException("No platform view " + id);
        }
        if (view.getView().getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getView().getParent()).removeView(view.getView());
        }
        view.dispose();
    }
}

/*
 * Connects the activity lifecycle to RoboGuice. Each callback calls the framework first, or last
 * when the activity is going away, and fires the matching event on the injector's EventManager so
 * that injected listeners can react. onCreate takes the injector for this context and injects
 * non-view members; view injection waits for onSupportContentChanged. getScopedObjectMap hands
 * RoboGuice the map for objects scoped to this activity.
 */
package com.sollatec.smartobd.controller;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.google.inject.Inject;
import com.google.inject.Key;

import java.util.HashMap;
import java.util.Map;

import roboguice.RoboGuice;
import roboguice.activity.event.OnActivityResultEvent;
import roboguice.activity.event.OnContentChangedEvent;
import roboguice.activity.event.OnNewIntentEvent;
import roboguice.activity.event.OnPauseEvent;
import roboguice.activity.event.OnRestartEvent;
import roboguice.activity.event.OnResumeEvent;
import roboguice.activity.event.OnSaveInstanceStateEvent;
import roboguice.activity.event.OnStopEvent;
import roboguice.context.event.OnConfigurationChangedEvent;
import roboguice.context.event.OnCreateEvent;
import roboguice.context.event.OnDestroyEvent;
import roboguice.context.event.OnStartEvent;
import roboguice.event.EventManager;
import roboguice.inject.ContentViewListener;
import roboguice.inject.RoboInjector;
import roboguice.util.RoboContext;

/**
 * An AppCompatActivity that is a RoboGuice context, as RoboGuice's own RoboActionBarActivity is
 * for the older ActionBarActivity. Its subclasses' @Inject fields are filled before their onCreate
 * body runs, view members once the content view is set, and the injector is dropped in onDestroy.
 */
public class RoboAppCompatActivity extends AppCompatActivity implements RoboContext {

    /**
     * Taken from this activity's injector in onCreate; every later callback fires on it, which is
     * why onCreate must run first.
     */
    protected EventManager eventManager;
    protected HashMap<Key<?>, Object> scopedObjects = new HashMap<>();

    @Inject
    ContentViewListener ignored; // applies a @ContentView layout on the create event

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        final RoboInjector injector = RoboGuice.getInjector(this);
        eventManager = injector.getInstance(EventManager.class);
        // Injection comes before super.onCreate so that injected fields exist in anything the
        // framework calls from there. Views are left out because no layout is set yet.
        injector.injectMembersWithoutViews(this);
        super.onCreate(savedInstanceState);
        // A subclass calls super.onCreate first, so this event, and with it a @ContentView layout,
        // comes before the rest of the subclass's onCreate body.
        eventManager.fire(new OnCreateEvent<>(this, savedInstanceState));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        eventManager.fire(new OnSaveInstanceStateEvent(this, outState));
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        eventManager.fire(new OnRestartEvent(this));
    }

    @Override
    protected void onStart() {
        super.onStart();
        eventManager.fire(new OnStartEvent<>(this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        eventManager.fire(new OnResumeEvent(this));
    }

    @Override
    protected void onPause() {
        super.onPause();
        eventManager.fire(new OnPauseEvent(this));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        eventManager.fire(new OnNewIntentEvent(this));
    }

    @Override
    protected void onStop() {
        try {
            // Listeners see the stop before the framework's onStop, and the finally runs super
            // even when a listener throws.
            eventManager.fire(new OnStopEvent(this));
        } finally {
            super.onStop();
        }
    }

    @Override
    protected void onDestroy() {
        try {
            eventManager.fire(new OnDestroyEvent<>(this));
        } finally {
            try {
                // The injector is dropped only after the destroy event, and super.onDestroy runs
                // even if either step throws.
                RoboGuice.destroyInjector(this);
            } finally {
                super.onDestroy();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Read before super, so that listeners get both the old and the new configuration.
        final Configuration currentConfig = getResources().getConfiguration();
        super.onConfigurationChanged(newConfig);
        eventManager.fire(new OnConfigurationChangedEvent<>(this, currentConfig, newConfig));
    }

    /**
     * AppCompatActivity routes onContentChanged here once setContentView has placed the layout.
     */
    @Override
    public void onSupportContentChanged() {
        super.onSupportContentChanged();
        // View members can only be found once the layout is in place.
        RoboGuice.getInjector(this).injectViewMembers(this);
        eventManager.fire(new OnContentChangedEvent(this));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        eventManager.fire(new OnActivityResultEvent(this, requestCode, resultCode, data));
    }

    @Override
    public Map<Key<?>, Object> getScopedObjectMap() {
        return scopedObjects;
    }
}

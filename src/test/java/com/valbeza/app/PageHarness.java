/*
 * Builds MainActivity under Robolectric and talks to it the way the web page does. Commands go out
 * as JSON envelopes through a WebViewEngine.JsObject bound to the app origin, and call finds the
 * reply by its numeric id among everything the page has received. The result and error methods
 * unwrap that reply, and events filters the same stream by event type. A static initializer
 * answers every https request in the JVM from system properties, and EngineServiceWorkers records
 * the service worker client the shell registers. Each harness owns its id counter and its page,
 * and newPage replaces the page, so earlier messages are no longer read.
 */
package com.valbeza.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.List;

import org.chromium.support_lib_boundary.WebViewEngine;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Launches MainActivity as the launcher does and plays the page at app-host.example: posts bridge
 * messages through the engine stand-in and reads the replies and events that come back.
 */
final class PageHarness {
    /**
     * The WebView engine's service worker controller (Robolectric has none; robolectric.properties
     * names this shadow for every test): it keeps the client the shell's setup gives it.
     */
    @Implements(ServiceWorkerController.class)
    public static class EngineServiceWorkers {
        /**
         * Static, so the last client registered by any activity in the JVM is kept; LifecycleTest
         * expects it to be null after destroy.
         */
        static ServiceWorkerClient client;

        @Implementation
        protected static ServiceWorkerController getInstance() {
            // Every call returns a new controller, but all of them write to the one static client
            // field.
            return new ServiceWorkerController() {
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                public void setServiceWorkerClient(ServiceWorkerClient given) { client = given; }
            };
        }
    }

    static {
        // No test reaches the network: the update server is answered here, as AppUpdateTest sets it
        // (status and body in system properties, which all sandboxes share); unset, it answers 404.
        try {
            // URL accepts a stream handler factory only once per JVM and throws an Error on a
            // second attempt, hence the empty catch; returning null for other protocols leaves
            // their default handlers in place.
            URL.setURLStreamHandlerFactory(p -> !p.equals("https") ? null : new URLStreamHandler() {
                @Override protected URLConnection openConnection(URL url) {
                    return new HttpURLConnection(url) {
                        @Override public void connect() {}
                        @Override public void disconnect() {}
                        @Override public boolean usingProxy() { return false; }
                        // Fails the test if anything but the update manifest URL is requested.
                        @Override public int getResponseCode() {
                            org.junit.Assert.assertEquals("https://app.vendor.example/download/latest.json", url.toString());
                            // Status and body come from system properties: with update.status
                            // unset the reply is 404, and with update.body unset the body is
                            // empty.
                            return Integer.getInteger("update.status", 404);
                        }
                        @Override public InputStream getInputStream() {
                            return new ByteArrayInputStream(System.getProperty("update.body", "").getBytes());
                        }
                    };
                }
            });
        } catch (Error alreadySet) {
        }
    }

    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    WebViewEngine.JsObject page;
    /**
     * Ids start at 1, so a message with no id, which optInt reads as -1, never matches a call.
     */
    private int nextId = 1;

    PageHarness() {
        this(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    PageHarness(Intent intent) {
        intent.setClassName("com.valbeza.app", MainActivity.class.getName());
        // setup takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        // Runs the work those steps posted before the page is bound.
        idle();
        newPage();
    }

    /** A new page load at the app origin, with its own reply channel. */
    WebViewEngine.JsObject newPage() {
        // Replaces page, so later calls and events read only the new object's messages.
        page = WebViewEngine.forWebView(activity.shell.webView).jsObject("YapNationNative", "https://app-host.example");
        return page;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Posts a command as the page does and returns the reply with that id. */
    JSONObject call(String command, JSONObject payload) throws JSONException {
        // Post-increment: the first call uses id 1 and the counter moves to 2.
        int id = nextId++;
        // Envelope shape: version 1, the id, the command name and its payload.
        page.postMessage(new JSONObject().put("v", 1).put("id", id).put("command", command)
                .put("payload", payload).toString());
        // Drains the main looper so that replies posted there arrive before the search.
        idle();
        // The first message with this id is taken; a reply still pending after idle is not waited
        // for, and the call fails.
        for (String message : page.received) {
            JSONObject json = new JSONObject(message);
            if (json.optInt("id", -1) == id) {
                return json;
            }
        }
        throw new AssertionError("no reply to " + command);
    }

    JSONObject call(String command) throws JSONException {
        return call(command, new JSONObject());
    }

    /** The result of a command that must succeed. */
    JSONObject result(String command, JSONObject payload) throws JSONException {
        JSONObject reply = call(command, payload);
        // getBoolean throws if the reply has no ok field, which also fails the test.
        if (!reply.getBoolean("ok")) {
            throw new AssertionError(command + " failed: " + reply);
        }
        return reply.getJSONObject("result");
    }

    /** The error message of a command that must fail. */
    String error(String command, JSONObject payload) throws JSONException {
        JSONObject reply = call(command, payload);
        if (reply.getBoolean("ok")) {
            throw new AssertionError(command + " succeeded: " + reply);
        }
        return reply.getString("error");
    }

    /** Payloads of the events of one type the page has received, in order. */
    List<JSONObject> events(String event) throws JSONException {
        // Messages without an event field are replies and are skipped; each event must carry a
        // payload object, or getJSONObject throws.
        List<JSONObject> events = new ArrayList<>();
        for (String message : page.received) {
            JSONObject json = new JSONObject(message);
            if (event.equals(json.optString("event", null))) {
                events.add(json.getJSONObject("payload"));
            }
        }
        return events;
    }

    /**
     * Takes alternating keys and values, so json("url", u) yields {"url": u}; keys must be
     * Strings, and an odd count throws on the missing value.
     */
    static JSONObject json(Object... keysAndValues) throws JSONException {
        JSONObject json = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            json.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return json;
    }
}

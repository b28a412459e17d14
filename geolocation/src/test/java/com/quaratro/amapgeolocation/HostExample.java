/*
 * Drives JOE_GeolocationModule through a host's whole session on Robolectric: image conversion, a
 * one-shot fix that may first need a permission answer, continuous location with its service and
 * notification, and then a stop. The constructor gives the SDK the privacy consent and gives the
 * module its page before any module call is made. Fixes are used in order through one index that
 * both location phases share, and settle() follows each step so the SDK's threads and the main
 * looper both move on. The service controller is made once and reused for every intent the SDK
 * sends.
 */
package com.quaratro.amapgeolocation;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.APSService;

import io.dcloud.feature.uniapp.UniSDKInstance;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;

/**
 * The start: plays the uni-app host's part for every job, on Robolectric's Android. Its input comes
 * from the command line: -Dimage=FILE -Danswer=grant|deny -Dfixes="lat,lon;lat,lon;...".
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    /**
     * The activity made through setup() stands for the host page, and its application records the
     * granted permissions and the started services.
     */
    final Activity page = Robolectric.buildActivity(Activity.class).setup().get();
    final JOE_GeolocationModule module = new JOE_GeolocationModule();
    /**
     * Made on the first started intent and kept, so later intents reach the same instance, as they
     * would reach a running service.
     */
    private ServiceController<APSService> service;

    public HostExample() {
        // The host app asks its user to agree to the AMap SDK's privacy terms before any client.
        AMapLocationClient.updatePrivacyShow(page, true, true);
        AMapLocationClient.updatePrivacyAgree(page, true);
        // Hands the module the page, as the host does before calling any module method.
        module.mUniSDKInstance = new UniSDKInstance(page);
        // GPS starts enabled, and one test turns it off to make the SDK's fix carry an error code.
        shadowOf(page.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // As on a device, a file that is missing or no image decodes to null.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
    }

    @Test
    public void run() throws InterruptedException {
        // Fixes are used in order, and the one-shot phase takes only what it needs: with
        // -Dfixes="a;b;c", if the first fix answers, b and c go to continuous location.
        String[] fixes = System.getProperty("fixes", "").split(";");
        int next = 0;
        module.imageToBase64(System.getProperty("image"), data -> System.out.println("imageToBase64: " + data));
        // A one-element array, because the lambda may only capture effectively final locals; it
        // holds the one-shot result so the loop below can stop.
        Object[] once = new Object[1];
        module.getOnceLocationLatest(data -> System.out.println("getOnceLocationLatest: " + (once[0] = data)));
        // A request is recorded only if the module asked for permission, and any answer other than
        // "grant" denies it.
        if (shadowOf(page).getLastRequestedPermission() != null) {
            answerPermission("grant".equals(System.getProperty("answer")));
        }
        settle();
        // Stops at the first result, which may be an error map, or when the fixes run out.
        while (once[0] == null && next < fixes.length) {
            reportFix(fixes[next++]);
        }
        // Without permission, the continuous part is not tried and the run ends after the one-shot
        // part.
        if (page.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        module.startLocation(data -> System.out.println("startLocation: " + data));
        settle();
        // The SDK's service intents wait in a queue until this runs them, so the notification can
        // only appear after this call.
        runStartedServices();
        System.out.println("notification: " + describe(notification()));
        while (next < fixes.length) {
            reportFix(fixes[next++]);
        }
        module.stopLocation();
        // Settling and running the services again lets the service handle the stop intents before
        // the notification is checked.
        settle();
        runStartedServices();
        System.out.println("after stopLocation, notification: " + describe(notification()));
    }

    /** Shows the permission that the module asked for and forwards the user's answer, as Android does. */
    void answerPermission(boolean grant) {
        // Assumes a request was made; with none, this is null and the next line throws.
        ShadowActivity.PermissionsRequest request = shadowOf(page).getLastRequestedPermission();
        System.out.println("permission requested: " + Arrays.toString(request.requestedPermissions)
                + ", code " + request.requestCode + ", answer " + (grant ? "grant" : "deny"));
        if (grant) {
            // Grants before forwarding the answer, so the app's permission state already matches
            // it when the module gets the result.
            shadowOf(page.getApplication()).grantPermissions(request.requestedPermissions);
        }
        // Every requested permission gets the same answer.
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        module.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** The device's GPS reports "lat,lon"; the SDK's threads get a moment and the main looper runs. */
    void reportFix(String latLon) throws InterruptedException {
        // Takes "lat,lon" with optional spaces, so "39.9087, 116.3975" works, while input with no
        // comma throws on parts[1].
        String[] parts = latLon.split(",");
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(Double.parseDouble(parts[0].trim()));
        fix.setLongitude(Double.parseDouble(parts[1].trim()));
        fix.setAccuracy(5);
        fix.setAltitude(45);
        // Both times come from the current clocks, so each fix is stamped as just taken.
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        Bundle extras = new Bundle();
        extras.putInt("satellites", 8);
        fix.setExtras(extras);
        // Hands the fix to the listeners registered for GPS, and settle() then lets their work
        // run.
        shadowOf(page.getSystemService(LocationManager.class)).simulateLocation(fix);
        settle();
    }

    /** The SDK's own threads run for a real second while the main looper goes two seconds on. */
    static void settle() throws InterruptedException {
        // Ten rounds give 10 × 100 ms = 1 s of real time and 10 × 200 ms = 2 s of looper time.
        // Interleaving them lets work that SDK threads post to the main looper run within the same
        // round.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
    }

    /** Android runs the service intents that the SDK sent, as it would start the service. */
    void runStartedServices() {
        // getNextStartedService removes each intent it returns, so the loop empties the queue and
        // ends at null.
        for (Intent intent; (intent = shadowOf(page.getApplication()).getNextStartedService()) != null; ) {
            // The SDK reuses and changes one Intent object: each run takes a copy.
            if (service == null) {
                service = Robolectric.buildService(APSService.class, new Intent(intent)).create();
            }
            // Every intent is delivered with flags 0 and start id 1.
            service.withIntent(new Intent(intent)).startCommand(0, 1);
        }
    }

    Notification notification() {
        // Gives null when nothing is shown under id 2001.
        return shadowOf(page.getSystemService(NotificationManager.class)).getNotification(2001);
    }

    static String describe(Notification notification) {
        return notification == null ? "none" : "id 2001, channel " + notification.getChannelId() + ", title "
                + notification.extras.getCharSequence(Notification.EXTRA_TITLE);
    }
}

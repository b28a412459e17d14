/*
 * Tests JOE_GeolocationModule against the AMap SDK under Robolectric. Each test gets a fresh
 * HostExample (its page, module and enabled GPS) and collects every callback value in order in
 * results. Fixes are fed through host.reportFix and waited for with settle(), and the two helpers
 * package the common sequences: startContinuous grants permission and starts continuous location,
 * and reportUntilCalled reports one fix until a new result arrives.
 */
package com.quaratro.amapgeolocation;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.location.LocationManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

// The SDK keeps its last fix for the whole run and hands it out when it gets no new one, so the
// test that must get none runs first, by name.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner.class)
public class JOE_GeolocationModuleTest {
    /**
     * A WGS-84 fix, and assertNearBeijing checks the GCJ-02 value that the SDK gives back for it.
     */
    private static final String BEIJING = "39.9087,116.3975";
    /**
     * JUnit makes a new instance for each test method, so every test starts with its own page and
     * module.
     */
    private final HostExample host = new HostExample();
    private final List<Object> results = new ArrayList<>();

    @Test
    public void imageToBase64GivesBareBase64OfAJpeg() throws Exception {
        // An 8×8 black PNG; the result must be a JPEG, which the FF D8 FF start checks.
        File png = File.createTempFile("image", ".png");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        host.module.imageToBase64(png.getPath(), results::add);
        // The strict decoder refuses line breaks and a data: prefix.
        byte[] jpeg = Base64.getDecoder().decode((String) results.get(0));
        assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF}, new byte[] {jpeg[0], jpeg[1], jpeg[2]});
        // A missing file gives the error map as the second result.
        host.module.imageToBase64(png.getPath() + ".missing", results::add);
        assertEquals(Map.of("err", "图片读取失败"), results.get(1));
    }

    @Test
    public void oneShotFixWithPermissionHeldStopsAfterTheFirstGoodFix() throws Exception {
        shadowOf(host.page.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        // Two calls before any fix still give only one result in all, as the size check at the end
        // shows.
        host.module.getOnceLocationLatest(results::add);
        host.module.getOnceLocationLatest(results::add);
        reportUntilCalled(BEIJING);
        assertNearBeijing(results.get(0));
        assertEquals(Set.of("AdCode", "Accuracy", "Address", "City", "District", "LocationType", "Country", "Latitude",
                "Longitude", "AoiName", "Bearing", "BuildingId", "Speed", "DateTime"), ((Map<?, ?>) results.get(0)).keySet());
        // A further fix after the first result adds nothing, since the one-shot client has
        // stopped.
        host.reportFix(BEIJING);
        assertEquals(1, results.size());
    }

    @Test
    public void permissionIsRequestedAndOnlyAGrantGivesTheFix() throws Exception {
        // No permission is held, so this call makes the module ask for it.
        host.module.getOnceLocationLatest(results::add);
        ShadowActivity.PermissionsRequest request = shadowOf(host.page).getLastRequestedPermission();
        assertEquals(JOE_GeolocationModule.CODE_LOCATION, request.requestCode);
        assertArrayEquals(new String[] {ACCESS_FINE_LOCATION}, request.requestedPermissions);
        // An answer with empty arrays is taken as a refusal, so both this call and the denial
        // below report the refusal map.
        host.module.onRequestPermissionsResult(JOE_GeolocationModule.CODE_LOCATION, new String[0], new int[0]);
        host.answerPermission(false);
        Map<String, String> refused = Map.of("err", "请允许获取位置权限");
        assertEquals(List.of(refused, refused), results);
        // A grant after the refusals still gives a fix, which lands as the third result.
        host.answerPermission(true);
        reportUntilCalled(BEIJING);
        assertNearBeijing(results.get(2));
    }

    @Test
    public void fixWithLatitudeNotAboveZeroIsAnError() throws Exception {
        shadowOf(host.page.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        host.module.getOnceLocationLatest(results::add);
        // Latitude -33.8688 is not above zero, so the module reports the failure map instead of a
        // fix.
        reportUntilCalled("-33.8688,151.2093");
        assertEquals(Map.of("err", "位置信息获取失败"), results.get(0));
        // The client that failed is stopped too.
        assertNull(host.module.mlocationClient);
    }

    @Test
    public void startLocationPostsTheNotificationAndKeepsReporting() throws Exception {
        startContinuous();
        Notification notification = host.notification();
        // The channel id is the app's package name, as read back from the posted notification.
        assertEquals(host.page.getPackageName(), notification.getChannelId());
        assertEquals("BackgroundLocation", host.page.getSystemService(NotificationManager.class)
                .getNotificationChannel(notification.getChannelId()).getName());
        assertEquals("正在后台运行", notification.extras.getCharSequence(Notification.EXTRA_TITLE));
        assertEquals(R.drawable.ic_launcher_removebg, notification.getSmallIcon().getResId());
        host.reportFix(BEIJING);
        host.reportFix(BEIJING);
        // Continuous location keeps calling back, so two fixes give more than one result.
        assertTrue(results.size() > 1);
        assertNearBeijing(results.get(results.size() - 1));
        // Starting again without a stop must replace the old client, not add a second one.
        host.module.startLocation(results::add);
        HostExample.settle();
        // The old client was stopped: one GPS request is left, the new client's.
        assertEquals(1, shadowOf(host.page.getSystemService(LocationManager.class)).getLocationRequests("gps").size());
    }

    @Test
    public void continuousFixWithAnErrorCodeIsReportedAsAnError() throws Exception {
        // With GPS off, the SDK's fix carries an error code.
        shadowOf(host.page.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        startContinuous();
        // Waits up to 30 rounds of settle(), about 30 s of real time, for the SDK to give up on
        // GPS.
        for (int i = 0; i < 30 && results.isEmpty(); i++) {
            HostExample.settle();
        }
        assertEquals(Map.of("err", "位置信息获取失败"), results.get(0));
    }

    @Test
    public void stopLocationEndsReportsAndTakesTheNotificationDown() throws Exception {
        // A stop before any start must not throw.
        host.module.stopLocation();
        startContinuous();
        host.module.stopLocation();
        HostExample.settle();
        // Runs the stop intents so the service takes the notification down.
        host.runStartedServices();
        assertNull(host.notification());
        results.clear();
        host.reportFix(BEIJING);
        // No result may follow once location has stopped.
        assertEquals(List.of(), results);
    }

    private void startContinuous() throws InterruptedException {
        shadowOf(host.page.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        host.module.startLocation(results::add);
        HostExample.settle();
        host.runStartedServices();
    }

    private void reportUntilCalled(String fix) throws InterruptedException {
        int calls = results.size();
        // Settles first so the SDK's client is running before the first fix. Up to three fixes
        // then follow until results grows, and if none answers, the caller fails at results.get.
        HostExample.settle();
        for (int i = 0; i < 3 && results.size() == calls; i++) {
            host.reportFix(fix);
        }
    }

    private static void assertNearBeijing(Object fix) {
        // The SDK turns the device's WGS-84 fix into GCJ-02.
        assertEquals(39.9101, (Double) ((Map<?, ?>) fix).get("Latitude"), 0.001);
        assertEquals(116.4038, (Double) ((Map<?, ?>) fix).get("Longitude"), 0.001);
    }
}

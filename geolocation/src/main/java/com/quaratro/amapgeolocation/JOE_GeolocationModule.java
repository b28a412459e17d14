/*
 * Bridges the AMap location SDK to uni-app JavaScript, and also turns an image file into a Base64
 * JPEG string. A one-shot fix starts from getOnceLocationLatest, which stores its callback in
 * uniJSCallback. It then calls getOnceResult directly, or defers to onRequestPermissionsResult
 * once the permission answer arrives. Continuous tracking starts from startLocation, keeps its
 * callback in jsCallback and reports every fix until stopLocation. Both paths share the single
 * mlocationClient field, so starting either one releases whatever client the other left there.
 */
package com.quaratro.amapgeolocation;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.util.Base64;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.taobao.weex.bridge.JSCallback;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class JOE_GeolocationModule extends UniModule {
    public static final int REQUEST_CODE_IMAGE = 0x0010;
    /**
     * Request code for the fine-location permission request; onRequestPermissionsResult acts only
     * on results carrying this code.
     */
    public static final int CODE_LOCATION = 0x1001;
    public AMapLocationClientOption mLocationOption = null;
    public AMapLocationClient mlocationClient = null;
    /**
     * Shared by the one-shot path and the permission result handler; each call to
     * getOnceLocationLatest replaces it, so only the latest caller is answered.
     */
    public UniJSCallback uniJSCallback;
    /**
     * Callback for continuous tracking, replaced on each startLocation call and invoked with
     * keep-alive so it can fire repeatedly.
     */
    public JSCallback jsCallback;
    private NotificationManager notificationManager = null;
    /**
     * Set after the notification channel is created so buildNotification registers it at most once
     * per module instance.
     */
    boolean isCreateChannel = false;

    /**
     * User-visible name of the channel used by the background-location notification.
     */
    private static final String NOTIFICATION_CHANNEL_NAME = "BackgroundLocation";

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == CODE_LOCATION) {
            // Only the first entry is checked because exactly one permission is requested; an
            // empty array, as after a cancelled dialog, counts as a denial.
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Map map = new HashMap();
                map.put("err", "请允许获取位置权限");
                if (uniJSCallback != null) {
                    uniJSCallback.invoke(map);
                }

            } else {
                // A grant resumes the one-shot flow that getOnceLocationLatest paused while the
                // dialog was showing.
                getOnceResult();
            }
        }
    }

    @UniJSMethod(uiThread = true)
    public void imageToBase64(String image, UniJSCallback callback) {
        // decodeFile yields null when the path is missing or not a decodable image, which leads to
        // the error map below.
        Bitmap bmp = BitmapFactory.decodeFile(image);
        if (bmp == null) {
            Map map = new HashMap();
            map.put("err", "图片读取失败");
            if (callback != null) {
                callback.invoke(map);
            }
            return;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Quality 80 trades some detail for a smaller string; any input format, PNG included,
        // comes out as JPEG.
        bmp.compress(Bitmap.CompressFormat.JPEG, 80, baos);//参数100表示不压缩
        byte[] byteArray = baos.toByteArray();
        // NO_WRAP keeps the output on one line, with no newline every 76 characters.
        byte[] bytes = Base64.encode(byteArray, Base64.NO_WRAP);
        String base64 = new String(bytes);
        // On success the callback gets a plain String, but on failure it gets a map with an "err"
        // key, so the JavaScript side must check which it received.
        if (callback != null) {
            callback.invoke(base64);
        }
    }

    /**
     * Does no permission check itself, so it relies on getOnceLocationLatest or the permission
     * result to have confirmed access first.
     */
    public void getOnceResult() {
        try {
            // A client left by an earlier one-shot or continuous run is released first, so it
            // stops reporting into stale callbacks.
            if (mlocationClient != null) {
                releaseLocationClient();
            }
            mlocationClient = new AMapLocationClient(mUniSDKInstance.getContext());
            mLocationOption = new AMapLocationClientOption();
            //设置定位模式为高精度模式
            mLocationOption.setLocationPurpose(AMapLocationClientOption.AMapLocationPurpose.SignIn);
            mLocationOption.setNeedAddress(true);
            mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            //获取一次定位结果：
            mLocationOption.setOnceLocation(true);
            // 设置是否等待设备wifi刷新，如果设置为true,会自动变为单次定位，持续定位时不要使用
            mLocationOption.setOnceLocationLatest(true);
            // The options must be attached before startLocation, or the client would start with
            // its defaults instead of a single high-accuracy fix.
            mlocationClient.setLocationOption(mLocationOption);
            mlocationClient.stopLocation();
            mlocationClient.startLocation();
            mlocationClient.setLocationListener(new AMapLocationListener() {
                @Override
                public void onLocationChanged(AMapLocation amapLocation) {
                    // A null fix is ignored and the client is left running, so a later non-null
                    // fix can still be delivered.
                    if (null == amapLocation) {
                        return;
                    }
                    // The client is stopped and dropped after the first fix, good or not, so only
                    // one result is delivered.
                    if(mlocationClient!=null) {
                        mlocationClient.stopLocation();
                        mlocationClient=null;
                    }
                    // Success needs error code 0 and a latitude above zero; any other fix sends
                    // the "err" map instead.
                    if (amapLocation.getErrorCode() == 0 && amapLocation.getLatitude() > 0) {
                        Map map = new HashMap();
                        map.put("AdCode", amapLocation.getAdCode());
                        map.put("Accuracy", amapLocation.getAccuracy());
                        map.put("Address", amapLocation.getAddress());
                        map.put("City", amapLocation.getCity());
                        map.put("District", amapLocation.getDistrict());
                        map.put("LocationType", amapLocation.getLocationType());
                        map.put("Country", amapLocation.getCountry());
                        map.put("Latitude", amapLocation.getLatitude());
                        map.put("Longitude", amapLocation.getLongitude());
                        map.put("AoiName", amapLocation.getAoiName());
                        map.put("Bearing", amapLocation.getBearing());
                        map.put("BuildingId", amapLocation.getBuildingId());
                        map.put("Speed", amapLocation.getSpeed());
                        // DateTime is the device clock in epoch milliseconds when the callback
                        // runs, not a time taken from the fix.
                        map.put("DateTime", new Date().getTime());

                        if (uniJSCallback != null) {
                            uniJSCallback.invoke(map);
                        }
                    } else {
                        Map map = new HashMap();
                        map.put("err", "位置信息获取失败");
                        if (uniJSCallback != null) {
                            uniJSCallback.invoke(map);
                        }
                    }
                }   
            });
        } catch (Throwable thrown) {
            // rethrow always throws itself; the outer throw exists only so the compiler accepts
            // that this branch ends here.
            throw rethrow(thrown);
        }

    }

    @UniJSMethod(uiThread = true)
    public void getOnceLocationLatest(UniJSCallback callback) {
        System.err.println("getOnceLocationLatest is called");
        // The callback is stored before the permission check because the asynchronous grant path
        // reads it later.
        uniJSCallback = callback;
        boolean hasPermission = true;
        // Below API 23, permissions are granted at install time, so hasPermission stays true and
        // the fix starts immediately.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(mUniSDKInstance.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // The permission request is asynchronous. The answer arrives in
                // onRequestPermissionsResult, which calls getOnceResult on a grant. That is why
                // hasPermission is cleared here, so location does not start before the user answers.
                // The context must be an Activity for this cast.
                ActivityCompat.requestPermissions((Activity) mUniSDKInstance.getContext(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, CODE_LOCATION);
                hasPermission = false;
            }
        }
        if (hasPermission) {
            getOnceResult();
        }

    }

    @UniJSMethod(uiThread = true)
    public void startLocation(JSCallback jsCallback) {
        try {
            this.jsCallback = jsCallback;
            //初始化定位
            if (mlocationClient != null)
            {
                releaseLocationClient();
                // Cleared after release so the destroyed client is never reused if constructing
                // the new one throws.
                mlocationClient=null;
            }
            mlocationClient = new AMapLocationClient(mUniSDKInstance.getContext());
            //声明mLocationOption对象
            mLocationOption = new AMapLocationClientOption();
            // 设置定位监听
            mlocationClient.setLocationListener(new AMapLocationListener() {
                @Override
                public void onLocationChanged(AMapLocation amapLocation) {

                    // A fresh map per fix keeps one delivery's data out of the next.
                    Map map = new HashMap();
                    // A fix with an error code is reported as an error, not as a position.
                    if (amapLocation.getErrorCode() != 0) {
                        map.put("err", "位置信息获取失败");
                        if(JOE_GeolocationModule.this.jsCallback!=null)
                         JOE_GeolocationModule.this.jsCallback.invokeAndKeepAlive(map);
                        return;
                    }
                    map.put("AdCode", amapLocation.getAdCode());
                    map.put("Accuracy", amapLocation.getAccuracy());
                    map.put("Address", amapLocation.getAddress());
                    map.put("City", amapLocation.getCity());
                    map.put("LocationType", amapLocation.getLocationType());
                    map.put("District", amapLocation.getDistrict());
                    map.put("Country", amapLocation.getCountry());
                    map.put("Latitude", amapLocation.getLatitude());
                    map.put("Longitude", amapLocation.getLongitude());
                    map.put("AoiName", amapLocation.getAoiName());
                    map.put("Bearing", amapLocation.getBearing());
                    map.put("BuildingId", amapLocation.getBuildingId());
                    map.put("Speed", amapLocation.getSpeed());
                    map.put("DateTime", new Date().getTime());

                    if(JOE_GeolocationModule.this.jsCallback!=null)
                     JOE_GeolocationModule.this.jsCallback.invokeAndKeepAlive(map);

                }
            });

            //设置定位模式为高精度模式
            mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            //持续定位时的定位间隔,单位毫秒
            mLocationOption.setInterval(2000);
            //给定位客户端对象设置定位参数
            mlocationClient.setLocationOption(mLocationOption);
            // Notification id 2001 ties the ongoing notification to background location; it is set
            // before startLocation so tracking starts in that mode.
            mlocationClient.enableBackgroundLocation(2001, buildNotification());

            //启动定位
            mlocationClient.startLocation();
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }


    }

    @UniJSMethod(uiThread = true)
    public void stopLocation() {
        //停止定位
        if(mlocationClient!=null&&mlocationClient.isStarted()) {
            mlocationClient.disableBackgroundLocation(true);
            mlocationClient.stopLocation();
        }


    }
    // The old client, one-shot or continuous, leaves background mode and is stopped and destroyed
    // before being replaced, so two clients never report at once.
    private void releaseLocationClient() {
        // Background mode is left first, with true also removing the notification, before the
        // client is stopped and destroyed.
        mlocationClient.disableBackgroundLocation(true);
        mlocationClient.stopLocation();
        mlocationClient.onDestroy();
    }

    private Notification buildNotification() {

        Notification.Builder builder = null;
        Notification notification = null;
        // From Android 8.0 a notification must name a registered channel, so the channel is
        // created before the builder.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //Android 8.0以上需要特殊处理
            if (notificationManager == null) {
                notificationManager = (NotificationManager) mUniSDKInstance.getContext().getSystemService(
                        Context.NOTIFICATION_SERVICE);
            }
            // The package name serves as the channel id, so each app using the module gets its own
            // channel.
            String channelId = mUniSDKInstance.getContext().getPackageName();
            if(!isCreateChannel) {
                NotificationChannel notificationChannel = new NotificationChannel(channelId,
                        NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(Color.BLUE); //设置指示灯颜色
                notificationChannel.setShowBadge(true); //设置是否显示角标
                notificationManager.createNotificationChannel(notificationChannel);
                isCreateChannel = true;
            }
            builder = new Notification.Builder(mUniSDKInstance.getContext(), channelId);
        } else {
            builder = new Notification.Builder(mUniSDKInstance.getContext());
        }
        // The small icon is required for a notification to post; the content text is left empty.
        builder.setSmallIcon(R.drawable.ic_launcher_removebg)
                .setContentTitle("正在后台运行")
                .setContentText("")
                .setWhen(System.currentTimeMillis());



        // build() exists from API 16; older versions fall back to getNotification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notification = builder.build();
        } else {
            notification = builder.getNotification();
        }
        return notification;
    }

    // 不经包装地重新抛出受检异常（如定位客户端构造时抛出的异常）
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime and T is inferred as an unchecked type at call sites,
        // so checked exceptions escape without wrapping.
        throw (T) thrown;
    }

}

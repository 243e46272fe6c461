/*
 * Decides which watch settings screens to show for the currently bound watch, using per-model
 * configuration that is fetched from a server and cached in app-private files. Constructing the
 * model sends a background fetch for ZHS01 and for every product type remembered in shared
 * preferences. Each reply is written to a file named after factory and product type. The isShow
 * methods read that file for the current watch's product type, or fall back to a built-in default
 * when it is missing. A type that falls back is added to the remembered set, so the next
 * construction fetches its configuration.
 */
package com.obsalin.BabyWatch.Model.WatchSkin;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.obsalin.BabyWatch.Framework.AppManager;
import com.obsalin.BabyWatch.Framework.ResManager;
import com.obsalin.BabyWatch.Framework.ResRequest;
import com.obsalin.BabyWatch.Model.Base.BaseModel;
import com.obsalin.BabyWatch.Model.WatchManager.WatchInfo;
import com.obsalin.BabyWatch.Utility.LocalUtil.SharedPreferenceUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import rx.Observable;
import rx.functions.Action1;

public class WatchSkinModel extends BaseModel {

    /**
     * The fetches only start here; their files appear when the replies arrive, so isShow calls
     * made before then may still use the built-in defaults.
     */
    public WatchSkinModel(Context context) {
        requestRefreshWatchSkinInfo(context);
    }

    // 约定：1表示显示，0表示不显示，没有的话默认为显示
    // 是否显示 上课时间、重复闹钟、身高、体重、静音模式、提示模式、电量节电模式、音量、定时开关机、电子围栏

    /**
     * 是否显示重复闹钟
     */
    public boolean isShowScheduleRepeat(Activity context) {
        return isShowForKey(context, "is_show_schedule_repeat");
    }

    /**
     * 是否显示身高
     */
    public boolean isShowWatchHeight(Activity context) {
        return isShowForKey(context, "is_show_watch_height");
    }

    /**
     * 是否显示体重
     */
    public boolean isShowWatchWeight(Activity context) {
        return isShowForKey(context, "is_show_watch_weight");
    }

    /**
     * 是否显示勿扰模式
     */
    public boolean isShowNoDisturb(Activity context) {
        return isShowForKey(context, "is_show_no_disturb");
    }

    /**
     * 是否显示预留功率
     */
    public boolean isShowReservePower(Activity context) {
        return isShowForKey(context, "is_show_reserve_power");
    }

    /**
     * 是否显示报警模式
     */
    public boolean isShowAlertMode(Activity context) {
        return isShowForKey(context, "is_show_watch_alert_mode");
    }

    /**
     * 是否显示音量调节
     */
    public boolean isShowWatchVolume(Activity context) {
        return isShowForKey(context, "is_show_watch_volume");
    }

    /**
     * 是否显示定时开关机
     */
    public boolean isShowTimeSwitching(Activity context) {
        return isShowForKey(context, "is_show_timing_switch");
    }

    /**
     * 是否显示电子围栏
     */
    public boolean isShowFence(Activity context) {
        return isShowForKey(context, "is_show_fence");
    }

    /**
     * Both built-in defaults contain this key; it is 0 (hidden) for ZHS01 and 1 for every other
     * type.
     */
    public boolean isShowClassTime(Activity context) {
        return isShowForKey(context, "is_show_classtime");
    }


    /**
     * 根据Key判断是否显示
     */
    private boolean isShowForKey(Activity context, String key) {
        // A key absent from the configuration counts as shown; a present key is shown only when it
        // equals 1. For example, "0" in the ZHS01 default hides height, while is_show_no_disturb,
        // which neither default contains, stays shown.
        boolean isShow = true;
        String jsonString = getCurrentWatchConfigJsonString(context);
        JSONObject jsonObject = JSON.parseObject(jsonString);
        if (jsonObject.containsKey(key)) {
            // Values in the defaults are strings such as "0" or "1"; getIntValue reads them as
            // numbers.
            int value = jsonObject.getIntValue(key);
            if (value != 1) {
                isShow = false;
            }
        }
        return isShow;
    }

    /**
     * 获取当前绑定手表配置信息
     */
    private String getCurrentWatchConfigJsonString(Activity context) {
        String result;
        // The lookup uses whichever watch is current at call time. With no watch or no product
        // type, "{}" is returned and every isShow method answers true.
        WatchInfo watchInfo = AppManager.getInstance().getWatchManagerModel().getCurrentWatchInfo();
        if (watchInfo == null || watchInfo.getProductType() == null) {
            result = "{}";
        } else {
            final String TYWFactory = "TYW01";
            final String BabyWatchType = "ZHS01";

            String productType = watchInfo.getProductType();
            // 本地获取并解析
            result = getWatchSkinInfoFromDisk(context, TYWFactory, productType);
            // 若本地缺失数据则按型号采用默认配置数据
            if (TextUtils.isEmpty(result))
            {
                // 添加类型到本地缓存
                addLocalProductType(productType);
                // addLocalProductType only records the type; the fetch happens on a later
                // construction of this model, so until then the default below is used.
                switch (watchInfo.getProductType()) {
                    case BabyWatchType:
                        // For ZHS01, height, weight, class time, alert mode, volume and timed
                        // power switching are hidden, and the fence is shown.
                        result = "{\"is_show_watch_height\":\"0\",\"is_show_watch_weight\":\"0\",\"is_show_classtime\":\"0\",\"is_show_watch_alert_mode\":\"0\",\"is_show_watch_volume\":\"0\",\"is_show_timing_switch\":\"0\",\"is_show_fence\":\"1\"}";
                        break;
                    default:
                        // Every other type shows all seven listed items.
                        result = "{\"is_show_watch_height\":\"1\",\"is_show_watch_weight\":\"1\",\"is_show_classtime\":\"1\",\"is_show_watch_alert_mode\":\"1\",\"is_show_watch_volume\":\"1\",\"is_show_timing_switch\":\"1\",\"is_show_fence\":\"1\"}";
                        break;
                }
            }
        }
        return result;
    }

    /**
     * 从文件中获取手表配置信息
     */
    private String getWatchSkinInfoFromDisk(Context context, String factoryType, String productType) {
        String result = "";
        // The name is "<factory>_<product>", for example "TYW01_ZHS01", the same name
        // requestResGetWatchSkinInfo writes under getFilesDir.
        File file = new File(context.getFilesDir(), factoryType + "_" + productType);
        if (file.exists()) {
            StringBuilder sb = new StringBuilder();
            try {
                FileInputStream fis = context.openFileInput(file.getName());
                int nextByte;
                // Each byte is appended as one char.
                while ((nextByte = fis.read()) != -1) {
                    sb.append((char) nextByte);
                }
                fis.close();
                result = sb.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * 刷新手表皮肤配置信息
     */
    private void requestRefreshWatchSkinInfo(Context context) {
        // 手表一直有的配置信息
        requestGetWatchSkinInfo(context, "ZHS01");
        // 根据缓存形成的配置信息
        Set<String> typeSet = SharedPreferenceUtil.getStringSet("APP_SP_KEY_PRODUCT_TYPE_SET", new HashSet<String>());
        // ZHS01 is never stored in this set (addLocalProductType skips it), so the loop does not
        // request it a second time.
        for (String productType : typeSet) {
            requestGetWatchSkinInfo(context, productType);
        }
    }

    /**
     * 请求获取手表配置信息
     */
    private void requestGetWatchSkinInfo(Context context, String productType) {
        // The request runs without a caller: both subscriber callbacks do nothing, and the useful
        // work is the file write in the doOnNext step. That step runs only because of this
        // subscription. Errors are dropped.
        final ResRequest rr = new ResRequest();
        Observable<ResManager.Event> signal = requestResGetWatchSkinInfo(rr, context, "TYW01", productType);
        signal.subscribe(new Action1<ResManager.Event>() {
            @Override
            public void call(ResManager.Event event) {
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
            }
        });
    }

    /**
     * 获取手表配置信息
     *
     * @param rr          发起的请求
     * @param factoryType 厂商类型
     * @param productType 手表型号
     */
    public Observable<ResManager.Event> requestResGetWatchSkinInfo(final ResRequest rr, final Context context, final String factoryType, final String productType) {
        Map<String, String> params = new HashMap<>();
        params.put("factory", factoryType);
        params.put("product", productType);
        rr.requestParams = params;
        rr.requestUrl = "http://watchservice.example/Watch/GetWatchConfig";
        rr.requestTimeout = 35000L;
        rr.requestMethod = ResRequest.ResRequestMethod.Get;
        // Factory and product are sent as query parameters of a GET request.
        Observable<ResManager.Event> signal = AppManager.getInstance().getResManager().request(rr);

        // doOnNext runs before any subscriber receives the same event. A subscriber therefore sees
        // rr.state already set to Finish rather than GettingSuccess or GettingFail.
        return signal.doOnNext(new Action1<ResManager.Event>() {
            @Override
            public void call(ResManager.Event event) {
                if (event == ResManager.Event.StateChanged) {
                    if (rr.state == ResRequest.ResRequestState.GettingSuccess) {
                        // finishCode is set from the response through the inherited getResultCode
                        // before the body is parsed for its content.
                        rr.finishCode = getResultCode(rr.respData);
                        // 解析手表配置信息并保存到本地文件
                        JSONObject object = JSON.parseObject(rr.respData);
                        // Only the "content" field of the reply is stored. openFileOutput in
                        // private mode replaces any earlier file for this factory and product.
                        if (!object.isEmpty()) {
                            String content = object.getString("content");
                            final String fileName = factoryType + "_" + productType;
                            File file = new File(context.getFilesDir(), fileName);
                            if (!file.exists()) {
                                try {
                                    file.createNewFile();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            try {
                                FileOutputStream outputStream = context.openFileOutput(file.getName(), Context.MODE_PRIVATE);
                                outputStream.write(content.getBytes());
                                outputStream.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // 添加类型到本地缓存
                        addLocalProductType(productType);
                        // Both outcomes end in Finish. Subscribers tell them apart by finishCode:
                        // the reply's result code when one came, 12 on failure.
                        rr.state = ResRequest.ResRequestState.Finish;
                    } else if (rr.state == ResRequest.ResRequestState.GettingFail) {
                        // A failed request writes nothing, so the previous file, if any, stays in
                        // use.
                        rr.finishCode = 12;
                        rr.state = ResRequest.ResRequestState.Finish;
                    }
                }
            }
        });
    }

    /**
     * 添加新类型进本地存储
     */
    private void addLocalProductType(String productType) {
        // ZHS01 is excluded because requestRefreshWatchSkinInfo always fetches it explicitly.
        if (!productType.equals("ZHS01")) {
            Set<String> typeSet = SharedPreferenceUtil.getStringSet("APP_SP_KEY_PRODUCT_TYPE_SET", new HashSet<String>());
            // The preference is rewritten only when the type is new, so repeated fallbacks for one
            // type cause no extra commits.
            if (!typeSet.contains(productType)) {
                typeSet.add(productType);
                SharedPreferenceUtil.commitStringSet("APP_SP_KEY_PRODUCT_TYPE_SET", typeSet);
            }
        }
    }

}

/*
 * Shows one day of a watch's location track on an AMap map and plays it back point by point.
 * requestGetWatchTrack asks the map model for a date's track and handles only the loading and
 * failure dialogs. Whenever the model fires locationInfoListChangeEvent, initOverlay rebuilds the
 * map from the model's list. initOverlay starts a Timer that draws one more marker and line
 * through drawCircleLineIndex every 333 ms on the main thread, going from the last list index down
 * to 0. Marker taps and the two arrow buttons share onMarkerClickListener to move the selection,
 * which fills the panel with the point's time and a reverse-geocoded address.
 */
package com.obsalin.BabyWatch.UI.Map;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapOptions;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.obsalin.BabyWatch.Framework.AppManager;
import com.obsalin.BabyWatch.Framework.ResManager;
import com.obsalin.BabyWatch.Framework.ResRequest;
import com.obsalin.BabyWatch.Model.Map.LocationInfo;
import com.obsalin.BabyWatch.R;
import com.obsalin.BabyWatch.UI.Base.BaseActivity;
import com.obsalin.BabyWatch.UI.Shared.ConfirmDialog;
import com.obsalin.BabyWatch.UI.Shared.LoadingDialog;
import com.obsalin.BabyWatch.UI.Shared.LoadingDialogUtil;
import com.obsalin.BabyWatch.Utility.LocalUIUtil.RequestDialogUtil;
import com.obsalin.BabyWatch.Utility.LocalUtil.DateTimeUtils;
import com.obsalin.BabyWatch.Utility.LocalUtil.SubscriptionUtility;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action1;

public class TrackActivity extends BaseActivity implements
        GeocodeSearch.OnGeocodeSearchListener {

    /**
     * Day format used for currDate, for the extra exchanged with the date chooser and for the
     * today test in setTrackAddressInfo.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

    private AMap aMap;
    private MapView mapView;
    private UiSettings uiSettings;
    /**
     * Unselected and selected icons for middle, start and end points, decoded once in onCreate and
     * recycled in onDestroy.
     */
    private BitmapDescriptor bmdTrackPoint;
    private BitmapDescriptor bmdTrackPointStart;
    private BitmapDescriptor bmdTrackPointEnd;
    private BitmapDescriptor bmdTrackPointSelected;
    private BitmapDescriptor bmdTrackPointStartSelected;
    private BitmapDescriptor bmdTrackPointEndSelected;
    /**
     * Holds only the newest polyline; each tick adds a new one, and earlier ones stay on the map
     * until aMap.clear().
     */
    private Polyline markerPolyline;
    /**
     * Index of the next point the timer draws; it starts at totalPoint - 1 and counts down, and
     * the timer stops itself once it is below 0.
     */
    private int currPointIndex;
    private int totalPoint;
    /**
     * Date whose track is shown, as yyyy-MM-dd; it is sent to the date chooser and replaced by the
     * chooser's answer.
     */
    private String currDate;
    /**
     * Converted positions already drawn, in drawing order, so each polyline runs from the track's
     * start to the newest point.
     */
    private List<LatLng> latLngList;
    /**
     * List index of the highlighted point; initOverlay sets it to 0, and taps and arrows move it.
     */
    private int currSelectedIndex = 0;
    private Timer pointTrackTimer = null;
    private RelativeLayout rlTrackAddress;
    private TextView tvDate;
    private TextView tvAddress;
    /**
     * Label for the selected point's fix type, appended to the address when the reverse geocode
     * answers.
     */
    private String locationType;
    private GeocodeSearch geocoderSearch;
    private LoadingDialog loadingDialog;

    /**
     * The model's list for the shown date, fetched again in each initOverlay; each entry keeps its
     * own marker once it is drawn.
     */
    private List<LocationInfo> locationInfoList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.track_activity);

        setToolbarTitle(R.string.track);

        if (mapView == null){
            mapView = (MapView) findViewById(R.id.mv_track_amap);
        }

        // The map view gets onCreate before initAMap calls getMap on it.
        mapView.onCreate(savedInstanceState);
        initAMap();

        rlTrackAddress = (RelativeLayout)findViewById(R.id.rl_track_address);
        tvDate = (TextView) findViewById(R.id.tv_date);
        tvAddress = (TextView) findViewById(R.id.tv_address);

        bmdTrackPoint = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.track_point));
        bmdTrackPointStart = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.track_start_point));
        bmdTrackPointEnd = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.track_end_point));
        bmdTrackPointSelected = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.track_point_selected));
        bmdTrackPointStartSelected = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.track_start_point_selected));
        bmdTrackPointEndSelected = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.track_end_point_selected));

        // The screen opens on today's track; the list itself arrives later through the change
        // event subscribed below.
        currDate = sdf.format(new Date());
        requestGetWatchTrack(currDate);

        // Each time the model signals a new list, the map is cleared and rebuilt from it.
        Subscription subscription = AppManager.getInstance().getMapModel().locationInfoListChangeEvent.subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer code) {
                initOverlay();
            }
        });
        // Stored under this activity's string key, the same key requestGetWatchTrack uses, so one
        // remove in onDestroy drops both subscriptions.
        SubscriptionUtility.add(this.toString(), subscription);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onDestroy() {
        // Unsubscribing first keeps a late list change from calling initOverlay on a screen that
        // is being torn down.
        SubscriptionUtility.remove(this.toString());
        LoadingDialogUtil.closeDialog(loadingDialog);
        // Stopped before the map is destroyed, so no later tick adds markers and lines to it.
        stopPointTrackTimer();

        super.onDestroy();
        bmdTrackPoint.recycle();
        bmdTrackPointStart.recycle();
        bmdTrackPointEnd.recycle();
        bmdTrackPointSelected.recycle();
        bmdTrackPointStartSelected.recycle();
        bmdTrackPointEndSelected.recycle();
        mapView.onDestroy();
    }

    private void initAMap() {
        if (aMap == null) {
            aMap = mapView.getMap();
        }

        uiSettings = aMap.getUiSettings();
        // Zooms to six levels below the map's maximum, then centers on the position the map model
        // holds for the user.
        aMap.moveCamera(CameraUpdateFactory.zoomTo(aMap.getMaxZoomLevel() - 6));
        aMap.moveCamera(CameraUpdateFactory.changeLatLng(new LatLng(AppManager.getInstance().getMapModel().myLocationLatitude,
                AppManager.getInstance().getMapModel().myLocationLongitude)));
        uiSettings.setZoomPosition(AMapOptions.ZOOM_POSITION_RIGHT_CENTER);
        uiSettings.setRotateGesturesEnabled(false);

        // Reverse-geocode answers come back to this activity's onRegeocodeSearched.
        geocoderSearch = new GeocodeSearch(this);
        geocoderSearch.setOnGeocodeSearchListener(this);
    }

    public void onClickIvChooseDate(View view) {
        // Playback pauses while the chooser is open; onActivityResult then either loads the new
        // date or restarts the timer.
        stopPointTrackTimer();
        Intent intentChooseDate = new Intent(this, TrackChooseDateActivity.class);
        intentChooseDate.putExtra("INTENT_KEY_TRACK_CHOOSE_DATE", currDate);
        // Request code 11 is matched in onActivityResult; the extra carries currDate so the wheels
        // open on it.
        startActivityForResult(intentChooseDate, 11);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Backing out of the chooser returns no data, so the current date and map stay as they
        // are, and drawing goes on from where it stopped.
        if (data != null) {
            if (requestCode == 11) {
                currDate = data.getStringExtra("INTENT_KEY_TRACK_CHOOSE_DATE");
                // This only sends the request; the map is rebuilt by initOverlay when the model's
                // list-change event fires.
                requestGetWatchTrack(currDate);
            }
        } else if (locationInfoList != null && locationInfoList.size() >= 1
                && locationInfoList.size() <= 10000) {
            // The timer resumes from currPointIndex, which was not reset, so points already drawn
            // are not drawn again.
            startPointTrackTimer();
        }
    }

    public void onClickIvCloseAddress(View view) {
        rlTrackAddress.setVisibility(View.GONE);
    }

    public void onClickIvArrowLeft(View view) {
        // Moves toward the last index, the track's start; at the last index nothing happens.
        if (currSelectedIndex < totalPoint - 1) {
            // Reuses the click handler so icon, camera and panel update the same way as for a tap.
            // The handler sets currSelectedIndex from the matched marker, so a point that is not
            // drawn yet leaves the selection where it is.
            onMarkerClickListener.onMarkerClick(locationInfoList.get(currSelectedIndex + 1).getMarker());
        }
    }

    public void onClickIvArrowRight(View view) {
        // Moves toward index 0, the track's end; at index 0 nothing happens.
        if (currSelectedIndex > 0) {
            onMarkerClickListener.onMarkerClick(locationInfoList.get(currSelectedIndex - 1).getMarker());
        }
    }

    private void getAddress(LocationInfo locationInfo) {
        LatLng latLng = locationInfo.getConverterLatLon(this);
        LatLonPoint latLonPoint = new LatLonPoint(latLng.latitude, latLng.longitude);
        // 200 is the search radius in meters, and GeocodeSearch.AMAP marks the point as AMap
        // coordinates. The answer arrives in onRegeocodeSearched.
        RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 200, GeocodeSearch.AMAP);
        geocoderSearch.getFromLocationAsyn(query);
    }

    @Override
    public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
        // Any code but success leaves the previous address shown.
        if (rCode == AMapException.CODE_AMAP_SUCCESS) {
            if (result != null && result.getRegeocodeAddress() != null
                    && result.getRegeocodeAddress().getFormatAddress() != null) {
                // locationType holds the label of whichever point setTrackAddressInfo handled
                // last.
                String address = result.getRegeocodeAddress().getFormatAddress()
                                    + locationType;
                tvAddress.setText(address);
            }
        }
    }

    @Override
    public void onGeocodeSearched(GeocodeResult geocodeResult, int rCode) {
        if (rCode == AMapException.CODE_AMAP_SUCCESS) {
            if (geocodeResult != null && geocodeResult.getGeocodeAddressList() != null &&
                    geocodeResult.getGeocodeAddressList().size() > 0) {
            }
        }
    }

    private void initOverlay() {
        locationInfoList = AppManager.getInstance().getMapModel().getLocationInfoList();
        clearOverlay();
        // Stopping the old timer keeps it from drawing indices of the previous list into the
        // cleared map.
        stopPointTrackTimer();

        // A missing or empty track shows a notice and hides the panel, leaving the map empty.
        if (locationInfoList == null || locationInfoList.size() == 0) {
            ConfirmDialog.Builder builder = new ConfirmDialog.Builder(this);
            builder.setTitle(R.string.hint);
            builder.setMessage(R.string.no_track_information);
            builder.setNegativeButton(R.string.got_it, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.show();
            rlTrackAddress.setVisibility(View.GONE);
            return;
        } else {
            rlTrackAddress.setVisibility(View.VISIBLE);
        }

        totalPoint = locationInfoList.size();
        // Playback starts at the last index, the track's start; for example 5 points are drawn as
        // indices 4, 3, 2, 1, 0.
        currPointIndex = totalPoint - 1;
        latLngList = new ArrayList<>();

        // Only lists of 1 to 10000 points start the timer; a longer list gets no markers or lines.
        if (locationInfoList.size() >= 1
                && locationInfoList.size() <= 10000) {
            startPointTrackTimer();
        }
        aMap.setOnMarkerClickListener(onMarkerClickListener);

        // Index 0, the end point, is selected, and drawCircleLineIndex gives it the selected end
        // icon when the timer draws it last.
        currSelectedIndex = 0;
        LocationInfo locationInfo = locationInfoList.get(currSelectedIndex);
        // The panel is filled before index 0 has a marker, since markers appear only as the timer
        // reaches them.
        setTrackAddressInfo(locationInfo);

        rlTrackAddress.setVisibility(View.VISIBLE);
    }

    private void clearOverlay() {
        aMap.clear();
    }

    private void resetOverlay() {
        clearOverlay();
        initOverlay();
    }

    // The last index is the start of the track and index 0 its end.
    private void drawCircleLineIndex(int index) {
        // Runs on the main thread, one call per tick, with index counting down.
        LocationInfo locationInfo = locationInfoList.get(index);
        // A null entry adds nothing to latLngList, but the timer still moves on to the next index.
        if (locationInfo != null) {
            LatLng curLatLng = locationInfo.getConverterLatLon(this);
            latLngList.add(curLatLng);
            // Each tick with an index above 0 adds a whole new polyline through every point
            // collected so far.
            if (index > 0) {
                PolylineOptions polylineOptions = new PolylineOptions().width(6).color(getResources().getColor(R.color.purple_aad33cff)).addAll(latLngList);
                markerPolyline = aMap.addPolyline(polylineOptions);
            }

            Marker marker;
            // Start is tested before end, so in a one-point track, where index 0 equals totalPoint
            // - 1, the point gets the start icon.
            if (index == totalPoint - 1) {
                // Start and end icons are anchored at (0.5, 0.9), near their bottom center, while
                // middle points use the icon's center.
                MarkerOptions markerOptions = new MarkerOptions().position(curLatLng).anchor(0.5f, 0.9f).icon(bmdTrackPointStart);
                marker = aMap.addMarker(markerOptions);
                locationInfo.setMarker(marker);
            } else if (index == 0) {
                // The end point is drawn selected while it is still the point initOverlay selected.
                MarkerOptions markerOptions = new MarkerOptions().position(curLatLng).anchor(0.5f, 0.9f).icon(currSelectedIndex == 0 ? bmdTrackPointEndSelected : bmdTrackPointEnd);
                marker = aMap.addMarker(markerOptions);
                locationInfo.setMarker(marker);
            } else {
                MarkerOptions markerOptions = new MarkerOptions().anchor(0.5f, 0.5f).position(curLatLng).icon(bmdTrackPoint);
                marker = aMap.addMarker(markerOptions);
                locationInfo.setMarker(marker);
            }

            // The camera follows each newly drawn point.
            aMap.moveCamera(CameraUpdateFactory.changeLatLng(curLatLng));
        }
    }

    private void startPointTrackTimer() {
        // Stopping first means only one timer draws at a time.
        stopPointTrackTimer();
        pointTrackTimer = new Timer();

        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // Each tick draws on the main thread, in turn with initOverlay, which replaces the
                // list. A tick that lands after the timer was stopped draws nothing.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Once index 0 has been drawn, currPointIndex is -1 and the next tick
                        // cancels the timer.
                        if (pointTrackTimer != null && currPointIndex >= 0) {
                            drawCircleLineIndex(currPointIndex);
                            currPointIndex--;
                        } else {
                            stopPointTrackTimer();
                        }
                    }
                });
            }
        };

        // Delay and period are both 333 ms, about three points a second, so 300 points take
        // roughly 100 seconds.
        pointTrackTimer.schedule(timerTask, 333, 333);
    }

    private void stopPointTrackTimer() {
        // With no timer running this does nothing, so callers can call it without checking first.
        if (pointTrackTimer != null) {
            pointTrackTimer.cancel();
            pointTrackTimer = null;
        }
    }

    private void setTrackAddressInfo(LocationInfo locationInfo) {
        // Types 1 and 2 pick the GPS and LBS labels; any other type gets an empty label.
        switch (locationInfo.getType()) {
            case 1:
                locationType = getString(R.string.location_type_gps);
                break;
            case 2:
                locationType = getString(R.string.location_type_lbs);
                break;
            default:
                locationType = "";
                break;
        }
        // The address request goes out after locationType is set, because the answer appends
        // whatever locationType holds when it arrives.
        getAddress(locationInfo);
        String date;
        // The today prefix is shown only when the shown date equals today's date in the same
        // format.
        if (currDate.equals(sdf.format(new Date()))) {
            date = getString(R.string.track_today) + locationInfo.getCalcTime();
        } else {
            date = locationInfo.getCalcTime();
        }
        tvDate.setText(date);
    }

    /**
     * Shared by map taps and both arrow buttons, so both update the icons, camera and panel in the
     * same way.
     */
    private AMap.OnMarkerClickListener onMarkerClickListener = new AMap.OnMarkerClickListener() {
        @Override
        public boolean onMarkerClick(Marker marker) {
            // A null marker, such as an arrow aimed at a point not yet drawn, returns false and
            // changes nothing.
            if (marker == null) {
                return false;
            }

            // The first pass puts every drawn marker back to its unselected icon by role: the last
            // index gets start, index 0 gets end, the others plain.
            for (int i = 0; locationInfoList != null && i < locationInfoList.size(); i++) {
                LocationInfo locationInfo = locationInfoList.get(i);
                if (locationInfo != null) {
                    if (i == 0 || i == totalPoint - 1) {
                        if (i == totalPoint - 1) {
                            if (locationInfo.getMarker() != null) {
                                locationInfo.getMarker().setIcon(bmdTrackPointStart);
                            }
                        } else if (i == 0) {
                            if (locationInfo.getMarker() != null) {
                                locationInfo.getMarker().setIcon(bmdTrackPointEnd);
                            }
                        }
                    } else {
                        if (locationInfo.getMarker() != null) {
                            locationInfo.getMarker().setIcon(bmdTrackPoint);
                        }
                    }
                }
            }

            // The second pass finds the entry that owns the tapped marker, by equals, and makes it
            // the selection; a marker no entry owns leaves all icons reset and the index
            // unchanged.
            for (int i = 0; locationInfoList != null && i < locationInfoList.size(); i++) {
                LocationInfo locationInfo = locationInfoList.get(i);
                if (locationInfo != null && locationInfo.getMarker() != null) {
                    if (locationInfo.getMarker().equals(marker)) {
                        currSelectedIndex = i;
                        if (i == 0 || i == totalPoint - 1) {
                            if (i == totalPoint - 1) {
                                marker.setIcon(bmdTrackPointStartSelected);
                            } else if (i == 0) {
                                marker.setIcon(bmdTrackPointEndSelected);
                            }
                        } else {
                            marker.setIcon(bmdTrackPointSelected);
                        }
                        // setToTop keeps the highlighted marker above overlapping neighbours.
                        marker.setToTop();
                        aMap.moveCamera(CameraUpdateFactory.changeLatLng(locationInfo.getConverterLatLon(TrackActivity.this)));

                        rlTrackAddress.setVisibility(View.VISIBLE);
                        setTrackAddressInfo(locationInfo);
                    }
                }
            }

            // true tells the map the tap has been handled.
            return true;
        }
    };

    private void requestGetWatchTrack(String currDate) {
        final ResRequest rr = new ResRequest();
        // If the date cannot be turned into times, both stay empty strings and the request is
        // still sent.
        String beginTime = "", endTime = "";
        try {
            beginTime = DateTimeUtils.getDateFirst(currDate);
            endTime = DateTimeUtils.getDateLast(currDate);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // On each StateChanged event the subscriber reads rr.state and rr.finishCode.
        Observable<ResManager.Event> signal = AppManager.getInstance().getMapModel().requestResGetWatchTrack(rr, beginTime, endTime);

        SubscriptionUtility.add(this.toString(), signal.subscribe(new Action1<ResManager.Event>() {
            @Override
            public void call(ResManager.Event event) {
                if (event == ResManager.Event.StateChanged) {
                    if (rr.state == ResRequest.ResRequestState.Getting) {
                        loadingDialog = LoadingDialogUtil.showDialog(TrackActivity.this, loadingDialog);
                    } else if (rr.state == ResRequest.ResRequestState.Finish) {
                        LoadingDialogUtil.closeDialog(loadingDialog);
                        // finishCode 10000 is taken as success; any other code is shown in the
                        // failure dialog.
                        if (rr.finishCode != 10000) {
                            RequestDialogUtil.show(TrackActivity.this, R.string.get_track_fail, rr.finishCode);
                            rlTrackAddress.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                LoadingDialogUtil.closeDialog(loadingDialog);
                // A stream error is reported with code 11 and hides the panel, like a failed
                // request.
                RequestDialogUtil.show(TrackActivity.this, R.string.get_track_fail, 11);
                rlTrackAddress.setVisibility(View.GONE);
            }
        }));
    }
}

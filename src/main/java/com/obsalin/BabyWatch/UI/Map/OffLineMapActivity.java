/*
 * Lists the cities offered by the AMap OfflineMapManager as rows. Each row's title is the city
 * name and its content is a download state text. Tapping a row starts a download for that city,
 * and the row's state text is rewritten whenever the manager reports progress for that city name.
 * The manager is created after the adapter but before any row exists, so every click reaches a
 * built manager. cityList is shared by the adapter and the download callback, and the city name is
 * the only link between a row and the manager's reports.
 */
package com.obsalin.BabyWatch.UI.Map;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.amap.api.maps.AMapException;
import com.amap.api.maps.offlinemap.OfflineMapCity;
import com.amap.api.maps.offlinemap.OfflineMapManager;
import com.amap.api.maps.offlinemap.OfflineMapStatus;
import com.obsalin.BabyWatch.R;
import com.obsalin.BabyWatch.UI.Base.BaseActivity;
import com.obsalin.BabyWatch.UI.Shared.ConfirmDialog;
import com.obsalin.BabyWatch.UI.Shared.RecyclerView.RecyclerViewAdapter;
import com.obsalin.BabyWatch.UI.Shared.RecyclerView.RecyclerViewItem;
import com.obsalin.BabyWatch.UI.Shared.RecyclerView.RecyclerViewListDecoration;
import com.obsalin.BabyWatch.UI.Shared.RecyclerView.RecyclerViewOnItemClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 离线地图界面: 列出高德离线地图城市 (城市名 + 下载状态), 点击下载
 */
public class OffLineMapActivity extends BaseActivity {

    /**
     * Created in onCreate after the adapter is set up, and released in onDestroy.
     */
    private OfflineMapManager offlineMapManager;
    // Each item's title is the city name and its content the download state.
    private List<RecyclerViewItem> cityList = new ArrayList<>();
    private RecyclerViewAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.off_line_map_activity);
        setToolbarTitle(R.string.offline_map);

        RecyclerView rvOfflineCity = (RecyclerView) findViewById(R.id.rv_offline_city);
        rvOfflineCity.setLayoutManager(new LinearLayoutManager(this));
        rvOfflineCity.addItemDecoration(new RecyclerViewListDecoration(this, LinearLayoutManager.VERTICAL));
        // The list is still empty here; rows are added only after offlineMapManager is built
        // below, so no click can reach a null manager.
        adapter = new RecyclerViewAdapter(this, cityList, 0, R.layout.off_line_map_item);
        adapter.setOnItemClickListener(new RecyclerViewOnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                try {
                    // Downloads by the row title, which was set from OfflineMapCity.getCity, so
                    // the title must stay the exact city name. An AMapException only opens a
                    // dialog showing its message; the row keeps its old state text.
                    offlineMapManager.downloadByCityName(cityList.get(position).getTitle());
                } catch (AMapException e) {
                    new ConfirmDialog.Builder(OffLineMapActivity.this)
                            .setTitle(R.string.hint)
                            .setMessage(e.getErrorMessage())
                            .setNegativeButton(R.string.got_it, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }
            }
        });
        rvOfflineCity.setAdapter(adapter);

        offlineMapManager = new OfflineMapManager(this, new OfflineMapManager.OfflineMapDownloadListener() {
            @Override
            public void onDownload(int status, int completeCode, String name) {
                // The SDK calls this on the main thread.
                for (int i = 0; i < cityList.size(); i++) {
                    // Every row with the reported name is updated and redrawn, not just the first,
                    // so rows with duplicate names stay in step.
                    if (cityList.get(i).getTitle().equals(name)) {
                        cityList.get(i).setContent(getStateText(status, completeCode));
                        adapter.notifyItemChanged(i);
                    }
                }
            }

            @Override
            public void onCheckUpdate(boolean hasNew, String name) {
            }

            @Override
            public void onRemove(boolean success, String name, String describe) {
            }
        });
        // Seeds each row with the state the manager already holds, so a city downloaded earlier
        // shows the downloaded text at once.
        for (OfflineMapCity city : offlineMapManager.getOfflineMapCityList()) {
            RecyclerViewItem item = new RecyclerViewItem();
            item.setTitle(city.getCity());
            item.setContent(getStateText(city.getState(), city.getcompleteCode()));
            cityList.add(item);
        }
        // One full refresh after the loop, instead of one insert notice per city.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        // Released before the superclass teardown runs.
        offlineMapManager.destroy();
        super.onDestroy();
    }

    /**
     * Maps an OfflineMapStatus code to row text. Loading and unzipping show the percent: status
     * LOADING with completeCode 42 gives "42%". Success and waiting show their own strings, the
     * five error states share one failure string, and any other status gives an empty string.
     */
    private String getStateText(int status, int completeCode) {
        switch (status) {
            case OfflineMapStatus.LOADING:
            case OfflineMapStatus.UNZIP:
                return completeCode + "%";
            case OfflineMapStatus.SUCCESS:
                return getString(R.string.offline_map_downloaded);
            case OfflineMapStatus.WAITING:
                return getString(R.string.offline_map_waiting);
            case OfflineMapStatus.ERROR:
            case OfflineMapStatus.EXCEPTION_NETWORK_LOADING:
            case OfflineMapStatus.EXCEPTION_AMAP:
            case OfflineMapStatus.EXCEPTION_SDCARD:
            case OfflineMapStatus.START_DOWNLOAD_FAILD:
                return getString(R.string.offline_map_download_fail);
            default:
                return "";
        }
    }
}

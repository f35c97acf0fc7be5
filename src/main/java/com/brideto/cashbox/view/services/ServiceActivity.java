/*
 * Hosts four service tabs: account, devices, sync and reorganisation. The tab descriptions are
 * added to the list before super.onCreate runs. Fragments are created lazily per tab id and
 * cached, so asking for the same page again returns the same instance. On destroy the cache is
 * cleared and DbManager.postProcessData is run.
 */
package com.brideto.cashbox.view.services;

import android.app.Fragment;
import android.os.Bundle;
import android.util.SparseArray;

import com.brideto.cashbox.samposone.R;

import java.util.ArrayList;
import java.util.List;

import app.db.DbManager;
import app.dialogs.TabbedBaseActivity;
import app.services.DeviceListFragment;
import app.services.ServiceAccountFragment;
import app.services.ServiceReorgFragment;
import app.services.ServiceSyncFragment;

public class ServiceActivity extends TabbedBaseActivity {

	private final List<TabInfo> tabs = new ArrayList<>();
	/**
	 * Keyed by tab id rather than page position; the initial capacity matches the four tabs.
	 */
	private final SparseArray<Fragment> fragmentCache = new SparseArray<>(4);
	    
    @Override
	protected Fragment createFragment(int pageNo) {
		TabInfo tabInfo = tabs.get(pageNo);
		// A null result means no fragment exists yet for this tab id, which triggers its creation
		// below.
		Fragment res = fragmentCache.get(tabInfo.tabId, null);
		
		if(res == null) {
			switch(tabInfo.tabId) {
				case 0: {
					res = new ServiceAccountFragment();
					break;
				}
				case 1: {
					res = new DeviceListFragment();
					break;
				}
				case 2: {
					res = new ServiceSyncFragment();
					break;
				}
				case 3: {
					res = new ServiceReorgFragment();
					break;
				}
				// Tab ids without a case get an empty Fragment, so the page still has content.
				default: {
					res = new Fragment();
					break;
				}
			}
			fragmentCache.put(tabInfo.tabId, res);
		}
		return res;
   }
   
   @Override
   protected TabInfo getTabInfo(int pageNo) {
      return tabs.get(pageNo);
   }
   
   @Override
   protected int getTabCount() {
      return tabs.size();
   }
      
   @Override
   protected void onCreate(Bundle savedInstanceState) {
   	// Filled before super.onCreate so the list is complete before the base class runs. The list
   	// index is the page number, and the first TabInfo argument is the tab id used as the cache
   	// key.
   	tabs.add(new TabInfo(0, R.drawable.account, R.string.lbl_servicesAccountTitle, R.drawable.account, R.string.lbl_servicesAccountTitle));
   	tabs.add(new TabInfo(1, R.drawable.device, R.string.lbl_servicesAccountDevicesTitle, R.drawable.device, R.string.lbl_servicesAccountDevicesTitle));
   	tabs.add(new TabInfo(2, R.drawable.networktraffic, R.string.lbl_servicesSyncTitle, R.drawable.networktraffic, R.string.lbl_servicesSyncTitle));
   	tabs.add(new TabInfo(3, R.drawable.delete, R.string.lbl_servicesReorgTitle, R.drawable.delete, R.string.lbl_servicesReorgTitle));
      super.onCreate(savedInstanceState);

      setTitleText(this.getText(R.string.lbl_services));
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
      // Dropping the cached fragments releases them together with the activity.
      fragmentCache.clear();
      DbManager.postProcessData();
   }
  
}

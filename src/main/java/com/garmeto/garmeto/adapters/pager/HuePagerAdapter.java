package com.garmeto.garmeto.adapters.pager;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.garmeto.garmeto.hub.model.HubParams;
import com.garmeto.garmeto.ui.fragments.philipshuefragments.BulbsFragment;
import com.garmeto.garmeto.ui.fragments.philipshuefragments.ScenesFragment;

public class HuePagerAdapter extends FragmentPagerAdapter {
  private HubParams hueStore;

  public HuePagerAdapter(FragmentManager fm, HubParams hueStore) {
    super(fm);
    this.hueStore = hueStore;
  }
  @Override
  public int getCount() {
    // There are always two pages. Index 0 is scenes, and any other index is bulbs.
    return 2;
  }

  @Override
  public Fragment getItem(int position) {
    // FragmentPagerAdapter calls this only when no fragment exists yet for that position.
    if (position == 0) {
      return ScenesFragment.newInstance(hueStore);
      }
    else {
      return BulbsFragment.newInstance(hueStore);
    }
  }

  @Override
  public CharSequence getPageTitle(int position) {
    if (position == 0) {
      return "Scenes";
    }

    return "Bulbs";
  }
}

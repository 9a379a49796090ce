/*
 * Supplies two pager pages built from the same HubParams: a ScenesFragment titled "Scenes" at
 * position 0, and a BulbsFragment titled "Bulbs" at any other position.
 */
package com.garmeto.garmeto.adapters.pager;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.garmeto.garmeto.hub.model.HubParams;
import com.garmeto.garmeto.ui.fragments.philipshuefragments.BulbsFragment;
import com.garmeto.garmeto.ui.fragments.philipshuefragments.ScenesFragment;

public class HuePagerAdapter extends FragmentPagerAdapter {
  private HubParams hubParams;

  public HuePagerAdapter(FragmentManager fm, HubParams hubParams) {
    super(fm);
    this.hubParams = hubParams;
  }
  @Override
  public int getCount() {
    return 2;
  }

  @Override
  public Fragment getItem(int position) {
    // FragmentPagerAdapter calls getItem only when a page's fragment does not exist yet, so each
    // page is created once and then reused.
    if (position == 0) {
      return ScenesFragment.newInstance(hubParams);
      }
    else {
      return BulbsFragment.newInstance(hubParams);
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

/*
 * Binds a list of HueLight items to RecyclerView rows, each showing a name, a colour swatch
 * button, a power switch and a brightness bar. onCreateViewHolder inflates a row, and
 * BulbViewHolder looks up its four views once. onBindViewHolder then fills those views from the
 * bulb at that position and attaches listeners. User changes are written back onto the HueLight
 * object and passed, with the bound position, to the BulbsFragment, which is also asked to open a
 * colour picker. replaceBulbs swaps the whole list and redraws every row.
 */
package com.garmeto.garmeto.adapters.pager;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.garmeto.knetik.R;
import com.garmeto.garmeto.hub.model.HueLight;
import com.garmeto.garmeto.ui.fragments.philipshuefragments.BulbsFragment;

import java.util.ArrayList;
import java.util.List;

public class BulbsListAdapter extends RecyclerView.Adapter {

  /**
   * Holds the very list given to the constructor, not a copy, so replaceBulbs also changes the
   * caller's list.
   */
  private List<HueLight> bulbs = new ArrayList<>();
  /**
   * May be null; every listener checks it before calling back, so rows still show state but user
   * changes are not reported, and brightness is then not even stored on the bulb.
   */
  private BulbsFragment fragment;

  public BulbsListAdapter(List<HueLight> bulbs, BulbsFragment fragment) {
    this.bulbs = bulbs;
    this.fragment = fragment;
  }

  @Override
  public int getItemCount() {
    return this.bulbs.size();
  }

  @Override
  public long getItemId(int position) {
    // The id is the position itself, so it names a slot in the list rather than a particular bulb.
    return position;
  }

  public BulbViewHolder newViewHolder(ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.philipshue_bulb_row, parent, false);
    return new BulbViewHolder(view);
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    bindBulb((BulbViewHolder) holder, position);
  }

  /**
   * Each bind sets fresh listeners that capture this bulb and position, replacing those of the
   * row's previous bulb; the captured position stays as it was at bind time until the row is bound
   * again.
   */
  public void bindBulb(BulbViewHolder holder, final int position) {
    final HueLight bulb = getBulb(position);
    Log.d("HueBulbsListAdapter", "Current bulb = " + bulb.getName());
    holder.nameView.setText(bulb.getName());
    // Keep only the RGB bits and format them as #RRGGBB
    String returnedColor = String.format("#%06X", (0xFFFFFF & Integer.valueOf(bulb.getColor())));
    // The row's background must be a GradientDrawable, or this cast throws. It is mutated first, so
    // recolouring it does not recolour the other rows that share its state.
    GradientDrawable d = (GradientDrawable)holder.colourButton.getBackground().mutate();
    // For example, a colour of -1 masks to #FFFFFF, and parseColor turns the result into a fully
    // opaque colour, so any alpha bits in the bulb colour never show.
    d.setColor(Color.parseColor(returnedColor));
    // setBackground exists only from API 16, so older devices fall back to setBackgroundDrawable.
    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
      holder.colourButton.setBackgroundDrawable(d);
    } else {
      holder.colourButton.setBackground(d);
    }
    holder.colourButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (fragment != null) {
          fragment.openColourPicker(bulb, position);
        }
      }
    });

    // Any state other than "true" or "false", in any case, leaves the switch as it already was.
    // The listener of an earlier bind is dropped first, so setting the state does not fire it.
    holder.powerSwitch.setOnCheckedChangeListener(null);
    if(bulb.getState().equalsIgnoreCase("true")){
      holder.powerSwitch.setChecked(true);
    } else if(bulb.getState().equalsIgnoreCase("false")){
      holder.powerSwitch.setChecked(false);
    }
    // The bulb's state is updated before the fragment is called, so validateSwitchValue already
    // sees the new value.
    holder.powerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        if (isChecked) {
          bulb.setState("true");
        } else {
          bulb.setState("false");
        }

        if (fragment != null) {
          fragment.validateSwitchValue(bulb, position);
        }
      }
    });


    // Throws NumberFormatException if the brightness is not a decimal integer, and SeekBar clamps
    // values outside its range. The previous bind's listener is still attached here, but its
    // onProgressChanged does nothing, so this does not write back to any bulb.
    holder.brightnessBar.setProgress(Integer.parseInt(bulb.getBrightness()));
    holder.brightnessBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {

      }

      // Brightness is committed only when the user lets go of the bar, so one drag sends a single
      // update rather than one per step.
      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
        if (fragment != null) {
          bulb.setBrightness(String.valueOf(seekBar.getProgress()));

          if (fragment != null) {
            fragment.validateBrightnessValue(bulb, position);
          }
        }
      }
    });

    holder.setBulb(bulb);

  }

  /**
   * Elements must be HueLight instances, because the raw List type goes unchecked here.
   */
  public void replaceBulbs(List bulbs) {
    // Clears before copying, so passing the adapter's own list leaves it empty.
    this.bulbs.clear();
    this.bulbs.addAll(bulbs);
    // Rebinds every row, which also refreshes the positions that the listeners capture.
    notifyDataSetChanged();
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return newViewHolder(parent, viewType);
  }

  public HueLight getBulb(int position) {
    return this.bulbs.get(position);
  }


  /**
   * Caches the row's child views, found by id once per inflated row, so binding does no view
   * lookups.
   */
  public class BulbViewHolder extends RecyclerView.ViewHolder
    implements View.OnClickListener {

    TextView nameView;
    Button colourButton;
    SeekBar brightnessBar;
    Switch powerSwitch;
    /**
     * The bulb most recently bound to this row, set at the end of bindBulb.
     */
    HueLight bulb;


    public BulbViewHolder(View view) {
      super(view);
      Log.d("HueBulbsListAdapter", "HueBulbsViewHolder");
      nameView = (TextView) view.findViewById(R.id.bulb_name);
      colourButton = (Button) view.findViewById(R.id.bulb_colour);
      brightnessBar = (SeekBar) view.findViewById(R.id.bulb_brightness);
      powerSwitch = (Switch) view.findViewById(R.id.bulb_switch);
      // The holder's onClick is empty, so a tap on the row outside its controls has no effect.
      view.setOnClickListener(this);
    }

    public void setBulb(HueLight bulb) {
      this.bulb = bulb;
    }

    @Override
    public void onClick(View view) {

    }
  }

}

/*
 * Shows HueMood scenes as rows that display only the scene name, and turns a tap on a row into a
 * request to apply that scene. Rows are inflated and their name view is found in SceneViewHolder.
 * Binding sets the name and stores the scene in the holder. The holder's click handler sends the
 * scene to the ScenesFragment or, when no fragment is given, to the PhilipsHueActivity.
 */
package com.garmeto.garmeto.adapters.pager;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garmeto.knetik.R;
import com.garmeto.garmeto.api.hue.HueMood;
import com.garmeto.garmeto.ui.PhilipsHueActivity;
import com.garmeto.garmeto.ui.fragments.philipshuefragments.ScenesFragment;

import java.util.ArrayList;
import java.util.List;

public class ScenesListAdapter extends RecyclerView.Adapter {

  /**
   * Holds the constructor's list itself, so replaceScenes also changes the caller's list, and
   * passing that same list to replaceScenes empties it because clear runs first.
   */
  private List<HueMood> scenes = new ArrayList<>();
  private ScenesFragment scenesFragment;
  private PhilipsHueActivity activity;

  public ScenesListAdapter(List<HueMood> scenes, ScenesFragment scenesFragment, PhilipsHueActivity activity) {
    this.scenes = scenes;
    this.scenesFragment = scenesFragment;
    this.activity = activity;
  }

  @Override
  public int getItemCount() {
    return this.scenes.size();
  }

  @Override
  public long getItemId(int position) {
    // The id equals the position, not anything about the scene.
    return position;
  }

  public SceneViewHolder newViewHolder(ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.philipshue_scene_row, parent, false);
    return new SceneViewHolder(view);
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    bindScene((SceneViewHolder) holder, position);
  }

  public void bindScene(SceneViewHolder holder, int position) {
    HueMood scene = getScene(position);
    Log.d("HueScenesListAdapter", "Current scene = " + scene.getMoodName());
    holder.nameView.setText(scene.getMoodName());
    holder.setScene(scene);
  }

  public void replaceScenes(List scenes) {
    this.scenes.clear();
    this.scenes.addAll(scenes);
    notifyDataSetChanged();
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return newViewHolder(parent, viewType);
  }

  public HueMood getScene(int position) {
    return this.scenes.get(position);
  }


  public class SceneViewHolder extends RecyclerView.ViewHolder
          implements View.OnClickListener {

    TextView nameView;
    /**
     * The scene from the latest bind; it is null until the row is first bound.
     */
    HueMood scene;

    public SceneViewHolder(View view) {
      super(view);
      Log.d("HueScenesListAdapter", "HueScenesViewHolder");
      nameView = (TextView) view.findViewById(R.id.scene_name);
      view.setOnClickListener(this);

    }

    public void setScene(HueMood scene) {
      this.scene = scene;
    }

    @Override
    public void onClick(View view) {
      // The fragment takes priority over the activity, and if both are null the tap does nothing.
      if(scenesFragment != null) {
        scenesFragment.sendSceneRequest(scene);
      }
      else if(activity != null){
        activity.sendSceneRequest(scene);
      }
    }
  }

}

/*
 * Shows scenes as cards in a RecyclerView, each labelled with its scene name. Tapping a card asks
 * the activity to activate that scene. bindScene stores the scene in the holder, so the click
 * handler sends whichever scene the card shows at that moment. updateScenes replaces the list
 * contents in place and redraws every card.
 */
package com.garmeto.garmeto.adapters;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garmeto.knetik.R;
import com.garmeto.garmeto.response.Scene;
import com.garmeto.garmeto.ui.ScenesActivity;

import java.util.ArrayList;
import java.util.List;

public class ScenesAdapter extends RecyclerView.Adapter {

    /**
     * The constructor replaces this initial list with the caller's list. From then on,
     * updateScenes edits that caller-owned list.
     */
    private List<Scene> scenes = new ArrayList<Scene>();
    ScenesActivity activity;

    public ScenesAdapter(List<Scene> scenes, ScenesActivity activity) {
        this.scenes = scenes;
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        return scenes.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Declared as an inner class so onClick can reach the adapter's activity.
     */
    public class ScenesViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView nameView;
        Scene scene;

        public ScenesViewHolder(View view) {
            super(view);
            Log.d("ScenesListAdapter", "ScenesViewHolder");
            nameView = (TextView) view.findViewById(R.id.scene_name);
            view.setOnClickListener(this);
        }

        public void setScene(Scene scene) {
            this.scene = scene;
        }

        @Override
        public void onClick(View view) {
            // Sends the scene stored by the most recent bind of this card, so a recycled card
            // activates its new scene.
            activity.sendSceneActivationRequest(scene);
        }
    }

    public ScenesViewHolder createScenesViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.scenes_card, parent, false);
        return new ScenesViewHolder(view);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createScenesViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindScene((ScenesViewHolder) holder, position);
    }

    public void bindScene(ScenesViewHolder holder, int i) {
        Scene scene = getScene(i);
        Log.d("ScenesListAdapter", "Current scene = " + scene.getSceneName());
        holder.nameView.setText(scene.getSceneName());
        holder.setScene(scene);
    }

    /**
     * Takes a raw List. It clears and refills the shared list, then redraws, so every card is
     * rebound from the new contents.
     */
    public void updateScenes(List scenes) {
        this.scenes.clear();
        this.scenes.addAll(scenes);
        this.notifyDataSetChanged();
    }

    public Scene getScene(int i) {
        return scenes.get(i);
    }
}

/*
 * Shows each string of a fixed array as one row inflated from the feature_plug layout. The adapter
 * position is used directly as the array index, and the row count equals the array length.
 */
package com.norrolor.android.bca.ui.component;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrolor.android.bca.R;

public class FeaturesAdapter extends RecyclerView.Adapter<FeaturesAdapter.ViewHolder> {

    private String[] features;

    /**
     * The array is kept by reference, so later changes to its elements show on the next rebind.
     */
    public FeaturesAdapter(String[] features) {
        this.features = features;
    }

    @NonNull
    @Override
    public FeaturesAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.feature_plug, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull FeaturesAdapter.ViewHolder holder, int position) {
        holder.fillViewHolder(features[position]);
    }

    @Override
    public int getItemCount() {
        return features.length;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        TextView tvFeature;
        ImageView imgMark;

        public ViewHolder(View itemView) {
            super(itemView);
            tvFeature = itemView.findViewById(R.id.text);
            imgMark = itemView.findViewById(R.id.imageView1);

        }

        public void fillViewHolder(String feature) {
            tvFeature.setText(feature);
        }

    }
}

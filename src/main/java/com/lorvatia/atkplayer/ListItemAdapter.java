/*
 * Fills each list row from the MovieItem at its position. It reuses the recycled row when the list
 * offers one and otherwise inflates the layout passed in. The thumbnail is decoded from its file
 * every time a row is bound.
 */
package com.lorvatia.atkplayer;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvatia.atkplayer.videomanagement.MovieItem;

import java.util.ArrayList;

/**
 * One row a video: thumbnail (once made), file name, size and duration.
 */
public class ListItemAdapter extends ArrayAdapter<MovieItem> {
    /**
     * Kept because rows are inflated here, not by ArrayAdapter's own getView.
     */
    private int resource;

    public ListItemAdapter(Context context, int resource, ArrayList<MovieItem> items) {
        super(context, resource, items);
        this.resource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // A null convertView means there is no recycled row; inflating with attachToRoot false
        // leaves adding the row to the list itself.
        if( row == null)
            row = LayoutInflater.from(getContext()).inflate(resource, parent, false);
        MovieItem mi = getItem(position);
        // The thumbnail file is decoded on the calling thread each time this row is bound.
        ImageView thumbnail = (ImageView)row.findViewById(R.id.imageViewThumbnail);
        // No image until the thumbnail has been made.
        thumbnail.setImageBitmap(BitmapFactory.decodeFile(mi.getThumbURL()));
        ((TextView)row.findViewById(R.id.textViewFileName)).setText(mi.getFileName());
        ((TextView)row.findViewById(R.id.textViewFileSize)).setText(mi.getSizeInString());
        ((TextView)row.findViewById(R.id.textViewVideoTime)).setText(mi.getVideoTime());
        return row;
    }
}

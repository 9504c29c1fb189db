package ui.drawable;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

/**
 * Info window content for map markers: the title, and below it the snippet over as many lines as
 * it needs. The map's default window frame is kept.
 */
public class MapInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
    public final Context context;

    public MapInfoWindowAdapter(Context context) {
        this.context = context;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        TextView title = new TextView(context);
        title.setText(marker.getTitle());
        layout.addView(title);

        if (!TextUtils.isEmpty(marker.getSnippet())) {
            TextView snippet = new TextView(context);
            snippet.setText(marker.getSnippet());
            layout.addView(snippet);
        }
        return layout;
    }
}

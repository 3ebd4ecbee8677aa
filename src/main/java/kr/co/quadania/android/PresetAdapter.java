/*
 * Renders preset entries of the form title::id as white-on-blue text views, with the id kept as
 * the view's tag. The text size comes from the measured height of a fixed sample string, so every
 * row uses the same size.
 */
package kr.co.quadania.android;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

class PresetAdapter extends ArrayAdapter<String> {

    PresetAdapter(final DvrLiveView liveView, final Context context, final int textViewResourceId, final String[] objects) {
        super(context, textViewResourceId, objects);
        this.liveView = liveView;
    }

    final DvrLiveView liveView;

    public View getView(final int position, View convertView, final ViewGroup parent) {
        final String str = getItem(position);
        // An entry without "::" has no parts[1], so the next lines throw
        // ArrayIndexOutOfBoundsException.
        final String[] parts = str.split("::");

        final String title = parts[0];
        final String id = parts[1];

        // A new view is built on each call, and convertView is never reused.
        final TextView textView = new TextView(liveView);

        final String sizeTestString = "PRESET-255";
        final Rect bounds = new Rect();

        final Paint textPaint = textView.getPaint();
        textPaint.getTextBounds(sizeTestString, 0, sizeTestString.length(), bounds);
        final int textHeight = bounds.height(); // height of most text
        final int textWidth = bounds.width();

        textView.setText(title);
        textView.setTag(id);
        // Pixel units keep the text size equal to the measured bounds height.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textHeight);
        textView.setPadding(10, 10, 10, 10);
        textView.setTextColor(Color.WHITE);
        textView.setBackgroundColor(Color.rgb(10, 95, 177));
        return textView;
    }
}

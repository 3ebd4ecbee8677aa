/*
 * Supplies rows for the host list, showing each DvrHost's name and address:port and wiring its
 * side button to a DisclosureClickListener. getCount reads the size of the list passed to the
 * constructor, so changes to that list show after the next refresh. The client's editMode decides
 * whether each row shows a delete icon or the edit arrow.
 */
package kr.co.quadania.android;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

class DvrHostAdapter extends ArrayAdapter {

    public DvrHostAdapter(final DvrClient client, final Context context, final int textViewResourceId, final ArrayList objects) {
        super(context, textViewResourceId, objects);
        this.client = client;
        hosts = objects;
    }

    final DvrClient client;
    private ArrayList hosts;

    @Override
    public int getCount() {
        return hosts.size();
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            final LayoutInflater vi = (LayoutInflater) client.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A recycled row is reused as is; only a null convertView inflates the row layout.
            v = vi.inflate(R.layout.row, null);
        }
        final DvrHost host = (DvrHost) hosts.get(position);
        // A null entry leaves the row's views with whatever they showed before.
        if (host != null) {
            final TextView topText = (TextView) v.findViewById(R.id.toptext);
            final TextView bottomText = (TextView) v.findViewById(R.id.bottomtext);
            final ImageView disclosureBtn = (ImageView) v.findViewById(R.id.disclosureBtn);

            // In edit mode the row shows a delete icon. Otherwise it shows the edit arrow.
            if (client.editMode) {
                disclosureBtn.setImageResource(R.drawable.icon_delete_normal);
            } else {
                disclosureBtn.setImageResource(R.drawable.icon_arrow_selector);
            }

            if (topText != null)
                topText.setText(host.getName());
            if (bottomText != null)
                bottomText.setText(host.getAddress() + ':' + host.getPort());

            if (disclosureBtn != null)
                disclosureBtn.setOnClickListener(new DisclosureClickListener(this, position, host));

        }
        return v;
    }
}

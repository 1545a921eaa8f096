/*
 * Binds a list of NavigationDrawerItem entries to RecyclerView rows, each showing a title and an
 * icon tinted white. The row whose position equals the static selected_item is drawn at full
 * opacity with a selection background, and every other row is dimmed to 70%. Because the highlight
 * is applied only while a row is bound, code that changes selected_item must get the rows rebound
 * before the highlight moves.
 */
package pm.minima.android.navigation;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

import pm.minima.android.R;

public class NavigationDrawerAdapter extends RecyclerView.Adapter<NavigationDrawerAdapter.MyViewHolder> {
    /**
     * Index of the highlighted row, starting at 0 so the first entry is selected; being static, it
     * is shared by every instance of this adapter.
     */
    public static int selected_item = 0;
    /**
     * The empty default is replaced by the list passed to the constructor.
     */
    List<NavigationDrawerItem> data = Collections.emptyList();
    private LayoutInflater inflater;
    private Context context;

    public NavigationDrawerAdapter(Context context, List<NavigationDrawerItem> data) {
        this.context = context;
        this.data = data;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.navigation_items, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        NavigationDrawerItem current = data.get(position);
        holder.title.setText(current.getTitle());
        holder.icon.setImageResource(current.getIcon());

        // Colour is set again on every bind because holders are reused between positions.
        holder.title.setTextColor(ContextCompat.getColor(context, R.color.colorWhite));
        holder.icon.setColorFilter(ContextCompat.getColor(context, R.color.colorWhite));

        // Both branches set alpha and background, so a reused row that was once selected loses its
        // highlight when it is bound to another position.
        if (position == selected_item) {
            holder.title.setAlpha(1F);
            holder.icon.setAlpha(1F);
            holder.item.setBackgroundResource(R.drawable.xml_navigation_select);
        } else {
            holder.title.setAlpha(0.7F);
            holder.icon.setAlpha(0.7F);
            // Resource 0 removes the background rather than loading a drawable.
            holder.item.setBackgroundResource(0);
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        ImageView icon;
        View dot;
        LinearLayout item;

        public MyViewHolder(View itemView) {
            super(itemView);

            // The views are looked up once when the holder is created, so binding does no
            // searches.
            item = (LinearLayout) itemView.findViewById(R.id.item);
            title = (TextView) itemView.findViewById(R.id.navigation_title);
            icon = (ImageView) itemView.findViewById(R.id.navigation_icon);
            dot = itemView.findViewById(R.id.navigation_dot);
        }
    }
}

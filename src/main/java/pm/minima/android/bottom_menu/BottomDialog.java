package pm.minima.android.bottom_menu;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import pm.minima.android.R;

/**
 * A menu docked at the bottom of the screen: a title, then one row (icon and title) per item of a
 * menu resource. A tap on a row gives the item id to the listener, and the dialog closes when the
 * listener returns true.
 */
public class BottomDialog {
    private Context mContext;
    private Dialog mDialog;
    private TextView mTitleView;
    private Menu mMenu;
    private OnItemSelectedListener mListener;

    public interface OnItemSelectedListener {
        boolean onItemSelected(int id);
    }

    public BottomDialog(Context context) {
        mContext = context;
        mDialog = new Dialog(context);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(R.layout.bottom_dialog);
        mTitleView = (TextView) mDialog.findViewById(R.id.bottom_dialog_title);
    }

    public void title(String title) {
        mTitleView.setText(title);
    }

    public void title(int title) {
        mTitleView.setText(title);
    }

    public void canceledOnTouchOutside(boolean cancel) {
        mDialog.setCanceledOnTouchOutside(cancel);
    }

    public void cancelable(boolean cancelable) {
        mDialog.setCancelable(cancelable);
    }

    public void inflateMenu(int menuRes) {
        // A PopupMenu is only used as a holder of the inflated Menu, it is never shown
        PopupMenu popupMenu = new PopupMenu(mContext, null);
        popupMenu.inflate(menuRes);
        mMenu = popupMenu.getMenu();
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        mListener = listener;
    }

    public void show() {
        LinearLayout itemsView = (LinearLayout) mDialog.findViewById(R.id.bottom_dialog_items);
        LayoutInflater inflater = LayoutInflater.from(mContext);
        for (int i = 0; i < mMenu.size(); i++) {
            final MenuItem item = mMenu.getItem(i);
            View row = inflater.inflate(R.layout.bottom_dialog_item, itemsView, false);
            ((ImageView) row.findViewById(R.id.bottom_dialog_item_icon)).setImageDrawable(item.getIcon());
            ((TextView) row.findViewById(R.id.bottom_dialog_item_title)).setText(item.getTitle());
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mListener.onItemSelected(item.getItemId())) {
                        mDialog.dismiss();
                    }
                }
            });
            itemsView.addView(row);
        }

        // Full width at the bottom, without the insets of the default dialog background
        Window window = mDialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mDialog.show();
    }
}

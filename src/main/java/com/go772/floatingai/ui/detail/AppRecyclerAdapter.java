/*
 * RecyclerView adapter that lists apps with icon, name and a checkbox marking each app as
 * excepted. Each checkbox carries its app's database index as its tag. A click updates the
 * matching in-memory entry and the database through DbHandler, then tells the hosting
 * ExceptionAppActivity the list changed. A new check is refused when it would leave no app
 * unchecked.
 */
package com.go772.floatingai.ui.detail;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.go772.floatingai.R;
import com.go772.floatingai.db.DbHandler;

import java.util.List;

public class AppRecyclerAdapter extends RecyclerView.Adapter<AppRecyclerAdapter.ListViewHolder> {
    public Context mContext;
    private static final String TAG = "AppRecyclerAdapter";
    private List<AppStoreData> data;
    private int mNormalIdx = -1;

    public AppRecyclerAdapter(Context ctx, List<AppStoreData> appData) {
        this.mContext = ctx;
        this.data = appData;
    }

    @Override
    public ListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_item, parent, false);
        return new ListViewHolder(layoutView);
    }

    @Override
    public void onBindViewHolder(ListViewHolder holder, final int position) {
        AppStoreData appData = data.get(position);
        holder.image.setImageDrawable(getPackageIcon(appData.pkgName));
        holder.text.setText(appData.appName);
        // The tag holds the app's index rather than the adapter position, so the click handler
        // finds the right entry after views are recycled.
        holder.chkBox.setTag(appData.index);
        // Any nonzero exception value shows as checked.
        if (appData.exception != 0) {
            holder.chkBox.setChecked(true);
        } else {
            holder.chkBox.setChecked(false);
        }
    }

    public class ListViewHolder extends RecyclerView.ViewHolder {
        public ImageView image;
        public TextView text;
        public CheckBox chkBox;

        public ListViewHolder(View v) {
            super(v);
            image = v.findViewById(R.id.pkg_image);
            text = v.findViewById(R.id.pkg_name);
            chkBox = v.findViewById(R.id.pkg_chk);
            // The adapter's context must be an ExceptionAppActivity, because every click casts it
            // to report the change.
            chkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // By the time onClick runs the checkbox has already toggled, so isChecked
                    // reports the new state.
                    int idx = (int) view.getTag();
                    DbHandler dbHandler = new DbHandler(mContext);

                    CheckBox chkBox = (CheckBox)view;
                    if (chkBox.isChecked()) {
                        // Counts the stored state from before this click; with 5 apps of which 4
                        // are already excepted, 4 >= 4, so the check is undone and a toast is
                        // shown.
                        if (isAllChecked()) {
                            chkBox.setChecked(false);
                            Toast.makeText(mContext, mContext.getResources().getString(R.string.at_least_one), Toast.LENGTH_SHORT).show();
                        } else {
                            // The in-memory entry is updated first, so the next isAllChecked sees
                            // it; the database gets the same value.
                            setCheckedException(idx, 1);
                            dbHandler.updatePackageException(idx, 1);
                        }
                    } else {
                        setCheckedException(idx, 0);
                        dbHandler.updatePackageException(idx, 0);
                    }
                    ((ExceptionAppActivity)mContext).setExceptionListChanged();
                }
            });
        }
    }

    /**
     * Returns null for a null or empty name, for API levels below 21, or when the package is not
     * installed.
     */
    public Drawable getPackageIcon(String pkg) {
        PackageManager pm = mContext.getPackageManager();
        Drawable icon = null;

        try {
            if (pkg != null && !pkg.equals("")) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    icon = pm.getApplicationIcon(pkg);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "failed to get app icon");
        }

        return icon;
    }

    /**
     * Linear search by app index; only the first match changes, and an unknown index changes
     * nothing.
     */
    private void setCheckedException(int appIdx, int chked) {
        for(AppStoreData appData : data) {
            if(appData.index == appIdx) {
                appData.exception = chked;
                break;
            }
        }
    }

    /**
     * True when at most one app is unchecked; with a single app, total - 1 is 0, so checking it is
     * always refused.
     */
    private boolean isAllChecked() {
        int total = data.size();
        int chked = 0;

        for(AppStoreData appData : data) {
            if (appData.exception != 0) {
                chked++;
            }
        }

        if (chked >= total - 1) {   //At least one must stay unchecked
            return true;
        }

        return false;
    }

    @Override
    public int getItemCount() {
        return data.size();
    }
}

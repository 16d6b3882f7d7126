/*
 * Shows one row per mandal_bean in a RecyclerView and turns a tap on the panchayat name into one
 * of three outcomes. The constructor sets up Realm once and keeps that instance for the click
 * handlers. A tap on a row with flag "1" opens CompleteStatus. Otherwise, if Realm already holds a
 * submit record for that panchayat, a toast is shown instead of navigating, and if not, Form
 * opens. Both screens are opened after finishing the host, which is cast to SWPC_MainActivity; any
 * other context type ends up in the catch block.
 */
package com.beldetia.Adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.beldetia.CompleteStatus;
import com.beldetia.Form;
import com.beldetia.POJO.mandal_bean;
import com.beldetia.POJO.submit;
import com.beldetia.R;
import com.beldetia.SWPC_MainActivity;
import com.beldetia.common.SessionManager;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists panchayats from mandal_bean rows. The flag sets the indicator colour and which screen a tap
 * opens.
 */
public class NoncompletedAdapter extends RecyclerView.Adapter<NoncompletedAdapter.ViewHolder> {

    String TAG = "TAG";
    private List<mandal_bean> panchayatList;
    private Context mCtx;
    private SessionManager session;
    Realm realm;

    public NoncompletedAdapter(ArrayList<mandal_bean> panchayatList, Context mCtx) {
        this.panchayatList = panchayatList;
        this.mCtx = mCtx;
        session = new SessionManager(mCtx);

        // Realm.init must run before any instance is requested, so it comes first.
        Realm.init(mCtx);
        try {
            realm = Realm.getDefaultInstance();
        } catch (Exception e) {
            // Fallback when the default instance cannot be opened: this configuration deletes the
            // Realm file if the schema needs a migration, so any stored submit records are lost in
            // that case.
            realm = Realm.getInstance(new RealmConfiguration.Builder()
                    .deleteRealmIfMigrationNeeded()
                    .build());
        }
    }

    @Override
    public NoncompletedAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent is passed so the row gets its layout params, and attachToRoot is false
        // because RecyclerView attaches the view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.panchayat_layout, parent, false);
        return new NoncompletedAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(NoncompletedAdapter.ViewHolder holder, int position) {

        // Declared final so the anonymous click listener below can capture the row for this
        // position.
        final mandal_bean row = panchayatList.get(position);

        // Only "0" (case ignored) gets appcolor; any other value is dark green. A null flag
        // throws here, during binding.
        if (row.getFlag().equalsIgnoreCase("0")){
            holder.LinearIndicator.setBackgroundColor(mCtx.getResources().getColor(R.color.appcolor));
        }else {
            holder.LinearIndicator.setBackgroundColor(mCtx.getResources().getColor(R.color.dark_green));
        }

        holder.Tvpanchayat.setText(row.getPanchayat());

        holder.Tvpanchayat.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {


                try {

                    // Only "1" (case ignored) leads to CompleteStatus; a flag such as "2" shows
                    // dark green but still goes through the offline check and may open Form.
                    if (row.getFlag().equalsIgnoreCase("1")) {
                        ((SWPC_MainActivity) mCtx).finish();
                        // finish() only schedules the host's destruction, so startActivity on the
                        // same context still launches the next screen; a null id or name throws
                        // here and is caught below.
                        mCtx.startActivity(new Intent(mCtx, CompleteStatus.class)
                                .putExtra("Panchayat_id", row.getPanchayatId().toString())
                                .putExtra("Panchayat", row.getPanchayat().toString())
                        );

                    } else if (realm.where(submit.class).equalTo("panchayat_id", String.valueOf(row.getPanchayatId())).findAll().size() > 0) {
                        // Reached when at least one stored submit row has a panchayat_id equal to
                        // this row's id, so the form is not reopened for it.
                        Toast.makeText(mCtx, "Record is in offline", Toast.LENGTH_SHORT).show();
                    } else {
                        ((SWPC_MainActivity) mCtx).finish();
                        mCtx.startActivity(new Intent(mCtx, Form.class)
                                .putExtra("Panchayat_id", row.getPanchayatId().toString())
                                .putExtra("Panchayat", row.getPanchayat().toString())
                        );
                    }
                } catch (Exception e) {

                    // Any failure in the handler, such as a bad cast, a null field or a Realm
                    // error, is shown and logged instead of crashing the list.
                    Toast.makeText(mCtx, "exception : " + e.toString(), Toast.LENGTH_SHORT).show();
                    Log.d(TAG, "exception : " + e.toString());
                }


            }
        });
    }

    @Override
    public int getItemCount() {
        // Counts the list passed to the constructor, which keeps that same reference rather than a
        // copy.
        return panchayatList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public TextView Tvpanchayat;
        public LinearLayout LinearIndicator;

        public ViewHolder(View itemView) {
            super(itemView);
            // Views are looked up once per holder so each later bind only sets text and colour.
            Tvpanchayat =  itemView.findViewById(R.id.Tvpanchayat);
            LinearIndicator=itemView.findViewById(R.id.LinearIndicator);

        }

    }
}

/*
 * Shows the organisation layout with a left and a right panel button and hands each press to the
 * host activity. onAttach casts the host to both listener interfaces and keeps the references.
 * onCreateView then wires the two image views so that a tap calls onLeftPanelClicked or
 * onRightPanelClicked on that host.
 */
package co.galveren.e2care_foodexchange;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import co.galveren.e2care_foodexchange.utils.onPageChangeListener;
import co.galveren.e2care_foodexchange.utils.onPanelActionListener;

public class OrganisationFragment extends Fragment {
    private onPanelActionListener mListener;
    private onPageChangeListener mChange;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_organisation, container, false);

        ImageView btn_panel_left = (ImageView)v.findViewById(R.id.btn_panel_left);
        btn_panel_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onLeftPanelClicked();
            }
        });

        ImageView btn_panel_right = (ImageView)v.findViewById(R.id.btn_panel_right);
        btn_panel_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onRightPanelClicked();
            }
        });

        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof onPanelActionListener) {
            mListener = (onPanelActionListener) activity;
        }
        else {
            throw new ClassCastException(activity.toString() + " must implement onActivityLister");
        }
        if (activity instanceof onPageChangeListener) {
            mChange = (onPageChangeListener) activity;
        }
        else {
            throw new ClassCastException(activity.toString() + " must implement onActivityLister");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

}

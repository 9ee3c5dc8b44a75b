/*
 * Shows the members' entry screen, and its button opens the authentication dialog. Before opening
 * it, the click makes sure the device has a random identifier stored under uuid. The dialog is
 * given this fragment, so goSocioActivity is available to it as the step that moves on to
 * SocioActivity.
 */
package com.fenmetec.lashojas.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.fenmetec.lashojas.R;
import com.fenmetec.lashojas.activities.SocioActivity;
import com.fenmetec.lashojas.application.App;
import com.fenmetec.lashojas.dialog.SocioAuthDlg;

import java.util.UUID;

public class SocioFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_socio, container, false);
        // Binds the @OnClick method below to btSocioAuth in the inflated view; without this the
        // button does nothing.
        ButterKnife.bind(this, view);
        return view;
    }

    @OnClick(R.id.btSocioAuth)
    public void onClickSocioAuth() {
        String deviceId = App.readSharedSetting("uuid", "");
        // The identifier is created only on the first click. It is read again on every click, so a
        // changed uuid setting takes effect the next time the dialog opens.
        if (deviceId.isEmpty()) {
            deviceId = UUID.randomUUID().toString();
            App.saveSharedSetting("uuid", deviceId);
        }
        new SocioAuthDlg(getContext(), this, getParentFragmentManager(), 0, deviceId).show();
    }

    public void goSocioActivity() {
        startActivity(new Intent(getContext(), SocioActivity.class));
    }
}

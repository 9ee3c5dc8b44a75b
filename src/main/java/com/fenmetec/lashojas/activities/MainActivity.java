/*
 * Hosts the members' entry screen. On a fresh start it puts a SocioFragment into the content view;
 * after a recreation the fragment manager restores that fragment, so a second one is never added.
 */
package com.fenmetec.lashojas.activities;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.fenmetec.lashojas.fragments.SocioFragment;

public class MainActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new SocioFragment())
                    .commitNow();
        }
    }
}

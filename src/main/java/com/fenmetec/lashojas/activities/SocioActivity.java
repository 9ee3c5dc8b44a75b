package com.fenmetec.lashojas.activities;

import androidx.fragment.app.FragmentActivity;

// The members' area: only its name is known; a bare activity.
public class SocioActivity extends FragmentActivity {
}

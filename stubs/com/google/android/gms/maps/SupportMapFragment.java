/*
 * Stand-in for Google Play services' SupportMapFragment (play-services-maps): not served at the
 * version this code calls (getMap() was dropped later). A support Fragment usable from a layout's
 * <fragment> tag; its view is a plain empty view and getMap() gives the map it keeps.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new View(inflater.getContext());
    }

    public GoogleMap getMap() {
        return map;
    }
}

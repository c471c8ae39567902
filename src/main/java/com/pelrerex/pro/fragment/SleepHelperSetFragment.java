/*
 * An empty support-library Fragment with no view or behaviour of its own.
 */
package com.pelrerex.pro.fragment;

import android.support.v4.app.Fragment;

public class SleepHelperSetFragment extends Fragment {

}

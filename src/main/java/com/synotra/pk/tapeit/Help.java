/*
 * Shows a help page in a WebView, loading the German or the English bundled HTML asset depending
 * on the language stored in Globals, and hides the soft keyboard once the hosting activity is
 * created.
 */
package com.synotra.pk.tapeit;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

public class Help extends Fragment{

    private WebView load_help_file;
    private Globals globals;
    public Help(){ }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.help, container, false);

        initializeViews(view);

        globals = Globals.getInstance(getActivity());

        // Any language string containing de picks the German page; the default en falls through to
        // English.
        if(globals.getLanguage().contains("de")){
            load_help_file.loadUrl("file:///android_asset/help_de.html");
        }else{
            load_help_file.loadUrl("file:///android_asset/help_en.html");
        }

        return view;
    }

    private void initializeViews(View view) {
        load_help_file = (WebView) view.findViewById(R.id.loadhelp);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Hide keyboard
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
        // getView is non-null here because onCreateView returned the inflated layout.
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

    }

}

// Stand-in for the country code picker view (com.hbb20.CountryCodePicker): a TextView that shows
// "+<dial code>" of the selected region and, when tapped, lets the user choose another region from
// a plain list. Dial codes come from libphonenumber. The default region is the device locale's.
package com.hbb20;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Keeps two region name codes: the default, which starts as "US" and becomes the locale's region
 * when libphonenumber knows it, and the selected one, whose dial code selectNameCode writes as the
 * text. selectNameCode calls the listener only when the code changes, so construction calls none
 * because no listener is set yet. The tap list is sorted by country name in the default locale.
 */
public class CountryCodePicker extends TextView {

    private String defaultNameCode;
    private String selectedNameCode;
    private OnCountryChangeListener onCountryChangeListener;

    public CountryCodePicker(Context context) {
        super(context);
        init();
    }

    public CountryCodePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CountryCodePicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public interface OnCountryChangeListener {
        void onCountrySelected();
    }

    private void init() {
        defaultNameCode = "US";
        setDefaultCountryUsingNameCode(Locale.getDefault().getCountry());
        selectNameCode(defaultNameCode);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showCountryList();
            }
        });
    }

    public void setTypeFace(Typeface typeFace) {
        setTypeface(typeFace);
    }

    public void setOnCountryChangeListener(OnCountryChangeListener onCountryChangeListener) {
        this.onCountryChangeListener = onCountryChangeListener;
    }

    /** Takes a region name code such as "IN"; a code libphonenumber does not know is ignored. */
    public void setDefaultCountryUsingNameCode(String nameCode) {
        if (nameCode != null && dialCode(nameCode.toUpperCase(Locale.US)) != 0) {
            defaultNameCode = nameCode.toUpperCase(Locale.US);
        }
    }

    public void resetToDefaultCountry() {
        selectNameCode(defaultNameCode);
    }

    public String getSelectedCountryCodeWithPlus() {
        return "+" + dialCode(selectedNameCode);
    }

    private void selectNameCode(String nameCode) {
        boolean changed = !nameCode.equals(selectedNameCode);
        selectedNameCode = nameCode;
        setText(getSelectedCountryCodeWithPlus());
        if (changed && onCountryChangeListener != null) {
            onCountryChangeListener.onCountrySelected();
        }
    }

    private static int dialCode(String nameCode) {
        return PhoneNumberUtil.getInstance().getCountryCodeForRegion(nameCode);
    }

    private static String displayName(String nameCode) {
        return new Locale("", nameCode).getDisplayCountry();
    }

    private void showCountryList() {
        final List<String> nameCodes = new ArrayList<String>(PhoneNumberUtil.getInstance().getSupportedRegions());
        Collections.sort(nameCodes, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                return displayName(a).compareTo(displayName(b));
            }
        });
        String[] labels = new String[nameCodes.size()];
        for (int i = 0; i < labels.length; i++) {
            String nameCode = nameCodes.get(i);
            labels[i] = displayName(nameCode) + " (+" + dialCode(nameCode) + ")";
        }
        new AlertDialog.Builder(getContext())
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        selectNameCode(nameCodes.get(which));
                    }
                })
                .show();
    }
}

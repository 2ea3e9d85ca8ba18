/*
 * Lets the user pick a card provider, a destination country (or type a code by hand), a language
 * and a card number, checks them on submit and stores them in the private "dialerPref"
 * preferences. onCreateView binds the views, reads the two country arrays, builds and loads an
 * adaptive banner, wires every listener, then restores earlier choices through loadSavedSettings.
 * Country spinner position 0 is a prompt, position p maps to countryCodes[p - 1], and the last
 * position means manual entry. A successful save shows a dialog whose OK clears the last called
 * number and refreshes the favourites. The lifecycle callbacks pass pause, resume and destroy on
 * to the ad view.
 */
package com.selroza.fivecarddialeretisalat.favourites;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.selroza.fivecarddialeretisalat.HomeActivity;
import com.selroza.fivecarddialeretisalat.R;
import com.selroza.fivecarddialeretisalat.utils.ToastUtils;

import java.net.InetAddress;
import java.util.Arrays;

/**
 * Every method that reads homeActivity assumes this fragment was attached to a HomeActivity, as
 * onAttach sets it only then.
 */
public class SettingsFragment extends Fragment
{
    /**
     * Set in onAttach; it is the context for the preferences, the ad view, the dialog and the
     * display metrics.
     */
    private HomeActivity homeActivity;

    private Button submitButton;
    private Spinner providerSpinner, countrySpinner, etisalatLanguageSpinner, duLanguageSpinner;
    private LinearLayout etisalatSpinnerView, duSpinnerView;
    private EditText cardNumberField, otherCountryField;
    private AdView adView;
    private LinearLayout adContainerView;
    private LinearLayout otherCountryContainerView;
    /**
     * Display names for the country spinner; the first entry is the prompt and the last one opens
     * the manual code field.
     */
    private String[] countryNames;
    /**
     * Dialling codes offset by one from countryNames, so name position p pairs with code p - 1; it
     * needs at least countryNames.length - 2 entries for every named country to map.
     */
    private String[] countryCodes;

    private void setupAdListener()
    {
        // The connectivity check is network work, which the main thread may not do, so it runs on
        // its own thread and hides the container only when offline. The listener below can change
        // it too, and a late check never shows it again.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                if (!isInternetAvailable())
                {
                    // post hands the visibility change to the view's UI thread, because views may
                    // not be touched from the checking thread.
                    adContainerView.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            adContainerView.setVisibility(View.GONE);
                        }
                    });
                }
            }
        }).start();
        // The ad callbacks make the final call on visibility: a loaded ad shows the container and
        // a failed one hides it.
        adView.setAdListener(new AdListener()
        {
            @Override
            public void onAdLoaded()
            {
                adContainerView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error)
            {
                adContainerView.setVisibility(View.GONE);
            }

            @Override
            public void onAdClosed()
            {
            }

            @Override
            public void onAdOpened()
            {
            }

        });
    }

    /**
     * The checks run in a fixed order (card number, provider, country, manual code, language), and
     * the first one that fails shows a toast and stops, so nothing is saved unless all of them
     * pass.
     */
    private void setupSubmitButton()
    {
        submitButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (cardNumberField.getText().length() == 0)
                {
                    ToastUtils.showToast(view, "Please enter card number");
                } else
                {
                    // Position 0 is the prompt entry, so it counts as no provider chosen.
                    int selectedProvider = providerSpinner.getSelectedItemPosition();
                    if (selectedProvider == 0)
                    {
                        ToastUtils.showToast(view, "Please select card provider");
                    } else
                    {

                        // With five country names, positions 1 to 3 are listed countries, position
                        // 4 needs the typed code, and position 0 is rejected.
                        int selectedCountryPosition = countrySpinner.getSelectedItemPosition();
                        if (selectedCountryPosition == 0)
                        {
                            ToastUtils.showToast(view, "Please select destination country");
                        } else if (selectedCountryPosition == countryNames.length - 1 && otherCountryField.getText().length() == 0)
                        {
                            ToastUtils.showToast(view, "Please enter valid country code");
                        } else
                        {
                            // Position 1 uses the first language spinner; any other non-zero
                            // provider position uses the second one.
                            if (selectedProvider == 1)
                            {
                                int selectedLanguage = etisalatLanguageSpinner.getSelectedItemPosition();
                                // Language position 0 is also a prompt, so only positions above
                                // zero are saved.
                                if (selectedLanguage > 0)
                                {
                                    saveEtisalatSettings();
                                } else
                                {
                                    ToastUtils.showToast(view, "Please select language");
                                }
                            } else
                            {
                                int selectedLanguage = duLanguageSpinner.getSelectedItemPosition();
                                if (selectedLanguage > 0)
                                {
                                    saveDuSettings();
                                } else
                                {
                                    ToastUtils.showToast(view, "Please select language");
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Shows the manual code field only while the last country entry is selected, and closes the
     * keyboard when the spinner is touched.
     */
    private void setupCountrySpinner()
    {
        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
            {
                // The last entry lets the user type a country code manually
                if (i == countryNames.length - 1)
                {
                    otherCountryContainerView.setVisibility(View.VISIBLE);
                } else
                {
                    otherCountryContainerView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView)
            {

            }
        });
        countrySpinner.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                // The keyboard is hidden before the dropdown opens, and returning false lets the
                // spinner still handle the touch and open.
                InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                return false;
            }
        });
    }

    /**
     * The selection listener does nothing; the chosen position is read only when the user submits.
     */
    private void setupDuLanguageSpinner()
    {
        duLanguageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
            {

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView)
            {

            }
        });
        duLanguageSpinner.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                return false;
            }
        });
    }

    /**
     * Same as the other language spinner: no reaction to selection, keyboard closed on touch,
     * position read at submit time.
     */
    private void setupEtisalatLanguageSpinner()
    {
        etisalatLanguageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
            {

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView)
            {

            }
        });
        etisalatLanguageSpinner.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                return false;
            }
        });
    }

    /**
     * Switches between the two language panels to match the provider; position 0 leaves whichever
     * panel was showing, which loadSavedSettings sets up front.
     */
    private void setupProviderSpinner()
    {
        providerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
            {
                if (i > 0)
                {
                    if (i == 1)
                    {
                        etisalatSpinnerView.setVisibility(View.VISIBLE);
                        duSpinnerView.setVisibility(View.GONE);
                    } else
                    {
                        etisalatSpinnerView.setVisibility(View.GONE);
                        duSpinnerView.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView)
            {

            }
        });
        providerSpinner.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                return false;
            }
        });
    }

    /**
     * The text watcher does nothing; the touch listener gives the field back the focusability that
     * clearCardNumberFocus removes, so the keyboard opens only after the user taps the field.
     */
    private void setupCardNumberField()
    {
        cardNumberField.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {

            }

            @Override
            public void afterTextChanged(Editable editable)
            {
            }
        });
        cardNumberField.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                cardNumberField.setFocusableInTouchMode(true);
                return false;
            }
        });
    }

    /**
     * The banner width is the screen width in density-independent pixels: for example 1080 px at
     * density 2.75 gives 392.7, which the int cast cuts to 392.
     */
    private AdSize createAdSize()
    {
        if (homeActivity.getWindowManager() != null)
        {
            Display display = homeActivity.getWindowManager().getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics();
            display.getMetrics(outMetrics);
            float density = outMetrics.density;
            float adWidthPixels = outMetrics.widthPixels;
            int adWidth = (int) (adWidthPixels / density);
            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(homeActivity, adWidth);
        }
        // Without a window manager the banner is sized for a fixed width of 300.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(homeActivity, 300);
    }

    /**
     * Resolves a host name over the network, so it must not run on the main thread; any exception,
     * such as no network or an unknown host, yields false.
     */
    private boolean isInternetAvailable()
    {
        try
        {
            InetAddress ipAddr = InetAddress.getByName("google.com");
            return !ipAddr.equals("");
        } catch (Exception e)
        {
            return false;
        }
    }

    /**
     * The section number is stored under "section_number" in the arguments, where it survives the
     * fragment being recreated.
     */
    public static SettingsFragment newInstance(int sectionNumber)
    {
        SettingsFragment fragment = new SettingsFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * On Android, setFocusable(false) also turns off focus in touch mode, so the field cannot take
     * focus until its touch listener turns it back on.
     */
    private void clearCardNumberFocus()
    {
        cardNumberField.setFocusable(false);
    }

    /**
     * Writes the same five keys as saveEtisalatSettings, differing only in the provider name and
     * provider code values.
     */
    @SuppressLint("ApplySharedPref")
    private void saveDuSettings()
    {
        // The language is stored as its spinner position in text form, for example position 2
        // becomes "2", which loadSavedSettings parses back into a position.
        String selectedLang = String.valueOf(duLanguageSpinner.getSelectedItemPosition());
        String cardNum = cardNumberField.getText().toString();
        String countryCode;
        // For a listed country at position 3 the code is countryCodes[2]; for the last position it
        // is whatever the user typed.
        if (countrySpinner.getSelectedItemPosition() == countryNames.length - 1)
            countryCode = otherCountryField.getText().toString();
        else
            countryCode = countryCodes[countrySpinner.getSelectedItemPosition() - 1];
        SharedPreferences.Editor editor = homeActivity.getSharedPreferences("dialerPref", Context.MODE_PRIVATE).edit();
        editor.putString("ProviderKey", "Du");
        editor.putString("ProviderKeyCode", "80043556");
        editor.putString("languageCode", selectedLang);
        editor.putString("cardNumber", cardNum);
        editor.putString("countryCode", countryCode);
        // commit writes at once instead of in the background, so the data is on disk before the
        // dialog appears.
        editor.commit();
        showSavedDialog();
    }

    /**
     * Mirror of saveDuSettings for provider position 1, reading the first language spinner.
     */
    @SuppressLint("ApplySharedPref")
    private void saveEtisalatSettings()
    {
        String selectedLang = String.valueOf(etisalatLanguageSpinner.getSelectedItemPosition());
        String cardNum = cardNumberField.getText().toString();
        String countryCode;
        if (countrySpinner.getSelectedItemPosition() == countryNames.length - 1)
            countryCode = otherCountryField.getText().toString();
        else
            countryCode = countryCodes[countrySpinner.getSelectedItemPosition() - 1];
        SharedPreferences.Editor editor = homeActivity.getSharedPreferences("dialerPref", Context.MODE_PRIVATE).edit();
        editor.putString("ProviderKey", "Etisalat");
        editor.putString("ProviderKeyCode", "800505");
        editor.putString("languageCode", selectedLang);
        editor.putString("cardNumber", cardNum);
        editor.putString("countryCode", countryCode);
        editor.commit();
        showSavedDialog();

    }

    /**
     * Restores the screen from the stored values; a missing provider key means nothing was ever
     * saved, so the first language panel is shown and the manual field is hidden.
     */
    private void loadSavedSettings()
    {
        SharedPreferences sharedPreferences = homeActivity.getSharedPreferences("dialerPref", Context.MODE_PRIVATE);
        String savedProvider, savedLanguage, savedCardNumber, savedCountryCode;
        savedProvider = sharedPreferences.getString("ProviderKey", null);
        sharedPreferences.getString("ProviderKeyCode", null);
        savedLanguage = sharedPreferences.getString("languageCode", null);
        savedCardNumber = sharedPreferences.getString("cardNumber", null);
        savedCountryCode = sharedPreferences.getString("countryCode", null);
        if (savedProvider != null)
        {
            cardNumberField.setText(savedCardNumber);
            // A stored code found in the list selects its entry, for example the code at index 0
            // selects position 1, even if it was first typed by hand; any other code goes back
            // into the manual field.
            if (Arrays.asList(countryCodes).contains(savedCountryCode))
            {
                int index = Arrays.asList(countryCodes).indexOf(savedCountryCode);
                countrySpinner.setSelection(index + 1);
                otherCountryContainerView.setVisibility(View.GONE);
                otherCountryField.setText("");
            } else
            {
                countrySpinner.setSelection(countryNames.length - 1);
                otherCountryContainerView.setVisibility(View.VISIBLE);
                otherCountryField.setText(savedCountryCode);
            }
            // Both save methods always write the language with the provider, so savedLanguage is
            // set in these branches; an unknown provider name leaves the provider spinner as it
            // is.
            if (savedProvider.equals("Etisalat"))
            {
                etisalatSpinnerView.setVisibility(View.VISIBLE);
                duSpinnerView.setVisibility(View.GONE);
                // Setting a selection also fires the spinner listeners later, which set the same
                // panel visibility again.
                providerSpinner.setSelection(1);
                int selectedPosition = Integer.parseInt(savedLanguage);
                etisalatLanguageSpinner.setSelection(selectedPosition);
            } else if (savedProvider.equals("Du"))
            {
                etisalatSpinnerView.setVisibility(View.GONE);
                duSpinnerView.setVisibility(View.VISIBLE);
                providerSpinner.setSelection(2);
                int selectedPosition = Integer.valueOf(savedLanguage);
                duLanguageSpinner.setSelection(selectedPosition);
            }
        } else
        {
            etisalatSpinnerView.setVisibility(View.VISIBLE);
            duSpinnerView.setVisibility(View.GONE);
            otherCountryContainerView.setVisibility(View.GONE);
        }
    }

    /**
     * Only the OK button removes "lastCalledNumber" and refreshes the favourites; cancelling the
     * dialog skips both.
     */
    private void showSavedDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(homeActivity, R.style.MyDialogTheme);
        builder.setMessage("Your Card Details Saved Successfully");
        builder.setTitle("");
        builder.setPositiveButton(("OK"), new DialogInterface.OnClickListener()
        {
            @SuppressLint("ApplySharedPref")
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                SharedPreferences sharedPreferences = homeActivity.getSharedPreferences("dialerPref", Context.MODE_PRIVATE);
                // commit makes the removal land before refreshFavourites runs.
                sharedPreferences.edit().remove("lastCalledNumber").commit();
                HomeActivity.refreshFavourites();
            }
        });
        builder.show();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The ad view is created in onCreateView, so the null check covers calls made when no view
        // exists.
        if (adView != null)
        {
            adView.resume();
        }
    }

    @Override
    public void onPause()
    {
        if (adView != null)
        {
            // The ad is paused before the superclass call, the reverse of onResume, which resumes
            // it after.
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onDestroyView()
    {
        // The ad view belongs to this view, and onCreateView makes a new one for the next view.
        if (adView != null)
        {
            adView.destroy();
        }
        super.onDestroyView();
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // homeActivity stays null if the host is not a HomeActivity.
        if (context instanceof HomeActivity)
        {
            homeActivity = (HomeActivity) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The order below matters: the arrays are read before any listener that indexes them, the
        // listeners exist before loadSavedSettings sets selections, and focus is cleared after the
        // card number text is restored.
        View rootView = inflater.inflate(R.layout.fragment_settings, container, false);
        submitButton = rootView.findViewById(R.id.btnSubmit);
        providerSpinner = rootView.findViewById(R.id.spinner_provider);
        countrySpinner = rootView.findViewById(R.id.spinner_country);
        etisalatLanguageSpinner = rootView.findViewById(R.id.spinner_langugae_etisalat);
        duLanguageSpinner = rootView.findViewById(R.id.spinner_langugae_du);
        etisalatSpinnerView = rootView.findViewById(R.id.etisalat_spinner_view);
        duSpinnerView = rootView.findViewById(R.id.du_spinner_view);
        cardNumberField = rootView.findViewById(R.id.cardnumber_field);
        otherCountryField = rootView.findViewById(R.id.otherCountry_field);
        adContainerView = rootView.findViewById(R.id.adContainerView);
        otherCountryContainerView = rootView.findViewById(R.id.otherCountry_container_view);
        countryNames = getResources().getStringArray(R.array.country_arrays);
        countryCodes = getResources().getStringArray(R.array.country_codes);
        // The banner is built in code because its size comes from the screen at run time, and the
        // size has to be set before loadAd.
        adView = new AdView(homeActivity);
        adView.setAdUnitId(getString(R.string.banner_settings_footer));
        adContainerView.addView(adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        AdSize adSize = createAdSize();
        adView.setAdSize(adSize);
        adView.loadAd(adRequest);
        setupAdListener();
        setupProviderSpinner();
        setupCountrySpinner();
        setupEtisalatLanguageSpinner();
        setupDuLanguageSpinner();
        setupSubmitButton();
        setupCardNumberField();
        loadSavedSettings();
        clearCardNumberFocus();
        // A touch anywhere on the parent layout closes the keyboard and takes focus away from the
        // card field.
        rootView.findViewById(R.id.layout_parent).setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // The event is passed to the parent's own onTouchEvent before returning true, so
                // the layout still gets its normal handling while the touch counts as consumed.
                v.onTouchEvent(event);
                InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null)
                {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    clearCardNumberFocus();
                }
                return true;
            }
        });
        return rootView;
    }
}

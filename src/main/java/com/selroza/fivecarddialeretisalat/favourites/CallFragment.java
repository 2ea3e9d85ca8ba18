/*
 * Dials a calling-card call: it builds a dial string from saved card settings and the entered
 * number, then starts a phone call with it. Card settings come from the "dialerPref" preferences
 * in onCreateView, and only when ProviderKey is saved. A number is typed in or picked from
 * contacts; the picker needs READ_CONTACTS, and its result comes back through onActivityResult
 * into loadContactNumber. The call button checks the number, shows a confirm dialog, and checks
 * the phone type and the CALL_PHONE permission before placeCall runs. placeCall saves
 * lastCalledNumber, puts a new entry first in the JSON call history and fires ACTION_CALL; onStart
 * puts lastCalledNumber back into the field.
 */
package com.selroza.fivecarddialeretisalat.favourites;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selroza.fivecarddialeretisalat.HomeActivity;
import com.selroza.fivecarddialeretisalat.R;
import com.selroza.fivecarddialeretisalat.utils.ToastUtils;
import com.selroza.fivecarddialeretisalat.data.StringTriple;

import java.lang.reflect.Type;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CallFragment extends Fragment  {

    private static final String ARG_SECTION_NUMBER = "section_number";
    private HomeActivity homeActivity;
    /**
     * Null until ProviderKey is saved; the call button, loadContactNumber and onStart test it
     * before they use the card settings read with it.
     */
    private String providerKey;
    private String providerKeyCode;
    private String languageCode;
    private String cardNumber;
    private String countryCode;
    private AdView adView;
    private LinearLayout adContainer;
    private Button callButton;
    private Button contactButton;
    private EditText numberField;

    private Uri contactUri;
    /**
     * Set by the contact picker, written into the next history entry, then reset to empty, so a
     * typed number after a pick is saved without the old name.
     */
    private String contactName="";

    /**
     * Converts the screen width from pixels to dp for the adaptive banner, e.g. 1080 px at density
     * 3.0 gives 360 dp; with no window manager it falls back to 300 dp.
     */
    private AdSize createAdSize() {
        if (homeActivity.getWindowManager() != null) {
            Display display = homeActivity.getWindowManager().getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics();
            display.getMetrics(outMetrics);
            float widthPixels = outMetrics.widthPixels;
            float density = outMetrics.density;
            int adWidth = (int) (widthPixels / density);
            // Adaptive ad size for the screen width in dp
            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(homeActivity, adWidth);
        } else
            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(homeActivity,300);
    }
    /**
     * A resolved lookup counts as online and any exception counts as offline; the lookup blocks,
     * so it is called only from the worker thread in setupAdListener.
     */
    private boolean isInternetAvailable() {
        try {
            InetAddress ipAddr = InetAddress.getByName("google.com");
            return !ipAddr.equals("");
        } catch (Exception e) {
            return false;
        }
    }

    public static CallFragment newInstance(int sectionNumber) {
        CallFragment fragment = new CallFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Every later step reads preferences, system services and the window through homeActivity,
        // so this cast is the fragment's only link to its host.
        if (context instanceof HomeActivity) {
            homeActivity=(HomeActivity) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Reads the picked contact and keeps its display name for the next history entry. The number
     * is reduced to digits, cut to its last ten and, once card settings are loaded, given the
     * "00"+countryCode prefix. It is then stored as lastCalledNumber and shown in the number field,
     * since the result comes after the fragment has started again.
     */
    private void loadContactNumber(){
        Cursor cur = homeActivity.getContentResolver().query(contactUri, null,
                null, null, null);


        String phoneNumber = null;

        if (cur != null && cur.getCount() > 0)
        {
            if (cur.moveToNext())
            {

                String contactId = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
                String name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                Log.e("Names", name);
                contactName=name;

                // HAS_PHONE_NUMBER is read as a string and parsed; a contact without numbers
                // leaves phoneNumber null, and then nothing is stored or shown.
                if (Integer.parseInt(cur.getString(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0)
                {

                    phoneNumber = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                    Log.e("Number 1", phoneNumber);

                }

            }
        }
        cur.close();
        if (!(phoneNumber==null)&&phoneNumber.length() > 0){
            // Strips every non-digit before trimming, e.g. "+1 (234) 567-8901" becomes
            // "12345678901", and lastTenDigits then gives "2345678901".
            phoneNumber=phoneNumber.replaceAll("[\\D]", "");
            Log.e("Number 2", phoneNumber);
            String tenDigitsPhoneNo=lastTenDigits(phoneNumber);

            Log.e("Number 3", tenDigitsPhoneNo);
            // With countryCode "12", "2345678901" becomes "00122345678901"; without card settings
            // the bare ten digits are kept.
            if (!(providerKey==null)){
                tenDigitsPhoneNo="00"+countryCode+tenDigitsPhoneNo;
            }
            SharedPreferences sp_number = homeActivity.getSharedPreferences("dialerPref", Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp_number.edit();
            editor.putString("lastCalledNumber", tenDigitsPhoneNo);
            editor.apply();
            numberField.setText(tenDigitsPhoneNo);


        }
    }


    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("MyFragment", "onCreateView.");

        View rootView = inflater.inflate(R.layout.fragment_call, container, false);
        numberField=rootView.findViewById(R.id.number_field);
        callButton=rootView.findViewById(R.id.btnCall);
        contactButton=rootView.findViewById(R.id.btnContact);
        adContainer=rootView.findViewById(R.id.adContainerView);

        SharedPreferences sp = homeActivity.getSharedPreferences("dialerPref", Activity.MODE_PRIVATE);
        // The other four keys are read only when ProviderKey exists, so on an unconfigured install
        // all the card fields stay null.
        if (!(sp.getString("ProviderKey",null)==null)){
            providerKey=sp.getString("ProviderKey",null);
            providerKeyCode=sp.getString("ProviderKeyCode",null);
            languageCode=sp.getString("languageCode",null);
            cardNumber=sp.getString("cardNumber",null);
            countryCode=sp.getString("countryCode",null);


        }

        int colorPrimary = ContextCompat.getColor(homeActivity, R.color.colorPrimary);
        contactButton.getBackground().setColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN);

        //Ad

        adView = new AdView(homeActivity);
        adView.setAdUnitId(getString(R.string.banner_home_footer));
        adContainer.addView(adView);

        // The size is set before loadAd, because a banner needs its size before it can load.
        AdRequest adRequest = new AdRequest.Builder().build();
        AdSize adSize = createAdSize();
        adView.setAdSize(adSize);
        adView.loadAd(adRequest);
        setupAdListener();

        // The listeners go on before focus is turned off; after that the field takes focus only
        // once a touch turns it back on.
        setupNumberField();

        disableNumberFocus();
        setupCallButton();
        setupContactButton();

        View mainLayout = rootView.findViewById(R.id.layout_parent);
        // Tapping the background hides the keyboard and makes the number field unfocusable;
        // returning true consumes the touch, so the down event is handed to the view by hand.
        mainLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch(event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.onTouchEvent(event);
                        InputMethodManager inputMethodManager = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (inputMethodManager != null) {
                            inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                            disableNumberFocus();
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                        // Calling performClick on release keeps the consumed touch reported as a
                        // click for accessibility services.
                        v.performClick();
                        break;

                    default:
                        break;
                }
                return true;
            }
        });

        return rootView;
    }



    public void setupAdListener(){
        // The lookup is network work, which the main thread may not do, so it runs on its own
        // thread. Only an offline answer is posted back: it hides the container, so a late answer
        // never shows a container that the listener hid.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!isInternetAvailable()) {
                    adContainer.post(new Runnable() {
                        @Override
                        public void run() {
                            adContainer.setVisibility(View.GONE);
                        }
                    });
                }
            }
        }).start();
        // Visibility follows the ad: a failed load hides the container and a successful load shows
        // it.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {

                adContainer.setVisibility(View.GONE);


            }

            @Override
            public void onAdLoaded() {
                adContainer.setVisibility(View.VISIBLE);


            }

            @Override
            public void onAdClosed() {
            }
        });
    }
    public void setupCallButton(){
        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InputMethodManager inputMethodManager = (InputMethodManager)view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputMethodManager != null) {
                    inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    disableNumberFocus();
                }
                if (providerKey==null){
                    ToastUtils.showToast(view,"Please add your card details in settings");
                }else {
                    // Four characters or fewer are refused, so a field holding only a prefix such
                    // as "0012" never reaches the dialog.
                    if (numberField.getText().length()<=4){
                        ToastUtils.showToast(view,"Please enter valid phone number to call");
                    }else {
                        showConfirmDialog(view);
                    }
                }

            }
        });
    }
    public void setupContactButton(){
        contactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InputMethodManager inputMethodManager = (InputMethodManager)view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputMethodManager != null) {
                    inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    disableNumberFocus();
                }
                // Request code 2 is used both for the READ_CONTACTS request and for the picker
                // result, and onRequestPermissionsResult opens the picker once it is granted.
                int permissionCheck = ContextCompat.checkSelfPermission(homeActivity, Manifest.permission.READ_CONTACTS);
                String[] permissions = new String[]{Manifest.permission.READ_CONTACTS};
                if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(permissions, 2);
                } else {

                    Intent i = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
                    i.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
                    startActivityForResult(i, 2);
                }

            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 1 is the CALL_PHONE request from the confirm dialog, and code 2 is the
        // READ_CONTACTS request from the contact button; other codes go to the superclass.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0) {

                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        placeCall();

                    }else {
                        Toast.makeText(homeActivity,"Please Give Permission to Card Dialer for making call",Toast.LENGTH_LONG).show();

                    }

                } else {
                    Toast.makeText(homeActivity,"Please Give Permission to Card Dialer for making call",Toast.LENGTH_LONG).show();
                }
                break;


            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0) {

                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {openContactPicker();

                    }else {
                        Toast.makeText(homeActivity,"Please Give Permission to Card Dialer for Accessing Your Contacts",Toast.LENGTH_LONG).show();

                    }



                } else {
                    Toast.makeText(homeActivity,"Please Give Permission to Card Dialer for Accessing Your Contacts",Toast.LENGTH_LONG).show();
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    public void setupNumberField(){
        numberField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Returning false lets the EditText still handle the same touch, so the tap that turns
        // focus back on also places the cursor.
        numberField.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                numberField.setFocusableInTouchMode(true);
                // For when touchable is false.
                return false;
            }
        });


    }

    /**
     * Same picker intent as the contact button uses; it is reached after the contacts permission
     * is granted.
     */
    public void openContactPicker(){
        Intent i = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        i.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
        startActivityForResult(i, 2);
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {

            case 2:
                // A cancelled pick gives a different result code and leaves the field and
                // contactName unchanged.
                if (resultCode == Activity.RESULT_OK) {

                    contactUri = intent.getData();
                    loadContactNumber();
                }

                break;
            default:
                super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * Keeps the last ten characters, e.g. "12345678901234" becomes "5678901234"; strings of ten or
     * fewer come back unchanged.
     */
    public String lastTenDigits(String s)
    {
        if (s.length()> 10)
        {
            s=s.substring(s.length() - 10);




        }
        return s;
    }
    public void showConfirmDialog(View view){

            AlertDialog.Builder builder = new AlertDialog.Builder(homeActivity,R.style.MyDialogTheme);
            builder.setMessage( numberField.getText())
                    .setTitle("Confirm Number");


            builder.create();
            builder.setPositiveButton("Call", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Devices reporting PHONE_TYPE_NONE get a message; any other type goes on to
                    // the CALL_PHONE check, and a missing permission is requested with code 1.
                    TelephonyManager tManager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
                    int phoneType = tManager.getPhoneType();
                    switch (phoneType) {
                        case TelephonyManager.PHONE_TYPE_NONE:
                            Toast.makeText(homeActivity,"Your device not supporting calls",Toast.LENGTH_LONG).show();
                            break;

                        default:
                            int permissionCheck = ContextCompat.checkSelfPermission(homeActivity, Manifest.permission.CALL_PHONE);
                            String[] permissions = new String[]{Manifest.permission.CALL_PHONE};
                            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                                requestPermissions(permissions, 1);
                            } else {
                                placeCall();

                            }
                            break;
                    }

                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // User cancelled the dialog
                }
            });

            builder.show();

    }
    /**
     * The number and the history entry are saved before the call intent starts, so both record the
     * call that is about to be dialled.
     */
    public void placeCall(){
        SharedPreferences sp = homeActivity.getSharedPreferences("dialerPref", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("lastCalledNumber", numberField.getText().toString());
        editor.apply();

        saveCallHistory();


        String dialString="";
        // With key code "K", language "L", card "C" and number "N", Etisalat gives "K,L,C#,,N#"
        // and Du gives "K,,L,C#,N#"; any other provider leaves the string empty.
        if (providerKey.equals("Etisalat")){
            dialString=providerKeyCode+","+languageCode+","+cardNumber+"#,,"+numberField.getText()+"#";
        }else if (providerKey.equals("Du")){
            dialString=providerKeyCode+",,"+languageCode+","+cardNumber+"#,"+numberField.getText()+"#";
        }

        // Uri.encode escapes the "#" and "," characters so the whole sequence stays intact inside
        // the tel: URI.
        String ussd="tel:" + Uri.encode(dialString);

        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setData(Uri.parse(ussd));

        homeActivity.startActivity(intent);

    }
    /**
     * Focus comes back only through the number field's touch listener.
     */
    public void disableNumberFocus(){
        numberField.setFocusable(false);
    }
    /**
     * The history is a JSON list of StringTriple (name, number, time) under HistoryString, newest
     * first; the time pattern gives 8 date digits, an underscore and 6 time digits.
     */
    public void saveCallHistory(){
        String pattern = "yyyyMMdd_HHmmss";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern, Locale.ENGLISH);

        String format = simpleDateFormat.format(new Date());
        StringTriple call=new StringTriple(contactName,numberField.getText().toString(),format);
        List<StringTriple> callHistory;
        SharedPreferences sp = homeActivity.getSharedPreferences("dialerPref", Activity.MODE_PRIVATE);
        String jsonString = sp.getString("HistoryString",null);
        String newJsonString;
        if (!(jsonString==null)){
            Gson gson = new Gson();
            Type type = new TypeToken<List<StringTriple>>() {}.getType();
            callHistory = gson.fromJson(jsonString, type);
            // The list is capped at 50: at exactly 50 the last (oldest) entry is removed before
            // the new one goes in at index 0, so the size stays 50.
            if (callHistory.size()==50){
                callHistory.remove(callHistory.size()-1);
            }
            callHistory.add(0,call);
            newJsonString=new Gson().toJson(callHistory);

        }else {
            callHistory=new ArrayList<>();
            callHistory.add(call);
            newJsonString=new Gson().toJson(callHistory);

        }
        SharedPreferences sp_callHistory = homeActivity.getSharedPreferences("dialerPref", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp_callHistory.edit();
        editor.putString("HistoryString", newJsonString);
        editor.apply();
        HomeActivity.refreshHistory();
        contactName="";


    }

    @Override
    public void onStart() {
        super.onStart();
        // The country prefix goes in first, and a stored lastCalledNumber then replaces it, so the
        // last number called wins over the bare prefix.
        if (!(providerKey==null)){
            numberField.setText("00"+countryCode);
        }
        SharedPreferences sp_number = homeActivity.getSharedPreferences("dialerPref", Activity.MODE_PRIVATE);
        String lastCalledNumber = sp_number.getString("lastCalledNumber",null);
        if (!(lastCalledNumber==null)){
            numberField.setText(lastCalledNumber);

        }

        Log.e("onStart","test");


    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView!=null){
            adView.resume();
        }

    }

    @Override
    public void onPause() {
        if (adView!=null){
            adView.pause();
        }
        super.onPause();
    }
    @Override
    public void onDestroyView() {
        // The ad view belongs to this view, and onCreateView makes a new one for the next view.
        if (adView!=null){
            adView.destroy();
        }
        super.onDestroyView();
    }
}

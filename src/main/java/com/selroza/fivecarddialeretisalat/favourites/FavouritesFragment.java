/*
 * Shows a swipeable list of favourite contacts. The user can add a favourite from the system
 * contact picker, remove one by swipe, long press or its row button, and dial a tapped favourite
 * through a calling-card sequence built from stored card settings. Favourites live in the
 * favourites list and are mirrored as Gson JSON under FavouriteString in the dialerPref
 * preferences; each add or removal rewrites that string and then updates the list view. A tap sets
 * selectedEntry and dialNumber, then a confirm dialog and, if needed, the CALL_PHONE request (code
 * 20) lead to makeCall, which saves the number and a history entry before starting the call.
 * Adding goes through the READ_CONTACTS request and the picker, both on code 21, and ends in
 * saveSelectedContact.
 */
package com.selroza.fivecarddialeretisalat.favourites;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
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
import com.selroza.fivecarddialeretisalat.SwipeList.BaseSwipeListAdapter;
import com.selroza.fivecarddialeretisalat.SwipeList.SwipeMenu;
import com.selroza.fivecarddialeretisalat.SwipeList.SwipeMenuCreator;
import com.selroza.fivecarddialeretisalat.SwipeList.SwipeMenuItem;
import com.selroza.fivecarddialeretisalat.SwipeList.SwipeMenuListView;
import com.selroza.fivecarddialeretisalat.data.StringPair;
import com.selroza.fivecarddialeretisalat.data.StringTriple;

import java.lang.reflect.Type;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Expects to be attached to a HomeActivity: activity is set only then, and nearly every method
 * reads preferences, the content resolver or the window through it.
 */
public class FavouritesFragment extends Fragment {

    HomeActivity activity;
    /**
     * Favourite last tapped or long-pressed; saveCallHistory takes the history entry's name from
     * it, so a call must follow a tap that set it.
     */
    private StringPair selectedEntry;
    private AdView adView;

    /**
     * Display name of the picked contact, set while its row is read and paired with the digits
     * when the favourite is stored.
     */
    private String contactName = "";
    /**
     * Row URI returned by the contact picker; set in onActivityResult just before
     * saveSelectedContact queries it.
     */
    private Uri contactUri;

    /**
     * Adapter's backing list, newest first, matching the JSON under FavouriteString after each
     * change. It is replaced whole when stored JSON is loaded, so code must read the field each
     * time instead of keeping a reference.
     */
    List<StringPair> favourites = new ArrayList<>();
    FavouritesAdapter favouritesAdapter;
    private Button contactButton;
    private SwipeMenuListView listView;
    private LinearLayout adContainer;

    /**
     * Card settings read from dialerPref; providerName stays null until a ProviderKey is stored,
     * and the tap handler uses that null to ask for settings instead of dialing.
     */
    private String providerName;
    private String providerCode;
    private String languageCode;
    private String cardNumber;
    private String countryCode;
    /**
     * International number built on the last tap; makeCall saves it and puts it at the end of the
     * dial string.
     */
    private String dialNumber = "";

    /**
     * Primary theme colour, read once per view and used to tint the contact button and every row's
     * remove button.
     */
    int primaryColor;

    /**
     * Converts density-independent pixels to whole pixels, truncating; 90 dp at density 2.0 gives
     * 180 px for the swipe menu item.
     */
    private int dpToPixels(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * Adaptive anchored banner size for the screen width in dp. A screen 1080 px wide at density
     * 3.0 gives 360 dp, and with no window manager the width falls back to 300 dp.
     */
    private AdSize getAdSize() {
        if (activity.getWindowManager() != null) {
            Display display = activity.getWindowManager().getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics();
            display.getMetrics(outMetrics);

            float widthPixels = outMetrics.widthPixels;
            float density = outMetrics.density;

            int adWidth = (int) (widthPixels / density);

            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth);
        } else {
            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, 300);
        }
    }

    /**
     * Tries a DNS lookup of a fixed host, and any exception, as when there is no network, gives
     * false. The lookup blocks, so it is only called from the background thread in
     * setupAdListener.
     */
    private boolean isInternetAvailable() {
        try {
            InetAddress inetAddress = InetAddress.getByName("google.com");
            return !inetAddress.equals("");

        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The system recreates fragments through a public no-argument constructor, so arguments go
     * through newInstance instead.
     */
    public FavouritesFragment() {
    }

    /**
     * Puts the section number in the arguments bundle, which the system keeps when it recreates
     * the fragment.
     */
    public static FavouritesFragment newInstance(int sectionNumber) {
        FavouritesFragment fragment = new FavouritesFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // For any other host activity stays null, and the methods that use it would then fail.
        if (context instanceof HomeActivity) {
            this.activity = (HomeActivity) context;
        }

    }

    /**
     * Reads the row at contactUri, keeps its name and phone number, and reduces the number to
     * digits. Unless the same name and digits are already stored, the pair goes to the front of
     * favourites. The whole list is then written as JSON, and the list view is rebuilt from that
     * stored string.
     */
    private void saveSelectedContact() {
        ContentResolver cr = activity.getContentResolver();
        Cursor cursor = cr.query(contactUri, null, null, null, null);


        String phoneNo = null;
        // only the first row of the picked contact is read
        if (cursor != null && cursor.getCount() > 0 && cursor.moveToNext()) {

            @SuppressLint("Range") String contact_id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));

            @SuppressLint("Range") String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
            contactName = name;
            Log.e("Names", name);

            @SuppressLint("Range") String hasPhoneNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));

            // The number column is read only when HAS_PHONE_NUMBER parses to a value above zero.
            if (Integer.parseInt(hasPhoneNumber) > 0) {
                @SuppressLint("Range") String phone = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                phoneNo = phone;
                Log.e("Number 1", phoneNo);
            }
        }
        cursor.close();

        if (phoneNo != null && phoneNo.length() > 0) {
            // Drops every non-digit, so a number shown as +12 (345) 678-9012 is stored as
            // 123456789012, which lastTenDigits later cuts to 3456789012.
            phoneNo = phoneNo.replaceAll("[\\D]", "");
            Log.e("Number 2", phoneNo);
            String favouritesString;
            StringPair selectedContact = new StringPair(contactName, phoneNo);

            // Duplicates are matched on both name and digits, so the same number under another
            // name is still added.
            if (favourites.size() > 0) {
                boolean exists = false;
                for (int i = 0; i < favourites.size(); i++) {
                    StringPair eachContact = favourites.get(i);
                    if (eachContact.second.equals(selectedContact.second) && eachContact.first.equals(selectedContact.first)) {
                        exists = true;
                        break;
                    }
                }

                if (!exists) {
                    // Newest favourite goes to the front, so it shows at the top of the list.
                    favourites.add(0, selectedContact);
                    favouritesString = new Gson().toJson(favourites);
                } else {
                    favouritesString = new Gson().toJson(favourites);
                }

            } else {
                // With an empty list, appending and inserting at the front give the same one-item
                // list.
                favourites.add(selectedContact);
                favouritesString = new Gson().toJson(favourites);
            }

            SharedPreferences sp = activity.getSharedPreferences("dialerPref", Context.MODE_PRIVATE);
            SharedPreferences.Editor myEdit = sp.edit();
            myEdit.putString("FavouriteString", favouritesString);
            // commit writes synchronously, so the new JSON is in place before loadFavourites reads
            // it back and rebuilds the list from it.
            myEdit.commit();

            loadFavourites();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Code 21 is the contacts request from the contact button, and 20 is the call request from
        // the confirm dialog. The pending action continues only when the first result is granted.
        switch (requestCode) {
            case 21:
                // An empty grantResults, as when the request is interrupted, gets the same message
                // as a denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    launchContactPicker();
                } else if (grantResults.length > 0) {
                    Toast.makeText(activity,
                            "Please Give Permission to Card Dialer for Accessing Your Contacts",
                            Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(activity,
                            "Please Give Permission to Card Dialer for Accessing Your Contacts",
                            Toast.LENGTH_LONG).show();
                }
                break;
            case 20:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // makeCall uses the dialNumber and selectedEntry set by the tap that raised
                    // this request.
                    makeCall();
                } else if (grantResults.length > 0) {
                    Toast.makeText(activity,
                            "Please Give Permission to Card Dialer for making call",
                            Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(activity,
                            "Please Give Permission to Card Dialer for making call",
                            Toast.LENGTH_LONG).show();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public View onCreateView( LayoutInflater inflater,  ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_favourites, container, false);

        contactButton = rootView.findViewById(R.id.btnContact);
        adContainer = rootView.findViewById(R.id.adContainerView);

        // The colour is resolved through activity, so onAttach must have run first; the adapter
        // later tints the row buttons with the same value.
        primaryColor = ContextCompat.getColor(activity, R.color.colorPrimary);

        // SRC_IN keeps the background's shape and fills it with the primary colour.
        contactButton.getBackground().setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        // A new banner is built for each view, matching onDestroyView, which destroys it.
        adView = new AdView(activity);
        adView.setAdUnitId(getString(R.string.banner_favourites_footer));
        adContainer.addView(adView);

        // Initiate a generic request to load it with an ad
        AdRequest adRequest = new AdRequest.Builder().build();

        // Get the adSize to use and amend it to the options.
        AdSize adSize = getAdSize();

        // Set the adaptive ad size on the ad view.
        adView.setAdSize(adSize);

        adView.loadAd(adRequest);
        // setupAdListener decides the container's visibility from the load result and from an
        // offline check.
        setupAdListener();

        SharedPreferences sp = activity.getSharedPreferences("dialerPref", Context.MODE_PRIVATE);

        // Settings are read only when a provider is stored; otherwise all five fields stay as they
        // were. loadProviderSettings repeats this step for later refreshes.
        if (sp.getString("ProviderKey", null) != null) {
            providerName = sp.getString("ProviderKey", null);
            providerCode = sp.getString("ProviderKeyCode", null);
            languageCode = sp.getString("languageCode", null);
            cardNumber = sp.getString("cardNumber", null);
            countryCode = sp.getString("countryCode", null);
        }

        // Without a stored string, favourites keeps its current value, which is the empty initial
        // list on first use.
        String favouritesString = sp.getString("FavouriteString", null);
        if (favouritesString!=null) {
            Gson gson = new Gson();
            // TypeToken keeps the generic element type, so Gson builds StringPair objects and not
            // generic maps.
            Type type = new TypeToken<List<StringPair>>(){}.getType();
            favourites = gson.fromJson(favouritesString, type);
        }

        setupContactButton();

        listView = rootView.findViewById(R.id.listView);
        listView.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        favouritesAdapter = new FavouritesAdapter();
        listView.setAdapter(favouritesAdapter);

        // Each row gets one red delete item, and its index 0 is the case the menu click listener
        // handles.
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        activity);
                // set item background
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9,
                        0x3F, 0x25)));
                // set item width
                deleteItem.setWidth(dpToPixels(90));
                // set item icon
                deleteItem.setIcon(R.drawable.ic_delete);
                // add to menu
                menu.addMenuItem(deleteItem);
            }
        };

        // set creator
        listView.setMenuCreator(creator);
        listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                StringPair selectedContact = favourites.get(position);
                // index is the item within the swiped row's menu, and 0 is the only item the
                // creator adds. So a menu click removes the row at position, rewrites the stored
                // JSON and refreshes the list.
                switch (index) {
                    case 0:

                        favourites.remove(position);
                        String favouritesString = new Gson().toJson(favourites);

                        SharedPreferences sp = activity.getSharedPreferences("dialerPref", Context.MODE_PRIVATE);
                        SharedPreferences.Editor myEdit = sp.edit();
                        myEdit.putString("FavouriteString", favouritesString);
                        myEdit.commit();
                        favouritesAdapter.notifyDataSetChanged();
                        break;
                }
                return false;
            }
        });

        listView.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() {

            @Override
            public void onSwipeStart(int position) {
                // swipe start
            }

            @Override
            public void onSwipeEnd(int position) {
                // swipe end
            }
        });

        listView.setOnMenuStateChangeListener(new SwipeMenuListView.OnMenuStateChangeListener() {
            @Override
            public void onMenuOpen(int position) {
            }

            @Override
            public void onMenuClose(int position) {

            }
        });

        // Returning true consumes the long press, so the short-tap dialing handler does not also
        // run.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int position, long id) {
                // The dialog shows only the number; confirming removes the entry at the position
                // captured from this press.
                selectedEntry = favouritesAdapter.getItem(position);

                AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.MyDialogTheme);
                builder.setMessage(selectedEntry.second)
                .setTitle("Remove from favourites?");
                builder.create();

                builder.setPositiveButton("Remove", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Same remove, store and notify steps as the swipe menu and the row
                        // button.
                        favourites.remove(position);
                        String favouritesString = new Gson().toJson(favourites);

                        SharedPreferences sp = activity.getSharedPreferences("dialerPref", Context.MODE_PRIVATE);
                        SharedPreferences.Editor myEdit = sp.edit();
                        myEdit.putString("FavouriteString", favouritesString);
                        myEdit.commit();
                        favouritesAdapter.notifyDataSetChanged();
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
                builder.show();

                return true;
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Keeps the tapped favourite for saveCallHistory, which runs later through
                // makeCall.
                selectedEntry = favouritesAdapter.getItem(position);

                // The number is built before the settings check. Country code 44 with stored
                // digits 123456789012 gives 00443456789012.
                String tenDigits = lastTenDigits(selectedEntry.second);

                dialNumber = "00"+countryCode+tenDigits;

                // A null provider means no card settings were stored yet, so nothing is dialed.
                if (providerName==null) {
                    Toast.makeText(view.getContext(), "Please add your card details in settings", Toast.LENGTH_LONG).show();
                } else {

                    AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.MyDialogTheme);
                    builder.setMessage(dialNumber)
                            .setTitle("Confirm Number");
                    builder.create();

                    builder.setPositiveButton("Call", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            TelephonyManager telephonyManager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
                            // PHONE_TYPE_NONE means the device has no telephony radio, so no call
                            // is started.
                            if (telephonyManager.getPhoneType()==TelephonyManager.PHONE_TYPE_NONE) {
                                Toast.makeText(activity, "Your device not supporting calls", Toast.LENGTH_LONG).show();
                            } else {
                                //calling
                                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE)
                                        != PackageManager.PERMISSION_GRANTED) {
                                    // Without CALL_PHONE the call waits for the request result
                                    // under code 20, and a grant calls makeCall.
                                    String[] permissions = {Manifest.permission.CALL_PHONE};
                                    FavouritesFragment.this.requestPermissions(permissions, 20);
                                } else {
                                    makeCall();
                                }
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });

                    builder.show();

                }
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // adView is null before the first onCreateView, so resume and pause check for it.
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

    public void setupAdListener() {
        // The container is hidden when offline, by a check on its own thread, as the main thread
        // may not do network work; the listener below hides it if the ad fails to load.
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
        // A failed load hides the container, and a successful load sets it visible, including
        // after the offline check has hidden it.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                adContainer.setVisibility(View.GONE);
            }

            @Override
            public void onAdLoaded() {
                adContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdClosed() {
            }

        });

    }

    /**
     * The adapter reads the outer favourites field on every call, so a replaced or changed list
     * shows after a notify or a new adapter.
     */
    class FavouritesAdapter extends BaseSwipeListAdapter {

        @Override
        public boolean isSwipeEnabled(int position) {
            // Every row opens the swipe delete menu, and can also be removed by long press or by
            // its button.
            return true;
        }

        @Override
        public StringPair getItem(int i) {
            return favourites.get(i);
        }

        @Override
        public int getCount() {
            return favourites.size();
        }

        @Override
        public long getItemId(int i) {
            // The row id is just the position, so ids shift when a row above is removed.
            return i;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            final int position = i;

            // Rows are recycled. A new row gets a ViewHolder that stores itself as the view's tag,
            // so the getTag below works for new and reused rows alike.
            if (view==null) {
                view = View.inflate(activity,R.layout.item_list_favourite, null);

                new ViewHolder(view);
            }

            ViewHolder holder = (ViewHolder) view.getTag();
            StringPair item = getItem(i);

            holder.nameView.setText(item.first);
            holder.numberView.setText(item.second);

            // The tag holds the position this view shows now, rewritten on each bind, so a click
            // reads the entry the recycled view currently displays.
            holder.favButton.setTag(i);
            // A fresh listener is set on every bind, replacing the one from the view's previous
            // position.
            holder.favButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int tagPosition = (int) v.getTag();
                    StringPair selectedContact = favourites.get(tagPosition);

                    AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.MyDialogTheme);
                    builder.setMessage(selectedContact.second)
                            .setTitle("Remove from favourites?");
                    builder.create();

                    builder.setPositiveButton("Remove", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            favourites.remove(position);
                            String favouritesString = new Gson().toJson(favourites);
                            SharedPreferences sp = activity.getSharedPreferences("dialerPref", Context.MODE_PRIVATE);
                            SharedPreferences.Editor myEdit = sp.edit();
                            myEdit.putString("FavouriteString", favouritesString);
                            myEdit.commit();
                            favouritesAdapter.notifyDataSetChanged();
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
                    builder.show();

                }
            });

            return view;
        }

        /**
         * Caches the row's child views so binding skips findViewById; the remove button is tinted
         * once, when the row is first inflated.
         */
        class ViewHolder {
            TextView nameView;
            TextView numberView;
            ImageView favButton;

            public ViewHolder(View rootView) {
                nameView = rootView.findViewById(R.id.tv_name);
                numberView = rootView.findViewById(R.id.tv_num);
                favButton = rootView.findViewById(R.id.buttonFav);
                favButton.getBackground().setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

                rootView.setTag(this);
            }

        }
    }

    /**
     * The picker opens only with READ_CONTACTS granted. Without it the request goes out under code
     * 21, and a grant opens the picker through launchContactPicker.
     */
    public void setupContactButton() {
        contactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS)
                        != PackageManager.PERMISSION_GRANTED) {
                    String[] permissions = {Manifest.permission.READ_CONTACTS};
                    FavouritesFragment.this.requestPermissions(permissions, 21);
                } else {
                    // Picking from the phone-number table returns the URI of one number row, which
                    // saveSelectedContact queries.
                    Intent i = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
                    i.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
                    startActivityForResult(i, 21);
                }
            }
        });
    }

    /**
     * Same picker intent as the contact button, used after the contacts grant; the result comes
     * back to onActivityResult under code 21.
     */
    public void launchContactPicker() {
        Intent i = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        i.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
        startActivityForResult(i, 21);
    }

    public String lastTenDigits(String phoneNo) {
        //method to return last ten digits from the mobiles
        String num = phoneNo;
        // Input of ten characters or fewer comes back unchanged, so 12345 stays 12345; longer
        // input keeps its last ten, so 00123456789012 gives 3456789012. The input is the
        // digit-only string saveSelectedContact stored.
        if (num.length()>10){
            return (num.substring(num.length() - 10));
        } else {
            return num;
        }
    }

    /**
     * Saves dialNumber as lastCalledNumber and adds a history entry before dialing. It needs
     * providerName set, and a prior tap must have set dialNumber and selectedEntry.
     */
    public void makeCall(){

        SharedPreferences sp = activity.getSharedPreferences("dialerPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor myEdit = sp.edit();
        myEdit.putString("lastCalledNumber", dialNumber);
        myEdit.apply();

        saveCallHistory();

        String dialString = "";
        // The two provider names lay out the card sequence in different orders, and for any other
        // name the dial string stays empty. Commas act as dialer pauses, and the card number and
        // the destination each end in #. With code P, language L, card C and number N, the first
        // form gives P,L,C#,,N# and the second gives P,,L,C#,N#.
        if (providerName.equals("Etisalat")) {
            dialString = providerCode+","+languageCode+","+cardNumber+"#"+","+","+dialNumber+"#";
        } else if (providerName.equals("Du")) {
            dialString = providerCode+","+","+languageCode+","+cardNumber+"#"+","+dialNumber+"#";
        }
        // Encoding turns # and the commas into percent escapes, so the tel URI carries them to the
        // dialer instead of # starting a URI fragment.
        String uri = Uri.encode(dialString);
        String uri2 = "tel:" + uri;
        // ACTION_CALL starts the call without a dialer screen, which is why CALL_PHONE is checked
        // before this point.
        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setData(Uri.parse(uri2));
        activity.startActivity(intent);

    }

    /**
     * Adds the tapped name, dialNumber and the current time to the front of the JSON history list
     * under HistoryString, then asks HomeActivity to refresh its history.
     */
    public void saveCallHistory() {

        // Locale.ENGLISH keeps the timestamp in ASCII digits whatever the device locale. The
        // pattern gives year, month and day, then an underscore, then hour, minute and second.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH);
        String date = sdf.format(new Date());

        StringTriple newHistory = new StringTriple(selectedEntry.first, dialNumber, date);

        SharedPreferences sp = activity.getSharedPreferences("dialerPref", Context.MODE_PRIVATE);

        String historyString = sp.getString("HistoryString", null);
        String newHistoryString;
        if (historyString != null) {

            Gson gson = new Gson();
            Type type = new TypeToken<List<StringTriple>>(){}.getType();
            List<StringTriple> preferences = gson.fromJson(historyString, type);

            // A list read at exactly 50 entries loses its last, oldest, entry before the new one
            // goes in front, so it stays at 50.
            if (preferences.size()==50) {
                preferences.remove(preferences.size()-1);
            }

            preferences.add(0, newHistory);

            newHistoryString = new Gson().toJson(preferences);

        } else {
            List<StringTriple> preferences = new ArrayList<>();

            preferences.add(newHistory);

            newHistoryString = new Gson().toJson(preferences);
        }

        SharedPreferences.Editor myEdit = sp.edit();
        myEdit.putString("HistoryString", newHistoryString);
        myEdit.commit();

        HomeActivity.refreshHistory();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 21: {
                if (resultCode == Activity.RESULT_OK) {
                    contactUri = data.getData();
                    saveSelectedContact();
                }
                break;

            }
            default:
                super.onActivityResult(requestCode, resultCode, data);

        }
    }

    /**
     * Reloads favourites from the stored JSON and binds a new adapter, on the UI thread so callers
     * on other threads can use it. Before onCreateView there is no adapter or list view, so it
     * does nothing; with no stored string the list becomes empty.
     */
    public void loadFavourites() {

        if (favouritesAdapter != null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {

                    SharedPreferences sp = activity.getSharedPreferences("dialerPref", Context.MODE_PRIVATE);
                    String favouritesString = sp.getString("FavouriteString", null);
                    if (favouritesString!=null) {
                        Gson gson = new Gson();
                        Type type = new TypeToken<List<StringPair>>(){}.getType();
                        favourites = gson.fromJson(favouritesString, type);
                        Log.e("onCreate", favouritesString);
                    } else {
                        favourites = new ArrayList<>();
                    }

                    favouritesAdapter = new FavouritesAdapter();
                    listView.setAdapter(favouritesAdapter);
                    favouritesAdapter.notifyDataSetChanged();
                }
            });


        }
    }

    /**
     * Rereads the card details and the favourites, so a tap after new settings dials with them.
     */
    public void refresh() {
        loadProviderSettings();
        loadFavourites();
    }

    public void loadProviderSettings() {

        // Reads the same dialerPref file through the application context.
        SharedPreferences sp = activity.getApplicationContext().getSharedPreferences("dialerPref", Context.MODE_PRIVATE);

        // Fields change only when a provider is stored, so removing ProviderKey leaves the earlier
        // values in place.
        if (sp.getString("ProviderKey", null) != null) {
            providerName = sp.getString("ProviderKey", null);
            providerCode = sp.getString("ProviderKeyCode", null);
            languageCode = sp.getString("languageCode", null);
            cardNumber = sp.getString("cardNumber", null);
            countryCode = sp.getString("countryCode", null);
        }
    }

}

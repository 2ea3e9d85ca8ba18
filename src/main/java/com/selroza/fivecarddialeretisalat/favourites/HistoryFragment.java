/*
 * Shows the stored call history as a swipeable list, lets the user delete entries or redial one
 * through a calling card, and hosts a banner ad under the list. The history lives in the
 * "dialerPref" preferences as a Gson JSON array under "HistoryString". onCreateView loads it into
 * historyItems, which the inner adapter reads directly, and every delete or new call writes the
 * whole list back. A tap sets selectedRecord and asks for confirmation; once call permission is
 * held, dialNumber saves the record and starts the call with a dial string built from the stored
 * card settings. onAttach must run before onCreateView, because hostActivity supplies the context
 * for preferences, dialogs and the ad view.
 */
package com.selroza.fivecarddialeretisalat.favourites;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;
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
import com.selroza.fivecarddialeretisalat.SwipeList.BaseSwipeListAdapter;
import com.selroza.fivecarddialeretisalat.SwipeList.SwipeMenu;
import com.selroza.fivecarddialeretisalat.SwipeList.SwipeMenuCreator;
import com.selroza.fivecarddialeretisalat.SwipeList.SwipeMenuItem;
import com.selroza.fivecarddialeretisalat.SwipeList.SwipeMenuListView;
import com.selroza.fivecarddialeretisalat.data.StringTriple;

import java.lang.reflect.Type;
import java.net.InetAddress;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class HistoryFragment extends Fragment {

   private SwipeMenuListView listView;
   private HistoryAdapter adapter;
   /**
    * The list the adapter reads on every call, so replacing or editing it changes the rows; it
    * stays empty when no history string is stored.
    */
   List<StringTriple> historyItems = new ArrayList<>();
   /**
    * Set only when the attaching context is a HomeActivity; every preference read, dialog and ad
    * view here depends on it.
    */
   private HomeActivity hostActivity;
   /**
    * Set by a tap or long press, then read later by the delete dialog, dialNumber and
    * saveToHistory, possibly after a permission round trip.
    */
   private StringTriple selectedRecord;
   /**
    * Loaded from preferences only when "ProviderKey" exists; a null providerKey makes a tap show
    * the settings toast instead of dialing.
    */
   private String providerKey, providerKeyCode, languageCode, cardNumber;
   private LinearLayout adContainer;
   private AdView adView;


   /**
    * Converts density-independent pixels to pixels with the screen density, truncating the result;
    * at density 2.0, 90 dp becomes 180 px.
    */
   private int dpToPx(int dp) {
      return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
   }

   /**
    * Turns a "yyyyMMdd_HHmmss" stamp into a short label, testing today, then yesterday, then the
    * last week, then falling back to a full date; a stamp that fails to parse gives an empty
    * string.
    */
   public static String formatCallTime(String callTime) {
      SimpleDateFormat inputFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH);
      try {
         Date callDate = inputFormat.parse(callTime);
         Calendar callCal = Calendar.getInstance();
         callCal.setTime(callDate);
         Calendar nowCal = Calendar.getInstance();
         Calendar yesterdayCal = Calendar.getInstance();
         // Yesterday is found by stepping a copy of now back one day, so the check also works
         // across a month or year boundary.
         yesterdayCal.add(Calendar.DAY_OF_MONTH, -1);
         Calendar weekCal = Calendar.getInstance();
         // Six days back, together with today, spans seven calendar days; calls two to six days
         // old reach the weekday branch because today and yesterday are tested first.
         weekCal.add(Calendar.DAY_OF_MONTH, -6);
         // callTime sorts as text, so it is at least this day's stamp when the call was within the week.
         String weekStart = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH).format(weekCal.getTime());

         DateFormat timeFormat = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
         DateFormat dayFormat = new SimpleDateFormat("EEEE", Locale.ENGLISH);
         DateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);

         System.out.println(callDate);
         // if the call happened today
         if (callCal.get(Calendar.YEAR) == nowCal.get(Calendar.YEAR) && callCal.get(Calendar.DAY_OF_YEAR) == nowCal.get(Calendar.DAY_OF_YEAR)) {
            return timeFormat.format(callDate);
         } // if the call happened yesterday
         else if (callCal.get(Calendar.YEAR) == yesterdayCal.get(Calendar.YEAR) && callCal.get(Calendar.DAY_OF_YEAR) == yesterdayCal.get(Calendar.DAY_OF_YEAR)) {
            return "Yesterday";
         }
         else if (callTime.compareTo(weekStart) >= 0) {
            // Calls from the rest of the last seven days show the weekday name, such as "Monday".
            return dayFormat.format(callDate);
         }
         else {
            // Older calls show their date, such as "02 Dec 2026".
            return dateFormat.format(callDate);
         }
      } catch (ParseException e) {
         e.printStackTrace();
      }
      return "";
   }

   /**
    * Sizes the adaptive banner to the full screen width in dp; a 1080 px wide screen at density
    * 3.0 gives a 360 dp banner.
    */
   private AdSize buildAdSize() {
      if (hostActivity.getWindowManager() == null) {
         // With no window manager, a fixed 300 dp width is used instead of measuring the display.
         return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(hostActivity, 300);
      }
      Display display = hostActivity.getWindowManager().getDefaultDisplay();
      DisplayMetrics outMetrics = new DisplayMetrics();
      display.getMetrics(outMetrics);

      float widthPixels = outMetrics.widthPixels;
      float density = outMetrics.density;

      int adWidth = (int) (widthPixels / density);
      return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(hostActivity, adWidth);
   }

   /**
    * Reports online when the host name resolves, and false when the lookup throws for any reason;
    * it blocks, so it must run off the main thread.
    */
   private boolean isOnline() {
      try {
         InetAddress ipAddr = InetAddress.getByName("google.com");
         return !ipAddr.equals("");
      } catch (Exception e) {
         return false;
      }
   }

   /**
    * Returns a new instance of this fragment for the given section number.
    */
   public static HistoryFragment newInstance(int sectionNumber) {
      // The section number goes into the arguments bundle, so it survives the fragment being
      // recreated by the system.
      HistoryFragment fragment = new HistoryFragment();
      Bundle args = new Bundle();
      args.putInt("section_number", sectionNumber);
      fragment.setArguments(args);
      return fragment;
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch (requestCode) {
         // 10 is the request code passed to requestPermissions in the item-click handler. An empty grantResults
         // array is treated the same as a denial.
         case 10: {
            if (grantResults.length > 0) {
               if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                  // The call uses the selectedRecord that was set by the tap that triggered the
                  // permission request.
                  dialNumber();
               } else {
                  Toast.makeText(hostActivity, "Please Give Permission to Card Dialer for making call",
                        Toast.LENGTH_LONG).show();
               }
            } else {
               Toast.makeText(hostActivity, "Please Give Permission to Card Dialer for making call",
                     Toast.LENGTH_LONG).show();
            }
            break;
         }
         default: {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
         }

      }
   }

   @Override
   public void onResume() {
      super.onResume();
      if (adView != null) {
         adView.resume();
      }
   }

   @Override
   public void onPause() {
      if (adView != null) {
         // The ad is paused before the fragment's own pause so it stops its work while the
         // fragment is still fully set up.
         adView.pause();
      }
      super.onPause();
   }

   @Override
   public void onDestroyView() {
      // The ad view belongs to this view, and onCreateView makes a new one for the next view.
      if (adView != null) {
         adView.destroy();
      }
      super.onDestroyView();
   }

   public void setupAds() {
      // The host name lookup is network work, which the main thread may not do, so it runs on its
      // own thread and hides the container only when the name does not resolve. The listener below
      // then hides or shows it by the ad's result, and a late lookup never shows it again.
      new Thread(new Runnable() {
         @Override
         public void run() {
            if (!isOnline()) {
               adContainer.post(new Runnable() {
                  @Override
                  public void run() {
                     adContainer.setVisibility(View.GONE);
                  }
               });
            }
         }
      }).start();
      adView.setAdListener(new AdListener() {
         @Override
         public void onAdFailedToLoad(LoadAdError errorCode) {
            // A failed load hides the whole container so no empty space stays below the list.
            adContainer.setVisibility(View.GONE);
         }

         @Override
         public void onAdLoaded() {
            // Showing the container only on a successful load also undoes any earlier hide from a
            // failed attempt.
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

   public void dialNumber() {
      // The number is stored as the last one called before the history update, with apply writing
      // it in the background.
      SharedPreferences.Editor editor = hostActivity.getSharedPreferences("dialerPref", Context.MODE_PRIVATE).edit();
      editor.putString("lastCalledNumber", selectedRecord.second);
      editor.apply();
      saveToHistory();
      // Commas in the dial string act as pauses while the card service answers. For Etisalat, code
      // "P", language "1", card "123" and number "555" give "P,1,123#,,555#". For Du the same
      // values give "P,,1,123#,555#". Any other provider gives an empty number. The whole string
      // is URI-encoded so '#' is not read as a fragment.
      String encodedDialString = Uri.encode(providerKey.equals("Etisalat")?providerKeyCode+","+languageCode+","+cardNumber+"#,,"+selectedRecord.second+"#":(providerKey.equals("Du")?providerKeyCode+",,"+languageCode+","+cardNumber+"#,"+selectedRecord.second+"#":""));
      String uri = "tel:" + encodedDialString;
      Intent intent = new Intent(Intent.ACTION_CALL);
      intent.setData(Uri.parse(uri));
      hostActivity.startActivity(intent);
   }

   public void saveToHistory() {
      SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH);
      Date date = new Date();
      // The new entry copies the selected name and number and stamps the current time in the
      // format formatCallTime expects.
      StringTriple dateDialedNumber = new StringTriple(selectedRecord.first, selectedRecord.second, sdf.format(date));
      String json;
      SharedPreferences sharedPrefs = hostActivity.getSharedPreferences("dialerPref", Context.MODE_PRIVATE);
      String jString = sharedPrefs.getString("HistoryString", null);
      if (jString != null) {
         Type type = new TypeToken<List<StringTriple>>() {
         }.getType();
         List<StringTriple> arrayList = new Gson().fromJson(jString, type);
         // keep at most 50 entries, newest first
         if (arrayList.size() == 50) {
            arrayList.remove(arrayList.size() - 1);
         }
         arrayList.add(0, dateDialedNumber);
         Gson gson = new Gson();
         json = gson.toJson(arrayList);
      } else {
         List<StringTriple> arrayList = new ArrayList<>();
         arrayList.add(dateDialedNumber);
         Gson gson = new Gson();
         json = gson.toJson(arrayList);
      }
      SharedPreferences.Editor editor = hostActivity.getSharedPreferences("dialerPref", Context.MODE_PRIVATE).edit();
      editor.putString("HistoryString", json);
      // commit writes synchronously, so the refresh below reads the list that was just saved.
      editor.commit();
      refreshHistoryList();
   }

   public void refreshHistoryList() {
      // Before onCreateView has created an adapter there is no list to refresh, so the call does
      // nothing.
      if (adapter != null) {
         hostActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
               SharedPreferences sharedPrefs = hostActivity.getSharedPreferences("dialerPref", Context.MODE_PRIVATE);
               String jString = sharedPrefs.getString("HistoryString", null);
               if (jString != null) {
                  Gson gson = new Gson();
                  Type type = new TypeToken<List<StringTriple>>() {
                  }.getType();
                  // The list is replaced rather than edited, so a new adapter is set below to read
                  // the new list.
                  historyItems = gson.fromJson(jString, type);
                  Log.e("onCreate", jString);
               } else {
                  historyItems = new ArrayList<>();
               }
               adapter = new HistoryAdapter();
               listView.setAdapter(adapter);
               adapter.notifyDataSetChanged();
            }
         });
      }
   }

   @Override
   public void onAttach(Context context) {
      super.onAttach(context);
      if (context instanceof HomeActivity) {
         hostActivity = (HomeActivity) context;
      }
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View v = inflater.inflate(R.layout.fragment_history, container, false);

      adContainer = v.findViewById(R.id.adContainerView);
      // The ad view is built from the host activity, so onAttach must already have stored it.
      adView = new AdView(hostActivity);

      adView.setAdUnitId(getString(R.string.banner_history_footer));
      adContainer.addView(adView);
      AdRequest adRequest = new AdRequest.Builder().build();

      AdSize adSize = buildAdSize();
      // The size has to be set before loadAd runs.
      adView.setAdSize(adSize);
      adView.loadAd(adRequest);

      setupAds();

      String jString;
      SharedPreferences sharedPrefs = hostActivity.getSharedPreferences("dialerPref", Context.MODE_PRIVATE);
      if (sharedPrefs.getString("ProviderKey", null) != null) {
         providerKey = sharedPrefs.getString("ProviderKey", null);
         providerKeyCode = sharedPrefs.getString("ProviderKeyCode", null);
         languageCode = sharedPrefs.getString("languageCode", null);
         cardNumber = sharedPrefs.getString("cardNumber", null);
      }
      jString = sharedPrefs.getString("HistoryString", null);
      if (jString != null) {
         Gson gson = new Gson();
         Type type = new TypeToken<List<StringTriple>>() {
         }.getType();
         // When nothing is stored, historyItems keeps its initial empty list and the list shows no
         // rows.
         historyItems = gson.fromJson(jString, type);
      }
      listView = v.findViewById(R.id.listView);
      listView.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
      adapter = new HistoryAdapter();
      listView.setAdapter(adapter);

      SwipeMenuCreator creator = new SwipeMenuCreator() {

         @Override
         public void create(SwipeMenu menu) {
            SwipeMenuItem deleteItem = new SwipeMenuItem(hostActivity);
            deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25)));
            // set item width
            deleteItem.setWidth(dpToPx(90));
            // set a icon
            deleteItem.setIcon(R.drawable.ic_delete);
            // add to menu
            menu.addMenuItem(deleteItem);
         }
      };
// set creator
      listView.setMenuCreator(creator);

// listener item click event
      listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
         @Override
         public boolean onMenuItemClick(final int position, SwipeMenu menu, int index) {
            // Each row's menu works on the item at the position it was opened for.
            final StringTriple item = historyItems.get(position);
            switch (index) {
               case 0:
                  // delete
                  historyItems.remove(position);
                  Gson gson = new Gson();
                  // The whole list is serialized again, so the stored history matches the rows
                  // left on screen.
                  String json = gson.toJson(historyItems);
                  SharedPreferences.Editor editor = hostActivity.getSharedPreferences("dialerPref", Context.MODE_PRIVATE).edit();
                  editor.putString("HistoryString", json);
                  editor.commit();
                  // The adapter reads historyItems directly, so notifying is enough to redraw
                  // without the removed row.
                  adapter.notifyDataSetChanged();
                  break;
            }
            return false;
         }
      });

// set SwipeListener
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
      listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

         @Override
         public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {

            // The long-pressed record is kept so its number can show in the delete dialog.
            selectedRecord = adapter.getItem(position);

            AlertDialog.Builder b =
                  new AlertDialog.Builder(hostActivity, R.style.MyDialogTheme);
            b.setMessage(selectedRecord.second).setTitle("Delete?");
            b.create();
            b.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int whichButton) {
                  // The removal uses the position captured at the long press, not selectedRecord,
                  // and is saved the same way as a swipe delete.
                  historyItems.remove(position);
                  Gson gson = new Gson();
                  String json = gson.toJson(historyItems);
                  SharedPreferences.Editor editor = hostActivity.getSharedPreferences("dialerPref", Context.MODE_PRIVATE).edit();
                  editor.putString("HistoryString", json);
                  editor.commit();
                  adapter.notifyDataSetChanged();
               }
            });
            b.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int whichButton) {
               }
            });
            b.show();
            // Returning true consumes the long press, so the tap handler does not also open a call
            // dialog.
            return true;
         }
      });
      listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

         @Override
         public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
            selectedRecord = adapter.getItem(position);
            // Without saved card details there is no dial string to build, so the user is sent to
            // settings.
            if (providerKey == null) {
               Toast.makeText(view.getContext(), "Please add your card details in settings", Toast.LENGTH_LONG).show();

            } else {
               AlertDialog.Builder b =
                     new AlertDialog.Builder(hostActivity, R.style.MyDialogTheme);
               b.setMessage(selectedRecord.second).setTitle("Confirm Number");
               b.create();
               b.setPositiveButton("Call", new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int whichButton) {
                     TelephonyManager telMgr = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
                     int phoneType = telMgr.getPhoneType();
                     switch (phoneType) {
                        // Devices with no telephony radio report PHONE_TYPE_NONE and cannot place
                        // the call.
                        case TelephonyManager.PHONE_TYPE_NONE:
                           Toast.makeText(hostActivity, "Your device not supporting calls", Toast.LENGTH_LONG).show();
                           break;
                        default: {
                           int permissionCheck = ContextCompat.checkSelfPermission(hostActivity, Manifest.permission.CALL_PHONE);
                           String[] permissions = {Manifest.permission.CALL_PHONE};
                           // Without the permission, the call is placed later from onRequestPermissionsResult once request
                           // 10 is granted.
                           if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                              requestPermissions(permissions, 10);
                           } else {
                              dialNumber();
                           }
                        }
                     }

                  }
               });
               b.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int whichButton) {
                  }
               });
               b.show();
            }
         }
      });
      return v;
   }

   class HistoryAdapter extends BaseSwipeListAdapter {

      @Override
      public StringTriple getItem(int position) {
         // Rows read the shared historyItems field live, so any change to it shows after a notify
         // or a new adapter.
         return historyItems.get(position);
      }

      @Override
      public long getItemId(int id) {
         // The row position serves as its id; ids shift after a delete.
         return id;
      }

      @Override
      public int getCount() {
         return historyItems.size();
      }

      @Override
      public boolean isSwipeEnabled(int position) {
         return true;
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
         ViewHolder holder;
         if (convertView == null) {
            convertView = View.inflate(hostActivity,
                  R.layout.item_list_app, null);
            // The holder attaches itself as the view's tag in its constructor, so the reference
            // does not need to be kept here.
            new ViewHolder(convertView);
         }
         // Recycled views already carry their holder, so only a new view pays for the lookups.
         holder = (ViewHolder) convertView.getTag();
         StringTriple itemDate = getItem(position);
         holder.nameView.setText(itemDate.first);
         holder.numberView.setText(itemDate.second);
         String sDate = itemDate.third;
         // The stored stamp is shown as a relative label, such as a time for today or "Yesterday".
         String dateTxt = formatCallTime(sDate);
         holder.dateView.setText(dateTxt);
         return convertView;
      }

      class ViewHolder {
         TextView nameView, numberView, dateView;

         public ViewHolder(View view) {
            nameView = view.findViewById(R.id.tv_name);
            numberView = view.findViewById(R.id.tv_num);
            dateView = view.findViewById(R.id.tv_date);
            // Storing the holder as the tag lets getView find these text views again when the row
            // is reused.
            view.setTag(this);
         }
      }

   }
}

/*
 * Shows a message for Toast.LENGTH_LONG inside the custom toast_layout view, using the given view
 * only to get a context.
 */
package com.selroza.fivecarddialeretisalat.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.selroza.fivecarddialeretisalat.R;

public class ToastUtils {
    public static void showToast(View view, String msg) {
        LayoutInflater inflater = (LayoutInflater) view.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent because the toast holds the layout; toast_layout must contain
        // the textView that setText writes to.
        View layout = inflater.inflate(R.layout.toast_layout, null);
        TextView text = layout.findViewById(R.id.textView);
        text.setText(msg);
        Toast toast = new Toast(view.getContext());
        toast.setView(layout);//setting the view of custom toast layout
        toast.setDuration(Toast.LENGTH_LONG);
        toast.show();



    }
}

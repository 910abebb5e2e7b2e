/*
 * Groups a title, a subtitle and an icon view so one row's views can be kept together.
 */
package com.zalsatro.formul;

import android.widget.ImageView;
import android.widget.TextView;

class ViewHolder {
    TextView title, subtitle;
    ImageView icon;

}

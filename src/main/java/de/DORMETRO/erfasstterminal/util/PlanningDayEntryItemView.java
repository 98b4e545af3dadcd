/*
 * Renders one planning day entry as a row that can expand. The data constructor inflates the
 * layout, finds the child views, fills in name, type, time and text, and tints the background. If
 * the entry has address details or a person dialog was passed in, it also wires the hidden info
 * area, the navigation button and the person-count button. The helpers read the views and fields
 * set by that constructor, so the three standard constructors leave a view that none of these
 * helpers may touch.
 */
package de.DORMETRO.erfasstterminal.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.DORMETRO.erfasstterminal.data.PlanningDayEntryItem;
import de.eins.zwei.drei.erfasst.terminal.R;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class PlanningDayEntryItemView extends LinearLayout {
    private TextView txtName;
    private TextView txtType;
    private TextView txtTime;
    private TextView txtText;
    private TextView txtStreet;
    private TextView txtAddress;
    private ImageButton navigation;
    private TextView personsCount;
    private ImageButton persons;
    private View infoView;

    /**
     * Source of every displayed value; only the data constructor sets it.
     */
    private PlanningDayEntryItem data;
    /**
     * Kept for starting the navigation activity and for package and settings lookups.
     */
    private Context context;
    /**
     * Starts true, so the first tap on the row shows infoView; the row click listener flips it on
     * every tap.
     */
    private boolean collapsed = true;
    /**
     * May be null, and then the person icon and count stay hidden.
     */
    private PlanningPersonDialog dialog;

    public PlanningDayEntryItemView(Context context) {
        super(context);
    }

    public PlanningDayEntryItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PlanningDayEntryItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public PlanningDayEntryItemView(PlanningDayEntryItem data, Context context, PlanningPersonDialog dialog) {
        this(context);
        this.data = data;
        this.context = context;
        this.dialog = dialog;

        // Attaches the layout's children to this view; it must run before initializeViews, or
        // findViewById would return null.
        inflate(context,R.layout.planning_overview_day_entry_item, this);
        initializeViews();
        setText();
        setColor();
        // Without this branch no row click listener is set, so the info area can never be toggled
        // open.
        if (data.hasAddressDetails() || dialog != null)
            setInfoView();
    }

    private void initializeViews() {
        txtName = (TextView)findViewById(R.id.planning_overview_day_list_name);
        txtType = (TextView)findViewById(R.id.planning_overview_day_list_type);
        txtTime = (TextView)findViewById(R.id.planning_overview_day_list_time);
        txtText = (TextView)findViewById(R.id.planning_overview_day_list_text);

        txtStreet = (TextView)findViewById(R.id.planning_overview_day_list_street);
        txtAddress = (TextView)findViewById(R.id.planning_overview_day_list_zipcode_city);
        navigation = (ImageButton)findViewById(R.id.planning_overview_day_list_navigation);

        personsCount = (TextView)findViewById(R.id.planning_overview_day_list_persons_count);
        persons = (ImageButton)findViewById(R.id.planning_overview_day_list_persons);
        infoView = findViewById(R.id.planning_overview_day_list_address);
    }

    /**
     * Builds the time label from TimeType: a span of 08:00 to 12:30 gives "08:00 - 12:30", Hours
     * with TimeValue 7.5 gives "7.5 Stunden", and Days gives "Halber Tag" only for exactly 0.5.
     * Every other case gives an empty string, which setText uses as the signal to hide the time
     * row.
     */
    private String getTimeText() {

        if (data.TimeType == PlanningDayEntryItem.PlanningTimeType.TimeSpan){
            // HH is the 24-hour field, and Locale.US keeps the digits ASCII whatever the device
            // language.
            SimpleDateFormat fmt = new SimpleDateFormat("HH:mm", Locale.US);
            return fmt.format(data.TimeStart)+" - "+fmt.format(data.TimeEnd);
        } else if (data.TimeType == PlanningDayEntryItem.PlanningTimeType.Hours) {
            return data.TimeValue+" Stunden";
        } else if (data.TimeType == PlanningDayEntryItem.PlanningTimeType.Days) {
            if (data.TimeValue != null && data.TimeValue == 0.5){
                return "Halber Tag";
            }
        }
        return "";
    }

    private void setText(){
        txtName.setText(data.Name);
        if (data.TypeName != null && !(data.TypeName.isEmpty())) {
            txtType.setVisibility(VISIBLE);
            // Wraps the type name in parentheses, so "Service" becomes "(Service)".
            String typeText = new StringBuilder()
                    .insert(0,"(").append(data.TypeName).append(")")
                    .toString();
            txtType.setText(typeText);
        } else
            txtType.setVisibility(GONE);

        String time = getTimeText();
        if (!time.isEmpty()) {
            txtTime.setText(time);
            txtTime.setVisibility(VISIBLE);
        } else {
            txtTime.setVisibility(GONE);
        }

        if (data.Text != null && !(data.Text.isEmpty())){
            txtText.setText(data.Text);
            txtText.setVisibility(VISIBLE);
        }
        else
            txtText.setVisibility(GONE);
    }

    private void setColor(){
        // mutate() gives this row its own drawable state, so the color change does not spread to
        // other views sharing the same background resource; the cast requires that background to
        // be a GradientDrawable.
        GradientDrawable bg = (GradientDrawable)findViewById(R.id.planning_overview_day_entry_item).getBackground().mutate();
        // A null or malformed color leaves the layout's default color in place.
        if (isValidHexCode(data.Color)) {
            bg.setColor(Color.parseColor(data.Color));
        }
    }

    private void setInfoView() {

        if (data.Street != null && !(data.Street.isEmpty())) {
            txtStreet.setText(data.Street);
            txtStreet.setVisibility(VISIBLE);
        } else
            txtStreet.setVisibility(GONE);

        String address = data.getCityString();
        // Only null hides the city line; an empty string would still be shown as a blank visible
        // row.
        if (address != null){
            txtAddress.setText(address);
            txtAddress.setVisibility(VISIBLE);
        }else
            txtAddress.setVisibility(GONE);

        // Navigation needs both coordinates and permission to open the maps app under kiosk mode.
        if (data.GeoLat != null && data.GeoLong != null && mapsAppIsAllowed()){
            // With GeoLat 52.5 and GeoLong 13.4 the URI becomes "google.navigation:q=52.5,13.4".
            final Intent intent = new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(
                            "google.navigation:q=" + data.GeoLat +
                                    "," + data.GeoLong));

            // Names the maps app's activity explicitly, so the intent resolves only if that exact
            // component is installed.
            intent.setClassName(
                    "com.google.android.apps.maps",
                    "com.google.android.maps.MapsActivity");
            // Needed so startActivity works from a context that is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Hides the button instead of offering a tap that would fail when the maps activity is
            // missing.
            if (canHandleIntent(intent)){
                navigation.setVisibility(VISIBLE);
                navigation.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        context.startActivity(intent);
                    }
                });
            } else
                navigation.setVisibility(GONE);
        } else
            navigation.setVisibility(GONE);

        if (dialog != null && data.PersonCount > 0){
            // One listener is shared by the icon and the count, so tapping either opens the dialog
            // for this entry's Ident.
            OnClickListener onClick = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.ShowDialog(data.Ident);
                }
            };

            persons.setVisibility(VISIBLE);
            persons.setOnClickListener(onClick);

            personsCount.setVisibility(VISIBLE);
            personsCount.setText(String.valueOf(data.PersonCount));
            personsCount.setOnClickListener(onClick);
        } else {
            persons.setVisibility(GONE);
            personsCount.setVisibility(GONE);
        }

        // Tapping anywhere on the row toggles infoView and keeps the collapsed flag in step with
        // its visibility.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (collapsed) {
                    infoView.setVisibility(VISIBLE);
                    collapsed = false;
                } else {
                    infoView.setVisibility(GONE);
                    collapsed = true;
                }
            }
        });
    }

    /**
     * True when at least one activity matches the intent; flags 0 applies no extra filtering.
     */
    private boolean canHandleIntent(Intent intent) {
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
        return activities.size() > 0;
    }

    /**
     * Allowed when kiosk mode is off, or when the maps package is on the kiosk allow list.
     */
    private boolean mapsAppIsAllowed() {
        return (!CustomSettings.getKioskModusEnabled(context) || CustomSettings.getErlaubteApps(context).contains("com.google.android.apps.maps"));
    }

    /**
     * Accepts only "#" followed by exactly six hex digits: "#1A2B3C" passes, while "#FFF" and
     * "#801A2B3C" fail, so parseColor only ever gets the plain RGB form from here.
     */
    private boolean isValidHexCode(String str)
    {
        if (str == null)
        {
            return false;
        }
        return str.matches("#[a-fA-F\\d]{6}");
    }

    /*
    * Zeigt einen Dialog mit den verplanten Personen eines Tageseintrags an.
     */
    public interface PlanningPersonDialog
    {
        /**
         * Receives the Ident of the day entry whose scheduled persons should be shown.
         */
        void ShowDialog(String dayEntryIdent);
    }
}

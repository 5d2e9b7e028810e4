/*
 * Shows and edits the current trip: start date, end date and time, departure and destination
 * countries, city and flight number. onCreateView inflates the layout, binds the views, loads the
 * country list and wires the listeners. onResume reloads the trip from AppDelegate and fills the
 * fields and the title. The date and time pickers write seconds-since-epoch values straight into
 * currentTrip, and any edit, including opening a country picker, shows editArrow. Tapping
 * editArrow checks the date order, stores city and flight number, saves the trip through
 * AppDelegate and tells the host through AppInterface.editTrip.
 */
package eu.pridevik.client.fragments;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import eu.pridevik.client.R;
import eu.pridevik.client.activities.VideoActivity;
import eu.pridevik.client.interfaces.AppInterface;
import eu.pridevik.client.model.Country;
import eu.pridevik.client.model.TripObj;
import eu.pridevik.client.tools.AppDelegate;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class DetailsFragment extends Fragment {
    public static final String TAG = "DetailsFragment";
    public static final String TAG_DEP = "detail_departure";
    public static final String TAG_DES = "detail_destination";
    /**
     * Seconds in a 365-day year, 31,536,000; the int product fits before it is widened to long,
     * and it bounds both date pickers.
     */
    private static final long SECONDS_IN_YEAR = 365 * 24 * 60 * 60;
    /**
     * Trip dates are kept in seconds and Calendar works in milliseconds, so values are multiplied
     * by this going in and divided by it coming out: 1,700,000,000 s becomes 1,700,000,000,000 ms.
     */
    public static final long SECOND_DIVIDER = 1000;
    private LinearLayout videoTutorial;

    private View rootView;

    private EditText from;

    private EditText to;

    private EditText destinationCountry;

    private EditText departureCountry;

    private EditText flightNumber;

    private EditText city;

    /**
     * Shared end-date calendar used by initTitle, initFields and both end-date dialogs, so each of
     * them first resets it from currentTrip.dateEnd before reading it.
     */
    private Calendar calTo;

    private TextView receiptMenu;

    private TextView detailsMenu;

    private TextView vatFormMenu;

    private TextView title;

    private AppInterface fragmentHolder;

    private TripObj currentTrip;

    /**
     * Set when a date changes or a country picker is opened; onResume uses it to keep editArrow
     * visible after returning from the country screen, and a successful save clears it.
     */
    private boolean wasEditTrip;

    private ArrayList<Country> countries;

    private ImageView editArrow;

    public static DetailsFragment newInstance() {
        return new DetailsFragment();
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host must implement AppInterface; otherwise a ClassCastException whose message
            // is the context's text is thrown.
            fragmentHolder = (AppInterface) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fr_details, container, false);
        // Loaded before onResume runs, because getCountryName searches this list to fill the
        // country fields and title.
        countries = AppDelegate.getInstance().getCountries(getActivity());
        calTo = Calendar.getInstance();
        // Must run before the listeners below, since they are attached to the views it looks up.
        initialize();

        receiptMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fragmentHolder.callReceipts();
            }
        });

        vatFormMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fragmentHolder.callVatForm();
            }
        });

        from.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dateDialogFrom(from);
            }
        });

        to.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dateDialogTo(to);
            }
        });

        destinationCountry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Set before leaving, so the save arrow shows again when this fragment resumes.
                wasEditTrip = true;
                fragmentHolder.callCountryFragment(TAG_DES);
            }
        });

        departureCountry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                wasEditTrip = true;
                fragmentHolder.callCountryFragment(TAG_DEP);
            }
        });

        editArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // start may not lie more than 86000 seconds after the end
                if(currentTrip.dateStart - currentTrip.dateEnd <= 86000L){
                    // Example of the check: start 100,000 and end 50,000 differ by 50,000 and
                    // pass; start 200,000 and end 100,000 differ by 100,000 and show the date
                    // error. saveTrip runs before the host is notified, so the stored trip already
                    // holds the typed city and flight number, and initTitle then redraws from it.
                    saveTrip();
                    fragmentHolder.editTrip();
                    wasEditTrip = false;
                    editArrow.setVisibility(View.GONE);
                    initTitle();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.date_error), Toast.LENGTH_SHORT).show();
                }

            }
        });

        videoTutorial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), VideoActivity.class));
            }
        });

        return rootView;
    }

    private void initTitle() {
        // The title is the departure country name followed by the end date as dd.MM.yy; the year
        // is formatted in full and characters 2 and 3 are kept, so 2024 gives 24.
        calTo.setTimeInMillis(currentTrip.dateEnd * SECOND_DIVIDER);
        String date = "";
        // If formatting throws, for example a year below 1000 leaving the string too short for
        // substring, date stays empty and the title shows only the country.
        try {
            date = String.format("%s.%s.%s", String.format("%02d", calTo.get(Calendar.DAY_OF_MONTH)),
                    String.format("%02d", calTo.get(Calendar.MONTH) + 1),
                    String.format("%02d", calTo.get(Calendar.YEAR)).substring(2, 4));
        } catch (Exception ex) {

        }
        title.setText(getCountryName(currentTrip.departureCountry) + "  " + date);
    }

    private void saveTrip() {
        // Dates are not read from the text fields here, because the picker listeners already wrote
        // them into currentTrip.
        currentTrip.flightNumber = flightNumber.getText().toString();
        currentTrip.city = city.getText().toString();
        AppDelegate.getInstance().setCurrentTrip(currentTrip);
    }

    private void initFields() {
        // The from field shows dd.MM.yyyy and the to field adds HH:mm in 24-hour form. When
        // currentTrip is null, the method only fetches the trip again from AppDelegate and leaves
        // the fields as they are.
        if (currentTrip != null) {
            Log.d(TAG, "currentTrip.dateEnd: " + currentTrip.dateEnd);
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(currentTrip.dateStart * SECOND_DIVIDER);
            from.setText(String.format("%s.%s.%s",
                    String.format("%02d", calendar.get(Calendar.DAY_OF_MONTH)),
                    String.format("%02d", calendar.get(Calendar.MONTH) + 1),
                    String.format("%02d", calendar.get(Calendar.YEAR))));

            calTo.setTimeInMillis(currentTrip.dateEnd * SECOND_DIVIDER);
            Log.d(TAG, "currentTrip.date_end3: " + currentTrip.dateEnd);
            to.setText(String.format("%s.%s.%s %s:%s",
                    String.format("%02d", calTo.get(Calendar.DAY_OF_MONTH)),
                    String.format("%02d", calTo.get(Calendar.MONTH) + 1),
                    String.format("%02d", calTo.get(Calendar.YEAR)),
                    String.format(Locale.getDefault(), "%02d", calTo.get(Calendar.HOUR_OF_DAY)),
                    String.format(Locale.getDefault(), "%02d", calTo.get(Calendar.MINUTE))));

            destinationCountry.setText(getCountryName(currentTrip.destinationCountry));
            departureCountry.setText(getCountryName(currentTrip.departureCountry));
            city.setText(currentTrip.city);
            // A flight number that is null or the literal text "null" is not written, so the field
            // keeps its current text.
            if (currentTrip.flightNumber != null &&
                    !currentTrip.flightNumber.equals("null")) {
                flightNumber.setText(currentTrip.flightNumber);
            }
        } else {
            Log.d(TAG, "trip is NULL");
            currentTrip = AppDelegate.getInstance().getCurrentTrip(getActivity());
        }
    }

    private String getCountryName(int country) {
        // Linear search by id in which the first match wins. An unknown id gives an empty string,
        // which leaves the country field and the title prefix blank.
        for (int i = 0; i < countries.size(); i++) {
            if (countries.get(i).id == country)
                return countries.get(i).name;
        }
        return "";
    }

    private void initialize() {
        from = rootView.findViewById(R.id.details_from);
        to = rootView.findViewById(R.id.details_to);
        destinationCountry = rootView.findViewById(R.id.details_final_destination_country);
        city = rootView.findViewById(R.id.details_city);
        flightNumber = rootView.findViewById(R.id.details_flight_number);
        departureCountry = rootView.findViewById(R.id.details_departure_country);
        receiptMenu = rootView.findViewById(R.id.current_trip_receipts);
        detailsMenu = rootView.findViewById(R.id.current_trip_details);
        vatFormMenu = rootView.findViewById(R.id.current_trip_vat_forms);
        title = rootView.findViewById(R.id.title_text);
        editArrow = rootView.findViewById(R.id.details_save_edit);
        videoTutorial = rootView.findViewById(R.id.video_tutorial);


    }


    @Override
    public void onResume() {
        super.onResume();
        // Falls back to the activity when onAttach has not set the holder.
        if (fragmentHolder == null) {
            fragmentHolder = (AppInterface) getActivity();
        }
        // Reloaded on every resume, so values stored through AppDelegate elsewhere show up here.
        // initFields must come before initTitle, because initTitle reads currentTrip without a
        // null check.
        currentTrip = AppDelegate.getInstance().getCurrentTrip(getActivity());
        initFields();
        initTitle();
        detailsMenu.setSelected(true);
        if (wasEditTrip) {
            editArrow.setVisibility(View.VISIBLE);
        } else {
            editArrow.setVisibility(View.GONE);
        }
    }

    public void dateDialogTo(final EditText editText) {
        // Choosing a date writes dateEnd at once and shows only the date, then chains into
        // timeDialogTo. The trip is stored through AppDelegate only once a time is set; cancelling
        // the time picker leaves dateEnd with the new day and the old time of day.
        DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                editText.setText(String.format("%s.%s.%s",
                        String.format("%02d", dayOfMonth),
                        String.format("%02d", monthOfYear + 1),
                        String.format("%02d", year)));

                // Calendar.set with three arguments leaves hour, minute and second untouched, so
                // dateEnd keeps the earlier time of day until timeDialogTo replaces it.
                calTo.set(year, monthOfYear, dayOfMonth);
                currentTrip.dateEnd = calTo.getTimeInMillis() / SECOND_DIVIDER;
                timeDialogTo(calTo, year, monthOfYear, dayOfMonth, editText);
                wasEditTrip = true;
                editArrow.setVisibility(View.VISIBLE);
            }
        };

        // Reset from dateEnd before the picker's starting day is read, because calTo may still
        // hold a value left by another method.
        calTo.setTimeInMillis(SECOND_DIVIDER * currentTrip.dateEnd);
        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(),
                date, calTo.get(Calendar.YEAR),
                calTo.get(Calendar.MONTH),
                calTo.get(Calendar.DAY_OF_MONTH));
        // Both factors are long, so 1000 * 31,536,000 = 31,536,000,000 ms does not overflow int.
        // The end date is limited to 365 days either side of the start.
        datePickerDialog.getDatePicker().setMaxDate(SECOND_DIVIDER * currentTrip.dateStart + SECOND_DIVIDER * SECONDS_IN_YEAR);
        datePickerDialog.getDatePicker().setMinDate(SECOND_DIVIDER * currentTrip.dateStart - SECOND_DIVIDER * SECONDS_IN_YEAR);
        datePickerDialog.show();
    }

    private void timeDialogTo(final Calendar calTo, final int year, final int monthOfYear, final int dayOfMonth, final EditText editText) {
        // The calTo parameter is the shared field, so the picker starts at the hour and minute it
        // holds. The false argument gives a 12-hour dialog, while the text written back uses
        // 24-hour HH:mm, for example 14:07.
        int hours = calTo.get(Calendar.HOUR_OF_DAY);
        int min = calTo.get(Calendar.MINUTE);
        TimePickerDialog mTimePicker = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                // Seconds and milliseconds are not reset here, so dateEnd keeps the seconds
                // already in calTo.
                calTo.set(year, monthOfYear, dayOfMonth, selectedHour, selectedMinute);
                currentTrip.dateEnd = calTo.getTimeInMillis() / SECOND_DIVIDER;
                AppDelegate.getInstance().setCurrentTrip(currentTrip);
                editText.setText(String.format("%s.%s.%s %s:%s",
                        String.format("%02d", dayOfMonth),
                        String.format("%02d", monthOfYear + 1),
                        String.format("%02d", year),
                        String.format("%02d", selectedHour),
                        String.format("%02d", selectedMinute)));
            }
        }, hours, min, false);
        mTimePicker.show();
    }


    public void dateDialogFrom(final EditText editText) {
        // The start date is bounded to 365 days either side of the current end date. It is not
        // stored through AppDelegate until editArrow saves the trip.
        DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                editText.setText(String.format("%s.%s.%s",
                        String.format("%02d", dayOfMonth),
                        String.format("%02d", monthOfYear + 1),
                        String.format("%02d", year)));

                // A fresh calendar holds the current clock time, and the three-argument set keeps
                // that time of day, so dateStart gets the present hour, minute and second on the
                // chosen day.
                Calendar calFrom = Calendar.getInstance();
                calFrom.set(year, monthOfYear, dayOfMonth);
                currentTrip.dateStart = calFrom.getTimeInMillis() / SECOND_DIVIDER;
                wasEditTrip = true;
                editArrow.setVisibility(View.VISIBLE);
            }
        };

        Calendar calFrom = Calendar.getInstance();
        calFrom.setTimeInMillis(currentTrip.dateStart * SECOND_DIVIDER);
        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(),
                date, calFrom.get(Calendar.YEAR),
                calFrom.get(Calendar.MONTH),
                calFrom.get(Calendar.DAY_OF_MONTH));

        datePickerDialog.getDatePicker().setMaxDate(SECOND_DIVIDER * currentTrip.dateEnd + SECOND_DIVIDER * SECONDS_IN_YEAR);
        datePickerDialog.getDatePicker().setMinDate(SECOND_DIVIDER * currentTrip.dateEnd - SECOND_DIVIDER * SECONDS_IN_YEAR);

        datePickerDialog.show();
    }

}

/*
 * A form fragment for adding, editing or deleting a stored card: number, expiry, display name and
 * currency. The factory methods pack an id, number and expiry into the arguments, which onCreate
 * reads into fields. onCreateView builds the form and prefills it, either from the card with that
 * id in the list AppDelegate returns or from a card built from the passed number. The save button
 * then calls addCard when the id is negative and editCard otherwise. The validators must run
 * first, because they fill tempCardNumber, month and year, and the Retrofit requests send those
 * fields. On success the fragment sets AppDelegate's need-update flag and calls the host
 * activity's onBackPressed.
 */
package eu.pridevik.client.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.gson.JsonSyntaxException;

import eu.pridevik.client.R;
import eu.pridevik.client.activities.MainActivity;
import eu.pridevik.client.api.ApiClient;
import eu.pridevik.client.api.model.answers.StatusWrapper;
import eu.pridevik.client.fragments.dialogs.SimpleAlertDialog;
import eu.pridevik.client.model.Card;
import eu.pridevik.client.tools.AppDelegate;
import eu.pridevik.client.tools.LoggingInterceptor;
import eu.pridevik.client.tools.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AddNewCardFragment extends Fragment {
    private static final String TAG = "AddNewCardActivity";
    public static final String EXTRA_CARD_ID = "cardId";
    public static final String EXTRA_CARD_NUMBER = "edtCardNumber";
    public static final String EXTRA_EXPIRY_MONTH = "expiryMonth";
    public static final String EXTRA_EXPIRY_YEAR = "expiryYear";

    MainActivity mainActivity;

    private EditText edtCardNumber, edtCardExpire, edtCardName;
    private LinearLayout llSaveCard, llDelCard;
    private ProgressDialog progressDialog;
    /**
     * Read from the arguments, with -1 when absent. A positive value prefills from the stored
     * list, and a negative one selects the add path. The value 0 does neither: it builds the card
     * from the passed number and then takes the edit path. deleteCard can reassign it to another
     * card's id.
     */
    private int cardId;
    private ArrayList<Card> cardArrayList;
    private Card card;
    /**
     * The validators write these fields and addCard and editCard read them, so their values are
     * only current right after validation passes. deleteCard overwrites all three with the next
     * remaining card's values.
     */
    private String tempCardNumber, month, year;
    private Spinner currencySpinner;

    /**
     * Filled from the arguments. With the id-only factory they become 0, 0 and the empty string,
     * so no card is built from them.
     */
    private int expiryMonth, expiryYear;
    String cardNumber;

    public static AddNewCardFragment newInstance(String cardNumber, int month, int year) {
        // The id -1 marks the card as new, so the save button takes the add path with its
        // duplicate check.
        return newInstance(-1, cardNumber, month, year);
    }

    public static AddNewCardFragment newInstance(int id, String cardNumber, int month, int year) {
        Bundle args = new Bundle();
        args.putInt(EXTRA_CARD_ID, id);
        args.putString(EXTRA_CARD_NUMBER, cardNumber);
        args.putInt(EXTRA_EXPIRY_MONTH, month);
        args.putInt(EXTRA_EXPIRY_YEAR, year);
        AddNewCardFragment fragment = new AddNewCardFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Stores only the id. The number and expiry fall back to their defaults, so prefill can only
     * come from the stored card list.
     */
    public static AddNewCardFragment newInstance(int id) {
        Bundle args = new Bundle();
        args.putInt(EXTRA_CARD_ID, id);
        AddNewCardFragment fragment = new AddNewCardFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        cardId = args.getInt(EXTRA_CARD_ID, -1);
        expiryMonth = args.getInt(EXTRA_EXPIRY_MONTH, 0);
        expiryYear = args.getInt(EXTRA_EXPIRY_YEAR, 0);
        cardNumber = args.getString(EXTRA_CARD_NUMBER, "");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.act_add_card, container, false);
        initialize(view);
        ArrayList<String> currencyArray = new ArrayList<String>();
        currencyArray.add("EUR");
        currencyArray.add("GBP");
        currencyArray.add("USD");
        currencyArray.add("RUB");
        currencyArray.add("UAH");
        currencyArray.add("AED");
        currencyArray.add("BHD");
        currencyArray.add("CNY");
        currencyArray.add("EGP");
        currencyArray.add("HKD");
        currencyArray.add("KWD");
        currencyArray.add("KZT");
        currencyArray.add("MDL");
        currencyArray.add("QAR");
        currencyArray.add("SAR");
        // findCardById, validateExistCard and deleteCard all work on this list reference.
        cardArrayList = AppDelegate.getInstance().getCards();
        if (cardId > 0) {
            card = findCardById(cardId);
        } else {
            // Builds a temporary card from the passed values, with the month zero-padded to two
            // digits. For example, month 3 and year 2027 give expire_month "03" and expire_year
            // "2027".
            if (cardNumber.length() > 0) {
                card = new Card();
                card.number = cardNumber;
                card.expire_month = String.format("%02d", expiryMonth);
                card.expire_year = "" + expiryYear;
            }
        }
        if (card != null) {
            if (!TextUtils.isEmpty(card.name)) {
                edtCardName.setText(card.name);
            } else {
                edtCardName.setText(getString(R.string.card_name_noname));
            }
            String number = "";
            // Only a 16-character number is shown grouped, so "1234567812345678" becomes
            // "1234-5678-1234-5678". Any other length leaves the number field empty.
            if (card.number.length() == 16) {
                number = card.number.substring(0, 4) + "-";
                number = number + card.number.substring(4, 8) + "-";
                number = number + card.number.substring(8, 12) + "-";
                number = number + card.number.substring(12, 16);
            }
            edtCardNumber.setText(number);
            // Takes characters 2 and 3 of the year, so "2027" gives "27" and the field shows
            // "03/27". This needs expire_year to be at least four characters long.
            String expYear = card.expire_year.substring(2, 4);
            edtCardExpire.setText(String.format("%s/%s", card.expire_month, expYear));

            // The delete button is shown for any prefilled card, but the add branch below hides it
            // again when cardId is negative.
            llDelCard.setVisibility(View.VISIBLE);
        }

        // Only a new card is checked against the stored numbers. An edited card skips that check,
        // since its own number is already in the list.
        if (cardId < 0) {
            llDelCard.setVisibility(View.GONE);
            llSaveCard.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    if (validateCardNumber() && validateExpireDate() && validateExistCard()) {
                        addCard();
                    }
                }
            });
        } else {
            llSaveCard.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    if (validateCardNumber() && validateExpireDate()) {
                        editCard();
                    }
                }
            });
        }

        edtCardNumber.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Inserts a dash before the last character whenever the length reaches 5, 10 or
                // 15, so "12345" becomes "1234-5". The setText call fires this watcher again, but
                // the new length 6 matches no case, so it does not loop. The check for a trailing
                // dash lets deleting back over a dash pass through unchanged.
                String text = edtCardNumber.getText().toString();
                int len = edtCardNumber.getText().length();
                if (text.endsWith("-"))
                    return;
                if ((len == 5) || (len == 10) || (len == 15)) {

                    text = new StringBuilder(text).insert(text.length() - 1, "-")
                            .toString();
                    edtCardNumber.setText(text);
                    edtCardNumber.setSelection(edtCardNumber.getText().length());
                }
            }
        });
        edtCardExpire.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = edtCardExpire.getText().toString();
                int len = edtCardExpire.getText().length();
                if (text.endsWith("/"))
                    return;
                // At three characters a slash goes before the last one, so "122" becomes "12/2".
                // setText fires this watcher again at length 4, where nothing matches.
                if (len == 3) {
                    text = new StringBuilder(text).insert(text.length() - 1, "/")
                            .toString();
                    edtCardExpire.setText(text);
                    edtCardExpire.setSelection(edtCardExpire.getText().length());
                }
            }
        });
        llDelCard.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                deleteCard();
            }
        });
        // The spinner offers the currency codes listed above in that order. A prefilled card
        // selects its currency by the adapter position of that code.
        ArrayAdapter<String> currencyAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item);
        currencyAdapter.addAll(currencyArray);
        currencySpinner.setAdapter(currencyAdapter);
        if (card != null) {
            currencySpinner.setSelection(currencyAdapter.getPosition(card.currency));
        }
        currencySpinner.setVisibility(View.VISIBLE);

        return view;
    }

    /**
     * Compares the entry, with its dashes stripped, to each stored number. On a match it shows a
     * masked form: "1234567812345678" appears as "1234 **** **** 5678". A 15-character number
     * shows characters 12 to 14, which are its last three.
     */
    private boolean validateExistCard() {
        tempCardNumber = edtCardNumber.getText().toString();
        tempCardNumber = tempCardNumber.replaceAll("-", "");
        for (int i = 0; i < cardArrayList.size(); i++) {
            if (cardArrayList.get(i).number.equals(tempCardNumber)) {
                String temp = tempCardNumber.substring(0, 4) + " **** **** ";
                if (tempCardNumber.length() == 16)
                    temp = temp + tempCardNumber.substring(12, 16);
                else
                    temp = temp + tempCardNumber.substring(12, 15);
                myToast(getString(R.string.card_with) + " " + temp + " " + getString(R.string.already_exist));
                return false;
            }
        }
        return true;
    }

    /**
     * Linear scan by id that returns the first card with a matching id, or null when none matches.
     */
    private Card findCardById(int id) {
        for (int i = 0; i < cardArrayList.size(); i++) {
            if (cardArrayList.get(i).id == id) {
                return cardArrayList.get(i);
            }
        }
        return null;
    }

    /**
     * Strips the dashes and rejects fewer than 15 characters. This is the step that sets
     * tempCardNumber for the requests.
     */
    private boolean validateCardNumber() {
        tempCardNumber = edtCardNumber.getText().toString();
        tempCardNumber = tempCardNumber.replaceAll("-", "");
        if (tempCardNumber.length() < 15) {
            myToast(getString(R.string.incorect_card_number));
            return false;
        }
        return true;
    }

    /**
     * Strips the slash and splits the rest into two digits of month and two of year, so "12/27"
     * becomes month "12" and year "2027". Input that is too short throws
     * StringIndexOutOfBoundsException and non-digits throw NumberFormatException. Both land in the
     * catch, show the same message and return false.
     */
    private boolean validateExpireDate() {
        try {
            String date = edtCardExpire.getText().toString();
            date = date.replaceAll("/", "");
            month = date.substring(0, 2);
            year = date.substring(2, 4);
            year = "20" + year;
            // Rejects a month outside 1 to 12 or a year before the current one, after "20" is
            // prefixed to the two typed digits.
            if ((Integer.valueOf(month) > 12) || (Integer.valueOf(month) < 1)
                    || (Integer.valueOf(year) < Calendar.getInstance().get(Calendar.YEAR))) {
                myToast("enter valid date please");
                return false;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            myToast("enter valid date please");
        }
        return false;
    }

    /**
     * Must run before any listener or prefill code, because all of them use these views.
     */
    private void initialize(View view) {
        edtCardNumber = view.findViewById(R.id.add_card_number_field);
        edtCardExpire = view.findViewById(R.id.add_card_exripe_field);
        edtCardName = view.findViewById(R.id.add_card_name_field);
        llSaveCard = view.findViewById(R.id.add_card_save_card);
        llDelCard = view.findViewById(R.id.llDelCard);
        currencySpinner = view.findViewById(R.id.currency_spinner);
    }

    private void addCard() {
        if (!Utils.isNetworkAvailable(getActivity())) {
            SimpleAlertDialog.newInstance(null, getString(R.string.no_network))
                    .show(mainActivity.getSupportFragmentManager(), SimpleAlertDialog.class.getSimpleName());
            return;
        }
        showMyProgressDialog(getString(R.string._loading));
        // isDef is 1 only when the stored list is empty, so the first card added is sent as the
        // default.
        int isDef = 0;
        if (AppDelegate.getInstance().getCards().size() == 0)
            isDef = 1;
        ApiClient.getClient().addCard(Locale.getDefault().getLanguage(),
                AppDelegate.getInstance().getToken(mainActivity),
                edtCardName.getText().toString(), tempCardNumber, month,
                year, isDef, (String) currencySpinner.getSelectedItem()).enqueue(new Callback<StatusWrapper>() {
            @Override
            public void onResponse(Call<StatusWrapper> call, Response<StatusWrapper> response) {
                StatusWrapper cardResponse = response.body();
                if (cardResponse != null) {
                    try {
                        // Status 0 means success and status 1 shows the server's message. Any
                        // other status shows nothing, though the dialog is still dismissed below.
                        // The second dismiss on status 1 does nothing, because dismissDialog
                        // checks isShowing first.
                        if (cardResponse.getStatus() == 0) {
                            myToast(getString(R.string.card_added));
                            AppDelegate.getInstance().setNeedUpdate(true);
                            mainActivity.onBackPressed();
                        } else if (cardResponse.getStatus() == 1) {
                            myToast(cardResponse.getError().getMessage());
                            dismissDialog();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    myToast("card invalidate");
                }
                dismissDialog();
            }

            @Override
            public void onFailure(Call<StatusWrapper> call, Throwable t) {
                Log.e(TAG, "response error: " + t.getMessage());
                dismissDialog();
                // For parse failures, logs the request URL together with the last JSON that
                // LoggingInterceptor captured.
                if (t instanceof IllegalStateException || t instanceof JsonSyntaxException) {
                    Utils.logParseError(call.request().url().toString(), LoggingInterceptor.lastJson, t);
                }
                // Cancelled calls show no alert. The show call is wrapped because FragmentManager
                // throws IllegalStateException once the activity state has been saved.
                if (!call.isCanceled())
                    try {
                        SimpleAlertDialog.newInstance(null, getString(R.string.no_network))
                                .show(mainActivity.getSupportFragmentManager(), SimpleAlertDialog.class.getSimpleName());
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
            }
        });
    }

    /**
     * Sends the current card's is_default value, so card must be non-null here. In edit mode it
     * comes from findCardById, and after a delete from the first remaining card.
     */
    private void editCard() {
        if (!Utils.isNetworkAvailable(mainActivity)) {
            SimpleAlertDialog.newInstance(null, getString(R.string.no_network))
                    .show(mainActivity.getSupportFragmentManager(), SimpleAlertDialog.class.getSimpleName());
            return;
        }
        showMyProgressDialog(getString(R.string._loading));
        ApiClient.getClient().editCard(AppDelegate.getInstance().getToken(mainActivity),
                cardId, edtCardName.getText().toString(), tempCardNumber,
                month, year, card.is_default, (String) currencySpinner.getSelectedItem()).enqueue(new Callback<StatusWrapper>() {
            @Override
            public void onResponse(Call<StatusWrapper> call, Response<StatusWrapper> response) {
                StatusWrapper editResponse = response.body();
                if (editResponse != null) {
                    try {
                        // Unlike addCard, any non-zero status shows the server's error message.
                        if (editResponse.getStatus() == 0) {
                            myToast(getString(R.string.card_success_edited));
                            AppDelegate.getInstance().setNeedUpdate(true);
                            mainActivity.onBackPressed();
                        } else {
                            myToast(editResponse.getError().getMessage());
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    myToast(getString(R.string.card_invalidate));
                }
                dismissDialog();
            }

            @Override
            public void onFailure(Call<StatusWrapper> call, Throwable t) {
                Log.e(TAG, "response error: " + t.getMessage());
                dismissDialog();
                if (!call.isCanceled())
                    try {
                        if (t instanceof IllegalStateException || t instanceof JsonSyntaxException) {
                            Utils.logParseError(call.request().url().toString(), LoggingInterceptor.lastJson, t);
                        }
                        SimpleAlertDialog.newInstance(null, getString(R.string.no_network))
                                .show(mainActivity.getSupportFragmentManager(), SimpleAlertDialog.class.getSimpleName());
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
            }
        });
    }

    /**
     * No network check is made here. A non-zero status shows nothing and only dismisses the
     * dialog.
     */
    private void deleteCard() {
        showMyProgressDialog(getString(R.string._loading));
        ApiClient.getClient().deleteCard(
                AppDelegate.getInstance().getToken(mainActivity), cardId).enqueue(new Callback<StatusWrapper>() {

            @Override
            public void onResponse(Call<StatusWrapper> call, Response<StatusWrapper> response) {
                StatusWrapper deleteResponse = response.body();
                if (deleteResponse != null) {
                    try {
                        if (deleteResponse.getStatus() == 0) {
                            myToast(getString(R.string.card_deleted));
                            // After a successful delete, the first remaining card is made current
                            // and marked default. Reassigning cardId, tempCardNumber, month, year,
                            // the name field and the currency makes the editCard call below send
                            // that card to the server.
                            cardArrayList
                                    .remove(findCardById(cardId));
                            if (cardArrayList.size() > 0) {
                                card = cardArrayList.get(0);
                                cardId = card.id;
                                tempCardNumber = card.number;
                                month = card.expire_month;
                                year = card.expire_year;
                                edtCardName.setText(card.name);
                                currencySpinner.setSelection(((ArrayAdapter<String>) currencySpinner.getAdapter()).getPosition(card.currency));
                                card.is_default = true;
                                // The delete dialog is still showing at this point, so editCard's
                                // showMyProgressDialog reuses it. The dismissDialog after this
                                // branch then closes it while the edit request is still pending.
                                editCard();
                            } else {
                                // With no cards left there is nothing to promote, so the fragment
                                // only flags an update and leaves.
                                AppDelegate.getInstance().setNeedUpdate(true);
                                mainActivity.onBackPressed();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    myToast(getString(R.string.card_invalidate));
                }
                dismissDialog();
            }

            @Override
            public void onFailure(Call<StatusWrapper> call, Throwable t) {
                Log.e(TAG, "response error: " + t.getMessage());
                dismissDialog();
                if (t instanceof IllegalStateException || t instanceof JsonSyntaxException) {
                    Utils.logParseError(call.request().url().toString(), LoggingInterceptor.lastJson, t);
                }
            }
        });
    }

    /**
     * Uses mainActivity as the context, which is set in onAttach and cleared in onDetach.
     */
    private void myToast(String msg) {
        Toast.makeText(mainActivity, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Builds a new dialog only when none is showing, so nested calls keep one dialog. Any
     * exception from show is swallowed.
     */
    protected void showMyProgressDialog(String msg) {
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new ProgressDialog(mainActivity);
            progressDialog.setIndeterminate(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage(msg);
            try {
                progressDialog.show();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Does nothing when no dialog exists or none is showing, so repeated calls have no effect. Any
     * exception from dismiss is swallowed.
     */
    protected void dismissDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the host to be a MainActivity, otherwise it throws ClassCastException.
        // Toasts, dialogs, tokens and back navigation all go through this reference.
        mainActivity = (MainActivity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // From here on mainActivity is null, and every helper that shows a toast, dialog or
        // navigation reads it.
        mainActivity = null;
    }
}
